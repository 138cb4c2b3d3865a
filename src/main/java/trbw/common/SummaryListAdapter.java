package trbw.common;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import trbw.note152.R;

/**
 * One row per entry of mainTexts, with two detail lines and an optional summary. checkedStates
 * keeps a 0 or 1 per row, and only checkbox clicks set it.
 */
public class SummaryListAdapter extends BaseAdapter implements View.OnClickListener {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<String> addTexts, addTexts2, summaryTexts, mainTexts;
    int mode;
    ArrayList<Integer> checkedStates;
    public boolean hideCheckBoxes; // this hides check boxes only
    int count;

    /**
     * Refills checkedStates with count zeros. count is fixed in the constructor, so positions at or
     * beyond count fall outside it.
     */
    public void resetChecks() {
        fillZeros(count, checkedStates);
    }

    public SummaryListAdapter(Context context, ArrayList<String> mainList, ArrayList<String> addList, ArrayList<String> addList2, ArrayList<String> summaryList, int count) {
        ctx = context;
        mainTexts = mainList;
        addTexts = addList;
        addTexts2 = addList2;
        summaryTexts = summaryList;
        this.count = count;
        checkedStates = new ArrayList<Integer>();
        fillZeros(this.count, checkedStates);
        hideCheckBoxes = false;
    }

    void fillZeros(int count, ArrayList<Integer> out) {
        out.clear();
        for (int i = 0; i < count; i++) {
            out.add(Integer.valueOf(0));
        }
    }


    @Override
    public int getCount() {
        // The row count comes from mainTexts. addTexts and addTexts2 must be at least as long, and
        // summaryTexts must be null or at least as long.
        return mainTexts.size();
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
            convertView = lInflater.inflate(R.layout.listview_item, parent, false);
            holder.mainText = (TextView) convertView.findViewById(R.id.lv_cur_TxtMain);
            holder.addText = (TextView) convertView.findViewById(R.id.lv_cur_TxtAdd);
            holder.addText2 = (TextView) convertView.findViewById(R.id.lv_CurTxtAdd2);
            holder.summaryText = (TextView) convertView.findViewById(R.id.lv_corrSumm);
            holder.summaryLayout = (LinearLayout) convertView.findViewById(R.id.L_SummCorr);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.lv_chBox);
            // The tag carries the row position to the shared onClick and is rewritten when a view
            // is recycled for another row.
            holder.checkBox.setTag(Integer.valueOf(position));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            ((ViewHolder) convertView.getTag()).checkBox.setTag(position);
        }

        // пересоздаём слушатель
        // у всех единый оброботчик onClick
        holder.checkBox.setOnClickListener(this);
        // A recycled row shows the check state stored for its new position (rows beyond count have
        // none).
        holder.checkBox.setChecked(position < checkedStates.size() && checkedStates.get(position).intValue() == 1);
        // Nothing here sets a box back to VISIBLE, so clearing the flag later does not restore
        // boxes already hidden. INVISIBLE keeps the box's space in the row.
        if (hideCheckBoxes) {
            holder.checkBox.setVisibility(View.INVISIBLE);
        }

        // mode is not assigned in this class, so it stays 0 unless set from the same package.
        // Modes 0 and 1 differ only in the summary color.
        if (mode == 0) {
            holder.mainText.setTextColor(Color.BLACK);
            holder.addText.setTextColor(Color.BLACK);
            holder.addText2.setTextColor(Color.BLACK);
            holder.summaryText.setTextColor(Color.rgb(20, 120, 175));
        }

        if (mode == 1) {
            holder.mainText.setTextColor(Color.BLACK);
            holder.addText.setTextColor(Color.BLACK);
            holder.addText2.setTextColor(Color.BLACK);
            holder.summaryText.setTextColor(Color.BLACK);
        }

        //заполнеие необходимых View
        holder.mainText.setText(mainTexts.get(position));
        holder.addText.setText(addTexts.get(position));
        holder.addText2.setText(addTexts2.get(position));
        // Without summaryTexts the summary is blanked and its layout collapsed to zero height.
        // summaryTexts is shared by all rows, so recycled views stay collapsed.
        if (summaryTexts != null)
            holder.summaryText.setText(summaryTexts.get(position));
        else {
            holder.summaryText.setText("");
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.summaryLayout.getLayoutParams();
            params.height = 0;
        }
        return convertView;
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.lv_chBox) {
            boolean isChecked = ((CheckBox) view).isChecked();
            int position = ((Integer) view.getTag()).intValue();
            if (isChecked == true)
                checkedStates.set(position, Integer.valueOf(1));
            else
                checkedStates.set(position, Integer.valueOf(0));
        }

    }

    static class ViewHolder {
        TextView mainText;
        TextView addText;
        TextView addText2;
        TextView summaryText;
        CheckBox checkBox;
        LinearLayout summaryLayout;
    }

}
