/*
 * Calls DBAdapter, DownloadManager and Logger directly, with no activity or UI.
 */
package org.solratec.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calls that the app offers to the rest of its code: DBAdapter, DownloadManager, Logger. */
@RunWith(RobolectricTestRunner.class)
public class OfferedCallsTest
{
	@Test
	public void databaseQueriesUpdatesAndDeletes() throws Exception
	{
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		// createDataBase comes before openDataBase, so the tables exist on a fresh install.
		db.createDataBase();
		db.openDataBase();
		ContentValues cv = new ContentValues();
		cv.put("title", "T");
		cv.put("page_index", 7);
		// insertEntity gives the new row's id, which later calls take as the _id string.
		String id = Long.toString(db.insertEntity("favorites", cv));
		cv.put("title", "U");
		db.updateEntity("favorites", "_id", id, cv);
		assertEquals("U", db.getValueWhere("favorites", "title", "page_index=7"));
		// This overload takes raw SQL fragments, a SET part and a WHERE part, instead of
		// ContentValues.
		db.updateEntity("favorites", "title='V'", "page_index=7");
		assertEquals("V", db.getValueFromId("favorites", "title", "_id", id));
		db.deleteEntity("favorites", "page_index=7");
		assertNull(db.getValueFromId("favorites", "title", "_id", id));
		assertEquals(0, db.getCursorWhere("bookmarks", "*", null).getCount());
	}

	@Test
	public void downloadListIsKeptOnDiskAndFailuresBesideIt() throws Exception
	{
		File folder = Files.createTempDirectory("pages").toFile();
		DownloadManager dm = new DownloadManager(folder + "/dl_list.itj");
		assertFalse(dm.are_Files_OnDownloadList(new String[] { "a.jpg" }));
		dm.onFileDownloaded("a.jpg");
		dm.onFileDownloaded("b.jpg");
		// A second instance reads the same file, which proves the list was saved to disk.
		DownloadManager reread = new DownloadManager(folder + "/dl_list.itj");
		assertTrue(reread.are_Files_OnDownloadList(new String[] { "a.jpg", "b.jpg" }));
		// All names given must be listed; one that is missing makes the result false.
		assertFalse(reread.are_Files_OnDownloadList(new String[] { "a.jpg", "c.jpg" }));
		dm.writeMissingFiles(folder, new ArrayList<String>(Arrays.asList("c.jpg")));
		// dl_fail.txt is written into the folder passed in, one name per line.
		assertEquals(Arrays.asList("c.jpg"), Files.readAllLines(new File(folder, "dl_fail.txt").toPath()));
	}

	@Test
	public void loggerLogsInChunksAndWritesToTheCache() throws Exception
	{
		List<Integer> lengths = new ArrayList<Integer>();
		// Collects the length of each message logged under "iTajweed".
		java.util.logging.Logger.getLogger("iTajweed").addHandler(new Handler()
		{
			public void publish(LogRecord record)
			{
				lengths.add(record.getMessage().length());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		});
		Logger.logMessage("x".repeat(9000));
		// 9000 characters arrive as 4000, 4000 and 1000, followed by one more record of 56
		// characters.
		assertEquals(Arrays.asList(4000, 4000, 1000, 56), lengths);

		Context context = RuntimeEnvironment.getApplication();
		Logger.writeToFile(context, "first", "log.txt");
		Logger.writeToFile(context, "second", "log.txt");
		// The second write replaces the first instead of appending, in the app's cache directory.
		assertEquals("second", Files.readString(new File(context.getCacheDir(), "log.txt").toPath()));
	}
}
