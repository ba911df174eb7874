/*
 * Checks ResultGridAdapter's slice badges while one cell view is reused for every position, as a
 * recycling grid would. With no posted positions the badge is hidden; once positions are set,
 * every badge shows a number counting down, and a posted one gets its own shape.
 */
package com.draredex.coolgram;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ResultGridAdapterTest {

    @Test
    public void badgesCountDownAndMarkPostedOnReusedCells() {
        Context context = RuntimeEnvironment.getApplication();
        ResultGridAdapter adapter = new ResultGridAdapter(context,
                new ArrayList<>(Collections.nCopies(3, Uri.EMPTY)));
        FrameLayout parent = new FrameLayout(context);
        // A new cell, before any posted positions are set.
        View cell = adapter.getView(0, null, parent);
        assertEquals(View.GONE, cell.findViewById(R.id.slice_num_layout).getVisibility());

        adapter.setPostedPositions(Arrays.asList(1));
        for (int i = 0; i < 3; i++) {
            // Passing the same cell back proves each bind resets badge, shape and number.
            View badge = adapter.getView(i, cell, parent).findViewById(R.id.slice_num_layout);
            assertEquals(View.VISIBLE, badge.getVisibility());
            assertEquals(i == 1 ? R.drawable.slice_num_posted_shape : R.drawable.slice_num_shape,
                    shadowOf(badge.getBackground()).getCreatedFromResId());
            // Counts down: position 0 of 3 shows "3" and position 2 shows "1".
            assertEquals(String.valueOf(3 - i),
                    ((TextView) cell.findViewById(R.id.slice_number)).getText().toString());
        }

        // Null positions hide the badge again.
        adapter.setPostedPositions(null);
        assertEquals(View.GONE,
                adapter.getView(0, cell, parent).findViewById(R.id.slice_num_layout).getVisibility());
    }
}
