/*
 * List adapter for the front-line points, built on CoordListAdapter with the X list passed as two
 * arguments and no height list. Each row shows a number, the coordinates and a check box. The
 * check box's click writes 1 or 0 into the inherited checkedStates at that row's position, which
 * the owning activity then reads.
 */
package trbw.common;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import trbw.note152.R;

/**
 * KnpActivity's front-line list: one row per point of the front line, numbered from 1, with its
 * X/zone/Y (N/E/zone/hemisphere in UTM). The check states, colour scheme and coordinate system
 * work as in CoordListAdapter; KnpActivity reads checkedStates to correct or delete the checked
 * points. The front line has no names or heights: the X list also counts the rows.
 */
public class FrontLineAdapter extends CoordListAdapter {

    public FrontLineAdapter(Context context, ArrayList<String> x, ArrayList<String> zone, ArrayList<String> y,
                            ArrayList<Integer> hemi, int colorScheme, int count, int coordSystem) {
        super(context, x, x, zone, y, null, hemi, colorScheme, count, coordSystem);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The views are looked up once per inflated row and cached in the tag, so recycled rows
        // skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.fl_list_item, parent, false);
            ViewHolder rowViews = new ViewHolder();
            rowViews.numView = (TextView) convertView.findViewById(R.id.FL_Num);
            rowViews.xView = (TextView) convertView.findViewById(R.id.FL_X);
            rowViews.yView = (TextView) convertView.findViewById(R.id.FL_Y);
            rowViews.checkBox = (CheckBox) convertView.findViewById(R.id.FL_checkBox);
            convertView.setTag(rowViews);
        }
        ViewHolder rowViews = (ViewHolder) convertView.getTag();
        // The tag carries the row position to the shared onClick; a recycled row gets its new
        // position and the check state stored for it.
        rowViews.checkBox.setTag(Integer.valueOf(position));
        rowViews.checkBox.setOnClickListener(this);
        // A position past the end of checkedStates is shown unchecked instead of failing.
        rowViews.checkBox.setChecked(position < checkedStates.size() && checkedStates.get(position).intValue() == 1);

        // Other schemes keep the text colour from the layout.
        if (colorScheme == 0 || colorScheme == 1) {
            rowViews.numView.setTextColor(Color.BLACK);
            rowViews.xView.setTextColor(Color.BLACK);
            rowViews.yView.setTextColor(Color.BLACK);
        }

        // The row number is 1-based, so position 0 is shown as "1".
        rowViews.numView.setText(String.format("%d  ", position + 1));
        if (coordSystem == 2) {
            // A non-zero hemisphere flag means south.
            String z = hemis.get(position).intValue() != 0 ? "S" : "N";
            rowViews.xView.setText("N: " + xs.get(position));
            rowViews.yView.setText("E: " + ys.get(position) + "  " + zones.get(position) + z);
        } else {
            rowViews.xView.setText("X: " + xs.get(position));
            rowViews.yView.setText("Y: " + zones.get(position) + "  " + ys.get(position));
        }
        return convertView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.FL_checkBox) {
            int position = ((Integer) view.getTag()).intValue();
            // A click on a position with no stored state is ignored, so checkedStates never grows
            // here.
            if (position < checkedStates.size())
                checkedStates.set(position, Integer.valueOf(((CheckBox) view).isChecked() ? 1 : 0));
        }
    }

    static class ViewHolder {
        TextView numView;
        TextView xView;
        TextView yView;
        CheckBox checkBox;
    }
}
