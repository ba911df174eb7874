/*
 * Receives, on the view's thread, the outcome of a photo load.
 */
package com.draredex.coolgram.simplecropview.callback;

public interface LoadCallback {

    void onSuccess();

    void onError(Throwable e);
}
