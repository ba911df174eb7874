/*
 * Shows a photo fitted into the view, dims everything outside a crop frame, and draws the frame's
 * inner lines that split it into equal vertical slices; the user drags the frame and may turn the
 * photo. Loading and cutting return requests whose execute queues the decoding on one worker
 * thread and posts the result back to the view's thread, where the callback is told. Load, turn,
 * layout, drawing and touch all share mBitmap, mAngle, mImageRect and mFrame. Crop reads the frame
 * when it is called, so it belongs after a load has succeeded.
 */
package com.draredex.coolgram.simplecropview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.draredex.coolgram.simplecropview.callback.CropCallback;
import com.draredex.coolgram.simplecropview.callback.LoadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Shows a photo under a crop frame of equal slices, which the user drags, and cuts them out. */
public class CropImageView extends View {

    /**
     * ROTATE_90D turns the photo by 90 degrees and ROTATE_M90D by 270, which is the same as minus
     * 90.
     */
    public enum RotateDegrees {
        ROTATE_90D, ROTATE_M90D
    }

    /** A cut is sampled down only when the photo's longer side is past this many pixels. */
    private static final int MAX_CROP_SIDE = 8192;
    /**
     * Static, so one worker thread serves every instance and all loads and cuts run one at a time
     * in the order they were queued.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Paint mDimPaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The shown photo, already turned by mAngle. */
    private Bitmap mBitmap;
    /**
     * Sum of all turns in degrees, always 0, 90, 180 or 270; crop turns the fresh full-size decode
     * by it in one step.
     */
    private int mAngle;
    /**
     * Where the shown photo lies in view coordinates; empty until a photo has been fitted into the
     * view.
     */
    private final RectF mImageRect = new RectF();
    /**
     * The crop frame in view coordinates, kept inside mImageRect by fitting and by dragging.
     */
    private final RectF mFrame = new RectF();
    /**
     * mSlices is derived from the other four in setCustomRatio; the defaults give a square frame
     * of one slice.
     */
    private int mRatioX = 1, mRatioY = 1, mSliceRatioX = 1, mSliceRatioY = 1, mSlices = 1;
    private boolean mDragging;
    /**
     * The previous event's position, so each move shifts the frame by the distance since the last
     * event only.
     */
    private float mLastX, mLastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Translucent black laid over the photo outside the frame.
        mDimPaint.setColor(0xAA000000);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Moves the frame to ratioX:ratioY over durationMillis, or once the photo is shown; it holds
     * ratioX·sliceRatioY / (ratioY·sliceRatioX) slices of sliceRatioX:sliceRatioY.
     */
    public void setCustomRatio(int ratioX, int ratioY, int durationMillis, int sliceRatioX,
                               int sliceRatioY) {
        mRatioX = ratioX;
        mRatioY = ratioY;
        mSliceRatioX = sliceRatioX;
        mSliceRatioY = sliceRatioY;
        // Integer division, so an uneven ratio rounds down; for example 16:5 with 4:5 slices gives
        // 16·5 / (5·4) = 4.
        mSlices = ratioX * sliceRatioY / (ratioY * sliceRatioX);
        // Before a photo is fitted only the fields are kept, and fitImage later places the frame
        // from them without animation.
        if (mImageRect.isEmpty()) return;
        // Copied because mFrame itself changes on every animation step.
        final RectF from = new RectF(mFrame);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        animator.addUpdateListener(animation -> {
            // Refitted each step, so a turn meanwhile is followed.
            RectF to = fittedFrame();
            float f = animation.getAnimatedFraction();
            // Linear blend of each edge; at f = 0.5 the left edge sits halfway between the old and
            // the new left.
            mFrame.set(from.left + (to.left - from.left) * f, from.top + (to.top - from.top) * f,
                    from.right + (to.right - from.right) * f, from.bottom + (to.bottom - from.bottom) * f);
            invalidate();
        });
        animator.start();
    }

    /**
     * Needs a loaded photo, since rotate reads mBitmap's size.
     */
    public void rotateImage(RotateDegrees degrees) {
        int by = degrees == RotateDegrees.ROTATE_90D ? 90 : 270;
        // Kept within 0 to 359; for example a turn of 90 and then of 270 gives (90 + 270) % 360 =
        // 0.
        mAngle = (mAngle + by) % 360;
        mBitmap = rotate(mBitmap, by);
        // Width and height swap, so the photo is refitted and the frame is placed centred again,
        // dropping any drag.
        fitImage();
    }

    /**
     * Nothing runs until execute is called; the callback then hears the outcome on the view's
     * thread.
     */
    public interface LoadRequest {
        void execute(LoadCallback callback);
    }

    public interface CropRequest {
        void execute(CropCallback callback);
    }

    /** Decodes the photo off the main thread, sampled down to what the screen shows. */
    public LoadRequest load(final Uri sourceUri) {
        // The longer display side, read on the calling thread, caps the decode of the shown photo.
        final int screenSide = Math.max(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        return callback -> runInBackground(() -> {
            Bitmap bitmap = decode(sourceUri, screenSide);
            return () -> {
                mBitmap = bitmap;
                // A new photo is decoded unturned, so the turn starts again from zero.
                mAngle = 0;
                fitImage();
                callback.onSuccess();
            };
        }, callback::onError);
    }

    /** Cuts the framed part of the full-size photo, turned as shown, into JPEG slices. */
    public CropRequest crop(final Uri sourceUri) {
        // The frame as parts of the turned photo.
        final RectF part = new RectF((mFrame.left - mImageRect.left) / mImageRect.width(),
                (mFrame.top - mImageRect.top) / mImageRect.height(),
                (mFrame.right - mImageRect.left) / mImageRect.width(),
                (mFrame.bottom - mImageRect.top) / mImageRect.height());
        // Copied now, so drags or turns while the worker runs do not change this cut.
        final int angle = mAngle, slices = mSlices, sliceX = mSliceRatioX, sliceY = mSliceRatioY;
        final File dir = getContext().getCacheDir();
        return callback -> runInBackground(() -> {
            // The same turn as the shown photo, so the fractions in part fall on the same pixels.
            Bitmap photo = rotate(decode(sourceUri, MAX_CROP_SIDE), angle);
            int width = photo.getWidth(), height = photo.getHeight();
            // For example, a 4000-pixel-wide photo with part width 0.5 and 4 slices gives 2000 / 4
            // = 500, truncated.
            int sliceWidth = (int) (part.width() * width / slices);
            // Height follows the slice ratio and is capped at the photo's height: 500 · 5 / 4 =
            // 625.
            int sliceHeight = Math.min(sliceWidth * sliceY / sliceX, height);
            int left = (int) (part.left * width);
            // Clamped to 0 through height − sliceHeight, so rounding cannot push a slice past the
            // bottom; if sliceHeight equals height, top is 0.
            int top = Math.max(0, Math.min((int) (part.top * height), height - sliceHeight));
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < slices; i++) {
                // Named by position in the cache dir, so each cut overwrites the files of the one
                // before.
                File file = new File(dir, "slice_" + i + ".jpg");
                try (OutputStream out = new FileOutputStream(file)) {
                    // Slice i starts i slice widths right of the frame's left; a failure to cut or
                    // write throws, and the error reaches onError.
                    Bitmap.createBitmap(photo, left + i * sliceWidth, top, sliceWidth, sliceHeight)
                            .compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
                uris.add(Uri.fromFile(file));
            }
            return () -> callback.onSuccess(uris);
        }, callback::onError);
    }

    /** Runs work off the main thread, then what it returns, or onError, on the main thread. */
    private void runInBackground(Callable<Runnable> work, Consumer<Throwable> onError) {
        EXECUTOR.execute(() -> {
            try {
                // The Runnable that work returns is posted, not run on the worker thread.
                post(work.call());
            } catch (Throwable e) {
                post(() -> onError.accept(e));
            }
        });
    }

    /** Decodes uri, halving it until its longer side is at most maxSide. */
    private Bitmap decode(Uri uri, int maxSide) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the size, without allocating pixels.
        options.inJustDecodeBounds = true;
        decode(uri, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sampling; for example 6000 by 4000 with maxSide 2048 gives 6000, then 3000,
        // then 1500, so inSampleSize is 4.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide)
            options.inSampleSize *= 2;
        Bitmap bitmap = decode(uri, options);
        // A stream that cannot be decoded gives null.
        if (bitmap == null) throw new IOException("No image in " + uri);
        return bitmap;
    }

    /**
     * Opens a new stream each call, because a decode consumes the stream; try-with-resources
     * closes it.
     */
    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A new bitmap; true filters the pixels while they are turned.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Fits the photo inside the view, and the frame inside the photo. */
    private void fitImage() {
        if (mBitmap == null) return;
        // For example, an 800 by 400 photo in a 1080 by 1920 view scales by 1.35 to 1080 by 540,
        // with its top at 690.
        mImageRect.set(fit(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight())));
        // The frame becomes the largest centred rectangle of ratio mRatioX:mRatioY inside the
        // photo.
        mFrame.set(fittedFrame());
        invalidate();
    }

    private RectF fittedFrame() {
        return fit(new RectF(0, 0, mRatioX, mRatioY), mImageRect);
    }

    /** Scales src to the largest rectangle of its shape inside dst, centred. */
    private static RectF fit(RectF src, RectF dst) {
        Matrix matrix = new Matrix();
        // CENTER keeps src's aspect ratio and scales it by the smaller of the two fitting factors.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        // Maps src in place, so callers pass a new RectF.
        matrix.mapRect(src);
        return src;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout gives the view its size, which fitImage needs.
        fitImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) return;
        canvas.drawBitmap(mBitmap, null, mImageRect, null);
        canvas.save();
        // Excludes the frame from the clip, so the dim covers only the photo outside it; restore
        // lifts the clip before the outline is drawn.
        canvas.clipRect(mFrame, Region.Op.DIFFERENCE);
        canvas.drawRect(mImageRect, mDimPaint);
        canvas.restore();
        canvas.drawRect(mFrame, mFramePaint);
        // Inner lines only: 3 slices draw lines at 1/3 and 2/3 of the width, and 1 slice draws
        // none.
        for (int i = 1; i < mSlices; i++) {
            float x = mFrame.left + mFrame.width() * i / mSlices;
            canvas.drawLine(x, mFrame.top, x, mFrame.bottom, mFramePaint);
        }
    }

    /** Dragging inside the frame moves it, kept inside the shown photo. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A gesture moves the frame only if it begins inside the frame.
            mDragging = mFrame.contains(event.getX(), event.getY());
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && mDragging) {
            float dx = event.getX() - mLastX, dy = event.getY() - mLastY;
            // Each step is clamped to the room left on each side; with 100 pixels to the right
            // edge, a move of 150 shifts the frame 100.
            mFrame.offset(
                    Math.max(mImageRect.left - mFrame.left, Math.min(mImageRect.right - mFrame.right, dx)),
                    Math.max(mImageRect.top - mFrame.top, Math.min(mImageRect.bottom - mFrame.bottom, dy)));
            invalidate();
        }
        // Stored on every event, down included, so the first move is measured from the touch-down
        // point.
        mLastX = event.getX();
        mLastY = event.getY();
        // True on every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
