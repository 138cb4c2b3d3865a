package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.maps.android.ui.IconGenerator;
import trbw.common.MainTrg;

/**
 * Builds a STYLE_RED bitmap of the label, coloured from MainTrg.sectorColors when idx falls inside
 * that table.
 */
public class IconBitmapFactory {

    Context context;
    String label;
    int slot;
    int colorValue;

    public IconBitmapFactory(Context context, String label, int idx){
        this.context = context;
        this.label = label;
        slot=-1;
        // -65536 marks that no color from the table is used
        colorValue = -65536;
        int [] colors = MainTrg.sectorColors;
        // Only an idx below the table length is looked up; otherwise the builder keeps its own
        // color.
        if(idx < colors.length) colorValue = colors[idx];
    }

    public Bitmap createBitmap(){
        IconGenerator iconGenerator = new IconGenerator(context);
        iconGenerator.setStyle(IconGenerator.STYLE_RED);
        if(colorValue != -65536) iconGenerator.setColor(colorValue);
        return iconGenerator.makeIcon(label);
    }
}
