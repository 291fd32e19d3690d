/*
 * Shows received files in a horizontal pager, newest order decided by Utils.sortFilesByDate.
 * Overlay arrows show whether there are items to the left or right and, for paged items, pages
 * above or below. A progress bar is shown for PDF items until the adapter reports them ready.
 * GalleryAdapter gets mHandler and reports page changes and readiness as messages, which
 * handleMessage routes to the arrow and progress updates. The share button sends the current file
 * to other apps through a FileProvider URI.
 */
package com.teldetor.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;

public class GalleryActivity extends AppCompatActivity implements Handler.Callback, ViewPager.OnPageChangeListener, View.OnClickListener {
    private Handler             mHandler;
    private ViewPager           mViewPager;
    private GalleryAdapter      mAdapter;
    private AppCompatImageButton mShareButton;


    //////////////////////////////////////////////// PUBLIC METHODS ////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(this);
        setContentView(R.layout.activity_gallery);


        // Keeps the display on while the gallery is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mViewPager = findViewById(R.id.horizontal_pager);

        ProgressBar progress = findViewById(R.id.progressBar);
        ViewCompat.setTranslationZ(progress, -1.0f); //Keep the progress bar below the pages
        mShareButton = findViewById(R.id.share);
        mShareButton.setOnClickListener(this);
        // Hidden until updateFiles finds at least one file.
        mShareButton.setVisibility(View.GONE);

        updateFiles();
    }

    @Override
    public void onBackPressed() {
        // Back first steps through earlier pages and leaves the activity only from the first item.
        if(mViewPager.getCurrentItem() == 0)
            super.onBackPressed();
        else
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
    }

    void updateFiles() {
        File[] files = Log.listReceivedFiles();
        // A null listing leaves the pager without an adapter and the share button hidden.
        if(files == null)
            return;
        ArrayList<GalleryItem> items = new ArrayList<>();
        if(files.length > 0) {
            mShareButton.setVisibility(View.VISIBLE);
            Utils.sortFilesByDate(files);
            for(int i = 0; i < files.length; i++)
                items.add(new GalleryItem(i, files[i].getAbsolutePath()));
        }
        mAdapter = new GalleryAdapter(this, items, mHandler);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(this);
        GalleryItem item = mAdapter.getItem(0);
        updateProgress(item != null && item.isPdf);
        // Page 0 of 1 hides both up and down. Index 0 hides left and shows right only if there are
        // at least two items.
        updateArrows(0, 0, 1);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case Messages.MESSAGE_CHANGE_PDF_PAGE:
                // x is the item index, y its current page and ymax its page count. updateArrows
                // ignores the message unless x is the item on screen.
                updateArrows(msg.getData().getInt("x"), msg.getData().getInt("y"), msg.getData().getInt("ymax"));
                return true;
            case Messages.MESSAGE_PDF_READY:
                int index = msg.getData().getInt("x");
                boolean loading = msg.getData().getBoolean("ready");
                // Readiness for an item that is no longer on screen is ignored, so it cannot
                // toggle the bar over another item.
                if(index == mViewPager.getCurrentItem())
                    updateProgress(loading);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // When the pager settles, the arrows and progress bar come back for the item now showing.
        // A missing item counts as page 0 of 1.
        if(state == ViewPager.SCROLL_STATE_IDLE) {
            int index = mViewPager.getCurrentItem();
            GalleryItem item = mAdapter.getItem(index);
            updateArrows(index, (item == null) ? 0 : item.page, (item == null) ? 1 : item.pages);
            updateProgress(item != null && item.isPdf);
        }
        else {
            // During a drag or settle, page 0 of 1 hides the up and down arrows, and the progress
            // bar is hidden.
            updateArrows(mViewPager.getCurrentItem(), 0, 1);
            updateProgress(false);
        }
    }

    private void updateProgress(boolean visible) {
        ProgressBar progress = findViewById(R.id.progressBar);
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Passing -1 as page skips the up/down arrows, and -1 as index skips left/right. Example: page
     * 2 of 3 shows up (2 > 0) and hides down (2 < 2 is false).
     */
    private void updateArrows(int index, int page, int pages) {
        if(index != mViewPager.getCurrentItem())
            return; //The view to update is no longer the current one

        if(page != -1) {
            ImageView up = findViewById(R.id.up);
            ImageView down = findViewById(R.id.down);
            up.setVisibility(page > 0 ? View.VISIBLE : View.GONE);
            down.setVisibility(page < pages - 1 ? View.VISIBLE : View.GONE);
        }

        if(index != -1) {
            ImageView left = findViewById(R.id.left);
            ImageView right = findViewById(R.id.right);
            left.setVisibility(index > 0 ? View.VISIBLE : View.GONE);
            right.setVisibility(index < mAdapter.getItemsCount() - 1 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The share button is the only view with this listener, so every click shares the current
        // item.
        int index = mViewPager.getCurrentItem();
        GalleryItem item = mAdapter.getItem(index);
        if (item == null)
            return;
        File file = new File(item.filename);
        // getUriForFile maps the file through the provider registered under this authority. The
        // receiving app gets a content URI instead of a file path.
        Uri fileUri = FileProvider.getUriForFile(this, Log.packageName + ".fileprovider", file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject, Log.appName));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text,  Log.appName));
        // The MIME type comes from the provider for this URI, so receivers can filter by file
        // type.
        shareIntent.setType(getContentResolver().getType(fileUri));
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        startActivity(Intent.createChooser(shareIntent, "Share File"));
    }
}
