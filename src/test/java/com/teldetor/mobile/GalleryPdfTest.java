/*
 * Builds a received-files folder with a green PNG and a generated two-page PDF, then starts
 * GalleryActivity on it. The vertical pager pages through the PDF and the horizontal pager moves
 * between files. Each state is checked by drawing the window to a bitmap and reading the pager's
 * center pixel, and by which of the four arrows are visible. swipe feeds synthetic touch events
 * through the window root while the main looper advances, so pagers and background page rendering
 * progress as on a device. The image is backdated so the newest-first order puts the PDF at item
 * 0.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * A received two-page PDF is paged vertically in the gallery, with its page
 * arrows and rendered pages, and the image next to it is reached with a horizontal swipe.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryPdfTest {
    /**
     * JUnit creates and deletes this folder around each test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Kept so assertArrows can look up the arrows of the running activity.
     */
    private GalleryActivity mActivity;

    @Test
    public void pdfPagesThenImage() throws Exception {
        File photos = mFolder.newFolder("photos");
        // Points the app's received-files directory at the temp folder before the activity is
        // built.
        Log.receivedFilesDirectory = photos.getAbsolutePath();
        File image = new File(photos, "photo.png");
        Bitmap green = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(image)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        image.setLastModified(System.currentTimeMillis() - 60000); // newest first: the PDF is item 0
        try (FileOutputStream out = new FileOutputStream(new File(photos, "report.pdf"))) {
            out.write(twoPagePdf());
        }

        mActivity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        ViewPager pages = (ViewPager) mActivity.findViewById(R.id.vertical_pager);
        ViewPager files = (ViewPager) mActivity.findViewById(R.id.horizontal_pager);
        // Page 0 of the PDF is the red one.
        assertEquals(Color.RED, centerColor(pages));
        // Arrow order is up, down, left, right: on the first page of the first file only down and
        // right can show.
        assertArrows(false, true, false, true);
        assertEquals(View.GONE, mActivity.findViewById(R.id.progressBar).getVisibility());

        // dy of -1 moves the finger upward, which turns to the next page.
        swipe(pages, 0, -1); // upwards: next page
        assertEquals(1, pages.getCurrentItem());
        assertEquals(Color.BLUE, centerColor(pages));
        // On the last page of the PDF: up to go back, and right since another file follows.
        assertArrows(true, false, false, true);

        // dx of -1 moves the finger leftward, which turns to the next file.
        swipe(files, -1, 0); // leftwards: next file
        assertEquals(1, files.getCurrentItem());
        assertEquals(Color.GREEN, centerColor(files));
        // The image has one page and is the last file, so only the left arrow remains.
        assertArrows(false, false, true, false);
    }

    private void assertArrows(boolean up, boolean down, boolean left, boolean right) {
        // Runs pending main-thread work so visibility changes made after paging are applied before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        int[] ids = {R.id.up, R.id.down, R.id.left, R.id.right};
        boolean[] shown = {up, down, left, right};
        for (int i = 0; i < ids.length; i++)
            assertEquals("arrow " + i, shown[i], mActivity.findViewById(ids[i]).getVisibility() == View.VISIBLE);
    }

    /* Draws frames of the window (pagers settle, pages decode on background threads), reads the view's middle pixel */
    private int centerColor(View view) throws InterruptedException {
        View root = view.getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        int[] at = new int[2];
        int color = 0;
        // Draws at least 15 frames, then keeps going until the pixel is red, blue or green, up to
        // 500 frames. If no match appears, the last color read is returned and the caller's
        // assertion fails.
        for (int i = 0; i < 500 && (i < 15 || color != Color.RED && color != Color.BLUE && color != Color.GREEN); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(new Canvas(bitmap));
            view.getLocationInWindow(at);
            // getLocationInWindow gives the view's origin in the same coordinates as the root's
            // bitmap, so adding half its size reaches its center.
            color = bitmap.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
        }
        return color;
    }

    /* A fast drag across half the view, dispatched from the window root */
    private void swipe(View view, int dx, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The drag starts at the view's center.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of width/20 (or height/20) each. With a 400-pixel-wide view and dx -1, the
        // finger goes to x-20, x-40 and so on up to x-200, where ACTION_UP lands. Each step
        // advances the looper 5 ms, so the whole drag takes 50 ms and reads as a fling.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i * view.getWidth() / 20f, y + dy * i * view.getHeight() / 20f, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x + dx * view.getWidth() / 2f, y + dy * view.getHeight() / 2f, 0));
    }

    /* A hand-written PDF of two 200x300 pages, each filled with a red, then blue, rectangle */
    private static byte[] twoPagePdf() throws Exception {
        // Objects are numbered 1 to 6 by position, which the references such as "2 0 R" depend on.
        // Each Length of 27 is the byte count of the single drawing line in its stream. Each
        // rectangle leaves a 20-unit margin inside its 200x300 page, so it covers the center.
        String[] objects = {
                "<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[3 0 R 5 0 R]/Count 2>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]/Contents 4 0 R>>",
                "<</Length 27>>stream\n1 0 0 rg 20 20 160 260 re f\nendstream",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]/Contents 6 0 R>>",
                "<</Length 27>>stream\n0 0 1 rg 20 20 160 260 re f\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // Seven entries: the free object 0 plus the six objects.
        StringBuilder xref = new StringBuilder("xref\n0 7\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // The offset is taken before the object is appended. Each entry is exactly 20 bytes,
            // the fixed size the xref table format requires.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj").append(objects[i]).append("\nendobj\n");
        }
        // startxref must hold the offset where the xref section begins.
        int start = pdf.length();
        pdf.append(xref).append("trailer<</Size 7/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        // Pure ASCII, so the character counts used as offsets equal byte offsets.
        return pdf.toString().getBytes("US-ASCII");
    }
}
