/*
 * Runs the whole flow once under Robolectric: it loads the photo named by the photo property,
 * picks the slice count from the slices property, presses Done, and on success opens the result
 * screen with the intent that was started. It prints each screen's title, the slice sizes and the
 * toasts, saves the slices, and copies the saved files into target/saved on the host.
 */
package com.draredex.coolgram;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.draredex.coolgram.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * The app's start, with Robolectric as its host; a plain `mvn test` leaves it out. Run it as
 * mvn test -Dtest=PanoStart -Dphoto=a.jpg -Dslices=3
 */
@RunWith(RobolectricTestRunner.class)
public class PanoStart {

    @Test
    public void start() throws Exception {
        MediaStoreProvider media =
                Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The absolute path gives the file Uri an absolute path.
        Uri photo = Uri.fromFile(new File(System.getProperty("photo")).getAbsoluteFile());
        PanoActivity pano = Robolectric.buildActivity(PanoActivity.class,
                new Intent(Intent.ACTION_VIEW, photo)).setup().get();
        System.out.println("Screen: " + pano.getSupportActionBar().getTitle());
        PanoActivityTest.waitFor(() -> pano.findViewById(R.id.buttonPanoDone).isEnabled()
                || ShadowToast.getLatestToast() != null);
        // The button is looked up by its id name, so slices 7 resolves to button7.
        pano.findViewById(pano.getResources().getIdentifier("button"
                + System.getProperty("slices", "3"), "id", pano.getPackageName())).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pano.findViewById(R.id.buttonPanoDone).performClick();
        PanoActivityTest.waitFor(() -> shadowOf(pano).peekNextStartedActivity() != null
                || ShadowToast.getLatestToast() != null);
        // A toast here means the load or the cut failed, so the run stops after printing it.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }

        // The result screen is built from the intent PanoActivity started.
        PanoResultActivity result = Robolectric.buildActivity(PanoResultActivity.class,
                shadowOf(pano).getNextStartedActivity()).setup().get();
        System.out.println("Screen: " + result.getSupportActionBar().getTitle());
        for (Uri slice : Common.tempUris) {
            Bitmap bitmap = BitmapFactory.decodeFile(slice.getPath());
            System.out.println("Slice " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        result.findViewById(R.id.button_pano_save).performClick();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        // The host's storage goes at the end.
        new File("target/saved").mkdirs();
        // The files MediaStoreProvider kept, one for each saved slice.
        for (File file : media.dir().listFiles()) {
            File copy = new File("target/saved", file.getName());
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Saved " + copy.getAbsolutePath());
        }
    }
}
