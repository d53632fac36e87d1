/*
 * Options-menu tests. Each test starts at page 0 with STANDARD stored, waits for the background
 * download to end, then fills a RoboMenu through onCreateOptionsMenu. Items are picked through
 * onOptionsItemSelected, as the platform would, and results are checked in dialogs, toasts, the
 * database and the wake lock.
 */
package org.solratec.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.PowerManager;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Each item of the options menu, picked as a user does, with a quality chosen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest
{
	private ActivityController<CurlActivity> controller;
	private CurlActivity activity;
	private CurlView view;
	private final Menu menu = new RoboMenu();

	@Before
	public void start() throws Exception
	{
		AppRunner.serve();
		CurlActivityTest.chosen(ResolutionOptions.STANDARD, 0);
		controller = AppRunner.launch();
		activity = controller.get();
		view = activity.findViewById(R.id.curl);
		// Waiting here keeps the download from running during the menu actions.
		AppRunner.downloaded();
		activity.onCreateOptionsMenu(menu);
	}

	/** Picks the item from the options menu that the activity fills. */
	private void pick(int itemId)
	{
		// Also asserts that the activity handled the item.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(itemId)));
	}

	private String name(int index)
	{
		// Tests read the second underscore-separated field of a name as its chapter number, e.g.
		// "30" in "naas_30_849".
		return ImageDownloader.arrQuranPageNames[index];
	}

	@Test
	public void goToChapterShowsItsFirstPage()
	{
		pick(Constants.DIALOG_GO_TO_CHAPTER);
		assertEquals(30, AppRunner.dialog().getListView().getCount());
		// Position 29 is the 30th chapter.
		shadowOf(AppRunner.dialog()).clickOnItem(29);
		int index = view.getCurrentIndex();
		assertEquals("30", name(index).split("_")[1]);
		// The previous page is in chapter 29, which proves the view is on the first page of
		// chapter 30.
		assertEquals("29", name(index - 1).split("_")[1]);
	}

	@Test
	public void goToSurahShowsItsFirstPage()
	{
		pick(Constants.DIALOG_GO_TO_SURAH);
		assertEquals(114, AppRunner.dialog().getListView().getCount());
		assertEquals("Qaf (The Letter Qaf)", AppRunner.dialog().getListView().getItemAtPosition(49));
		// Qaf, whose token stands inside that of Al-Ahqaf before it.
		shadowOf(AppRunner.dialog()).clickOnItem(49);
		int index = view.getCurrentIndex();
		assertTrue(name(index).startsWith("qaaf_"));
		// The previous page is not Qaf's, so the view is on Qaf's first page.
		assertFalse(name(index - 1).startsWith("qaaf_"));
	}

	@Test
	public void addToBookmarksAndFavorites()
	{
		view.setCurrentIndex(5);
		pick(Constants.ADD_BOOKMARK);
		assertEquals("Page bookmarked successfully.", ShadowToast.getTextOfLatestToast());
		pick(Constants.ADD_BOOKMARK);
		assertEquals("This page is already bookmarked.", ShadowToast.getTextOfLatestToast());
		pick(Constants.ADD_FAVORITE);
		assertEquals("Page set as favorite successfully.", ShadowToast.getTextOfLatestToast());
		pick(Constants.ADD_FAVORITE);
		assertEquals("This page is already set as favorite.", ShadowToast.getTextOfLatestToast());
		view.setCurrentIndex(1);
		pick(Constants.ADD_BOOKMARK);
		// Index 1 is refused, so no row is added for it, which the null check below confirms.
		assertEquals("You cannot bookmark this page.", ShadowToast.getTextOfLatestToast());

		DBAdapter db = new DBAdapter(activity);
		db.openDataBase();
		// Titles show the index plus one, so index 5 becomes "Page 6".
		assertEquals("Baqarah 1 Page 6", db.getValueFromId("bookmarks", "title", "page_index", "5"));
		assertEquals("Baqarah 1 Page 6", db.getValueFromId("favorites", "title", "page_index", "5"));
		assertNull(db.getValueFromId("bookmarks", "title", "page_index", "1"));
	}

	@Test
	public void bookmarksAndFavoritesGoToAndDelete()
	{
		String[][] lists = { { "bookmarks", "Bookmarks" }, { "favorites", "Favorites" } };
		int[][] items = { { Constants.ADD_BOOKMARK, Constants.DIALOG_BOOKMARKS },
				{ Constants.ADD_FAVORITE, Constants.DIALOG_FAVORITES } };
		for (int l = 0; l < 2; l++)
		{
			AlertDialog before = AppRunner.dialog();
			pick(items[l][1]);
			assertEquals("There are no " + lists[l][0] + " to show", ShadowToast.getTextOfLatestToast());
			// With an empty list only a toast appears, so the latest dialog is still the earlier
			// one.
			assertSame(before, AppRunner.dialog());

			view.setCurrentIndex(10);
			pick(items[l][0]);
			view.setCurrentIndex(20);
			pick(items[l][0]);
			pick(items[l][1]);
			AlertDialog list = AppRunner.dialog();
			assertEquals(lists[l][1], shadowOf(list).getTitle());
			// Entries keep the order they were added in: position 0 is index 10 and position 1 is
			// index 20, shown as "Page 21".
			assertEquals("Baqarah 2 Page 21", list.getListView().getItemAtPosition(1));
			shadowOf(list).clickOnItem(0);
			// Clicking an entry opens a dialog with "Go to" and "Delete" buttons.
			AppRunner.tap("Go to");
			assertEquals(10, view.getCurrentIndex());

			pick(items[l][1]);
			shadowOf(AppRunner.dialog()).clickOnItem(1);
			AppRunner.tap("Delete");
			pick(items[l][1]);
			assertEquals(1, AppRunner.dialog().getListView().getCount());
			// After position 1 is deleted, only index 10 is left.
			assertEquals("Baqarah 1 Page 11", AppRunner.dialog().getListView().getItemAtPosition(0));
		}
	}

	@Test
	public void aboutAndFaqShowTheirTexts()
	{
		pick(Constants.ABOUT);
		assertEquals("About", shadowOf(AppRunner.dialog()).getTitle());
		assertEquals(activity.getString(R.string.strAboutUs), shadowOf(AppRunner.dialog()).getMessage());
		pick(Constants.FAQ);
		assertEquals("FAQ", shadowOf(AppRunner.dialog()).getTitle());
		assertEquals(activity.getString(R.string.strFAQ), shadowOf(AppRunner.dialog()).getMessage());
	}

	@Test
	public void dimmingHoldsAndReleasesTheWakeLock()
	{
		assertEquals("Disable dimming", menu.findItem(Constants.DIMMING).getTitle());
		pick(Constants.DIMMING);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		assertEquals("Enable dimming", menu.findItem(Constants.DIMMING).getTitle());
		// Pausing releases the lock and resuming takes it again, for as long as dimming stays
		// disabled.
		controller.pause();
		assertFalse(lock.isHeld());
		controller.resume();
		assertTrue(lock.isHeld());
		pick(Constants.DIMMING);
		assertFalse(lock.isHeld());
		assertEquals("Disable dimming", menu.findItem(Constants.DIMMING).getTitle());
	}

	@Test
	public void pageIsKeptAcrossRestartAndRotation() throws Exception
	{
		view.setCurrentIndex(42);
		// recreate goes through the same teardown and rebuild as a rotation.
		controller.recreate();
		assertEquals(42, ((CurlView) controller.get().findViewById(R.id.curl)).getCurrentIndex());
		controller.pause().stop().destroy();
		// A fresh launch after destroy reads the stored page back.
		CurlView restarted = AppRunner.launch().get().findViewById(R.id.curl);
		assertEquals(42, restarted.getCurrentIndex());
		AppRunner.downloaded();
	}
}
