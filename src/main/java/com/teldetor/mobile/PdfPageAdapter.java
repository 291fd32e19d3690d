package com.teldetor.mobile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.lang.ref.WeakReference;

/**
 * Pager adapter over the pages of one PDF gallery item: each page is a zoomable image decoded by
 * PdfDecoder. It keeps the item's page and page count, and tells the gallery about page changes
 * (MESSAGE_CHANGE_PDF_PAGE) and the progress bar (MESSAGE_PDF_READY).
 */
public class PdfPageAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    /* Largest side of a page bitmap, within the GL texture limits */
    private static final int sMaxBitmapSize = 2048;

    private final Context mContext;
    private final GalleryItem mItem;
    private final WeakReference<Handler> mHandler;
    private final PdfDocument mDocument;
    private final SparseArray<SubsamplingScaleImageView> mPages = new SparseArray<>();

    PdfPageAdapter(Context context, GalleryItem item, WeakReference<Handler> handler) {
        mContext = context;
        mItem = item;
        mHandler = handler;
        mDocument = new PdfDocument(item.filename);
        // A file that can't be read still shows one (empty) page
        mItem.pages = Math.max(1, mDocument.getPageCount());
        mItem.page = 0;
        sendPageChanged(0);
    }

    void close() {
        mDocument.close();
    }

    @Override
    public int getCount() {
        return mItem.pages;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final SubsamplingScaleImageView view = new SubsamplingScaleImageView(mContext);
        float[] size = mDocument.getPageSize(position + 1);
        float scale = (size == null) ? 1 : sMaxBitmapSize / Math.max(size[0], size[1]);
        view.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
            @Override
            public void onImageLoaded() {
                if (position == mItem.page)
                    sendProgress(false);
            }

            @Override
            public void onImageLoadError(Exception e) {
                Log.e("Unable to show page " + (position + 1) + " of " + mItem.filename + ": " + e);
                if (position == mItem.page)
                    sendProgress(false);
            }
        });
        // The factory must be set before the image; the URI itself is not read by PdfDecoder
        view.setBitmapDecoderFactory(new PdfDecoderFactory(mDocument, position, scale));
        view.setImage(ImageSource.uri(mItem.filename).tilingDisabled());
        mPages.put(position, view);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mPages.remove(position);
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        mItem.page = position;
        sendPageChanged(position);
        SubsamplingScaleImageView view = mPages.get(position);
        sendProgress(view == null || !view.isImageLoaded());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void sendPageChanged(int page) {
        Handler handler = mHandler.get();
        if (handler == null)
            return;
        Message message = handler.obtainMessage(Messages.MESSAGE_CHANGE_PDF_PAGE);
        Bundle bundle = new Bundle();
        bundle.putInt("x", mItem.index);
        bundle.putInt("y", page);
        bundle.putInt("ymax", mItem.pages);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /* GalleryActivity shows its progress bar when "ready" is true */
    private void sendProgress(boolean visible) {
        Handler handler = mHandler.get();
        if (handler == null)
            return;
        Message message = handler.obtainMessage(Messages.MESSAGE_PDF_READY);
        Bundle bundle = new Bundle();
        bundle.putInt("x", mItem.index);
        bundle.putBoolean("ready", visible);
        message.setData(bundle);
        handler.sendMessage(message);
    }
}
