/*
 * Stand-in for the phone's window compositor as SurfaceViews see it: a SurfaceView's surface exists while the view is
 * attached and shown, so its holder's callbacks get surfaceCreated and surfaceChanged when it shows (checked before
 * each draw of its window) and surfaceDestroyed when it is hidden or detached (Robolectric's FakeSurfaceHolder never
 * calls them). The surface is a bitmap of the view's size: lockCanvas draws into it (the camera preview, decoded
 * video; a camera2 session draws through it when the holder's getSurface() is a request's target) and the window
 * shows it where the view is. Registered in src/test/resources/robolectric.properties.
 */
package standin.phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class PhoneSurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView mView;
    private boolean mCreated;
    private int mWidth;
    private int mHeight;
    private ViewTreeObserver mObserver;
    private final Holder mHolder = new Holder();

    /** The surface's holder: its canvas draws into the surface's pixels. */
    public class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        private Bitmap mContent;
        private final Surface mSurface = new HolderSurface(this);

        /** The surface, for a producer (a camera2 session) that draws through this holder's canvas. */
        @Override
        public Surface getSurface() {
            return mSurface;
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public synchronized Canvas lockCanvas(Rect dirty) {
            int width = mView.getWidth();
            int height = mView.getHeight();
            if (!mCreated || width <= 0 || height <= 0) {
                return null;
            }
            if (mContent == null || mContent.getWidth() != width || mContent.getHeight() != height) {
                mContent = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(mContent);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, mView.getWidth(), mView.getHeight());
        }
    }

    /** A SurfaceView's surface as its holder gives it. */
    public static class HolderSurface extends Surface {
        public final SurfaceHolder holder;

        HolderSurface(SurfaceHolder holder) {
            this.holder = holder;
        }
    }

    private final ViewTreeObserver.OnPreDrawListener mPreDraw = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            update(mView.isShown());
            return true;
        }
    };

    private final View.OnAttachStateChangeListener mDetach = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (mObserver != null && mObserver.isAlive()) {
                mObserver.removeOnPreDrawListener(mPreDraw);
            }
            mObserver = null;
            update(false);
        }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return mHolder;
    }

    @Override
    @Implementation
    protected void draw(Canvas canvas) {
        dispatchDraw(canvas);
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        synchronized (mHolder) {
            if (mCreated && mHolder.mContent != null) {
                canvas.drawBitmap(mHolder.mContent, 0, 0, null);
            }
        }
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mObserver = mView.getViewTreeObserver();
        mObserver.addOnPreDrawListener(mPreDraw);
        mView.removeOnAttachStateChangeListener(mDetach);
        mView.addOnAttachStateChangeListener(mDetach);
    }

    private void update(boolean shown) {
        SurfaceHolder holder = mHolder;
        if (shown && !mCreated) {
            mCreated = true;
            mWidth = -1;
            for (SurfaceHolder.Callback cb : new ArrayList<>(mHolder.getCallbacks())) {
                cb.surfaceCreated(holder);
            }
        }
        if (shown && (mWidth != mView.getWidth() || mHeight != mView.getHeight())) {
            mWidth = mView.getWidth();
            mHeight = mView.getHeight();
            for (SurfaceHolder.Callback cb : new ArrayList<>(mHolder.getCallbacks())) {
                cb.surfaceChanged(holder, PixelFormat.RGBA_8888, mWidth, mHeight);
            }
        }
        if (!shown && mCreated) {
            mCreated = false;
            synchronized (mHolder) {
                mHolder.mContent = null;
            }
            for (SurfaceHolder.Callback cb : new ArrayList<>(mHolder.getCallbacks())) {
                cb.surfaceDestroyed(holder);
            }
        }
    }
}
