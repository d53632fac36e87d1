/*
 * Robolectric tests that drive the app through AppRunner, with native graphics so that drawn
 * pixels can be read. Before each test, storage is emptied and the local page server is up. Tests
 * that call chosen first start with a quality stored, so no quality dialog is shown, and they open
 * at the given page. Each test that starts a download waits at its end for the download to finish,
 * so that no writes reach the next test's storage.
 */
package org.solratec.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The start, the choice of quality, the downloads and the page view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CurlActivityTest
{
	@Before
	public void serve() throws Exception
	{
		AppRunner.serve();
	}

	/** A quality chosen earlier, and the page to open at. */
	static void chosen(ResolutionOptions quality, int index)
	{
		// Stored before launch so the activity reads them on start; the index is kept as a string.
		Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
		prefs.setIntValue(Constants.RESOLUTION_PREF, quality.value());
		prefs.setStringValue("index", Integer.toString(index));
		prefs.save();
	}

	/** The pages on the folder's download list. */
	static int listed(File folder)
	{
		try
		{
			// The HashSet counts each name once even if it is listed twice; a missing list counts
			// as 0.
			return new HashSet<String>(Files.readAllLines(new File(folder, "dl_list.itj").toPath())).size();
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	static void drag(CurlView view, float fromX, float toX)
	{
		long now = SystemClock.uptimeMillis();
		// Only DOWN and UP are sent, since CurlView acts on just those two; y = 100 plays no part.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void firstStartAsksForQuality()
	{
		AppRunner.launch();
		AlertDialog dialog = AppRunner.dialog();
		assertTrue(dialog.isShowing());
		assertEquals("Choose Reading Quality for Your Phone", shadowOf(dialog).getTitle());
		assertEquals("100mb", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("250mb", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		assertEquals("500mb", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
	}

	@Test
	public void choosingQualityDownloadsEveryPageOnce() throws Exception
	{
		AppRunner.launch();
		AppRunner.tap("500mb");
		File folder = AppRunner.downloaded();
		assertEquals(new File(Constants.SAVE_PATH, "500mb"), folder);
		assertEquals(ResolutionOptions.HIGH.value(), new Prefs(RuntimeEnvironment.getApplication())
				.getIntValue(Constants.RESOLUTION_PREF, 0));
		assertEquals(ImageDownloader.TOTAL_PAGES, listed(folder));
		assertTrue(new File(folder, "naas_30_849.png").isFile());
		assertEquals(0, new File(folder, "dl_fail.txt").length());

		// A new start with every page listed downloads nothing and reads the saved files, so
		// it needs no server.
		new File(folder, "dl_fail.txt").delete();
		System.setProperty("pages.url", AppRunner.server.url() + "missing/");
		CurlView view = AppRunner.launch().get().findViewById(R.id.curl);
		AppRunner.waitFor(() -> AppRunner.pageShown(view));
		// Gives a background download time to start and write dl_fail.txt, which the next
		// assertion would then catch.
		Thread.sleep(1000);
		assertFalse(new File(folder, "dl_fail.txt").exists());
		assertFalse(AppRunner.dialog().isShowing());
	}

	@Test
	public void readingFetchesMissingPagesAndDragTurns() throws Exception
	{
		// STANDARD pages are saved straight under SAVE_PATH, with no quality folder, as the check
		// on page 501 shows.
		chosen(ResolutionOptions.STANDARD, 500);
		CurlView view = AppRunner.launch().get().findViewById(R.id.curl);
		// Two pages side by side: 500 on the right, 501 on the left, each fetched on demand.
		AppRunner.waitFor(() -> AppRunner.pageShown(view)
				&& AppRunner.draw(view).getPixel(view.getWidth() / 4, view.getHeight() / 2) != 0xFF000000);
		assertTrue(new File(Constants.SAVE_PATH, ImageDownloader.arrQuranPageNames[501]).isFile());
		assertEquals(0xFFFFFFFF, AppRunner.draw(view).getPixel(view.getWidth() * 3 / 4, 5));

		// A 180-px drag to the left turns 500 to 501, the two drags to the right go back to 499,
		// and at 0 a drag to the right stays clamped at 0.
		drag(view, 200, 20);
		assertEquals(501, view.getCurrentIndex());
		drag(view, 20, 200);
		drag(view, 20, 200);
		assertEquals(499, view.getCurrentIndex());
		view.setCurrentIndex(0);
		drag(view, 20, 200);
		assertEquals(0, view.getCurrentIndex());
		AppRunner.downloaded();
	}

	@Test
	public void pageTheServerLacksIsListedAndBringsUpError() throws Exception
	{
		System.setProperty("pages.url", AppRunner.server.url() + "missing/");
		chosen(ResolutionOptions.STANDARD, 0);
		AppRunner.launch();
		File folder = AppRunner.downloaded();
		// Every page fails on the missing path, so dl_fail.txt holds one line for each of them.
		assertEquals(ImageDownloader.TOTAL_PAGES, Files.readAllLines(new File(folder, "dl_fail.txt").toPath()).size());
		AppRunner.waitFor(() -> AppRunner.dialog() != null);
		assertEquals("Error", shadowOf(AppRunner.dialog()).getTitle());
		assertEquals("Could not download image.", shadowOf(AppRunner.dialog()).getMessage());
	}

	@Test
	public void pageThatCannotBeWrittenBringsUpError() throws Exception
	{
		// A folder in the page's place, with something in it, can't be written or deleted.
		new File(Constants.SAVE_PATH, "fatihah_1_1.jpg/keep").mkdirs();
		chosen(ResolutionOptions.STANDARD, 0);
		AppRunner.launch();
		AppRunner.waitFor(() -> AppRunner.dialog() != null);
		assertEquals("Error", shadowOf(AppRunner.dialog()).getTitle());
		assertEquals("Could not write image to SD Card.", shadowOf(AppRunner.dialog()).getMessage());
		AppRunner.downloaded();
	}

	@Test
	public void backgroundDownloadReportsItsFailures() throws Exception
	{
		// Every page but the last is listed and the two shown are saved, so only the background
		// download meets the last page: first missing on the server, then unwritable.
		String[] names = Utility.concat(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.arrQuranPageNames1),
				RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.arrQuranPageNames2));
		File folder = new File(Constants.SAVE_PATH);
		folder.mkdirs();
		// Every name except the last is marked as downloaded, so the background download has only
		// the last page left to fetch.
		Files.write(new File(folder, "dl_list.itj").toPath(), Arrays.asList(names).subList(0, names.length - 1));
		// Pages 0 and 1 are the two shown at index 0 in mode 2, so the view fetches neither.
		Files.copy(new File("stubs/page.jpg").toPath(), new File(folder, names[0]).toPath());
		Files.copy(new File("stubs/page.jpg").toPath(), new File(folder, names[1]).toPath());
		chosen(ResolutionOptions.STANDARD, 0);
		System.setProperty("pages.url", AppRunner.server.url() + "missing/");
		AppRunner.launch();
		AppRunner.waitFor(() -> AppRunner.dialog() != null);
		assertEquals("Could not download image.", shadowOf(AppRunner.dialog()).getMessage());

		System.setProperty("pages.url", AppRunner.server.url());
		// A non-empty folder at the last page's path makes its write fail on the second launch.
		new File(folder, names[names.length - 1] + "/keep").mkdirs();
		AppRunner.launch();
		AppRunner.waitFor(() -> "Could not write image to SD Card.".equals(shadowOf(AppRunner.dialog()).getMessage()));
	}

	@Test
	public void leavingStopsTheDownload() throws Exception
	{
		chosen(ResolutionOptions.STANDARD, 0);
		// Torn down right after it starts; fewer names listed than TOTAL_PAGES shows the download
		// stopped early, and downloaded() shows it still wrote dl_fail.txt.
		AppRunner.launch().pause().stop().destroy();
		assertTrue(listed(AppRunner.downloaded()) < ImageDownloader.TOTAL_PAGES);
	}

	@Test
	public void resolutionRestartsTheDownloadIntoTheNewFolder() throws Exception
	{
		CurlActivity activity = AppRunner.launch().get();
		AppRunner.tap("100mb");
		shadowOf(activity).clickMenuItem(Constants.RESOLUTION);
		AppRunner.tap("250mb");
		File folder = new File(Constants.SAVE_PATH, "250mb");
		// After the switch the 250mb folder fills with every page, saved as .jpg, unlike the .png
		// of 500mb.
		AppRunner.waitFor(() -> listed(folder) == ImageDownloader.TOTAL_PAGES);
		assertTrue(new File(folder, "naas_30_849.jpg").isFile());
	}

	@Test
	public void busyScreenShowsUntilClosed()
	{
		CurlActivity activity = AppRunner.launch().get();
		// null is accepted as the argument.
		activity.showBusyScreen(null);
		ProgressDialog busy = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(busy.isShowing());
		assertEquals("Busy! Please wait...", shadowOf(busy).getMessage());
		activity.closeBusyScreen();
		assertFalse(busy.isShowing());
	}
}
