/*
 * Yes/no confirmation dialog around a given message that reports the answer to an optional
 * Listener. Yes reports true and No reports false. Any other button, the back key or an outside
 * touch report a cancel. With no listener set, answers are dropped.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

public class ConfirmDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	public interface Listener {
		void onDialogConfirmClick(boolean confirm);
		void onDialogConfirmCancel();
	}

	private Listener mListener;

	ConfirmDialog(Context context, String text) {
		super(context);

		createDialog(text);
	}

	ConfirmDialog(Context context, int textResourceId) {
		super(context);

		createDialog(context.getString(textResourceId));
	}

	private void createDialog(String text) {
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
		setTitle(getContext().getString(R.string.dialog_confirm_title));
		setCancelable(true);
		setOnCancelListener(this);

		TextView view = new TextView(getContext());
		// Padding values are in pixels.
		view.setPadding(5, 5, 5, 5);
		view.setText(text);
		setView(view);

		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.yes), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.no), this);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Without a listener the dialog still closes, but nothing is reported.
		if (mListener == null) return;

		switch(which) {
			case DialogInterface.BUTTON_NEGATIVE:
				mListener.onDialogConfirmClick(false);
				break;
			case DialogInterface.BUTTON_POSITIVE:
				mListener.onDialogConfirmClick(true);
				break;
			// createDialog sets only the positive and negative buttons, so this branch covers any
			// other value.
			default:
				mListener.onDialogConfirmCancel();
				break;
		}
	}

	/**
	 * The back key or a touch outside the dialog.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (mListener != null)
			mListener.onDialogConfirmCancel();
	}
}
