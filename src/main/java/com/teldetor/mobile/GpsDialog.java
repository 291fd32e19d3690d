/*
 * Alert dialog asking the user to turn on location and reporting the outcome to a single listener.
 * The positive button opens the system location settings without notifying the listener, the
 * neutral button reports a click, and a cancel is reported as such.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.view.WindowManager;

class GpsDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    interface Listener {
        void onDialogGpsClick();
        void onDialogGpsCancel();
    }

    private Listener mListener;

    GpsDialog(Context context) {
        super(context);
        // If a window exists, it is stretched to full width while its height wraps the content.
        final Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        setCancelable(true);
        setOnCancelListener(this);
        setMessage(context.getString(R.string.please_turn_on_gps));
        setButton(BUTTON_POSITIVE, context.getString(R.string.gps_settings), this);
        setButton(BUTTON_NEUTRAL, context.getString(android.R.string.ok), this);
    }

    void setListener(final Listener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // With no listener set, button presses do nothing at all, not even opening the settings
        // screen.
        if (mListener == null) {
            return;
        }
        switch (which) {
            case BUTTON_POSITIVE:
                // Only opens the location settings; the listener is not called for this button.
                getContext().startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                break;
            case BUTTON_NEUTRAL:
                mListener.onDialogGpsClick();
                break;
            // Any other button id is treated as a cancel.
            default:
                mListener.onDialogGpsCancel();
                break;
        }
    }

    /**
     * The back key or a touch outside the dialog.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        if (mListener != null) {
            mListener.onDialogGpsCancel();
        }
    }
}
