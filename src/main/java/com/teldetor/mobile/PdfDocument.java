package com.teldetor.mobile;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * One opened PDF file. Pages are numbered from 1 here. The calls are thread-safe: they all go
 * through the synchronized PdfDocumentNative.
 */
class PdfDocument {
    private final long mDocument;
    private final int mPageCount;

    PdfDocument(String filename) {
        mDocument = PdfDocumentNative.sInstance.open(filename);
        if (mDocument == 0)
            Log.e("Unable to open " + filename);
        mPageCount = PdfDocumentNative.sInstance.getPageCount(mDocument);
    }

    /**
     * @return The page count, 0 when the file could not be opened
     */
    int getPageCount() {
        return mPageCount;
    }

    /**
     * @param pageNumber Page number, from 1
     * @return The page's width and height in points, or null
     */
    float[] getPageSize(int pageNumber) {
        float[] size = new float[2];
        return PdfDocumentNative.sInstance.getPageSize(mDocument, pageNumber - 1, size) ? size : null;
    }

    /**
     * Render a whole page
     * @param pageNumber Page number, from 1
     * @param scale Pixels per point: the bitmap is the page size times the scale
     * @param x Not used (always 0)
     * @return The page bitmap
     */
    Bitmap getPageBitmap(int pageNumber, float scale, int x) throws IOException {
        float[] size = getPageSize(pageNumber);
        if (size == null)
            throw new IOException("No page " + pageNumber);
        int width = Math.max(1, Math.round(size[0] * scale));
        int height = Math.max(1, Math.round(size[1] * scale));
        int[] pixels = new int[width * height];
        if (!PdfDocumentNative.sInstance.renderPage(mDocument, pageNumber - 1, scale, pixels, width, height))
            throw new IOException("Unable to render page " + pageNumber);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    void close() {
        PdfDocumentNative.sInstance.close(mDocument);
    }
}
