/*
 * Factory handed to the subsampling image view; it stores a document, page position and scale, and
 * each make call builds a fresh PdfDecoder for that same page.
 */
package com.teldetor.mobile;

import com.davemorrissey.labs.subscaleview.decoder.DecoderFactory;

import java.lang.reflect.InvocationTargetException;

class PdfDecoderFactory implements DecoderFactory<PdfDecoder> {

    private PdfDocument mDocument;
    private int mPosition;
    private float mScale;

    PdfDecoderFactory(PdfDocument document, int position, float scale)
    {
        mDocument = document;
        mPosition = position;
        mScale = scale;
    }

    @Override
    public PdfDecoder make() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // The PdfDecoder constructor takes position first and document second, which is the
        // reverse of this factory's own constructor order.
        return new PdfDecoder(mPosition, mDocument, mScale);
    }
}
