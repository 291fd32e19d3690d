package com.teldetor.mobile;

/**
 * A received file shown in the gallery. For a PDF, page and pages follow the PDF pager; an image
 * keeps one page.
 */
public class GalleryItem {
    final int index;
    final String filename;
    final boolean isPdf;
    int page = 0;
    int pages = 1;

    GalleryItem(int index, String absolutePath) {
        this.index = index;
        this.filename = absolutePath;
        this.isPdf = absolutePath.endsWith(".pdf");
    }
}
