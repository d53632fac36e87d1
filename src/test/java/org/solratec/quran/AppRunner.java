/*
 * Shared static helpers for the tests and the start command. serve starts a single PageServer for
 * the JVM and empties the app's storage. launch starts CurlActivity and records it in shown, which
 * waitFor draws, so launch must come before waitFor. tap, dialog and pageShown read the latest
 * dialog and sample drawn pixels to check what the user would see.
 */
package org.solratec.quran;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app as its users do, for the tests and the start command: the page server stand-in on
 * 127.0.0.1, the activity from the launcher intent, taps on the open dialog.
 */
class AppRunner
{
	/**
	 * Created once and reused by every later test in the same JVM.
	 */
	static PageServer server;
	static CurlActivity shown;

	/** Starts the stand-in once, points the app at it and empties the app's storage. */
	static void serve() throws IOException
	{
		if (server == null)
		{
			server = new PageServer();
		}
		System.setProperty("pages.url", server.url());
		// Runs before each test, so every test starts with no saved pages, lists or prefs files
		// under SAVE_PATH.
		delete(new File(Constants.SAVE_PATH));
	}

	static void delete(File file)
	{
		File[] children = file.listFiles();
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// Children go first because File.delete fails on a directory that is not empty.
		for (int i = 0; children != null && i < children.length; i++)
		{
			delete(children[i]);
		}
		file.delete();
	}

	static ActivityController<CurlActivity> launch()
	{
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("org.solratec.quran");
		ActivityController<CurlActivity> controller = Robolectric.buildActivity(CurlActivity.class, intent).setup();
		shown = controller.get();
		return controller;
	}

	/**
	 * Lets the main thread run, and the screen draw as a display does, until done holds, for at
	 * most 30 seconds.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// 1500 rounds of 20 ms make the 30 seconds. idleFor moves the main looper's clock, and the
		// real sleep gives background threads time to run.
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// Drawing runs CurlView.onDraw, which is what asks for missing pages, as a display
			// refresh would.
			draw(shown.getWindow().getDecorView());
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Fails the test if done still does not hold once the time is up.
		assertTrue(done.getAsBoolean());
	}

	/** Waits until the background download of the chosen quality has ended. */
	static File downloaded() throws InterruptedException
	{
		// dl_fail.txt appearing is taken as the sign that the background download has ended,
		// whether or not anything failed.
		File failList = new File(Constants.SAVE_PATH + CurlActivity.GetSaveFolderUri(), "dl_fail.txt");
		waitFor(failList::exists);
		return failList.getParentFile();
	}

	static AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the button of the open dialog that shows label. */
	static void tap(String label)
	{
		// -3 to -1 are AlertDialog's BUTTON_NEUTRAL, BUTTON_NEGATIVE and BUTTON_POSITIVE.
		for (int which = -3; which <= -1; which++)
		{
			Button button = dialog().getButton(which);
			if (button != null && button.getText().toString().equals(label))
			{
				button.performClick();
				// Runs the work that the click posted, such as the next dialog or a download
				// start.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("No button " + label);
	}

	/** True once the page on the right, or the only page, covers the black background. */
	static boolean pageShown(View view)
	{
		// Samples three quarters across and halfway down, e.g. (810, 960) on a 1080 × 1920 view,
		// which lies within the right page in mode 2 and within the single page in mode 1.
		return draw(view).getPixel(view.getWidth() * 3 / 4, view.getHeight() / 2) != Color.BLACK;
	}

	static Bitmap draw(View view)
	{
		// createBitmap throws if the view has not been laid out yet and its width or height is 0.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
