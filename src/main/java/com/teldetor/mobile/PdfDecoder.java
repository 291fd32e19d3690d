/*
 * Image decoder for the subsampling image view that renders one PDF page at a fixed scale, asking
 * PdfDocument for the page bitmap; the Uri passed to decode is ignored.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.davemorrissey.labs.subscaleview.decoder.ImageDecoder;

public class PdfDecoder implements ImageDecoder
{
    private int mPosition = 0;
    private PdfDocument mDocument;
    private float mScale = 1;

    /**
     * bitmapConfig is ignored, and this constructor leaves mDocument null, so only the
     * three-argument constructor gives a decoder that can decode.
     */
    public PdfDecoder(Bitmap.Config bitmapConfig)
    {
    }

    public PdfDecoder()
    {
        this(null);
    }

    PdfDecoder(int position, PdfDocument document, float scale)
    {
        this(null);
        mPosition = position;
        mDocument = document;
        mScale = scale;
    }

    @Override
    public Bitmap decode(Context context, Uri uri) throws Exception {
        // mPosition is zero-based while the page number passed on is one-based: position 0
        // requests page 1.
        return mDocument.getPageBitmap(mPosition + 1,  mScale, 0);
    }
}
