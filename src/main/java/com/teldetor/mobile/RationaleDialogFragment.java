/*
 * Builds an alert whose text is a rationale string followed by one line per permission named in
 * the arguments. Its single button calls back into the hosting activity to request the permissions
 * again. The hosting activity must be a WelcomeActivity, because onClick casts to it.
 */
package com.teldetor.mobile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

/**
 * Explains why the listed permissions are needed. It cannot be dismissed: its only button asks
 * for the permissions again, which then lets the start-up go on.
 */
public class RationaleDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String ARG_PERMISSIONS = "permissions";

    /**
     * The list is stored in the arguments, so onCreateDialog can rebuild the same text when the
     * fragment is recreated.
     */
    public static RationaleDialogFragment newInstance(ArrayList<String> permissions) {
        RationaleDialogFragment fragment = new RationaleDialogFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_PERMISSIONS, permissions);
        fragment.setArguments(args);
        // Not cancelable: back presses and taps outside the dialog do not close it, so the button
        // is the only way out.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        StringBuilder message = new StringBuilder(getString(R.string.rationale_message));
        // With no arguments or no list, the dialog shows only the rationale string.
        ArrayList<String> permissions = getArguments() != null ? getArguments().getStringArrayList(ARG_PERMISSIONS) : null;
        if (permissions != null) {
            // Shown by their short names, such as CAMERA or RECORD_AUDIO.
            for (String permission : permissions) {
                // lastIndexOf gives -1 when there is no dot, so the whole name is kept;
                // "android.permission.CAMERA" becomes "CAMERA".
                message.append("\n").append(permission.substring(permission.lastIndexOf('.') + 1));
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rationale_title)
                .setMessage(message)
                .setPositiveButton(R.string.rationale_continue, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cast needs a WelcomeActivity host; the null check covers a dialog that is no longer
        // attached.
        WelcomeActivity activity = (WelcomeActivity) getActivity();
        if (activity != null) {
            activity.requestPermissions(true, false);
        }
    }
}
