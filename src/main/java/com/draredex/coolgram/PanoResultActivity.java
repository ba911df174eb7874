/*
 * Shows the slices made by PanoActivity, read from Common.tempUris, in a grid with Common.x
 * columns so they line up as the panorama did. Save writes every slice to a new JPEG Uri through
 * Utils. It then reveals a hidden layout whose button launches a fixed app package when it is
 * installed. A banner ad is always requested and is made invisible when Common.isAdFree is set.
 */
package com.draredex.coolgram;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.draredex.coolgram.simplecropview.util.Utils;

import java.io.IOException;

public class PanoResultActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pano_result);

        initToolbar("Your cool pano");

        AdView mAdView = findViewById(R.id.pano_result_banner);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Both the ad path and any re-entry can arrive with no slices. Returning here skips all
        // grid and button setup.
        if (Common.tempUris == null) {
            Toast.makeText(this, "Failed to load your sliced photos, please try again",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ResultGridAdapter adapter = new ResultGridAdapter(this, Common.tempUris);
        GridView gridView = findViewById(R.id.pano_grid_view);
        gridView.setAdapter(adapter);
        // The columns match the slices per row chosen in PanoActivity. For example, three slices
        // with Common.x = 3 fill a single row.
        gridView.setNumColumns(Common.x);

        final Button buttonOpenInsta = findViewById(R.id.button_open_insta);
        buttonOpenInsta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getLaunchIntentForPackage returns null when that package is not installed or has
                // no launcher activity, which the else branch reports.
                Intent launchIntent =
                        getPackageManager().getLaunchIntentForPackage("com.instagram.android");
                if (launchIntent != null)
                    startActivity(launchIntent);
                else
                    Toast.makeText(PanoResultActivity.this, "Instagram is not installed on this device.",
                            Toast.LENGTH_LONG).show();
            }
        });

        final LinearLayout openInstaLayout = findViewById(R.id.open_insta_layout);
        // Stays hidden until a save has completed.
        openInstaLayout.setVisibility(View.GONE);

        Button buttonSave = findViewById(R.id.button_pano_save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each slice gets its own new Uri. If any read or save throws IOException, the
                // loop stops, slices saved earlier remain, and the layout stays hidden.
                try {
                    Uri newUri;
                    for (Uri eachTempuri : Common.tempUris) {
                        newUri = Utils.createNewUri(PanoResultActivity.this, Bitmap.CompressFormat.JPEG);
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), eachTempuri);
                        Utils.saveImage(PanoResultActivity.this, bitmap, eachTempuri, newUri);
                    }
                    Toast.makeText(PanoResultActivity.this, "Photos saved successfully.",
                            Toast.LENGTH_LONG).show();
                    openInstaLayout.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    Toast.makeText(PanoResultActivity.this, "Could not save the photos.",
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        // INVISIBLE, not GONE, so the banner's space in the layout is kept even though its ad was
        // already requested.
        if (Common.isAdFree)
            mAdView.setVisibility(View.INVISIBLE);
    }

    private void initToolbar(String toolbarTitle) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(toolbarTitle);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like the back button, returning to PanoActivity if it is still on the stack.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
