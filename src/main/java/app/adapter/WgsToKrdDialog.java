/*
 * Converts a WGS84 latitude and longitude typed in degrees into either CK-42 or UTM grid values,
 * chosen by the SysKrd preference read when the window opens. showWgsDialog must run before any
 * click, since it loads the preferences and creates the inputs, and bindOutputs must run before
 * Save. Convert keeps the last zone, easting and northing in fields, and Save writes them into the
 * bound views with fixed-width zero padding and then closes the window.
 */
package app.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import trbw.note152.R;

public class WgsToKrdDialog extends Dialog implements View.OnClickListener {

    Context context;
    Dialog dialog;
    int gravity = Gravity.CENTER;
    /**
     * Value of the SysKrd preference, default 1: values below 2 take the CK-42 path and 2 takes
     * UTM. offsetX and offsetY come from dX and dY, default 0, and only the CK-42 conversion
     * receives them.
     */
    int coordSystem;
    int offsetX, offsetY;
    boolean isLarge;
    int screenWidth;
    EditText latInput, lngInput;
    TextView resultText;
    EditText northOut, zoneOut, eastOut;
    ImageView exitButton, saveButton, convertButton;
    Spinner spinner;
    final int dimColor = Color.argb(120,230,230,230);
    /**
     * Results of the last Convert; each press resets them to zero, so a rejected input or failed
     * conversion leaves zeros for Save.
     */
    int zone, easting, northing, hemisphereIndex;

    public WgsToKrdDialog(Context context, boolean isLarge, int screenWidth){
        super(context);
        this.context = context;
        this.isLarge = isLarge;
        this.screenWidth = screenWidth;
    }

    /**
     * Toggles the soft keyboard through InputMethodManager, and is called after the window is
     * hidden on Exit or Save.
     */
    void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view == null) {
            view = new View(context);
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void showWgsDialog(){
        SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
        coordSystem = sp.getInt("SysKrd", 1);
        offsetX = sp.getInt("dX", 0);
        offsetY = sp.getInt( "dY", 0);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));
        dialog.getWindow().setGravity(gravity);
        dialog.setCanceledOnTouchOutside(true);

        // Titles are set only for the values 1 and 2.
        if(coordSystem == 1) dialog.setTitle("WGS84 -> CK-42");
        if(coordSystem == 2) dialog.setTitle("WGS84 -> UTM");

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_wgs_to_krd, null);
        dialog.setContentView(dialogView);
        // Width is 60% of the screen on large screens and 50% otherwise, so 1080 pixels gives 648
        // or 540.
        if (isLarge) dialogView.getLayoutParams().width = (int) (screenWidth * 0.6);
        else dialogView.getLayoutParams().width = (int) (screenWidth * 0.5);
        latInput = (EditText) dialogView.findViewById(R.id.wgs_Lat);
        lngInput = (EditText) dialogView.findViewById(R.id.wgs_Lng);
        latInput.setBackgroundColor(dimColor);
        lngInput.setBackgroundColor(dimColor);

        exitButton = (ImageView) dialogView.findViewById(R.id.wgs_Exit);
        exitButton.setOnClickListener(this);
        saveButton = (ImageView) dialogView.findViewById(R.id.wgs_Save);
        saveButton.setOnClickListener(this);
        convertButton = (ImageView) dialogView.findViewById(R.id.wgs_Convert);
        convertButton.setOnClickListener(this);
        resultText = (TextView) dialogView.findViewById(R.id.wgs_Rez);
        resultText.setText("");
        dialog.show() ;
    }

    /**
     * Posts a red tint and, about 350 ms later, the dimColor background to the main looper,
     * skipping a null target.
     */
    void flashError(EditText target){
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) target.setBackgroundColor(Color.argb(80, 255, 0, 0));
            }
        });

        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (target != null) target.setBackgroundColor(dimColor);
            }
        },350);
    }

    public void bindOutputs(EditText northOut,
                            EditText zoneOut,
                            EditText eastOut, Spinner spinner) {
        this.northOut = northOut;
        this.zoneOut = zoneOut;
        this.eastOut = eastOut;
        this.spinner = spinner;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wgs_Convert: {
                resultText.setText("");
                zone = 0;
                easting = 0;
                northing = 0;
                hemisphereIndex = 0;
                // A lone sign, or a point with no digits, is rejected before parsing. Latitude must
                // lie within -90..90.
                if(latInput.getText().toString().trim().isEmpty()||
                        latInput.getText().toString().trim().equals("-")||
                        latInput.getText().toString().trim().matches("[-+]?\\.")||
                        latInput.getText().toString().trim().equals("+")) flashError(latInput);
                else {
                    float latDeg = Float.parseFloat(latInput.getText().toString().trim());
                    // The bounds are inclusive, so exactly 90 or -90 pass.
                    if (latDeg>90 || latDeg < -90) flashError(latInput);
                    else {
                        if (lngInput.getText().toString().trim().isEmpty() ||
                                lngInput.getText().toString().trim().equals("-") ||
                                lngInput.getText().toString().trim().matches("[-+]?\\.") ||
                                lngInput.getText().toString().trim().equals("+")) flashError(lngInput);
                        else {
                            float lngDeg = Float.parseFloat(lngInput.getText().toString().trim());
                            // Longitude is accepted from -180 to 360 inclusive, so both signed
                            // input and input in the 0..360 range work.
                            if (lngDeg > 360 || lngDeg < -180) flashError(lngInput);
                            else {
                                // Negative longitudes are shifted into the 0..360 range
                                double lng = lngDeg;
                                // For example -30 becomes 330, while positive values are left as
                                // they are.
                                if (lng < 0) lng += 360;
                                if (coordSystem < 2) {
                                    // The fourth argument is true only when coordSystem is below
                                    // 1.
                                    Ck42Point point = new Ck42Point(latDeg, lng, coordSystem != 1, offsetX, offsetY);
                                    point.convert();
                                    northing = point.x;
                                    // Only the last six digits of y are kept as easting, for
                                    // example 7412345 gives 412345, and the zone is stored and
                                    // printed separately.
                                    easting = point.y % 1000000;
                                    zone = point.zone;
                                    // X is padded to seven digits, the zone to two and the trimmed
                                    // Y to six.
                                    resultText.setText(String.format("CK-42\nX:%07d Y: %02d %06d", point.x, point.zone, point.y % 1000000));
                                }
                                if (coordSystem == 2) {
                                    OtnCorrector converter = new OtnCorrector(latDeg, lng);
                                    // Fields and text are set only when toUtm() returns true;
                                    // otherwise they stay zero and empty.
                                    if (converter.toUtm()) {
                                        // Values are rounded by adding 0.5 before the int cast,
                                        // for example a northing of 5412345.6 becomes 5412346.
                                        resultText.setText(String.format("UTM\nN:%07d  E:%06d  %02d%s",
                                                (int) (converter.northing + 0.5),
                                                (int) (converter.easting + 0.5), converter.zone, converter.zoneLetter)
                                        );
                                        northing = (int) (converter.northing + 0.5);
                                        easting = (int) (converter.easting + 0.5);
                                        zone = converter.zone;
                                        hemisphereIndex = converter.hemisphereIndex;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case R.id.wgs_Save: {
                // Save writes whatever the last Convert left, zeros if none succeeded, then falls
                // through into the Exit case because it has no break.
                northOut.setText(String.format("%07d", northing));
                zoneOut.setText(String.format("%02d", zone));
                eastOut.setText(String.format("%06d", easting));
            }
            case R.id.wgs_Exit:{
                // hide keeps this Dialog object, and the next showWgsDialog builds a new one.
                dialog.hide();
                hideKeyboard();
                break;
            }
        }
    }
}
