package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import entity.FocusPoint;
import trbw.note152.R;

/**
 * The focus-point list: one row per point with its name and coordinates (X, zone, Y; in UTM,
 * coordMode 2, northing, easting and zone with N/S). It shows the list object it was given, so the
 * caller refills that list and calls notifyDataSetChanged.
 */
public class FocusListAdapter extends BaseAdapter {
    private final Context context;
    private final int coordMode;
    private final int colorMode;
    private final List<FocusPoint> items;

    public FocusListAdapter(Context context, int coordMode, int colorMode, List<FocusPoint> items) {
        this.context = context;
        this.coordMode = coordMode;
        this.colorMode = colorMode;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.focus_item, parent, false);
        }
        FocusPoint p = items.get(position);
        TextView name = view.findViewById(R.id.focus_itemName);
        TextView krd = view.findViewById(R.id.focus_itemKrd);
        name.setText(p.name);
        String zone = p.nz > 0 ? "" + p.nz : "";
        if (coordMode == 2) {
            krd.setText("N: " + p.x + "  E: " + p.y + "  " + zone + (p.hemi != 0 ? "S" : "N"));
        } else {
            krd.setText("X: " + p.x + "  Y: " + zone + " " + p.y);
        }
        if (colorMode == 0 || colorMode == 1) {
            name.setTextColor(Color.BLACK);
            krd.setTextColor(Color.BLACK);
        }
        return view;
    }
}
