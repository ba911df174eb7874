/*
 * Lets the user choose how many side-by-side 4:5 slices to cut a photo into, crops it, and opens
 * the result screen. onCreate loads the photo named by the launching Intent's data into the crop
 * view and wires ten ratio buttons. Each ratio button sets the crop frame to 4N:5 and records N
 * columns and one row in the shared Common fields. Done and both rotate buttons stay disabled
 * until the load callback succeeds. Done shows a blocking progress dialog and starts the crop. The
 * crop callback stores the slice Uris in Common.tempUris, then either shows the interstitial,
 * whose close handler opens the result screen, or opens that screen directly.
 */
package com.draredex.coolgram;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.draredex.coolgram.simplecropview.CropImageView;
import com.draredex.coolgram.simplecropview.callback.CropCallback;
import com.draredex.coolgram.simplecropview.callback.LoadCallback;

import java.util.ArrayList;

public class PanoActivity extends AppCompatActivity {

    private CropImageView cropImageView;
    private ProgressDialog progressDialog;
    private Button button1, button2, button3, button4, button5, button6,
            button7, button8, button9, button10;
    private ImageButton buttonDone, buttonCancel, buttonRotateRight, buttonRotateLeft;
    /**
     * Loaded once in onCreate and checked with isLoaded() after each crop, so a crop that finishes
     * before the ad is ready skips it.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Kept so doCrop can pass the same source Uri to the crop that was used for loading.
     */
    private Uri mSourceUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pano);

        initToolbar("Make the cool pano");

        // The ad request is started before any crop can run, giving it the whole editing time to
        // load.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        // Only onAdClosed acts. Once the ad path is taken, navigation to the result screen waits
        // until the user dismisses the ad.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            // Unlike the direct path in mCropCallback, this does not check Common.tempUris;
            // PanoResultActivity shows a toast and finishes itself when the list is null.
            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                startActivity(new Intent(PanoActivity.this, PanoResultActivity.class));
            }
        });

        cropImageView = findViewById(R.id.panoImageView);
        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);
        button4 = findViewById(R.id.button4);
        button5 = findViewById(R.id.button5);
        button6 = findViewById(R.id.button6);
        button7 = findViewById(R.id.button7);
        button8 = findViewById(R.id.button8);
        button9 = findViewById(R.id.button9);
        button10 = findViewById(R.id.button10);
        buttonDone = findViewById(R.id.buttonPanoDone);
        buttonCancel = findViewById(R.id.buttonPanoCancel);
        buttonRotateLeft = findViewById(R.id.buttonPanoRotateLeft);
        buttonRotateRight = findViewById(R.id.buttonPanoRotateRight);

        // The load is asynchronous: mLoadCallback runs later and is what enables the buttons that
        // depend on a loaded image.
        mSourceUri = getIntent().getData();
        cropImageView.load(mSourceUri)
                .execute(mLoadCallback);

        // The initial state must match button3's handler: a 12:5 frame is three 4:5 tiles, hence
        // Common.x = 3. PanoResultActivity reads Common.x as its grid column count.
        cropImageView.setCustomRatio(12, 5, 350, 4, 5);
        Common.x = 3;
        Common.y = 1;
        button3.setBackground(getResources().getDrawable(R.drawable.button_shape_selected));
        button3.setTextColor(getResources().getColor(R.color.colorPrimary));

        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doCrop();
            }
        });
        // Disabled until mLoadCallback.onSuccess, so a crop is never requested before the image
        // has loaded.
        buttonDone.setEnabled(false);

        // Every ratio button follows one pattern: button N sets ratio 4N:5, Common.x = N and
        // Common.y = 1. For example, button 7 gives 28:5, seven 4:5 slices in one row. The other
        // three arguments are the same for all buttons.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropImageView.setCustomRatio(4, 5, 350, 4, 5);
                Common.x = 1;
                Common.y = 1;
                // Must run before the highlight below, because it resets every button, including
                // the one just tapped.
                removeActiveRatioButton();
                view.setBackground(getResources().getDrawable(R.drawable.button_shape_selected));
                button1.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropImageView.setCustomRatio(8, 5, 350, 4, 5);
                Common.x = 2;
                Common.y = 1;
                removeActiveRatioButton();
                view.setBackground(getResources().getDrawable(R.drawable.button_shape_selected));
                button2.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        });
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropImageView.setCustomRatio(12, 5, 350, 4, 5);
                Common.x = 3;
                Common.y = 1;
                removeActiveRatioButton();
                view.setBackground(getResources().getDrawable(R.drawable.button_shape_selected));
                button3.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        });
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropImageView.setCustomRatio(16, 5, 350, 4, 5);
                Common.x = 4;
                Common.y = 1;
                removeActiveRatioButton();
                view.setBackground(getResources().getDrawable(R.drawable.button_shape_selected));
                button4.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        });
        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropImageView.setCustomRatio(20, 5, 350, 4, 5);
                Common.x = 5;
                Common.y = 1;
                removeActiveRatioButton();
                view.setBackground(getResources().getDrawable(R.drawable.button_shape_selected));
                button5.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        });
        button6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropImageView.setCustomRatio(24, 5, 350, 4, 5);
                Common.x = 6;
                Common.y = 1;
                removeActiveRatioButton();
                view.setBackground(getResources().getDrawable(R.drawable.button_shape_selected));
                button6.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        });
        button7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropImageView.setCustomRatio(28, 5, 350, 4, 5);
                Common.x = 7;
                Common.y = 1;
                removeActiveRatioButton();
                view.setBackground(getResources().getDrawable(R.drawable.button_shape_selected));
                button7.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        });
        button8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropImageView.setCustomRatio(32, 5, 350, 4, 5);
                Common.x = 8;
                Common.y = 1;
                removeActiveRatioButton();
                view.setBackground(getResources().getDrawable(R.drawable.button_shape_selected));
                button8.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        });
        button9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropImageView.setCustomRatio(36, 5, 350, 4, 5);
                Common.x = 9;
                Common.y = 1;
                removeActiveRatioButton();
                view.setBackground(getResources().getDrawable(R.drawable.button_shape_selected));
                button9.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        });
        button10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The widest choice: 40:5, that is 8:1, or ten slices.
                cropImageView.setCustomRatio(40, 5, 350, 4, 5);
                Common.x = 10;
                Common.y = 1;
                removeActiveRatioButton();
                view.setBackground(getResources().getDrawable(R.drawable.button_shape_selected));
                button10.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        });

        // Rotation changes the loaded image in the crop view. It stays off until loading succeeds,
        // like Done.
        buttonRotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D);
            }
        });
        buttonRotateLeft.setEnabled(false);

        buttonRotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
            }
        });
        buttonRotateRight.setEnabled(false);

        // Leaves without cropping. Common.x and Common.y may already have been changed by a ratio
        // tap.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Puts all ten ratio buttons into the unselected look: plain background and white text. A new
     * ratio button must be added here too, or it would stay highlighted after another choice.
     */
    private void removeActiveRatioButton() {
        button1.setBackground(getResources().getDrawable(R.drawable.button_shape));
        button2.setBackground(getResources().getDrawable(R.drawable.button_shape));
        button3.setBackground(getResources().getDrawable(R.drawable.button_shape));
        button4.setBackground(getResources().getDrawable(R.drawable.button_shape));
        button5.setBackground(getResources().getDrawable(R.drawable.button_shape));
        button6.setBackground(getResources().getDrawable(R.drawable.button_shape));
        button7.setBackground(getResources().getDrawable(R.drawable.button_shape));
        button8.setBackground(getResources().getDrawable(R.drawable.button_shape));
        button9.setBackground(getResources().getDrawable(R.drawable.button_shape));
        button10.setBackground(getResources().getDrawable(R.drawable.button_shape));

        button1.setTextColor(getResources().getColor(R.color.white));
        button2.setTextColor(getResources().getColor(R.color.white));
        button3.setTextColor(getResources().getColor(R.color.white));
        button4.setTextColor(getResources().getColor(R.color.white));
        button5.setTextColor(getResources().getColor(R.color.white));
        button6.setTextColor(getResources().getColor(R.color.white));
        button7.setTextColor(getResources().getColor(R.color.white));
        button8.setTextColor(getResources().getColor(R.color.white));
        button9.setTextColor(getResources().getColor(R.color.white));
        button10.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * A new non-cancelable dialog is made for each crop, and the field holds the latest one, which
     * both crop callbacks cancel. The cropped output goes to the callback as a list of slice Uris.
     */
    private void doCrop() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Making the pano...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        cropImageView.crop(mSourceUri)
                .execute(mCropCallback);
    }

    /**
     * On success the image is ready, so the editing and crop controls are turned on. On error only
     * a toast is shown and those controls stay disabled; Cancel and up remain usable.
     */
    private final LoadCallback mLoadCallback = new LoadCallback() {
        @Override
        public void onSuccess() {
            buttonDone.setEnabled(true);
            buttonRotateLeft.setEnabled(true);
            buttonRotateRight.setEnabled(true);
        }

        @Override
        public void onError(Throwable e) {
            Toast.makeText(PanoActivity.this, "Failed to load the photo", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Handles the crop result on both paths, closing the progress dialog before any navigation or
     * message.
     */
    private final CropCallback mCropCallback = new CropCallback() {
        @Override
        public void onSuccess(ArrayList<Uri> tempUris) {
            // Stored before branching, because both the ad-close path and the direct path reach
            // PanoResultActivity, which reads the slices from Common.
            Common.tempUris = tempUris;
            progressDialog.cancel();
            // The ad is shown only when it has finished loading and the user is not ad-free.
            // Otherwise, or in either case that fails, the code goes straight to the null check
            // and result screen.
            if (mInterstitialAd.isLoaded() && !Common.isAdFree) {
                mInterstitialAd.show();
            } else {
                if (Common.tempUris == null) {
                    Toast.makeText(PanoActivity.this, "Failed to slice " +
                            "your photo, please try again.", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(PanoActivity.this, PanoResultActivity.class);
                    startActivity(intent);
                }

            }
        }

        // A failed crop only closes the dialog and shows a toast. Done stays enabled, so the user
        // can retry.
        @Override
        public void onError(Throwable e) {
            progressDialog.cancel();
            Toast.makeText(PanoActivity.this, "Failed to slice " +
                    "your photo, please try again.", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Sets the screen title and shows the up arrow. The tap on that arrow is handled in
     * onSupportNavigateUp.
     */
    private void initToolbar(String toolbarTitle) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(toolbarTitle);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    /**
     * Up finishes this activity, returning to whatever launched it, the same as Cancel.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
