package com.draredex.coolgram;

import android.net.Uri;

import java.util.ArrayList;

/** State the pano screen hands to the result screen. */
public class Common {

    /** Slices across (the result grid's column count) and rows. */
    public static int x, y;
    /** The cut slices, left to right; null when there are none. */
    public static ArrayList<Uri> tempUris;
    /** Nothing in this program buys ad-free, so it stays false. */
    public static boolean isAdFree;
}
