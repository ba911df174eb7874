/*
 * Supplies a GridView with one cell per slice Uri, reusing recycled cells where given. Each cell
 * shows the slice image and a number counting down from the slice count. When a list of posted
 * positions has been set, a number badge is shown, with a different background for positions in
 * that list. Otherwise the badge is hidden.
 */
package com.draredex.coolgram;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ResultGridAdapter extends BaseAdapter {

    private Context context;
    /**
     * Obtained lazily the first time a cell has to be inflated.
     */
    private LayoutInflater inflater;
    private ArrayList<Uri> uris;
    /**
     * Null means no badges are shown. Set only through setPostedPositions.
     */
    private List<Integer> postedPositions;

    public ResultGridAdapter(Context context, ArrayList<Uri> uris) {
        this.context = context;
        this.uris = uris;
    }

    @Override
    public int getCount() {
        // Needs a non-null list; PanoResultActivity checks Common.tempUris for null before
        // building this adapter.
        return uris.size();
    }

    @Override
    public Object getItem(int position) {
        return uris.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultElement = convertView;
        // Inflates a layout only when the grid has no recycled cell to reuse.
        if (resultElement == null) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resultElement = inflater.inflate(R.layout.slice_layout, null);
        }
        RelativeLayout sliceNumLayout = resultElement.findViewById(R.id.slice_num_layout);
        ImageView sliceImage = resultElement.findViewById(R.id.slice_image);
        TextView sliceNum = resultElement.findViewById(R.id.slice_number);
        // Both branches set visibility and background because a recycled cell may still carry the
        // state of another position.
        if (postedPositions != null) {
            sliceNumLayout.setVisibility(View.VISIBLE);
            if (postedPositions.contains(position))
                sliceNumLayout.setBackground(context.getResources().getDrawable(R.drawable.slice_num_posted_shape));
            else
                sliceNumLayout.setBackground(context.getResources().getDrawable(R.drawable.slice_num_shape));
        }
        else sliceNumLayout.setVisibility(View.GONE);
        sliceImage.setImageURI(uris.get(position));
        // Numbers count down: with three slices, positions 0, 1 and 2 show 3, 2 and 1.
        sliceNum.setText(String.valueOf(uris.size() - position));
        return resultElement;
    }

    /**
     * Replaces the posted list and redraws every cell. Passing null hides all badges again.
     */
    public void setPostedPositions(List<Integer> posns) {
        postedPositions = posns;
        notifyDataSetChanged();
    }
}
