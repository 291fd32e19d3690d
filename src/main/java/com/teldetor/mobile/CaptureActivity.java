/*
 * Shows a captured photo for review and decides what becomes of it. The image bytes arrive in the
 * "data" intent extra and are decoded off the UI thread by DecodeImageTask. The enter_code button
 * opens CodeDialog; every other button ends the activity with a result code. take_another_photo
 * and send_batch first add the photo to the current WebClient batch, and send_batch also adds the
 * comments, then resets the saved comments and code choice. Comments live in a static field, so
 * they carry over to the next capture until a batch is sent.
 */
package com.teldetor.mobile;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

public class CaptureActivity extends AppCompatActivity implements View.OnClickListener {

    public static final int DIALOG_CODE = 4;
    /**
     * Built on RESULT_FIRST_USER so these three codes cannot clash with RESULT_OK or
     * RESULT_CANCELED.
     */
    public static final int RESULT_REJECT = RESULT_FIRST_USER;
    public static final int RESULT_TAKE_ANOTHER_PHOTO = RESULT_FIRST_USER + 1;
    public static final int RESULT_SEND_BATCH = RESULT_FIRST_USER + 2;

    /**
     * Outlives the activity, so text typed for one photo reappears for the next. It is cleared
     * only after send_batch.
     */
    private static String sLastComments;

    private ImageView mPhotoView;
    private byte[] mImageData;
    private EditText mCommentsText;

    /**
     * Set in onCreate from the email server name. When true, onClick takes the code from
     * CodeDialog's static state.
     */
    private boolean mUseCode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setScreenLandscapeOrientation(this, Log.useReverseLandscapeScreenOrientation);

        setContentView(R.layout.activity_capture);

        Window window = getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Button button = findViewById(R.id.reject);
        button.setOnClickListener(this);

        button = findViewById(R.id.take_another_photo);
        button.setOnClickListener(this);


        button = findViewById(R.id.enter_code);
        button.setOnClickListener(this);
        // The code button is shown only for one particular email server name. WebClient.sInstance
        // must exist before this activity is created.
        if ("infinys".equals(WebClient.sInstance.getEmailServer())) {
            button.setVisibility(View.VISIBLE);
            mUseCode = true;
        } else {
            button.setVisibility(View.GONE);
            mUseCode = false;
        }

        button = findViewById(R.id.send_batch);
        button.setOnClickListener(this);

        mPhotoView = findViewById(R.id.photo);
        mCommentsText = findViewById(R.id.comments);

        if ((sLastComments != null) && !sLastComments.isEmpty()) {
            mCommentsText.setText(sLastComments);
        }

        // May be null when the extra is missing. DecodeImageTask then returns null and the image
        // view stays empty.
        mImageData = getIntent().getByteArrayExtra("data");

        (new DecodeImageTask()).execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds the code dialog once. Later showDialog calls reuse that same instance.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_CODE:
            return new CodeDialog(this);
        }

        return super.onCreateDialog(id);
    }

    /**
     * Because the managed dialog is reused, its controls are redrawn from CodeDialog's static
     * state each time it is shown.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DIALOG_CODE:
            ((CodeDialog) dialog).updateRadioButtons();
            break;
        default:
            super.onPrepareDialog(id, dialog);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Only these two buttons need a code. With the patient-code choice, an invalid code shows
        // a toast and returns before the comments are saved or any result is set.
        if ((id == R.id.send_batch) || (id == R.id.take_another_photo)) {
            if (mUseCode) {
                if ((CodeDialog.sLastCodeCheckbox == CodeDialog.PATIENT_CODE)
                        && !Utils.isCodeValid(CodeDialog.sLastCode)) {
                    Toast.makeText(this, R.string.code_invalid, Toast.LENGTH_LONG).show();
                    return;
                }

                WebClient.sInstance.setEmailCode(CodeDialog.sLastCode);
                WebClient.sInstance.setEmailNoCode(CodeDialog.sLastCodeCheckbox);
            } else {
                // Without code mode the client gets null and 0.
                WebClient.sInstance.setEmailCode(null);
                WebClient.sInstance.setEmailNoCode(0);
            }
        }

        // Saved for every button, including reject and enter_code, so the text survives a
        // reopening.
        sLastComments = mCommentsText.getText().toString();

        if (id == R.id.send_batch) {
            WebClient.sInstance.addPhotoToCurrentBatch(mImageData);
            WebClient.sInstance.addCommentsToCurrentBatch(sLastComments);
            WebClient.sInstance.addTypeTextFileToCurrentBatch();
            sLastComments = null;
            CodeDialog.reset();
            setResult(RESULT_SEND_BATCH);
            finish();
        } else if (id == R.id.take_another_photo) {
            WebClient.sInstance.addPhotoToCurrentBatch(mImageData);
            WebClient.sInstance.addTypeTextFileToCurrentBatch();
            setResult(RESULT_TAKE_ANOTHER_PHOTO);
            finish();
        } else if (id == R.id.enter_code) {
            showDialog(DIALOG_CODE);
        } else {
            setResult(RESULT_REJECT);
            finish();
        }
    }

    private class DecodeImageTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {
            if (mImageData == null) return null;

            // Decodes the whole image with default options on the AsyncTask worker thread.
            return BitmapFactory.decodeByteArray(mImageData, 0, mImageData.length, new BitmapFactory.Options());
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result, from missing or undecodable data, leaves the view unchanged.
            if (bitmap == null) return;

            mPhotoView.setImageBitmap(bitmap);
        }
    }
}
