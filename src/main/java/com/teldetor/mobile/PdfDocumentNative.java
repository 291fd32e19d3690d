package com.teldetor.mobile;

import java.util.ArrayList;

/**
 * Native PDF engine. Every call goes through this single instance and is synchronized, since the
 * pages are rendered on background threads.
 */
public class PdfDocumentNative {
    /* Documents opened and not closed yet */
    private final ArrayList<Long> mDocuments = new ArrayList<>();

    /* Singleton instance */
    public static PdfDocumentNative sInstance = new PdfDocumentNative();

    /* Load library */
    static {
        try {
            System.loadLibrary("pdf-document-jni");
        }
        catch(UnsatisfiedLinkError e) {
            Log.e("pdf-document-jni not loaded: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /* Close every document still open */
    static void releaseInstance() {
        sInstance.closeAll();
    }

    private PdfDocumentNative() { }

    /**
     * Open a PDF file
     * @param filename Path of the file
     * @return The document, or 0 when the file can't be read
     */
    synchronized long open(String filename) {
        long document = nativeOpen(filename);
        if (document != 0)
            mDocuments.add(document);
        return document;
    }

    /* A closed document answers no page and no pixel */
    synchronized int getPageCount(long document) {
        return mDocuments.contains(document) ? nativeGetPageCount(document) : 0;
    }

    /**
     * Get the size of a page
     * @param page Page number, from 0
     * @param size Receives the width and height, in points
     * @return Success
     */
    synchronized boolean getPageSize(long document, int page, float[] size) {
        return mDocuments.contains(document) && nativeGetPageSize(document, page, size);
    }

    /**
     * Render the top-left width x height pixels of a page
     * @param page Page number, from 0
     * @param scale Pixels per point
     * @param pixels Receives the ARGB pixels, row by row
     * @return Success
     */
    synchronized boolean renderPage(long document, int page, float scale, int[] pixels, int width, int height) {
        return mDocuments.contains(document) && nativeRenderPage(document, page, scale, pixels, width, height);
    }

    synchronized void close(long document) {
        if (mDocuments.remove(Long.valueOf(document)))
            nativeClose(document);
    }

    private synchronized void closeAll() {
        for (long document : mDocuments)
            nativeClose(document);
        mDocuments.clear();
    }

    /* The native methods */
    private native long nativeOpen(String filename);
    private native int nativeGetPageCount(long document);
    private native boolean nativeGetPageSize(long document, int page, float[] size);
    private native boolean nativeRenderPage(long document, int page, float scale, int[] pixels, int width, int height);
    private native void nativeClose(long document);
}
