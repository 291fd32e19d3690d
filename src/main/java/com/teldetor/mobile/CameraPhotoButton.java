/*
 * Image button that adds a custom waiting drawable state, so a state-list drawable can show its
 * own look while setWaiting(true) is in effect.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

public class CameraPhotoButton extends AppCompatImageButton {
    private final static int[] WAITING_STATE_SET = {
            R.attr.state_waiting
    };

    private boolean mWaiting = false;

    public CameraPhotoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWaiting(boolean waiting) {
        mWaiting = waiting;
        refreshDrawableState();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so the waiting state can be merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mWaiting) {
            mergeDrawableStates(drawableState, WAITING_STATE_SET);
        }
        return drawableState;
    }
}
