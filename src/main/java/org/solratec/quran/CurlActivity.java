/*
 * Shows the Quran page images in a page-curl view and lets the user move around them through
 * menus. onCreate opens the database and reads the stored resolution. If no resolution is stored,
 * the user is asked for one first; after that an ImageDownloader starts and the view is given a
 * BitmapProvider. The provider draws each page on demand, either from the saved file or, if that
 * file is absent, by downloading and saving it on the spot. The static _resolutionPreference picks
 * the save sub-folder through GetSaveFolderUri, which both the provider and the downloader paths
 * rely on. The menu stores bookmarks and favorites in database tables, opens navigation dialogs
 * and toggles a bright-screen wake lock. Download or write failures show a dialog that ends the
 * process.
 */
package org.solratec.quran;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CurlActivity extends Activity implements ImageDownloader.ImageDownloadObserver
{
	/**
	 * Gives CurlView one bitmap per page. The page count is fixed at ImageDownloader.TOTAL_PAGES,
	 * and the image is decoded again on every call.
	 */
	private class BitmapProvider implements org.solratec.quran.CurlView.BitmapProvider
	{
		public int getBitmapCount()
		{
			return ImageDownloader.TOTAL_PAGES;
		}

		/**
		 * Returns a white width x height bitmap with the page image scaled to fit, centred and
		 * framed by a 3-pixel grey border. Any exception while loading or drawing is logged, and
		 * the page is still returned, possibly blank.
		 */
		public Bitmap getBitmap(int width, int height, int index)
		{
			Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			try
			{
				page.eraseColor(Color.WHITE);
				Canvas c = new Canvas(page);

				InputStream inStream = null;

				// The copy on storage is preferred. If the downloader says the file is there but
				// it cannot be opened, the page is downloaded now instead.
				if (imgDownloader.isFileDownloaded(ImageDownloader.arrQuranPageNames[index]))
				{
					try
					{
						inStream = new FileInputStream(new File(Constants.SAVE_PATH
								+ GetSaveFolderUri(), 					
								ImageDownloader.arrQuranPageNames[index]));
					}
					catch (FileNotFoundException e)
					{
						inStream = syncDownloadImage(index);
					}
				}
				else
				{
					inStream = syncDownloadImage(index);
				}
				// When the synchronous download fails, the error dialog has already been posted by
				// syncDownloadImage, so this method does not report it again.
				Bitmap bitmap = BitmapFactory.decodeStream(inStream, null, null);
				if (inStream != null)
				{
					try
					{
						inStream.close();
					}
					catch (IOException e)
					{
						Logger.logException(e);
					}
				}
				Drawable d = new BitmapDrawable(getApplicationContext()
						.getResources(), bitmap);
				
				// A margin of 0 makes r cover the whole page. The border value is the frame
				// thickness in pixels on each side.
				int margin = 0;
				int border = 3;
				Rect r = new Rect(margin, margin, width - margin, height - margin);

				// The image is first fitted to the width and keeps its aspect ratio. If it is then
				// too tall, it is refitted to the height. For example, an 800x480 page with a
				// 1000x1600 image gives imageWidth 794 and imageHeight 1270. That is over 474, so
				// the image becomes 474 high and 474*1000/1600 = 296 wide.
				int imageWidth = r.width() - (2 * border);
				int imageHeight = imageWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth();
				if (imageHeight > r.height() - (2 * border))
				{
					imageHeight = r.height() - (2 * border);
					imageWidth = imageHeight * d.getIntrinsicWidth() / d.getIntrinsicHeight();
				}

				// These lines centre the image and grow r by the border on every side. With width
				// 800 and imageWidth 296: left = (800-296)/2 - 3 = 249, and right = 249+296+6 =
				// 551.
				r.left += ((r.width() - imageWidth) / 2) - border;
				r.right = r.left + imageWidth + border + border;
				r.top += ((r.height() - imageHeight) / 2) - border;
				r.bottom = r.top + imageHeight + border + border;

				//paint to create rectangle under the image
				Paint p = new Paint();
				p.setColor(0xFFC0C0C0);
				c.drawRect(r, p);
				// Shrinking r back to the image area leaves the grey fill visible only as the
				// outer frame.
				r.left += border;
				r.right -= border;
				r.top += border;
				r.bottom -= border;

				d.setBounds(r);
				d.draw(c);
			}
			catch (Exception e)
			{
				Logger.logException(e);
			}
			return page;
		}

		/**
		 * Downloads the page on the calling thread, writes it to storage and reopens the saved
		 * file, then returns that stream. If the download fails it reports the failure and returns
		 * null. If the write or the reopen fails, it posts the matching error dialog and returns
		 * the stream it last held.
		 */
		private InputStream syncDownloadImage(int index)
		{
			InputStream inStream = ImageDownloader.downloadBitmap(ImageDownloader.arrQuranPageNames[index]);
			if (inStream == null)
			{
				onDownloadFailure();
			}
			else if (ImageDownloader.writeImageToSDCard(inStream,
					ImageDownloader.arrQuranPageNames[index]) != ImageDownloader.ErrorState.NONE)
			{
				onImageWriteFail();
			}
			else
			{
				//sync download success
				try
				{
					inStream = new FileInputStream(new File(Constants.SAVE_PATH
							+ GetSaveFolderUri(),
								ImageDownloader.arrQuranPageNames[index]));
				}
				catch (FileNotFoundException e)
				{
					onDownloadFailure();
				}
			}
			return inStream;
		}
	}

	/**
	 * CurlView calls this when its size changes. Both orientations use layout mode 2, and only
	 * portrait (w <= h) keeps the 0.01 third margin that onImagesDownloaded also sets.
	 */
	private class SizeChangedObserver implements org.solratec.quran.CurlView.SizeChangedObserver
	{

		public void onSizeChanged(int w, int h)
		{
			if (w > h)
			{
				mCurlView.setMargins(0.0f, 0.0f, 0.0f, 0.0f);
				mCurlView.setLayoutMode(2);				
			}
			else
			{
				mCurlView.setLayoutMode(2);
				mCurlView.setMargins(0.0f, 0.0f, 0.01f, 0.0f);
			}
		}

	}

	private CurlView mCurlView;

	/**
	 * The page to open. onCreate restores it after a configuration change, and onImagesDownloaded
	 * then replaces it with the saved "index" preference.
	 */
	int index = 0;

	private ImageDownloader imgDownloader;
	private BitmapProvider bmpProvider;
	/**
	 * This flag also chooses the label that setDimMenuOption shows.
	 */
	private boolean _screenDimWakeLockEnabled = false;
	private PowerManager.WakeLock _screenDimWakeLock;
	/**
	 * showBusyScreen creates this once and reuses it; closeBusyScreen only dismisses it.
	 */
	private ProgressDialog mDialog = null;
	private PowerManager _powerManager;

	private DBAdapter mDb;
	/**
	 * The menu last passed to onCreateOptionsMenu, kept so that updateMenu can clear and rebuild
	 * it.
	 */
	private Menu menu;
	Prefs prefs;

	/**
	 * Static so that the static GetSaveFolderUri can read it. The resolution dialog sets it, and
	 * showDialogAndExit resets it.
	 */
	public static ResolutionOptions _resolutionPreference;
	
	public static final String TAG = "CurlActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		_powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Held only while _screenDimWakeLockEnabled is true and the activity is resumed. The DIMMING
		// menu item, onPause and onResume keep the two in step.
		_screenDimWakeLock = _powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, 
				"WAKE_LOCK_MOQ");
		// After a configuration change this returns the Integer that
		// onRetainNonConfigurationInstance produced.
		if (getLastNonConfigurationInstance() != null)
		{
			index = (Integer) getLastNonConfigurationInstance();
		}

		mDb = new DBAdapter(this);
		try
		{
			// If creating the database throws, onCreate returns here, so no preferences are read
			// and no download starts.
			mDb.createDataBase();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			return;
		}

		mDb.openDataBase();
		
		prefs = new Prefs(this);
		mCurlView = findViewById(R.id.curl);
		// The stored int is mapped back to a ResolutionOptions value. With nothing stored the
		// default is UNSET, so the user is asked first.
		_resolutionPreference = ResolutionOptions.getEnumFromInt(prefs.getIntValue(Constants.RESOLUTION_PREF, ResolutionOptions.UNSET.value()));
		if (_resolutionPreference == ResolutionOptions.UNSET)
		{
			// Nothing is wired to the view until one of the dialog buttons is pressed.
			showResolutionChoiceDialog();
		}
		else
		{
			// The view is wired right away. Pages not saved yet are fetched on demand by
			// BitmapProvider while the downloader runs.
			startDownload();
			onImagesDownloaded();			
		}

	}
	/**
	 * Each button stores its ResolutionOptions value, restarts the downloader and rewires the
	 * view: 100mb selects STANDARD, 250mb MEDIUM and 500mb HIGH. The RESOLUTION menu item opens
	 * this dialog as well.
	 */
	private void showResolutionChoiceDialog()
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setTitle("Choose Reading Quality for Your Phone");  
		ad.setMessage("You have 3 qualities based on screen and storage size. Pick a quality now and change it later.  High quality pages download quick over WiFi. Pages download in the background so you can start reading immediately. Full page download will be needed to last pages like Surah An Nas, so wait for completion."); 
		ad.setButton("100mb", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				_resolutionPreference = ResolutionOptions.STANDARD;
				// Saving the choice to preferences means it survives a restart and this dialog is
				// skipped next time.
				prefs.setIntValue(Constants.RESOLUTION_PREF, _resolutionPreference.value());
				prefs.save();
				startDownload();
				onImagesDownloaded();			
			} 
		});
		ad.setButton3("250mb", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				
				_resolutionPreference = ResolutionOptions.MEDIUM;
				prefs.setIntValue(Constants.RESOLUTION_PREF, _resolutionPreference.value());
				prefs.save();
				startDownload();
				onImagesDownloaded();
				
			} 
		});
		ad.setButton2("500mb", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				_resolutionPreference = ResolutionOptions.HIGH;
				prefs.setIntValue(Constants.RESOLUTION_PREF, _resolutionPreference.value());
				prefs.save();
				startDownload();
				onImagesDownloaded();
			} 
		});

		ad.show();
	}
	/**
	 * Any running downloader is told to stop before a new one replaces it. The new downloader
	 * reports back to this activity as its observer.
	 */
	private void startDownload()
	{
		if (imgDownloader != null) //reset downloader
		{
			imgDownloader.stop();
		}
		imgDownloader = new ImageDownloader(this);
		imgDownloader.setImageDownloadObserver(this);

		imgDownloader.download();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The current page is stored as a string under "index", and onImagesDownloaded reads it
		// back on the next start.
		prefs.setStringValue("index", Integer.toString(mCurlView.getCurrentIndex()));
		prefs.save();
		mCurlView.onPause();
		if (_screenDimWakeLockEnabled)
		{
			_screenDimWakeLock.release();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mCurlView.onResume();
		if (_screenDimWakeLockEnabled)
		{
			_screenDimWakeLock.acquire();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// onCreate reads this Integer back through getLastNonConfigurationInstance.
		return mCurlView.getCurrentIndex();
	}
	
	/**
	 * Maps the resolution to a sub-folder of Constants.SAVE_PATH: HIGH gives /500mb/, MEDIUM gives
	 * /250mb/, and any other value, STANDARD included, gives an empty string, so files go directly
	 * into SAVE_PATH. _resolutionPreference must be set before this is called, because switching
	 * on null throws NullPointerException.
	 */
	public static String GetSaveFolderUri()
	{
		String _saveFolderUri = "";
		
		switch (_resolutionPreference)
		{
		case HIGH:
			_saveFolderUri = "/500mb/";
			break;
		case MEDIUM:
			_saveFolderUri = "/250mb/";
			break;		
		default:	
		}
		return _saveFolderUri;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Kept so that updateMenu can rebuild this menu after the dimming toggle.
		this.menu = menu;
		menu.add(0, Constants.ADD_BOOKMARK, 0, "Add to Bookmarks");
		menu.add(0, Constants.ADD_FAVORITE, 0, "Set as Favorite");
		menu.add(0, Constants.DIALOG_GO_TO_SURAH, 0, "Go to Surah");
		menu.add(0, Constants.DIALOG_GO_TO_CHAPTER, 0, "Go to Chapter");
		menu.add(0, Constants.DIALOG_BOOKMARKS, 0, "Bookmarks");
		menu.add(0, Constants.DIALOG_FAVORITES, 0, "Favorites");
		menu.add(0, Constants.ABOUT, 0, "About");
		menu.add(0, Constants.FAQ, 0, "FAQ");
		menu.add(0, Constants.RESOLUTION, 0, "Resolution");		
		setDimMenuOption();
		return true;
	}
	/**
	 * While the wake lock is held the screen cannot dim, so the item offers "Enable dimming";
	 * otherwise it offers "Disable dimming". This needs the menu field that onCreateOptionsMenu
	 * sets.
	 */
	private void setDimMenuOption()
	{
		String _dimMenuText = " dimming";
		if (_screenDimWakeLockEnabled)
		{
			_dimMenuText = "Enable" + _dimMenuText;
		}
		else
		{
			_dimMenuText = "Disable" + _dimMenuText;
		}
		menu.add(0, Constants.DIMMING, 0, _dimMenuText);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// An exception from any handler is logged, and the item is then reported as unhandled by
		// returning false.
		try
		{
			switch (item.getItemId())
			{
				case Constants.DIALOG_GO_TO_CHAPTER:
				{
					showDialog(Constants.DIALOG_GO_TO_CHAPTER);
					return true;
				}
				case Constants.DIALOG_GO_TO_SURAH:
				{
					showDialog(Constants.DIALOG_GO_TO_SURAH);
					return true;
				}
				case Constants.DIALOG_BOOKMARKS:
				{
					try
					{
						// removeDialog drops the cached dialog, so onCreateDialog builds the list
						// again from the table's current rows. Without it, showDialog would show
						// the old list.
						removeDialog(Constants.DIALOG_BOOKMARKS);
					}
					catch (Exception e)
					{
						Logger.logException(e);
					}
					showDialog(Constants.DIALOG_BOOKMARKS);
					return true;
				}
				case Constants.DIALOG_FAVORITES:
				{
					try
					{
						removeDialog(Constants.DIALOG_FAVORITES);
					}
					
					catch (Exception e)
					{
						Logger.logException(e);
					}
					showDialog(Constants.DIALOG_FAVORITES);
					return true;
				}
				case Constants.ADD_BOOKMARK:
				{
					// Adds a row with the current page's title and index. If the file name cannot
					// be parsed, the values passed in hold neither column.
					mDb.insertEntity("bookmarks", getContentValues(mCurlView.getCurrentIndex()));
					return true;
				}
				case Constants.ADD_FAVORITE:
				{
					mDb.insertEntity("favorites", getContentValues(mCurlView.getCurrentIndex()));					
					return true;
				}
				case Constants.ABOUT:
				{
					showDialog(Constants.ABOUT);
					return true;
				}
				case Constants.FAQ:
				{
					showDialog(Constants.FAQ);
					return true;
				}
				case Constants.RESOLUTION:
				{
					showResolutionChoiceDialog();
					return true;
				}
				case Constants.DIMMING:
				{
					if (_screenDimWakeLockEnabled)
					{
						_screenDimWakeLock.release();
						_screenDimWakeLockEnabled = false;
					}
					else
					{
						_screenDimWakeLock.acquire();
						_screenDimWakeLockEnabled = true;
					}
					//if the menu isn't updated, the option will just say Disable dimming instead of switching
					//text when selecting enable or disable.
					updateMenu();					
					return true;
				}
			}
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}
		return false;
	}
	private void updateMenu()
	{
		menu.clear();
		onCreateOptionsMenu(menu);
	}
	/**
	 * Builds a readable title from the page's file name. The extension is dropped and underscores
	 * become spaces, the words are capitalised, and the trailing number is added back after "Page
	 * ". For example, "x_y_12.png" becomes "x y 12", then the capitalised text before the last
	 * space plus "Page 12". If the last word is not a number, parseInt throws, the exception is
	 * logged, and both columns are missing.
	 */
	private ContentValues getContentValues(int _index)
	{
		ContentValues cv = new ContentValues();
		try
		{	
			String title = ImageDownloader.arrQuranPageNames[_index];
			Logger.logMessage("Image title: " + title);
			if (title.contains(".jpg"))
			{
				title = title.replace(".jpg", "").replace("_", " ");
			}
			else
			{
				title = title.replace(".png", "").replace("_", " ");
			}
			Logger.logMessage("Image title after replace: " + title);
			title = Utility.uppercaseFirstLetters(title);
			int pageNo = Integer.parseInt(title.substring(title.lastIndexOf(" ") + 1));
			title = title.substring(0, title.lastIndexOf(" ") + 1);
			title += "Page " + pageNo;
			cv.put("title", title);
			cv.put("page_index", _index);
		}
		catch (Exception e)
		{
			Logger.logException(e);
		}
		return cv;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dialog;
		// showDialog calls this the first time each id is shown and caches the result per id,
		// which is why the two list dialogs are removed before they are shown again.
		switch (id)
		{
		
			case Constants.DIALOG_GO_TO_CHAPTER:
			{

				dialog = new AlertDialog.Builder(this)
					.setTitle("Go to Chapter")
					.setItems(Constants.arrChapters, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							for (int i = 0; i < ImageDownloader.arrQuranPageNames.length; i++)
							{
								// Takes N from "Chapter N" and opens the first page whose second
								// underscore-separated field equals it, ignoring case. If no page
								// matches, the current page stays.
								String needle = Constants.arrChapters[which].split(" ")[1];
								String haystack = ImageDownloader.arrQuranPageNames[i].split("_")[1];
								if (needle.equalsIgnoreCase(haystack))
								{
									Log.v(Constants.TAG, "matched");
									mCurlView.setCurrentIndex(i);
									break;
								}
							}
						}
					}).create();
				break;
			}
			case Constants.DIALOG_GO_TO_SURAH:
			{

				// The two string arrays are paired by position. The combined list takes its length
				// from the first array.
				String[] arrQuranSurahNames = getResources().getStringArray(R.array.arrQuranSurahs);
				String[] arrQuranSurahEnglishNames = getResources().getStringArray(R.array.arrQuranSurahsEnglish);
				String[] arrQuranSurahNamesCombined = new String[arrQuranSurahNames.length];
				for (int i = 0; i < arrQuranSurahNamesCombined.length; i++)
				{
					arrQuranSurahNamesCombined[i] = arrQuranSurahNames[i] + " (" + arrQuranSurahEnglishNames[i] + ")";
				}

				dialog = new AlertDialog.Builder(this)
					.setTitle("Go to Surah")
					.setItems(arrQuranSurahNamesCombined, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							String[] arrQuranSurahFileNames = getResources().getStringArray(R.array.arrQuranSurahsFiles);
							// The file-name array is read at which + 1, so its entries sit one
							// place after the matching displayed surah. The first page whose name
							// contains that text is opened.
							String needle = arrQuranSurahFileNames[which + 1];
							Logger.logMessage("needle value: " + needle);
							for (int i = 0; i < ImageDownloader.arrQuranPageNames.length; i++)
							{
								String haystack = ImageDownloader.arrQuranPageNames[i];
								if (haystack.contains(needle))
								{
									Log.v(Constants.TAG, "matched");
									mCurlView.setCurrentIndex(i);
									break;
								}
							}
						}
					}).create();	
				break;
			}
		
			case Constants.DIALOG_BOOKMARKS:
			{
				// The table is queried again on each build. With no rows, a toast is shown and
				// null is returned, so no dialog appears.
				Cursor c = mDb.getCursorWhere("bookmarks", "*", null);
				if (c != null && c.getCount() > 0)
				{
					final Cursor curBookmarks = c;
					String[] arrBookmarks = new String[curBookmarks.getCount()];
					// Titles are read row by row from the cursor's position, then the cursor is
					// rewound to the first row to match the preselected item 0.
					for (int i = 0; i < curBookmarks.getCount(); i++)
					{
						arrBookmarks[i] = curBookmarks.getString(curBookmarks.getColumnIndex("title"));
						curBookmarks.moveToNext();
					}
					curBookmarks.moveToFirst();
					dialog = new AlertDialog.Builder(this)
						.setTitle("Bookmarks")
						.setSingleChoiceItems(arrBookmarks, 0, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Picking a row moves the shared cursor there, and the Go to and
								// Delete buttons then act on whatever row the cursor is on.
								curBookmarks.moveToPosition(which);
							}
						})
						.setPositiveButton("Go to", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								mCurlView.setCurrentIndex(curBookmarks.getInt(curBookmarks.getColumnIndex("page_index")));
							}
						})
						.setNegativeButton("Delete", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Column 0 of the current row is used as the id of the row to
								// delete.
								mDb.deleteEntity("bookmarks", curBookmarks.getLong(0));
							}
						})
						.create();
				}
				else
				{
					Toast.makeText(this, "There are no bookmarks to show", Toast.LENGTH_SHORT).show();
					dialog = null;
				}
				break;
			}
			// The same flow as bookmarks, run against the favorites table.
			case Constants.DIALOG_FAVORITES:
			{
				Cursor c = mDb.getCursorWhere("favorites", "*", null);
				if (c != null && c.getCount() > 0)
				{
					final Cursor curFavorites = c;
					String[] arrFavorites = new String[curFavorites.getCount()];
					for (int i = 0; i < curFavorites.getCount(); i++)
					{
						arrFavorites[i] = curFavorites.getString(curFavorites.getColumnIndex("title"));
						curFavorites.moveToNext();
					}
					curFavorites.moveToFirst();
					dialog = new AlertDialog.Builder(this)
						.setTitle("Favorites")
						.setSingleChoiceItems(arrFavorites, 0, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								curFavorites.moveToPosition(which);
							}
						})
						.setPositiveButton("Go to", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								mCurlView.setCurrentIndex(curFavorites.getInt(curFavorites.getColumnIndex("page_index")));
							}
						})
						.setNegativeButton("Delete", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								mDb.deleteEntity("favorites", curFavorites.getLong(0));
							}
						})
						.create();
				}
				else
				{
					Toast.makeText(this, "There are no favorites to show", Toast.LENGTH_SHORT).show();
					dialog = null;
				}
				break;
			}
			case Constants.ABOUT:
			{
				// The message comes from a string resource, and OK only closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle("About")
					.setMessage(R.string.strAboutUs)
						.setNegativeButton("OK", new DialogInterface.OnClickListener()
								{
										public void onClick(DialogInterface dialog, int whichButton)
										{
										}
								});
				dialog = builder.create();
				break;
			}
			case Constants.FAQ:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle("FAQ")
					.setMessage(R.string.strFAQ)
						.setNegativeButton("OK", new DialogInterface.OnClickListener()
								{
										public void onClick(DialogInterface dialog, int whichButton)
										{
										}
								});
				dialog = builder.create();
				break;
			}
		
			default:dialog = null;
		}		
		return dialog;
	}	

	/**
	 * Runs right after startDownload, not after the download finishes. It only wires the view,
	 * because pages load lazily through BitmapProvider. The saved "index" preference wins over any
	 * index kept across a configuration change.
	 */
	public void onImagesDownloaded()
	{		
		Log.v("---", "onImagesDownloaded");
		bmpProvider = new BitmapProvider();
		mCurlView.setBitmapProvider(bmpProvider);		
		mCurlView.setSizeChangedObserver(new SizeChangedObserver());
		index = Integer.parseInt(prefs.getStringValue("index", "0"));
		mCurlView.setCurrentIndex(index);
		mCurlView.setBackgroundColor(Color.BLACK);

		mCurlView.setMargins(0.0f, 0.0f, .01f, 0f);
	}
	
	public void onImageWriteFail()
	{
		// Posting to the view's queue runs the dialog on the UI thread, whatever thread reported
		// the failure.
		Runnable r = new Runnable()
		{
			public void run()
			{
				String message = "Could not write image to SD Card.";
				showDialogAndExit(message);
			}
		};
		View view = findViewById(R.id.curl);
		view.post(r);
	}
	/**
	 * Pressing OK resets the static resolution to STANDARD and ends the whole process with
	 * System.exit(0). The stored preference is left unchanged.
	 */
	private void showDialogAndExit(String message)
	{
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setTitle("Error");  
		ad.setMessage(message); 
		ad.setIcon(R.drawable.icon);
		ad.setButton("OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				_resolutionPreference = ResolutionOptions.STANDARD;
				System.exit(0);
			} 
		});

		ad.show();
	}
	public void onDownloadFailure()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				String message = "Could not download image.";
				showDialogAndExit(message);
			}
		};
		View view = findViewById(R.id.curl);
		view.post(r);
	}

	/**
	 * Shows a progress dialog that cannot be cancelled, using msg or a default text when msg is
	 * null or empty. Any exception is ignored without logging.
	 */
	public void showBusyScreen(String msg)
	{
		try
		{
			if (mDialog == null)
			{
				mDialog = new ProgressDialog(this);
			}
			if (msg == null || msg.equals(""))
			{
				msg = "Busy! Please wait...";
			}
			mDialog.setMessage(msg);
			mDialog.setOnKeyListener(null);
			mDialog.setCancelable(false);
			mDialog.show();
		}
		catch (Exception ex)
		{
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Stops the downloader and closes the database. This also runs on rotation, after which
		// onCreate opens both again.
		super.onDestroy();
		if (imgDownloader != null)
		{
			imgDownloader.stop();
		}
		mDb.close();
		Logger.logMessage("Close while rotating.");
	}
	/**
	 * Dismisses the dialog only if it is showing, and logs any exception.
	 */
	public void closeBusyScreen()
	{
		try
		{
			if (mDialog != null && mDialog.isShowing())
			{
				mDialog.dismiss();
			}
		}
		catch (Exception ex)
		{
			Logger.logException(ex);
		}
	}
}
