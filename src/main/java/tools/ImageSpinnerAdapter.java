/*
 * Spinner adapter whose rows are single images. Each row comes from one layout that must contain
 * an ImageView with id img_spinner_icon. In colorMode the image is a ColorDrawable of
 * colors[position]; otherwise it is the drawable resource drawableIds.get(position). The closed
 * spinner and the drop-down list share the same row code.
 */
package tools;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import trbw.note152.R;

/**
 * Spinner entries shown as pictures: either drawable images (the target markers) or colour
 * swatches (the colours of numbered markers). Position p is entry p of the list or array given,
 * and the spinner position is what the caller stores.
 */
public class ImageSpinnerAdapter extends BaseAdapter {
    Context ctx;
    int layoutRes;
    ArrayList<Integer> drawableIds;
    int[] colors;
    /**
     * Chooses which source count, item and view read; it is never changed after construction.
     */
    boolean colorMode;

    /** Entries are the drawables in drawableIds, each in a row inflated from layoutRes. */
    public ImageSpinnerAdapter(Context context, int layoutRes, ArrayList<Integer> drawableIds) {
        ctx = context;
        this.layoutRes = layoutRes;
        this.drawableIds = drawableIds;
        colorMode = false;
    }

    /** With colorMode, entries are swatches of the ARGB colours, each in a row from layoutRes. */
    public ImageSpinnerAdapter(Context context, int layoutRes, int[] colors, boolean colorMode) {
        ctx = context;
        this.layoutRes = layoutRes;
        this.colors = colors;
        this.colorMode = colorMode;
    }

    @Override
    public int getCount() {
        // Every query branches on colorMode in the same way, so both sources stay consistent by
        // position.
        if (colorMode) return colors.length;
        return drawableIds.size();
    }

    @Override
    public Object getItem(int position) {
        // Boxed, so an item in either mode is an Integer: an ARGB colour or a drawable id.
        if (colorMode) return Integer.valueOf(colors[position]);
        return drawableIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it matches the position value the caller stores.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only its image is replaced, so no previous image
        // survives.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutRes, parent, false);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.img_spinner_icon);
        if (colorMode)
            image.setImageDrawable(new ColorDrawable(colors[position]));
        else
            image.setImageResource(drawableIds.get(position).intValue());
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down rows are the same image rows as the selected view.
        return getView(position, convertView, parent);
    }
}
