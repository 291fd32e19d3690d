/*
 * Shows the app's last log file and lets the user upload the logs to the server. The log text is
 * read off the UI thread by LoadLogTask, placed in the content view, and scrolled to the end.
 * Pressing send needs a connected WebClient; it opens a progress dialog and starts Log.uploadLogs.
 * Upload progress comes back as VISIO_PROGRESS messages to mHandler, which onResume registers with
 * WebClient as the current activity handler. Each message moves the dialog forward until progress
 * reaches the total.
 */
package com.teldetor.mobile;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class DebugActivity extends AppCompatActivity implements View.OnClickListener, Handler.Callback {
    /**
     * Created in onCreate and passed to WebClient in onResume, so messages WebClient sends arrive
     * in handleMessage on the main thread.
     */
    private Handler    mHandler;
    /**
     * Non-null only while an upload dialog is shown. The upload progress messages and onDestroy
     * set it back to null once it is dismissed.
     */
    private ProgressDialog mProgressDialog;


    //////////////////////////////////////////////// PUBLIC METHODS ////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(this);
        setContentView(R.layout.activity_debug);
        Button buttonSend = findViewById(R.id.send);
        buttonSend.setOnClickListener(this);
        // Reading the log file can be slow, so it runs on the AsyncTask worker thread, and the
        // text is set later in onPostExecute.
        new LoadLogTask(this).execute();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(WebClient.sInstance != null)
            WebClient.sInstance.setCurrentActivityHandler(mHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false leaves the message unhandled once the activity is closing, so no dialog
        // is touched on a dying window.
        if(isFinishing())
            return false;

        switch(msg.what) {
            case Messages.VISIO_PROGRESS:
                Bundle data = msg.getData();
                int progress = data.getInt("progress");
                int total = data.getInt("total");
                if(mProgressDialog != null) {
                    // A max of 100 is the value set when the dialog was created, so the first
                    // progress message takes this branch. It switches the dialog to a determinate
                    // bar sized to the real total and does not draw that message's progress.
                    // Example with total 5: the first message sets max 5, progress 1 to 4 moves
                    // the bar, and progress 5 dismisses the dialog.
                    if(mProgressDialog.getMax() == 100) {
                        mProgressDialog.setIndeterminate(false);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        mProgressDialog.setMax(total);
                    }
                    else if(total == progress) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    else {
                        mProgressDialog.setProgress(progress);
                    }
                }
                return true;
            default:
                Log.w("Message " + (msg.what) + " not processed in DebugActivity");
                return false;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch(id) {
            case R.id.send :
                if(WebClient.sInstance != null && WebClient.sInstance.isConnected()) {
                    // A second press while a dialog is already showing reuses that dialog and only
                    // starts another upload.
                    if(mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(this);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.setIndeterminate(true);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        mProgressDialog.setMessage(getString(R.string.sending_photo));
                        mProgressDialog.setMax(100);
                        mProgressDialog.show();
                    }
                    Log.uploadLogs();
                }
                else
                    Toast.makeText(this, R.string.cant_send_log, Toast.LENGTH_LONG).show();
                break;
        }
    }





    //////////////////////////////////////////////////// PRIVATE CLASSES ////////////////////////////////////////////////////////////
    private static class LoadLogTask extends AsyncTask<Void, Integer, String> {
        /**
         * A weak reference lets the activity be collected if it is destroyed before the log has
         * loaded. onPostExecute then finds null and does nothing.
         */
        final WeakReference<AppCompatActivity> mActivity;


        LoadLogTask(AppCompatActivity activity) {
            mActivity = new WeakReference<>(activity);
        }


        //////////////////////////////////////////////// PROTECTED METHODS /////////////////////////////////////////////////////////////
        @Override
        protected String doInBackground(Void... params) {
            return Log.getLastLogContent();
        }

        @Override
        protected void onPostExecute(String content) {
            AppCompatActivity activity = mActivity.get();
            if(activity == null)
                return;
            TextView tv = activity.findViewById(R.id.content);
            tv.setText(content);

            final ScrollView sv = activity.findViewById(R.id.content_scroll);
            // The scroll is posted so it runs after the new text has been laid out; scrolling at
            // once would use the old content height.
            sv.post(new Runnable()
            {
                @Override
                public void run()
                {
                    sv.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }
}
