/*
 * Drives PanoActivity under Robolectric with a generated 800 by 400 photo whose red rises from
 * left to right and blue from top to bottom, so a slice's colours show where in the photo it was
 * cut. Loading and cutting run on the crop view's worker thread, so the helpers step the main
 * looper until the expected state appears. The tests check button states, the slice count in
 * Common.x, the cuts in Common.tempUris, how drags and turns change them, and the error toasts.
 */
package com.draredex.coolgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PanoActivityTest {

    private File photo;
    private PanoActivity activity;

    @Before
    public void setUp() throws Exception {
        // Common's fields are static and outlive a single test, so each test resets the flag.
        Common.isAdFree = false;
        // Red grows from left to right, blue from top to bottom.
        int[] colors = new int[800 * 400];
        for (int i = 0; i < colors.length; i++)
            colors[i] = Color.rgb(i % 800 * 255 / 799, 0, i / 800 * 255 / 399);
        photo = jpeg("photo", Bitmap.createBitmap(colors, 800, 400, Bitmap.Config.ARGB_8888));
    }

    /**
     * Writes into the app's cache dir; PanoResultActivityTest uses it too.
     */
    static File jpeg(String name, Bitmap bitmap) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** Runs the main looper, beside the crop view's worker, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds, about ten seconds: the sleep lets the worker run, and idleFor runs
        // what it posted.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    private void launch(File file) throws InterruptedException {
        activity = Robolectric.buildActivity(PanoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        // An enabled Done shows the load succeeded, and a toast shows it failed.
        waitFor(() -> activity.findViewById(R.id.buttonPanoDone).isEnabled()
                || ShadowToast.getLatestToast() != null);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // One second covers the frame's ratio animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Done: the slices go to Common.tempUris, and the result screen opens. */
    private void done() throws InterruptedException {
        click(R.id.buttonPanoDone);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the start off the queue, so the next done() waits for a new
        // one.
        assertEquals(PanoResultActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private int textColor(int id) {
        return ((Button) activity.findViewById(id)).getCurrentTextColor();
    }

    private static Bitmap slice(int i) {
        return BitmapFactory.decodeFile(Common.tempUris.get(i).getPath());
    }

    @Test
    public void loadTurnsOnDoneAndRotateWithThreeSlicesPicked() throws Exception {
        launch(photo);
        assertEquals("Make the cool pano", activity.getSupportActionBar().getTitle());
        assertTrue(activity.findViewById(R.id.buttonPanoDone).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonPanoRotateLeft).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonPanoRotateRight).isEnabled());
        // Three slices are picked with no click at all.
        assertEquals(3, Common.x);
        assertEquals(activity.getColor(R.color.colorPrimary), textColor(R.id.button3));
    }

    @Test
    public void unreadablePhotoToastsAndKeepsDoneAndRotateOff() throws Exception {
        launch(new File(photo.getParent(), "missing.jpg"));
        assertEquals("Failed to load the photo", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.buttonPanoDone).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonPanoRotateRight).isEnabled());
    }

    @Test
    public void ratioButtonSetsSliceCountAndMovesTheHighlight() throws Exception {
        launch(photo);
        click(R.id.button7);
        assertEquals(7, Common.x);
        assertEquals(activity.getColor(R.color.colorPrimary), textColor(R.id.button7));
        assertEquals(activity.getColor(R.color.white), textColor(R.id.button3));
    }

    @Test
    public void doneCutsFourToFiveSlicesLeftToRightAndOpensTheResult() throws Exception {
        launch(photo);
        click(R.id.button4);
        // Through the loaded ad stand-in.
        done();
        assertEquals(4, Common.tempUris.size());
        int red = -1;
        for (int i = 0; i < 4; i++) {
            Bitmap cut = slice(i);
            // Each slice is 4:5 within 1.5 pixels of rounding.
            assertEquals(cut.getWidth() * 5 / 4f, cut.getHeight(), 1.5);
            // Red rising from slice to slice shows the slices come left to right.
            assertTrue(Color.red(cut.getPixel(cut.getWidth() / 2, 50)) > red);
            red = Color.red(cut.getPixel(cut.getWidth() / 2, 50));
        }
        // Cleared, so the second done() must fill it afresh, this time with ad-free set.
        Common.tempUris = null;
        Common.isAdFree = true;
        done();
        assertEquals(4, Common.tempUris.size());
    }

    @Test
    public void dragKeptInsideThePhotoAndRotationEachChangeWhatIsCut() throws Exception {
        launch(photo);
        click(R.id.button1);
        done();
        int before = Color.red(slice(0).getPixel(50, 50));
        View view = activity.findViewById(R.id.panoImageView);
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A move far past the edge: clamping pins the frame to the photo's right edge.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 10000, y, 0));
        done();
        Bitmap dragged = slice(0);
        assertTrue(Color.red(dragged.getPixel(50, 50)) > before + 60);
        // Pinned right, the slice's right edge reaches the photo's reddest column.
        assertTrue(Color.red(dragged.getPixel(dragged.getWidth() - 3, 50)) > 245);
        click(R.id.buttonPanoRotateRight);
        done();
        // After the turn, the same pixel of the slice comes from a bluer part of the photo.
        assertTrue(Color.blue(slice(0).getPixel(50, 50)) > Color.blue(dragged.getPixel(50, 50)) + 60);
    }

    @Test
    public void photoGoneByDoneGivesTheSliceFailureToast() throws Exception {
        launch(photo);
        // Deleted after the load, so the cut's fresh decode fails.
        assertTrue(photo.delete());
        click(R.id.buttonPanoDone);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Failed to slice your photo, please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelAndUpClosePanoScreen() throws Exception {
        launch(photo);
        activity.findViewById(R.id.buttonPanoCancel).performClick();
        assertTrue(activity.isFinishing());
        // The first activity has finished, so a new one is launched for the Up check.
        launch(photo);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
