/*
 * Shows a list of firing positions, one row per index, filling each row of the fp_item layout from
 * parallel lists passed in by the caller. It also keeps a tick state for each row that survives
 * row recycling. getView reads every list at the same index, so all of them must be at least as
 * long as xValues, which sets the row count. Each checkbox carries its row index as a tag: onClick
 * reads that tag and writes 1 or 0 into checkedStates, and getView restores the tick from there on
 * every bind. resetChecks sets every tick back to 0.
 */
package caltaro.anote;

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

public class FpListAdapter extends BaseAdapter implements View.OnClickListener {
    Context context;
    LayoutInflater inflater;
    ArrayList<String> names;
    ArrayList<String> xValues;
    ArrayList<String> yValues;
    ArrayList<String> zValues;
    ArrayList<Integer>hemispheres;  // признаки полушарий для системы координат UTM

    ArrayList<String> altitudes;
    ArrayList<String> onNumbers;
    ArrayList<String> cannonCounts;
    ArrayList<String> sectors;
    ArrayList<String> frontValues;
    ArrayList<String> tzValues;
    ArrayList<String> otklValues;
    ArrayList<Integer>onFlags;
    /**
     * Holds two digit pairs in one integer; a value below 0 or from 6400 up counts as no focus
     * point and is not shown.
     */
    ArrayList<Integer>focusPoints;
    /**
     * One entry per row, 1 for ticked and 0 otherwise; it is sized to rowCount, so rowCount must
     * cover every index that getView and onClick receive.
     */
    ArrayList<Integer>checkedStates;

    /**
     * Scratch field reused by getView; it refers only to the holder of the row bound most
     * recently.
     */
    FpItemHolder viewHolder = null;
    int rowCount;
    int colorMode;
    int coordMode;      // 0, 1 - X/Y;  2 - UTM

    public FpListAdapter(Context context,    ArrayList<String> Names,
                         ArrayList<String> Xes,
                         ArrayList<String> Yes,
                         ArrayList<String> Zes,
                         ArrayList<Integer> Hemis,
                         ArrayList<String> Altitudes,
                         ArrayList<String> ONNums,
                         ArrayList<String> CANNums,
                         ArrayList<String> Fronts,
                         ArrayList<String> DMTZ,
                         ArrayList<String> OTKLs,
                         ArrayList<String> Sectors,
                         ArrayList<Integer> Ons,
                         ArrayList<Integer> FPois,
                         int colorscheme,int rowcount, int coordmode) {
        this.context = context;
        names = Names;
        xValues = Xes;
        yValues = Yes;
        zValues = Zes;
        hemispheres=Hemis;  // признаки полушарий для системы координат UTM
        altitudes = Altitudes;
        onNumbers=ONNums;
        cannonCounts=CANNums;
        frontValues=Fronts;
        tzValues=DMTZ;
        otklValues=OTKLs;
        sectors=Sectors;
        onFlags=Ons;  // 0 - вывод ОН, орудий и фронта; иначе - ОН и точка фокусировки
        focusPoints=FPois; // например: 20-55 (2055)
        colorMode=colorscheme;
        rowCount=rowcount;
        coordMode=coordmode;
        // The list is created here rather than taken from the caller, so every row starts
        // unticked.
        checkedStates = new ArrayList<Integer>();
        fillZeros(rowCount,checkedStates);
    }

    /**
     * Clearing first means a repeat call resizes the list to exactly size zeros instead of
     * appending; size 0 leaves it empty.
     */
    void fillZeros(int size, ArrayList<Integer> ia){
        ia.clear();
        for (int ii=0;ii<size;ii++)  {ia.add(0);}																									
    }

    /**
     * Only the stored states change; rows already on screen keep their ticks until getView binds
     * them again.
     */
    public void resetChecks(){
        fillZeros(rowCount,checkedStates);        
    }
    @Override
    public int getCount() {
        return xValues.size(); // total number of elements in the list
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override

    public View getView(final int index, View view, ViewGroup viewGroup) {
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {


            	// For a new row, each child view is looked up once and cached in a holder stored
            	// as the view's tag, so later binds skip findViewById.
            	viewHolder = new FpItemHolder();
            	view = inflater.inflate(R.layout.fp_item, viewGroup, false);
            	viewHolder.nameView = (TextView)view.findViewById(R.id.fp_Name);
            	viewHolder.onView = (TextView)view.findViewById(R.id.fp_itemON);
                viewHolder.krdView = (TextView)view.findViewById(R.id.fp_Krd);
                viewHolder.gunsView = (TextView)view.findViewById(R.id.fp_Guns);
                viewHolder.tzView = (TextView)view.findViewById(R.id.fp_itemTZ);
            	viewHolder.checkBox = (CheckBox)view.findViewById(R.id.fp_chBox);
            	viewHolder.checkBox.setTag(index);
            	view.setTag(viewHolder);
        }
    	else
    		{ // при переиспользовании холдера необходимо также подставить новые номера эп.
    		viewHolder = (FpItemHolder) view.getTag();
			viewHolder.checkBox.setTag(index);
    		}

        // The adapter is the single listener for all checkboxes; onClick tells rows apart only by
        // the index tag set above.
        viewHolder.checkBox.setOnClickListener(this); 
        // A reused row shows the tick stored for its new index.
        viewHolder.checkBox.setChecked(checkedStates.get(index) == 1);
        // Modes 0 and 1 force black text; any other mode keeps the colours from the layout.
        if (colorMode== 0 || colorMode== 1) {
        	viewHolder.nameView.setTextColor(Color.BLACK);
        	viewHolder.krdView.setTextColor(Color.BLACK);
        	viewHolder.onView.setTextColor(Color.BLACK);
        	viewHolder.gunsView.setTextColor(Color.BLACK);
            viewHolder.tzView.setTextColor(Color.BLACK);
        }
        viewHolder.nameView.setText(names.get(index));


        // The ON line has three cases: flag 0 shows only the ON number, a focus point outside
        // 0..6399 also shows only the ON number, and otherwise the point is appended as two
        // zero-padded pairs, e.g. 2055 gives 2055/100=20 and 2055%100=55, so "20-55", and 305
        // gives "03-05".
        if (onFlags.get(index)==0)
        { String onvalue=context.getResources().getString(R.string.ON)+": "+onNumbers.get(index)+"-00";
        	viewHolder.onView.setText(onvalue);
        }
        else
        if ((focusPoints.get(index)<0)||(focusPoints.get(index)>=6400))
        {     String onfocusvalue=context.getResources().getString(R.string.ON)+": "+onNumbers.get(index)+"-00";
        	viewHolder.onView.setText(onfocusvalue);
        }
        else
        {
            String onfocusvalue=context.getResources().getString(R.string.ON)+": "+onNumbers.get(index)+"-00   "+context.getResources().getString(R.string.FocusPoint)+": " + String.format("%02d-%02d", (focusPoints.get(index) /100) , (focusPoints.get(index) %100));
            viewHolder.onView.setText(onfocusvalue);
        }

        // Modes below 2 print the x, y and z columns in that order. Mode 2 relabels them: xValues
        // becomes N, zValues becomes E, then yValues is followed by N when the hemisphere flag is
        // 0 and S otherwise. Any other mode leaves a reused row's previous coordinate text.
        if (coordMode<2) { // WGS84 или СК42
            String krdvalue = "X: " + xValues.get(index) + "  Y: " +	yValues.get(index) + "  " +	zValues.get(index) + "   " + context.getResources().getString(R.string.Alt) + ": " + altitudes.get(index); // текст для вывода в одно поле
            viewHolder.krdView.setText(krdvalue);
        }
        if (coordMode==2) {  // UTM
                String hemistr="N";
                if (hemispheres.get(index)!=0) hemistr="S";
                String krdvalue = "N: " + xValues.get(index) + "  E: " +	zValues.get(index) + "  " +	yValues.get(index)+hemistr + "   " + context.getResources().getString(R.string.Alt) + ": " + altitudes.get(index); // текст для вывода в одно поле
                viewHolder.krdView.setText(krdvalue);
            }

        // Uses the same flag as the ON line: 0 shows gun count, front and sector, and any other
        // value shows only the sector.
        if (onFlags.get(index)==0)
        {
        viewHolder.gunsView.setText(context.getResources().getString(R.string.NumCanones)+": "+ cannonCounts.get(index)+"      "+ context.getResources().getString(R.string.Front)+": " + frontValues.get(index)+"     " + context.getResources().getString(R.string.Sector)+":  "+ sectors.get(index));
        }
        else
        viewHolder.gunsView.setText(context.getResources().getString(R.string.Sector)+":  "+ sectors.get(index));
        
        // Each part is added only when its value is non-empty; when both are empty the row shows a
        // single space.
        String tzValue = " ";
        if (!tzValues.get(index).isEmpty())
        	 tzValue=context.getResources().getString(R.string.TZar)+"  "+ tzValues.get(index)+"   ";
        String otklValue = "";
        if (!otklValues.get(index).isEmpty())
        otklValue=context.getResources().getString(R.string.OtklV)+"  "+ otklValues.get(index);

        viewHolder.tzView.setText(tzValue+otklValue);
        return view;
    }
    /**
     * Cached child views of one row, stored as that row's tag.
     */
    static class FpItemHolder{
        TextView nameView;
        TextView onView;
        TextView krdView;
        TextView gunsView;
        TextView tzView;
        CheckBox checkBox;
    }      

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fp_chBox:
                // The tag holds the index given by the latest getView for this checkbox, so a
                // recycled checkbox writes to the row it now shows.
                int clickedRow = (Integer) v.getTag();  // положение элемента в наборе
                boolean isChecked = ((CheckBox)v).isChecked(); 
                if (isChecked) checkedStates.set(clickedRow,1);
                else checkedStates.set(clickedRow,0);
            break;
     }

     }
}
