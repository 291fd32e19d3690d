/*
 * Supplies the pages of a horizontal pager from a list of gallery items. Each item becomes either
 * a zoomable image page loaded from its file name, or a page holding a vertical pager driven by a
 * PdfPageAdapter. When the list is empty the pager still shows one placeholder page, so the count
 * and the item accessors treat zero items specially. Views are built and attached in
 * instantiateItem, removed in destroyItem, and each view serves as its own page key.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends PagerAdapter {
    private final List<GalleryItem> mItems;
    /**
     * Captured once in the constructor, so the page count does not follow later changes to the
     * passed list.
     */
    private final int mItemsCount;
    private final LayoutInflater mInflater;
    /**
     * Held weakly so the adapter does not keep the handler alive; the reference itself is handed
     * to each PdfPageAdapter.
     */
    private final WeakReference<Handler> mHandler;

    GalleryAdapter(Context context, ArrayList<GalleryItem> items, Handler handler) {
        mItems = items;
        mItemsCount = items.size();
        mHandler = new WeakReference<>(handler);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Reports one page for an empty list so the placeholder can be shown; getItemsCount gives
        // the real number.
        return mItemsCount == 0 ? 1 : mItemsCount;
    }

    public int getItemsCount() {
        return mItemsCount;
    }

    public GalleryItem getItem(int position) {
        // Positions at or past the real count, such as position 0 of an empty list, yield null
        // instead of an index error.
        return position >= mItemsCount ? null : mItems.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        if (mItemsCount == 0) {
            view = mInflater.inflate(R.layout.gallery_empty_page, container, false);
        } else {
            GalleryItem item = mItems.get(position);
            if (item.isPdf) {
                view = mInflater.inflate(R.layout.gallery_pdf_page, container, false);
                final VerticalViewPager pager = view.findViewById(R.id.vertical_pager);
                final PdfPageAdapter adapter = new PdfPageAdapter(mInflater.getContext(), item, mHandler);
                pager.setAdapter(adapter);
                // The adapter is also registered as the pager's page change listener, so it hears
                // when the user scrolls between PDF pages.
                pager.addOnPageChangeListener(adapter);
            } else {
                view = mInflater.inflate(R.layout.gallery_image_page, container, false);
                final SubsamplingScaleImageView imageView = view.findViewById(R.id.imageView);
                imageView.setImage(ImageSource.uri(item.filename));
            }
        }
        // The view is attached here and returned as the page key, which isViewFromObject matches
        // by identity.
        container.addView(view);
        return view;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mItemsCount == 0 ? "" : mItems.get(position).filename;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
