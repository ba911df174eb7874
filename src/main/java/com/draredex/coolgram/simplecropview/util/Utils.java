/*
 * Creates gallery entries through the content resolver and writes bitmaps into them. createNewUri
 * inserts a row and returns its Uri, which saveImage takes as saveUri.
 */
package com.draredex.coolgram.simplecropview.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class Utils {

    /** A new, empty image in the gallery. */
    public static Uri createNewUri(Context context, Bitmap.CompressFormat format) {
        ContentValues values = new ContentValues();
        // The current time in the name keeps successive entries apart.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "pano_" + System.currentTimeMillis());
        // For example, JPEG gives "image/jpeg".
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + format.name().toLowerCase(Locale.US));
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Writes the bitmap, read from sourceUri, as a JPEG into saveUri. */
    public static void saveImage(Context context, Bitmap bitmap, Uri sourceUri, Uri saveUri)
            throws IOException {
        // Covers an insert that returned null.
        if (saveUri == null) throw new IOException("No gallery entry for " + sourceUri);
        try (OutputStream out = context.getContentResolver().openOutputStream(saveUri)) {
            // A null stream or a failed compress becomes an IOException.
            if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out))
                throw new IOException("Could not write " + saveUri);
        }
    }
}
