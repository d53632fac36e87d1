/*
 * Draws one or two page bitmaps inside fractional margins and turns pages on horizontal drags.
 * Pages come from the BitmapProvider on one background thread. Each result is posted back to the
 * UI thread, cached by index in mPages, and drawn on the next onDraw. mPages and mLoading are only
 * touched on the UI thread, so they need no locking. onPause drops the loader and the in-flight
 * set, and onResume makes a new loader and redraws so that missing pages are asked for again.
 */
package org.solratec.quran;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The page view. Layout mode 1 shows the current page; mode 2 shows it on the right and the next
 * page on the left, as the book reads right to left. A drag to the left turns to the next page, to
 * the right to the previous one. The provider may download, so pages are asked for off the UI
 * thread and drawn when they arrive.
 */
public class CurlView extends View
{
	public interface BitmapProvider
	{
		public int getBitmapCount();

		public Bitmap getBitmap(int width, int height, int index);
	}

	public interface SizeChangedObserver
	{
		public void onSizeChanged(int width, int height);
	}

	private BitmapProvider mBitmapProvider;
	private SizeChangedObserver mSizeChangedObserver;
	private int mCurrentIndex = 0;
	private int mLayoutMode = 1;
	private final RectF mMargins = new RectF();
	private float mDragStartX;
	/**
	 * Pages that have arrived, by index; onDraw keeps only the indices it just showed, so at most
	 * two stay cached.
	 */
	private final Map<Integer, Bitmap> mPages = new HashMap<Integer, Bitmap>();
	/**
	 * Indices with a request queued or running, so each page is asked for at most once until its
	 * result is posted.
	 */
	private final Set<Integer> mLoading = new HashSet<Integer>();
	/**
	 * One thread, so requests run one at a time in the order onDraw asks for them.
	 */
	private ExecutorService mLoader = Executors.newSingleThreadExecutor();

	public CurlView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setBitmapProvider(BitmapProvider bitmapProvider)
	{
		mBitmapProvider = bitmapProvider;
		// Pages from the old provider are dropped here, and any still in flight are discarded on
		// arrival because loadPage compares providers.
		mPages.clear();
		invalidate();
	}

	public void setSizeChangedObserver(SizeChangedObserver observer)
	{
		mSizeChangedObserver = observer;
	}

	public int getCurrentIndex()
	{
		return mCurrentIndex;
	}

	/**
	 * Kept within 0 to getBitmapCount() - 1 once a provider is set.
	 */
	public void setCurrentIndex(int index)
	{
		if (mBitmapProvider != null)
		{
			// With 604 pages, 700 becomes 603 and -1 becomes 0; a count of 0 gives min -1, which
			// max raises to 0.
			index = Math.max(0, Math.min(index, mBitmapProvider.getBitmapCount() - 1));
		}
		mCurrentIndex = index;
		invalidate();
	}

	/**
	 * Each margin is a fraction of the view's width or height.
	 */
	public void setMargins(float left, float top, float right, float bottom)
	{
		mMargins.set(left, top, right, bottom);
		invalidate();
	}

	public void setLayoutMode(int layoutMode)
	{
		mLayoutMode = layoutMode;
		invalidate();
	}

	public void onPause()
	{
		// A fetch already running may still finish and post its page. While mLoader is null,
		// loadPage asks for nothing; clearing mLoading lets those indices be requested again after
		// onResume.
		mLoader.shutdownNow();
		mLoader = null;
		mLoading.clear();
	}

	public void onResume()
	{
		if (mLoader == null)
		{
			mLoader = Executors.newSingleThreadExecutor();
		}
		// Redraw so that pages not yet cached are requested on the new loader.
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (mSizeChangedObserver != null)
		{
			mSizeChangedObserver.onSizeChanged(w, h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (mBitmapProvider == null)
		{
			return;
		}
		int w = getWidth();
		int h = getHeight();
		// Margins are fractions, so at width 1000 with left 0.05 and right 0.05 the page area runs
		// from x 50 to x 950.
		Rect r = new Rect(Math.round(w * mMargins.left), Math.round(h * mMargins.top),
				Math.round(w - w * mMargins.right), Math.round(h - h * mMargins.bottom));
		Rect[] rects = { r };
		if (mLayoutMode == 2)
		{
			// The current page takes the right half and the next one the left half, so for r
			// spanning 0 to 1000, index current is drawn at 500 to 1000 and current + 1 at 0 to
			// 500.
			rects = new Rect[] { new Rect(r.centerX(), r.top, r.right, r.bottom),
					new Rect(r.left, r.top, r.centerX(), r.bottom) };
		}
		Set<Integer> shown = new HashSet<Integer>();
		// Stops at the last page, so in mode 2 the left half stays empty when the last page is
		// current.
		for (int i = 0; i < rects.length && mCurrentIndex + i < mBitmapProvider.getBitmapCount(); i++)
		{
			int index = mCurrentIndex + i;
			shown.add(index);
			Bitmap page = mPages.get(index);
			// A cached page of another size, left from before a resize or a margin change, is
			// fetched again at the new size rather than scaled.
			if (page != null && page.getWidth() == rects[i].width() && page.getHeight() == rects[i].height())
			{
				canvas.drawBitmap(page, null, rects[i], null);
			}
			else
			{
				// Nothing is drawn in this slot for now; the invalidate that follows the page's
				// arrival brings a redraw.
				loadPage(index, rects[i].width(), rects[i].height());
			}
		}
		// Evicts every cached page that is not on screen now.
		mPages.keySet().retainAll(shown);
	}

	private void loadPage(final int index, final int width, final int height)
	{
		// add returns false when the index is already loading, which keeps requests from being
		// duplicated.
		if (mLoader == null || !mLoading.add(index))
		{
			return;
		}
		// Captured so that a page fetched for a provider that has since been replaced is thrown
		// away.
		final BitmapProvider provider = mBitmapProvider;
		mLoader.execute(new Runnable()
		{
			public void run()
			{
				// Runs on the loader thread and may block for as long as the provider needs, a
				// download included.
				final Bitmap page = provider.getBitmap(width, height, index);
				// Hands the result to the UI thread, because mPages and mLoading are not
				// synchronized.
				post(new Runnable()
				{
					public void run()
					{
						mLoading.remove(index);
						if (provider == mBitmapProvider)
						{
							mPages.put(index, page);
							invalidate();
						}
					}
				});
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				mDragStartX = event.getX();
				return true;
			case MotionEvent.ACTION_UP:
				float dx = event.getX() - mDragStartX;
				// The drag must cover more than a tenth of the width, e.g. 108 px on a 1080-px
				// view. A drag to the left (dx < 0) goes to the next index, and setCurrentIndex
				// clamps it at either end.
				if (Math.abs(dx) > getWidth() / 10f)
				{
					setCurrentIndex(mCurrentIndex + (dx < 0 ? 1 : -1));
				}
				return true;
		}
		// Returning true for ACTION_DOWN is what makes the view receive the later ACTION_UP; other
		// actions go to View.
		return super.onTouchEvent(event);
	}
}
