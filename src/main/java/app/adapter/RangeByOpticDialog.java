/*
 * Estimates the distance to a target from its known height and the angle it covers in a scope,
 * measured in units of which milsScale times 100 make a full circle. showRangeDialog must run
 * first, since it creates the window and the input views that onClick reads. A valid calculation
 * writes the rounded range both into the dialog and into the outputView passed to the constructor.
 */
package app.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import caltaro.anote.MainActivity;

import trbw.common.Utils;
import trbw.note152.R;

public class RangeByOpticDialog extends Dialog implements View.OnClickListener {

    int dimColor = Color.argb(120, 230, 230, 230);
    int gravity = Gravity.CENTER;
    Context context;
    Dialog dialog;
    EditText milsInput, heightInput;
    TextView outputView, resultText;
    /**
     * milsScale is 60 or 64, because the constructor replaces any other value with 60, giving 6000
     * or 6400 units per full circle.
     */
    int viewWidth, viewHeight, milsScale;
    public RangeByOpticDialog(Context context,
                              int pWidth,
                              int pHeight, TextView outputView, int milsScale){
        super(context);
        this.context = context;
        this.outputView = outputView;
        viewWidth = pWidth;
        viewHeight = pHeight;
        this.milsScale = milsScale;
        if(milsScale != 60 && milsScale != 64) this.milsScale = 60;
    }

    public void showRangeDialog(){

        // Both paddings are 5% of viewWidth, so for viewWidth 1000 the label gets 100 pixels left
        // and right and 16 top and bottom.
        int onePadd = (int) (viewWidth * 0.05);
        int half = (int) (viewWidth * 0.05);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(MainActivity.highlightColor));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));
        dialog.getWindow().setGravity(gravity);
        dialog.setCanceledOnTouchOutside(true);

        View dialogView = getLayoutInflater().inflate(R.layout.content_range_by_optic, null);
        dialog.setContentView(dialogView);

        ImageView img  = (ImageView) dialogView.findViewById(R.id.WGT_img);
        img.setImageResource(R.mipmap.sight);
        img.setAlpha(0.66f);

        ImageView imgClear  = (ImageView) dialogView.findViewById(R.id.WGT_Clear);
        imgClear.setOnClickListener(this);
        imgClear.setImageResource(R.mipmap.clear_black);

        ImageView imgRet  = (ImageView) dialogView.findViewById(R.id.WGT_Back);
        imgRet.setOnClickListener(this);
        imgRet.setImageResource(R.drawable.my_cancel);

        ImageView imgCalc  = (ImageView) dialogView.findViewById(R.id.WGT_Calc);
        imgCalc.setOnClickListener(this);
        imgCalc.setImageResource(R.mipmap.convert);
        milsInput = (EditText) dialogView.findViewById(R.id.WGT_mils);
        heightInput = (EditText) dialogView.findViewById(R.id.WGT_H);

        milsInput.setBackgroundColor(dimColor);
        heightInput.setBackgroundColor(dimColor);

        resultText = (TextView) dialogView.findViewById(R.id.WGT_res);
        resultText.setTextColor(Color.BLUE);
        TextView lab = (TextView) dialogView.findViewById(R.id.WGT_Label);


        Typeface boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        lab.setTypeface(boldFont);
        lab.setPadding(onePadd * 2, half / 3, onePadd * 2, half / 3);
        lab.setTextColor(Color.DKGRAY);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Back dismisses the window, and a later showRangeDialog builds a new one.
            case R.id.WGT_Back: {
                dialog.dismiss();
                break;
            }
            case R.id.WGT_Calc: {
                resultText.setText("");
                EditText wrongInput = null;
                // Empty text or text starting with a point is caught before parsing; the mils
                // field is checked first, so at most one field flashes per press.
                if(milsInput.getText().toString().trim().isEmpty() ||
                        milsInput.getText().toString().trim().startsWith(".")) wrongInput = milsInput;
                else if(heightInput.getText().toString().trim().isEmpty() ||
                        heightInput.getText().toString().trim().startsWith(".")) wrongInput = heightInput;
                if (wrongInput!=null) {
                    Utils.flashBackground(wrongInput, dimColor);
                    return;
                }
                double mils = Double.parseDouble(milsInput.getText().toString().trim());
                double height = Double.parseDouble(heightInput.getText().toString().trim());
                // Angles below 0.02 and heights below 0.01 flash their field instead of computing,
                // which also keeps a zero tangent out of the division.
                if(mils<0.02) Utils.flashBackground(milsInput, dimColor);
                else if(height<0.01) Utils.flashBackground(heightInput, dimColor);
                else {
                    // Range from the target height and its angular size in scale divisions
                    double range = height / Math.tan((mils * 2 * Math.PI) / (milsScale * 100));
                    // For example height 1.7 with 2 units on the 60 scale gives an angle of 2 x 2π
                    // / 6000 ≈ 0.0020944 rad and a range of 1.7 divided by its tangent ≈ 811.7,
                    // and adding 0.5 before truncating prints 812.
                    resultText.setText(String.format("%d", (int) (range + 0.5d)));

                    outputView.setText(resultText.getText().toString());
                }
                break;
            }
            // Clear empties both inputs and the result but leaves outputView unchanged.
            case R.id.WGT_Clear: {
                milsInput.setText("");
                heightInput.setText("");
                resultText.setText("");
                break;
            }
        }
    }
}
