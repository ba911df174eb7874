package com.draredex.coolgram.simplecropview.callback;

import android.net.Uri;

import java.util.ArrayList;

public interface CropCallback {

    /** The slices' file Uris, left to right. */
    void onSuccess(ArrayList<Uri> tempUris);

    void onError(Throwable e);
}
