/*
 * Holds app-wide constants: the log tag, the integer ids that the options menu items and dialogs
 * share, the preference key for the chosen resolution, the chapter labels and the folder on
 * external storage where page images are saved.
 */
package org.solratec.quran;

import android.os.Environment;

public class Constants
{
	public static final String TAG = ">>>Quran App<<<";
	/**
	 * CurlActivity uses these values both as menu item ids and as dialog ids and switches on them,
	 * so each value must stay distinct.
	 */
	public static final int ADD_BOOKMARK = 0;
	public static final int ADD_FAVORITE = 1;
	public static final int DIALOG_BOOKMARKS = 4;
	public static final int DIALOG_FAVORITES = 5;
	public static final int DIALOG_GO_TO_CHAPTER = 6;
	public static final int DIALOG_GO_TO_SURAH = 11;
	public static final int ABOUT = 7;
	public static final int FAQ = 8;
	public static final int RESOLUTION = 9;
	public static final int DIMMING = 10;
	
	public static final String RESOLUTION_PREF = "resolution_pref";

	/**
	 * The static block fills this with "Chapter 1" through "Chapter 30". The go-to-chapter dialog
	 * matches the number after the space against page file names.
	 */
	public static String[] arrChapters = new String[30];
	static
	{
		for (int i = 0; i < arrChapters.length; i++)
		{
			arrChapters[i] = "Chapter " + (i + 1);
		}
	}
	
	public static final String SAVE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
     		+ "/Android/data/org.solratec.quran/files/";
}
