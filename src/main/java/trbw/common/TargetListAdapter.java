/*
 * Binds MainTrg's parallel lists of target data to list rows and keeps a per-row checkbox state.
 * The constructor stores the lists themselves, so edits MainTrg makes to them show up after
 * reload(). getView reads every list at the row's index. That is why every list must hold at least
 * as many entries as names, whose size is the row count. Each checkbox carries its row position in
 * its tag, and the shared onClick writes 0 or 1 into checkedStates at that position. sort()
 * permutes all the lists with one index order and then calls reload(), which clears the checks and
 * redraws.
 */
package trbw.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import trbw.note152.R;

/**
 * MainTrg's target list: one row per entry of names, showing the target's code and name, its
 * X/zone/Y (N/E in UTM), its height and its size F x G, with the marker the target is drawn with on
 * the map. The twelve lists are MainTrg's own, index-aligned; sort() reorders all of them together.
 * checkedStates keeps a 0 or 1 per row, and only checkbox clicks set it.
 */
public class TargetListAdapter extends BaseAdapter implements View.OnClickListener {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<String> names, codes, xs, nzs, ys, hs, fs, gs;
    ArrayList<Integer> imgs, hemis;
    ArrayList<Float> lats, lngs;
    /** 0 tinted (blue text), 1 plain (black text); other values keep the layout's colours. */
    int colorScheme;
    /** 0 WGS-84 grid, 1 SK-42 grid (both X/zone/Y), 2 UTM (N/E/zone/hemisphere). */
    int coordSystem;
    /** When set, the marker column shows the colour swatch the numbered marker is drawn in. */
    boolean showTrgNum;
    /**
     * Only sizes checkedStates at construction; the row count comes from names.
     */
    int count;
    ArrayList<Integer> checkedStates;

    public TargetListAdapter(Context context, ArrayList<String> names, ArrayList<String> codes,
                             ArrayList<String> xs, ArrayList<String> nzs, ArrayList<String> ys,
                             ArrayList<String> hs, ArrayList<String> fs, ArrayList<String> gs,
                             ArrayList<Integer> imgs, ArrayList<Integer> hemis,
                             ArrayList<Float> lats, ArrayList<Float> lngs,
                             int colorScheme, int count, int coordSystem, boolean showTrgNum) {
        ctx = context;
        this.names = names;
        this.codes = codes;
        this.xs = xs;
        this.nzs = nzs;
        this.ys = ys;
        this.hs = hs;
        this.fs = fs;
        this.gs = gs;
        this.imgs = imgs;
        this.hemis = hemis;
        this.lats = lats;
        this.lngs = lngs;
        this.colorScheme = colorScheme;
        this.count = count;
        this.coordSystem = coordSystem;
        this.showTrgNum = showTrgNum;
        checkedStates = new ArrayList<Integer>();
        // Every row starts unchecked.
        fillZeros(this.count, checkedStates);
    }

    /**
     * Replaces the whole contents; a count of 0 or less leaves the list empty.
     */
    void fillZeros(int count, ArrayList<Integer> out) {
        out.clear();
        for (int i = 0; i < count; i++) {
            out.add(Integer.valueOf(0));
        }
    }

    /**
     * Called after the lists changed (a row added, edited or deleted): the row checks no longer
     * belong to the same targets, so they are all cleared and the rows are drawn again.
     */
    public void reload() {
        // Takes the larger of the two sizes so every current row has a slot even if the list grew
        // after construction.
        fillZeros(Math.max(count, names.size()), checkedStates);
        notifyDataSetChanged();
    }

    /**
     * Orders the targets by code: numeric codes by value first, then the other codes
     * alphabetically. All twelve lists are permuted together, in place, so the caller's references
     * stay valid and index-aligned.
     */
    public void sort() {
        int n = names.size();
        // Sorts indices rather than rows, so one permutation can be applied to all twelve lists.
        // Arrays.sort on objects is stable, so equal codes keep their previous order.
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = Integer.valueOf(i);
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return compareCodes(codes.get(a.intValue()), codes.get(b.intValue()));
            }
        });
        reorder(names, order);
        reorder(codes, order);
        reorder(xs, order);
        reorder(nzs, order);
        reorder(ys, order);
        reorder(hs, order);
        reorder(fs, order);
        reorder(gs, order);
        reorder(imgs, order);
        reorder(hemis, order);
        reorder(lats, order);
        reorder(lngs, order);
        // Rows have moved, so old checks would point at the wrong targets.
        reload();
    }

    /**
     * Numbers sort before text. "10", "9", "B", "a" order as "9", "10", "a", "B".
     */
    static int compareCodes(String a, String b) {
        Long na = parseCode(a);
        Long nb = parseCode(b);
        if (na != null && nb != null) return na.compareTo(nb);
        if (na != null) return -1;
        if (nb != null) return 1;
        return a.compareToIgnoreCase(b);
    }

    static Long parseCode(String s) {
        try {
            // trim lets " 12 " count as 12. A value too large for a long throws
            // NumberFormatException, so it is treated as text.
            return Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A null list, or one with fewer entries than order, is left unchanged; in a longer list only
     * the first order.length entries move.
     */
    static <T> void reorder(ArrayList<T> list, Integer[] order) {
        if (list == null || list.size() < order.length) return;
        // The snapshot is needed because set overwrites entries that are still to be read. Order
        // [2,0,1] on [a,b,c] gives [c,a,b].
        ArrayList<T> copy = new ArrayList<T>(list.subList(0, order.length));
        for (int i = 0; i < order.length; i++) {
            list.set(i, copy.get(order[i].intValue()));
        }
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Shared field, used only inside one getView call at a time.
     */
    ViewHolder holder = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // On first use the row is inflated and its views are cached in the tag, so recycled
            // rows skip the findViewById calls.
            holder = new ViewHolder();
            convertView = lInflater.inflate(R.layout.trg_list_item, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.PointL_Name);
            holder.xView = (TextView) convertView.findViewById(R.id.PointL_X);
            holder.yView = (TextView) convertView.findViewById(R.id.PointL_Y);
            holder.altView = (TextView) convertView.findViewById(R.id.PointL_H);
            holder.imageView = (ImageView) convertView.findViewById(R.id.PointL_Img);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.PointL_checkBox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The tag carries the row position to the shared onClick; a recycled row gets its new
        // position and the check state stored for it.
        holder.checkBox.setTag(Integer.valueOf(position));
        holder.checkBox.setOnClickListener(this);
        // A position beyond checkedStates shows as unchecked.
        holder.checkBox.setChecked(position < checkedStates.size() && checkedStates.get(position).intValue() == 1);

        // The colour is applied on every bind, so recycled rows take the scheme colour for every
        // scheme 0 or 1 sets.
        if (colorScheme == 0 || colorScheme == 1) {
            int textColor = colorScheme == 0 ? Color.BLUE : Color.BLACK;
            holder.nameView.setTextColor(textColor);
            holder.xView.setTextColor(textColor);
            holder.yView.setTextColor(textColor);
            holder.altView.setTextColor(textColor);
        }

        holder.nameView.setText(codes.get(position) + "  " + names.get(position));
        if (coordSystem == 2) {
            // For UTM, nzs is printed after the easting as the zone, followed by N, or S for any
            // non-zero hemis value.
            String hemi = hemis.get(position).intValue() != 0 ? "S" : "N";
            holder.xView.setText("N: " + xs.get(position));
            holder.yView.setText("E: " + ys.get(position) + "  " + nzs.get(position) + hemi);
        } else {
            holder.xView.setText("X: " + xs.get(position));
            holder.yView.setText("Y: " + nzs.get(position) + "  " + ys.get(position));
        }
        String size = "";
        // The size is shown when either part is non-blank: F "20" with an empty G prints "   20 x
        // ".
        if (fs.get(position).trim().length() > 0 || gs.get(position).trim().length() > 0)
            size = "   " + fs.get(position).trim() + " x " + gs.get(position).trim();
        holder.altView.setText("H: " + hs.get(position) + size);

        // imgs holds the marker spinner position: a marker image, or with target numbers shown,
        // the colour of the numbered marker.
        int img = imgs.get(position).intValue();
        if (showTrgNum) {
            // An index outside sectorColors clears the image; outside markerImages the first
            // marker is used.
            if (img >= 0 && img < MainTrg.sectorColors.length)
                holder.imageView.setImageDrawable(new ColorDrawable(MainTrg.sectorColors[img]));
            else
                holder.imageView.setImageDrawable(null);
        } else {
            if (img >= 0 && img < MainTrg.markerImages.length)
                holder.imageView.setImageResource(MainTrg.markerImages[img].intValue());
            else
                holder.imageView.setImageResource(MainTrg.markerImages[0].intValue());
        }
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // Only checkbox clicks are handled.
        if (view.getId() == R.id.PointL_checkBox) {
            int position = ((Integer) view.getTag()).intValue();
            while (checkedStates.size() <= position) checkedStates.add(Integer.valueOf(0));
            checkedStates.set(position, Integer.valueOf(((CheckBox) view).isChecked() ? 1 : 0));
        }
    }

    /**
     * Caches a row's views on the row itself.
     */
    static class ViewHolder {
        TextView nameView;
        TextView xView;
        TextView yView;
        TextView altView;
        ImageView imageView;
        CheckBox checkBox;
    }
}
