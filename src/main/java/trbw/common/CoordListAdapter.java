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
 * One row per entry of names. checkedStates keeps a 0 or 1 per row, and only checkbox clicks set it.
 */
public class CoordListAdapter extends BaseAdapter implements View.OnClickListener {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<String> xs, zones, ys, heights, names;

    /**
     * Refills checkedStates with count zeros. count is fixed in the constructor and is not taken
     * from names.
     */
    public void resetChecks() {
        fillZeros(count, checkedStates);
    }

    ArrayList<Integer> checkedStates;
    int count;
    int colorScheme;
    int coordSystem;
    ArrayList<Integer> hemis;

    public CoordListAdapter(Context context, ArrayList<String> names, ArrayList<String> xs, ArrayList<String> zones, ArrayList<String> ys, ArrayList<String> heights, ArrayList<Integer> hemis, int colorScheme, int count, int coordSystem) {
        ctx = context;
        this.names = names;
        this.xs = xs;
        this.zones = zones;
        this.ys = ys;
        this.heights = heights;
        this.hemis = hemis;
        this.colorScheme = colorScheme;
        this.count = count;
        this.coordSystem = coordSystem;
        checkedStates = new ArrayList<Integer>();
        // checkedStates has count entries, so onClick can only store states for positions below
        // count.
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
        // The row count comes from names. xs, zones, ys and heights, and hemis when coordSystem is
        // 2, must hold at least as many entries.
        return names.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return null;
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return 0;
    }

    ViewHolder holder = null;

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //получаем или создаём View
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = lInflater.inflate(R.layout.knp_list_item, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.knpL_Name);
            holder.xView = (TextView) convertView.findViewById(R.id.knpL_X);
            holder.yView = (TextView) convertView.findViewById(R.id.knpL_Y);
            holder.altView = (TextView) convertView.findViewById(R.id.knpL_H);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.knpL_checkBox);
            // The tag carries the row position to the shared onClick. A recycled view moves to
            // another position, so the else branch rewrites it.
            holder.checkBox.setTag(Integer.valueOf(position));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.checkBox.setTag(position);
        }

        holder.checkBox.setOnClickListener(this);
        // A recycled row shows the check state stored for its new position.
        holder.checkBox.setChecked(checkedStates.get(position).intValue() == 1);
        // Other formats keep the colors the layout gives.
        if (colorScheme == 0 || colorScheme == 1) {
            holder.nameView.setTextColor(Color.BLACK);
            holder.xView.setTextColor(Color.BLACK);
            holder.yView.setTextColor(Color.BLACK);
            holder.altView.setTextColor(Color.BLACK);
        }

        // Row numbers start at 1: position 0 shows as "1  " followed by the name.
        holder.nameView.setText(String.format("%d  ", position + 1) + names.get(position));
        holder.altView.setText(ctx.getResources().getString(R.string.Alt) + heights.get(position));
        if (coordSystem < 2) {
            holder.xView.setText("X: " + xs.get(position));
            holder.yView.setText("Y: " + zones.get(position) + "  " + ys.get(position));
        }

        // System 2 shows ys before zones on the E line and appends S when hemis is nonzero, N when
        // it is zero. Systems above 2 leave the X and Y text as the view already had it.
        if (coordSystem == 2) {
            holder.xView.setText("N: " + xs.get(position));
            String z = "N";
            if (hemis.get(position).intValue() != 0) z = "S";
            holder.yView.setText("E: " + ys.get(position) + "  " + zones.get(position) + z);
        }
        return convertView;
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.knpL_checkBox) {
            boolean isChecked = ((CheckBox) view).isChecked();
            // setTag(position) autoboxes to Integer, so this cast matches both branches of
            // getView.
            int position = ((Integer) view.getTag()).intValue();
            if (isChecked == true)
                checkedStates.set(position, Integer.valueOf(1));
            else
                checkedStates.set(position, Integer.valueOf(0));
        }

    }

    static class ViewHolder {
        TextView nameView;
        TextView xView;
        TextView yView;
        TextView altView;
        CheckBox checkBox;
    }

}
