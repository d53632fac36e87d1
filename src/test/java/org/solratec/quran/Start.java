/*
 * Runs the app for the start command. It serves pages, launches, and taps the quality named by
 * -Dquality if the quality dialog is up. When a quality is set, it waits for the download and the
 * first page. Then it draws the screen, lays any open dialog over it, prints the dialog or the
 * page shown, and saves the image.
 */
package org.solratec.quran;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: mvn -B test -Dtest=Start [-Dquality=100mb|250mb|500mb]. Launches the app
 * from its launcher intent with the page server stand-in running, taps the quality button given,
 * prints what the screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		AppRunner.serve();
		Activity activity = AppRunner.launch().get();
		String quality = System.getProperty("quality");
		// The quality property is ignored when no dialog is showing, e.g. when a quality was
		// stored by an earlier run.
		if (quality != null && AppRunner.dialog() != null && AppRunner.dialog().isShowing())
		{
			AppRunner.tap(quality);
		}
		CurlView view = activity.findViewById(R.id.curl);
		// With no quality chosen, no download runs, and waiting for one would time out.
		if (CurlActivity._resolutionPreference != ResolutionOptions.UNSET)
		{
			AppRunner.downloaded();
			AppRunner.waitFor(() -> AppRunner.pageShown(view));
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = AppRunner.draw(screen);
		AlertDialog dialog = AppRunner.dialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("Dialog: " + org.robolectric.Shadows.shadowOf(dialog).getTitle());
			// Positive, negative and neutral, in that order.
			for (int which = -1; which >= -3; which--)
			{
				if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE)
				{
					System.out.println("  [" + dialog.getButton(which).getText() + "]");
				}
			}
			// A dialog has its own window, outside the activity's decor view, so it is drawn apart
			// and centered: on a 480-wide screen a 400-wide dialog goes at x 40.
			View dialogView = dialog.getWindow().getDecorView();
			new Canvas(bitmap).drawBitmap(AppRunner.draw(dialogView),
					(screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f, null);
		}
		else
		{
			int index = view.getCurrentIndex();
			System.out.println("Page " + index + ": " + ImageDownloader.arrQuranPageNames[index]);
		}
		try (OutputStream out = new FileOutputStream("target/screen.png"))
		{
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
