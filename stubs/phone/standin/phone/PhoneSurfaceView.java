/*
 * Stand-in for the phone's window compositor as SurfaceViews see it: a SurfaceView's surface exists while the view is
 * attached and shown, so its holder's callbacks get surfaceCreated and surfaceChanged when it shows (checked before
 * each draw of its window) and surfaceDestroyed when it is hidden or detached. Robolectric's FakeSurfaceHolder never
 * calls them. Registered in src/test/resources/robolectric.properties.
 */
package standin.phone;

import android.graphics.PixelFormat;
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
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mObserver = mView.getViewTreeObserver();
        mObserver.addOnPreDrawListener(mPreDraw);
        mView.removeOnAttachStateChangeListener(mDetach);
        mView.addOnAttachStateChangeListener(mDetach);
    }

    private void update(boolean shown) {
        SurfaceHolder holder = getFakeSurfaceHolder();
        if (shown && !mCreated) {
            mCreated = true;
            mWidth = -1;
            for (SurfaceHolder.Callback cb : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                cb.surfaceCreated(holder);
            }
        }
        if (shown && (mWidth != mView.getWidth() || mHeight != mView.getHeight())) {
            mWidth = mView.getWidth();
            mHeight = mView.getHeight();
            for (SurfaceHolder.Callback cb : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                cb.surfaceChanged(holder, PixelFormat.RGBA_8888, mWidth, mHeight);
            }
        }
        if (!shown && mCreated) {
            mCreated = false;
            for (SurfaceHolder.Callback cb : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                cb.surfaceDestroyed(holder);
            }
        }
    }
}
