/*
 * Downloads the page images named in two string-array resources into a local folder, skips those
 * already recorded in a DownloadManager list, and reports the outcome to an ImageDownloadObserver.
 * The constructor prepares the folder and the name list; download() builds the DownloadManager
 * over dl_list.itj and either reports success at once or starts BitmapDownloaderTask. The task
 * fetches each missing name over HTTP and writes it with writeImageToSDCard, which records it in
 * the list. Fetch failures are saved to dl_fail.txt. pathToSave, arrQuranPageNames and dm are
 * static, so the static helpers use them and each new constructor or download call replaces them.
 */
package org.solratec.quran;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageDownloader {

	public interface ImageDownloadObserver {

		public void onImagesDownloaded();
		
		public void onDownloadFailure();

		public void onImageWriteFail();

	}

	public final static int TOTAL_PAGES = 849;
	private BitmapDownloaderTask task;
	private ImageDownloadObserver mImageDownloadObserver;
	/**
	 * Shared by every instance and by the static helpers; the last constructor to run decides the
	 * names and folder.
	 */
	public static String[] arrQuranPageNames;
	public static File pathToSave = null;
	private static DownloadManager dm;
	private Context ctx;

	public ImageDownloader(Context c) {
		ctx = c;
		pathToSave = new File(Constants.SAVE_PATH
				+ CurlActivity.GetSaveFolderUri());
		Logger.logMessage("Storage path: " + pathToSave);
		if (!pathToSave.exists())
			pathToSave.mkdirs();
		String[] arrPageNames1 = ctx.getResources().getStringArray(R.array.arrQuranPageNames1);
        String[] arrPageNames2 = ctx.getResources().getStringArray(R.array.arrQuranPageNames2);
        // The download order is the first resource array followed by the second.
        arrQuranPageNames = Utility.concat(arrPageNames1,arrPageNames2);
		if (CurlActivity._resolutionPreference == ResolutionOptions.HIGH) {
			for (int i = 0; i < arrQuranPageNames.length; i++) {
				// replace changes every "jpg" substring in the name, not only the extension:
				// "001.jpg" becomes "001.png".
				arrQuranPageNames[i] = arrQuranPageNames[i].replace("jpg", "png");
			}
		}
	}

	public void setImageDownloadObserver(ImageDownloadObserver observer) {
		mImageDownloadObserver = observer;
	}

	public void stop() {
		if (task != null)
			task.cancel(true);
	}

	/**
	 * A fresh DownloadManager each time means the list is reloaded from disk. When every name is
	 * already listed, the observer is called synchronously, so setImageDownloadObserver must come
	 * first.
	 */
	public void download() {
		dm = new DownloadManager(pathToSave + "/dl_list.itj");
		Logger.logMessage("Number of pages: "
				+ ImageDownloader.arrQuranPageNames.length);
		if (!dm.are_Files_OnDownloadList(ImageDownloader.arrQuranPageNames)) {
			task = new BitmapDownloaderTask();
			task.execute(ImageDownloader.arrQuranPageNames);
		} else {
			mImageDownloadObserver.onImagesDownloaded();
		}
	}

	/**
	 * Depends on dm, which download() sets, so it must not run before the first download().
	 */
	public boolean isFileDownloaded(String xFileName) {
		String s[] = { xFileName };
		return dm.are_Files_OnDownloadList(s);
	}

	/**
	 * The base URL comes from the pages.url system property or its default, plus the save-folder
	 * part and the file name. For status 200 it returns the entity's open stream, which the caller
	 * must close; any other status or exception gives null.
	 */
	public static InputStream downloadBitmap(String fileName) {
		final DefaultHttpClient client = new DefaultHttpClient();
		final HttpGet getRequest = new HttpGet(System.getProperty("pages.url", "http://files.example/download/app/pages/")
				+ CurlActivity.GetSaveFolderUri() + fileName);
		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				Log.w("ImageDownloader", "Error " + statusCode
						+ " while retrieving bitmap from " + fileName);
				return null;
			}
			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				try {
					return entity.getContent();
				} catch (Exception e) {
					// Could provide a more explicit error message for IOException
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
			// Could provide a more explicit error message for IOException or
			// IllegalStateException
			getRequest.abort();
			Log.v("ImageDownloader", "Error while retrieving bitmap from "
					+ fileName + e.toString());
		}
		return null;
	}

	/**
	 * The name is recorded in the list only after both streams are closed, so a listed name means
	 * a fully written file. A failed list save returns WRITE_FILElIST_FAIL and keeps the image; a
	 * failed write deletes the partial file and returns WRITE_IMAGE_FAIL.
	 */
	static ErrorState writeImageToSDCard(InputStream bmpInputStream,
			String fileName) {
		File file = new File(pathToSave, fileName);
		int len = 0;
		byte[] buf = new byte[1024];
		OutputStream outStream = null;
		try {
			outStream = new FileOutputStream(file);
			Logger.logMessage(file.getName()
					+ " file start to download.");
			while ((len = bmpInputStream.read(buf)) > 0) {
				outStream.write(buf, 0, len);
			}
			bmpInputStream.close();
			Logger
			.logMessage("File download already completed: "
					+ fileName);
			outStream.close();
			try {
				dm.onFileDownloaded(fileName);
			} catch (IOException e) {
				Log.d("WRITE_SD",
						"FAILED TO RECORD THAT FILE WAS DOWNLOADED IN DOWNLOAD LIST");
				return ErrorState.WRITE_FILElIST_FAIL;
			}
		} catch (Exception e) {
			// doesn't create new .tmp , but if broken file still exists, deletes to save space
			file.delete();
			Log.d("WRITE_SD", "FAILED TO WRITE FILE TO SD CARD:" + fileName);
			return ErrorState.WRITE_IMAGE_FAIL;
		}
		return ErrorState.NONE;
	}

	/**
	 * DOWNLOAD_FAIL is set only by the task, when some fetch failed and no write error occurred.
	 */
	enum ErrorState {
		NONE, DOWNLOAD_FAIL, WRITE_IMAGE_FAIL, WRITE_FILElIST_FAIL
	}

	class BitmapDownloaderTask extends AsyncTask<String, Integer, Void> {

		private ErrorState _errorState;

		public BitmapDownloaderTask() {
			super();
			_errorState = ErrorState.NONE;
		}

		@Override
		protected Void doInBackground(String... urls) {
			ArrayList<String> downloadList;

			try {
				// An unreadable or missing list counts as empty, so every name is downloaded.
				downloadList = dm.get_DownloadList();
			} catch (Exception e) {
				downloadList = new ArrayList<String>();
			}

			int missingFileCount = 0;
			int existingFileCount = 0;
			String[] missingUrls = new String[urls.length];

			// Packs the unlisted names at the front of missingUrls. Example: 849 names with 800
			// listed gives missingFileCount 49 and existingFileCount 800.
			for (int i = 0; i < urls.length; i++) {
				if (!downloadList.contains(urls[i])) {
					missingUrls[missingFileCount] = urls[i];
					missingFileCount++;
				}
			}

			existingFileCount = urls.length - missingFileCount;
			publishProgress(existingFileCount);

			ArrayList<String> FailedDownloadList = new ArrayList<String>();

			// Download all the missing pages from Network
			for (int i = 0; i < missingFileCount && !isCancelled(); i++) {
				String fileNameToSave = missingUrls[i];

				InputStream bmpDownloadedInputStream = downloadBitmap(fileNameToSave);
				if (bmpDownloadedInputStream == null) {
					// Remember the failed download and go on with the rest
					FailedDownloadList.add(fileNameToSave);
				} else {
					// Checks here if image wrote to SD card correctly
					// or not; stops on any write error
					_errorState = writeImageToSDCard(bmpDownloadedInputStream,
							fileNameToSave);

					if (_errorState != ErrorState.NONE) {
						// A write error stops the whole run, while fetch failures only skip that
						// file.
						break;
					}
					// The value comes from the loop index, so earlier fetch failures still advance
					// it.
					publishProgress(i + existingFileCount);
				}
			}

			// Runs even after a break or cancellation, and writes an empty file when nothing
			// failed.
			dm.writeMissingFiles(pathToSave, FailedDownloadList);
			if (_errorState == ErrorState.NONE && !FailedDownloadList.isEmpty()) {
				_errorState = ErrorState.DOWNLOAD_FAIL;
			}

			return null;
		}

		/**
		 * A run ending in NONE calls no observer method, and a cancelled task doesn't reach this
		 * method.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (_errorState == ErrorState.DOWNLOAD_FAIL) {
				mImageDownloadObserver.onDownloadFailure();
			} else if (_errorState != ErrorState.NONE) {
				mImageDownloadObserver.onImageWriteFail();
			}
		}

		/**
		 * Progress values are discarded.
		 */
		@Override
		public void onProgressUpdate(Integer... progress) {
		}
	}

}
