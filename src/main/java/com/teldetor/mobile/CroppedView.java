/*
 * Lays out a single child centred at a video aspect ratio. Fitting the width, the child spans the
 * full width and its height follows the ratio, so it may extend past the top and bottom; fitting
 * the height, it spans the full height and its width follows the ratio. The other flags and the
 * original rectangle are only stored and read back for callers.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CroppedView extends ViewGroup
{
    private Rect mOriginalRect;
    /**
     * Width divided by height of the video.
     */
    private float mVideoRatio = 1;
    private boolean mFitToWidth = true;
    private boolean mVisible = true;
    private boolean mFullscreen = false;
    private boolean mManually = false;

    public CroppedView(Context context)
    {
        super(context);
    }

    public CroppedView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CroppedView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setVideoRatio(float ratio)
    {
        mVideoRatio = ratio;
    }

    public void setFitToWidth(boolean fit)
    {
        mFitToWidth = fit;
    }

    public void setOriginalRect(Rect rect)
    {
        mOriginalRect = rect;
    }

    /**
     * Builds an inclusive rectangle: (10, 20, 100, 50) gives Rect(10, 20, 109, 69).
     */
    public void setOriginalRect(int x, int y, int width, int height)
    {
        mOriginalRect = new Rect(x, y, x + width - 1, y + height - 1);
    }

    public Rect getOriginalRect()
    {
        return mOriginalRect;
    }

    /**
     * mOriginalRect must be set first. A rectangle with negative width and height matches every
     * point: setOriginalRect(0, 0, 0, 0) yields Rect(0, 0, -1, -1), so any x, y is inside.
     */
    public boolean isInside(int x, int y)
    {
        return (mOriginalRect.width() < 0 && mOriginalRect.height() < 0) || mOriginalRect.contains(x, y);
    }

    public void setVisible(boolean visible)
    {
        mVisible = visible;
    }

    public boolean isVisible()
    {
        return mVisible;
    }

    public void setFullscreen(boolean fullscreen)
    {
        mFullscreen = fullscreen;
    }

    public boolean isFullscreen()
    {
        return mFullscreen;
    }

    public void setManually(boolean manually)
    {
        mManually = manually;
    }

    public boolean isManually()
    {
        return mManually;
    }

    /**
     * Does nothing unless there is exactly one child. For a 1000x500 view at ratio 16/9, fitting
     * the width gives child height (int)(1000 * 0.5625) = 562, y = (500 - 562) / 2 = -31, spanning
     * -31 to 531; fitting the height gives width (int)(500 * 1.777...) = 888, x = 56, spanning 56
     * to 944.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        View view;

        if (getChildCount() != 1) {
            return;
        }
        view = getChildAt(0);
        int width = r - l;
        int height = b - t;
        int x = 0;
        int y = 0;
        if (mFitToWidth) {
            y = (height - (int)(width * (1 / mVideoRatio))) / 2;
        } else {
            x = (width - (int)(height * mVideoRatio)) / 2;
        }
        view.layout(x, y, width - x, height - y);
    }
}
