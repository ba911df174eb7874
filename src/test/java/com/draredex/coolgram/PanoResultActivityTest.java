/*
 * Checks the result screen against slices prepared in Common: two blank 40 by 50 JPEGs shown in
 * two columns. MediaStoreProvider is registered under the media store's authority, so gallery
 * inserts and writes end up as files in its dir().
 */
package com.draredex.coolgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.draredex.coolgram.stubs.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PanoResultActivityTest {

    private MediaStoreProvider media;

    @Before
    public void setUp() throws Exception {
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Common.x = 2;
        Common.isAdFree = false;
        Common.tempUris = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Bitmap slice = Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888);
            Common.tempUris.add(Uri.fromFile(PanoActivityTest.jpeg("slice" + i, slice)));
        }
    }

    private static PanoResultActivity launch() {
        return Robolectric.buildActivity(PanoResultActivity.class).setup().get();
    }

    @Test
    public void resultShowsSlicesInColumnsHidesBannerForAdFreeAndGoesUp() {
        // Set before launch, so the screen sees it as it is created.
        Common.isAdFree = true;
        PanoResultActivity activity = launch();
        assertEquals("Your cool pano", activity.getSupportActionBar().getTitle());
        GridView grid = activity.findViewById(R.id.pano_grid_view);
        assertEquals(2, grid.getNumColumns());
        // Grid items are the slices' Uris, in order.
        assertEquals(Common.tempUris.get(1), grid.getAdapter().getItem(1));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pano_result_banner).getVisibility());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noSlicesToastsAndCloses() {
        // No slices at all.
        Common.tempUris = null;
        PanoResultActivity activity = launch();
        assertEquals("Failed to load your sliced photos, please try again",
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveWritesOneJpegPerSliceThenOffersInstagram() {
        PanoResultActivity activity = launch();
        activity.findViewById(R.id.button_pano_save).performClick();
        assertEquals("Photos saved successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_insta_layout).getVisibility());
        // One file per slice, each keeping the slice's 50-pixel height.
        assertEquals(2, media.dir().listFiles().length);
        for (File file : media.dir().listFiles())
            assertEquals(50, BitmapFactory.decodeFile(file.getPath()).getHeight());
        // Removing one slice's file makes the next save fail.
        assertTrue(new File(Common.tempUris.get(1).getPath()).delete());
        activity.findViewById(R.id.button_pano_save).performClick();
        assertEquals("Could not save the photos.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openInstagramStartsItWhenInstalledElseToasts() {
        PanoResultActivity activity = launch();
        activity.findViewById(R.id.button_open_insta).performClick();
        // No launcher activity is registered for that package yet, so nothing starts.
        assertEquals("Instagram is not installed on this device.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName instagram = new ComponentName("com.instagram.android", "Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher activity registered under that package name is what the open button starts.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(instagram);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(instagram, filter);
        activity.findViewById(R.id.button_open_insta).performClick();
        assertEquals(instagram, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
