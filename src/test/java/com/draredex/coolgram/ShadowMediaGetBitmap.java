/*
 * Robolectric shadow for MediaStore.Images.Media whose getBitmap calls the framework's own method
 * through a reflector.
 */
package com.draredex.coolgram;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** Runs Android's own getBitmap, where Robolectric's gives a blank bitmap. */
@Implements(MediaStore.Images.Media.class)
public class ShadowMediaGetBitmap {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) {
        // @Direct makes the call skip this shadow and run the framework code, so it does not call
        // itself.
        return reflector(Media.class).getBitmap(cr, url);
    }

    @ForType(MediaStore.Images.Media.class)
    interface Media {
        @Static
        @Direct
        Bitmap getBitmap(ContentResolver cr, Uri url);
    }
}
