/*
 * An image button whose drawable state carries four extra flags (can call, called, cart mode,
 * offline) so a state-list drawable can pick an image for each combination. Each setter stores its
 * flag and calls refreshDrawableState, which makes the framework call onCreateDrawableState again
 * and merge every flag that is set.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

public class AnswerButton extends AppCompatImageButton
{
    // This state indicates whether we can start calls
    private static final int[] CANCALL_STATE_SET = {
            R.attr.state_cancall
    };

    // This state indicates whether we are called
    private static final int[] CALLED_STATE_SET = {
            R.attr.state_called
    };

    // This state indicates we are in Cart mode
    private static final int[] CART_STATE_SET = {
            R.attr.state_cart
    };

    // This state indicate we are in offline mode (otherwise, we are in online mode)
    private static final int[] OFFLINE_STATE_SET = {
            R.attr.state_offline
    };

    /**
     * All four flags start false, so a new button shows none of the extra states.
     */
    private boolean mCanCall = false;
    private boolean mIsCalled = false;
    private boolean mCartMode = false;
    private boolean mOfflineMode = false;

    public AnswerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace)
    {
        // Four extra slots are reserved, one for each state set that may be merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 4);

        if (mCanCall)
            mergeDrawableStates(drawableState, CANCALL_STATE_SET);
        if (mIsCalled)
            mergeDrawableStates(drawableState, CALLED_STATE_SET);
        if (mCartMode)
            mergeDrawableStates(drawableState, CART_STATE_SET);
        if (mOfflineMode)
            mergeDrawableStates(drawableState, OFFLINE_STATE_SET);

        return drawableState;
    }

    /**
     * Any setter can be called at any time; the image updates on the next refresh.
     */
    public void setCanCall(boolean canCall)
    {
        mCanCall = canCall;
        refreshDrawableState();
    }
    public boolean canCall()
    {
        return mCanCall;
    }

    public void setCalled(boolean isCalled)
    {
        mIsCalled = isCalled;
        refreshDrawableState();
    }

    public void setOfflineMode(boolean isOffline)
    {
        mOfflineMode = isOffline;
        refreshDrawableState();
    }

    public void setCartMode(boolean isCartMode)
    {
        mCartMode = isCartMode;
        refreshDrawableState();
    }

    public boolean isCalled()
    {
        return mIsCalled;
    }
}
