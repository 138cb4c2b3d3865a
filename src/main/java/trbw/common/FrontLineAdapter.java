package trbw.common;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import trbw.note152.R;

/**
 * KnpActivity's front-line list: one row per point of the front line, numbered from 1, with its
 * X/zone/Y (N/E/zone/hemisphere in UTM). checkedStates keeps a 0 or 1 per row, and only checkbox
 * clicks set it; KnpActivity reads it to correct or delete the checked points.
 */
public class FrontLineAdapter extends BaseAdapter implements View.OnClickListener {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<String> xs, zs, ys;
    ArrayList<Integer> hemis;
    ArrayList<Integer> checkedStates;
    int count;
    /** Colour scheme: 0 and 1 give black text, other values keep the layout's colours. */
    int coordFormat;
    /** Coordinate system: 2 is UTM (N/E and hemisphere), lower values X/zone/Y. */
    int unitsMode;

    /** Refills checkedStates with count zeros (count is fixed in the constructor). */
    public void resetChecks() {
        fillZeros(count, checkedStates);
    }

    public FrontLineAdapter(Context context, ArrayList<String> x, ArrayList<String> zone, ArrayList<String> y,
                            ArrayList<Integer> hemi, int coordUnits, int count, int unitsMode) {
        ctx = context;
        xs = x;
        zs = zone;
        ys = y;
        hemis = hemi;
        coordFormat = coordUnits;
        this.count = count;
        this.unitsMode = unitsMode;
        checkedStates = new ArrayList<Integer>();
        fillZeros(this.count, checkedStates);
    }

    void fillZeros(int count, ArrayList<Integer> out) {
        out.clear();
        for (int i = 0; i < count; i++) {
            out.add(Integer.valueOf(0));
        }
    }

    @Override
    public int getCount() {
        return xs.size();
    }

    @Override
    public Object getItem(int position) {
        return xs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    ViewHolder holder = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = lInflater.inflate(R.layout.fl_list_item, parent, false);
            holder.numView = (TextView) convertView.findViewById(R.id.FL_Num);
            holder.xView = (TextView) convertView.findViewById(R.id.FL_X);
            holder.yView = (TextView) convertView.findViewById(R.id.FL_Y);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.FL_checkBox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The tag carries the row position to the shared onClick; a recycled row gets its new
        // position and the check state stored for it.
        holder.checkBox.setTag(Integer.valueOf(position));
        holder.checkBox.setOnClickListener(this);
        holder.checkBox.setChecked(position < checkedStates.size() && checkedStates.get(position).intValue() == 1);

        if (coordFormat == 0 || coordFormat == 1) {
            holder.numView.setTextColor(Color.BLACK);
            holder.xView.setTextColor(Color.BLACK);
            holder.yView.setTextColor(Color.BLACK);
        }

        holder.numView.setText(String.format("%d  ", position + 1));
        if (unitsMode == 2) {
            String z = hemis.get(position).intValue() != 0 ? "S" : "N";
            holder.xView.setText("N: " + xs.get(position));
            holder.yView.setText("E: " + ys.get(position) + "  " + zs.get(position) + z);
        } else {
            holder.xView.setText("X: " + xs.get(position));
            holder.yView.setText("Y: " + zs.get(position) + "  " + ys.get(position));
        }
        return convertView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.FL_checkBox) {
            int position = ((Integer) view.getTag()).intValue();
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
