/*
 * Collects an MGRS reference in five fields, checks each part as it is typed, and on Convert joins
 * the parts into one upper-case string for NDK_Gate.mgrsToUtm, showing the returned easting, zone,
 * band and northing. showConverter must run before any click, since it creates the window and
 * every input view, and bindOutputs must run before Save, which writes into those views. The
 * converted flag is reset by showConverter and by every Convert press, so Save copies out only a
 * result from the latest successful conversion and then falls through to closing the window.
 */
package app.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import ndk_gate.NDK_Gate;

import trbw.note152.R;

/**
 * Builds an MGRS reference from five fields, passes it to NDK_Gate.mgrsToUtm and shows the returned
 * result. Save copies that result into the views given to bindOutputs.
 */
public class MgrsConvertDialog extends Dialog implements View.OnClickListener {

    /**
     * Normal background of the input fields; flashError tints a field red and then restores this
     * colour.
     */
    final int dimColor = Color.argb(120, 230, 230, 230);
    boolean isLarge;
    int screenWidth;
    int gravity = Gravity.CENTER;
    Context context;
    Dialog dialog;
    EditText zoneNumberInput, bandInput, squareIdInput, eastingInput, northingInput;
    TextView resultText;
    EditText northOut, eastOut, zoneOut;
    ImageView exitButton, saveButton, convertButton;
    Spinner hemisphereSpinner;
    /**
     * Last value from mgrsToUtm, null after a failed conversion; Save reads it only while
     * converted is true.
     */
    public MgrsResult result;
    boolean converted;

    public MgrsConvertDialog(Context context, boolean isLarge, int screenWidth) {
        super(context);
        this.context = context;
        this.isLarge = isLarge;
        this.screenWidth = screenWidth;
    }

    public void bindOutputs(EditText northOut,
                            EditText eastOut,
                            EditText zoneOut,
                            Spinner hemisphereSpinner) {
        this.northOut = northOut;
        this.eastOut = eastOut;
        this.zoneOut = zoneOut;
        this.hemisphereSpinner = hemisphereSpinner;
    }

    /**
     * Each call builds a new Dialog and looks up new views, so listeners and watchers added by an
     * earlier call stay attached to the old views.
     */
    public void showConverter() {
        converted = false;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));
        dialog.getWindow().setGravity(gravity);
        dialog.setCanceledOnTouchOutside(true);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_converting_utm_mgrs, null);
        dialog.setContentView(dialogView);
        // The content width is a share of the given screen width, for example 1080 pixels gives
        // 972 on a large screen and 810 otherwise.
        if (isLarge) dialogView.getLayoutParams().width = (int) (screenWidth * 0.9);
        else dialogView.getLayoutParams().width = (int) (screenWidth * 0.75);

        zoneNumberInput  = (EditText) dialogView.findViewById(R.id.mgrs_z1);
        bandInput  = (EditText) dialogView.findViewById(R.id.mgrs_z2);
        squareIdInput = (EditText) dialogView.findViewById(R.id.mgrs_SquareID);
        northingInput= (EditText) dialogView.findViewById(R.id.mgrs_N);
        eastingInput = (EditText) dialogView.findViewById(R.id.mgrs_E);
        resultText = (TextView) dialogView.findViewById(R.id.mgrs_Rez);

        zoneNumberInput.setBackgroundColor(dimColor);
        bandInput.setBackgroundColor(dimColor);
        squareIdInput.setBackgroundColor(dimColor);
        eastingInput.setBackgroundColor(dimColor);
        northingInput.setBackgroundColor(dimColor);
        resultText.setText("");
        resultText.setTextColor(Color.BLUE);
        // The result line stays hidden until the first Convert press that reaches the converter.
        resultText.setVisibility(View.INVISIBLE);

        exitButton = (ImageView) dialogView.findViewById(R.id.mgrs_Exit);
        exitButton.setOnClickListener(this);
        convertButton = (ImageView) dialogView.findViewById(R.id.mgrs_Convert);
        convertButton.setOnClickListener(this);
        saveButton = (ImageView) dialogView.findViewById(R.id.mgrs_Save);
        saveButton.setOnClickListener(this);


        // Focus chain: zone (2 chars), band (1 char), square ID (2 chars), easting (5 chars),
        // then northing, which has no watcher.
        zoneNumberInput.addTextChangedListener(new MgrsInputWatcher(1, 2,zoneNumberInput,bandInput));
        bandInput.addTextChangedListener(new MgrsInputWatcher(2, 1,bandInput,squareIdInput));
        bandInput.setImeHintLocales(new LocaleList(new Locale( "en","US")));
        squareIdInput.addTextChangedListener(new MgrsInputWatcher(3, 2,squareIdInput,eastingInput));
        squareIdInput.setImeHintLocales(new LocaleList(new Locale( "en","US")));
        eastingInput.addTextChangedListener(new MgrsInputWatcher(4, 5,eastingInput,northingInput));

        dialog.show();
    }

    // Validates one MGRS part while it is typed and moves focus to the next field when complete
    class MgrsInputWatcher implements TextWatcher {
        /**
         * step picks the check applied in afterTextChanged (1 zone, 2 band, 3 square ID, 4
         * easting), and maxLength is the length at which the part counts as complete.
         */
        int step, maxLength;
        final EditText current, next;

        public MgrsInputWatcher(int step, int length, EditText current, EditText next) {
            super();
            maxLength = length;
            this.step = step;
            this.current = current;
            this.next = next;
        }

        /**
         * Any setText here fires afterTextChanged again on the same watcher, so each rewrite must
         * leave text that the next pass accepts or ignores.
         */
        public void afterTextChanged(Editable s) {
            try {
                switch (step) {
                    case 1: {
                        // Parts shorter than two characters are left alone, which is also where
                        // the re-entered call stops after a bad zone is cut back to one character.
                        if (s.toString().length() < maxLength) return;
                        try{
                            int val = Integer.parseInt(s.toString());
                            // Zone must be 01 to 60: for example 61 flashes and is cut to 6, and
                            // 00 is cut to 0, while text that does not parse only flashes and is
                            // kept.
                            if (val > 60 || s.toString().equals("00")) {
                                flashError(current);
                                current.setText(current.getText().toString().substring(0,maxLength-1));
                                current.setSelection(current.getText().length());
                            }
                            else next.requestFocus();
                        }
                        catch (Exception ex) {
                            flashError(current);
                        }
                        break;
                    }
                    case 2: {
                        if (s.toString().length() < maxLength) return;
                        try{
                             if(!s.toString().toUpperCase().contains("A") &&
                                !s.toString().toUpperCase().contains("B") &&
                                !s.toString().toUpperCase().contains("I") &&
                                !s.toString().toUpperCase().contains("O")) next.requestFocus();
                             else {
                                 flashError(current);
                                 current.setText("");
                             }
                        }
                        catch (Exception ex) {
                            flashError(current);
                        }
                        break;                    }
                    case 3: {
                            if (s.toString().toUpperCase().contains("I")) {
                                flashError(current);
                                current.setText(s.toString().toUpperCase().replace("I", ""));
                                current.setSelection(current.getText().length());
                            }
                            else if (s.toString().toUpperCase().contains("O")) {
                                flashError(current);
                                current.setText(s.toString().toUpperCase().replace("O", ""));
                                current.setSelection(current.getText().length());
                            }
                            else if (s.toString().length() >= maxLength) next.requestFocus();
                        break;
                    }
                    case 4: {
                        // Easting moves focus to northing at five characters or more; northing has
                        // no watcher, and its length is only compared with easting on Convert.
                        if(s.toString().length()<maxLength)return;
                        else next.requestFocus();

                    }
                }
            } catch (Exception ex) {
                // Any exception thrown by a check only flashes the field and leaves its text as it
                // is.
                flashError(current);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Both runnables go to the main looper, so this can be called from any thread: the red tint is
     * posted first and the dimColor background returns about 350 ms later, and a null target is
     * skipped.
     */
    void flashError(EditText target) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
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
        }, 350);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Convert checks the fields in order and stops at the first problem, flashing that
            // field, except that a one-character zone returns without any flash.
            case R.id.mgrs_Convert: {
                converted = false;
                if (zoneNumberInput.getText().toString().length() == 0)   flashError(zoneNumberInput);
                else {
                    if (zoneNumberInput.getText().toString().length() == 1)  return;
                    else {
                        String mgrsPoint = "";
                        mgrsPoint += zoneNumberInput.getText().toString();
                        if (bandInput.getText().toString().length() < 1) flashError(bandInput);
                        else {
                            mgrsPoint += bandInput.getText().toString();
                            if (squareIdInput.getText().toString().length() < 2) flashError(squareIdInput);
                            else {
                                mgrsPoint += squareIdInput.getText().toString();
                                // Easting and northing must have equal length, and when they
                                // differ the shorter one flashes; two empty fields count as equal
                                // and pass.
                                if (eastingInput.getText().toString().length() != northingInput.getText().toString().length()
                                    && eastingInput.getText().toString().length() < northingInput.getText().toString().length())
                                        flashError(eastingInput);
                                else if (eastingInput.getText().toString().length() != northingInput.getText().toString().length()
                                        && northingInput.getText().toString().length() < eastingInput.getText().toString().length())
                                        flashError(northingInput);
                                    else {
                                        mgrsPoint += eastingInput.getText().toString();
                                        mgrsPoint += northingInput.getText().toString();
                                        // For example zone 33, band u, square xp, easting 12345
                                        // and northing 67890 give 33UXP1234567890.
                                        mgrsPoint = mgrsPoint.toUpperCase();
                                        result = NDK_Gate.mgrsToUtm(mgrsPoint);
                                        if (result!= null) {
                                            converted = true;
                                            // The displayed line takes zone and band from the
                                            // result rather than the input fields, in the form UTM
                                            // E:<easting> <zone><band>   N:<northing>.
                                            mgrsPoint = "UTM   E:" + result.easting + " " + result.zone+result.band+"   " + "N:" + result.northing;
                                            resultText.setText(mgrsPoint);
                                        } else resultText.setText("Error");
                                        resultText.setVisibility(View.VISIBLE);
                                    }
                            }
                        }
                    }
                }

                break;
            }

            // Save does nothing until a Convert has succeeded, and it relies on bindOutputs having
            // set the output views.
            case R.id.mgrs_Save: {
                if(!converted) return;
                if (result!=null){
                    northOut.setText(result.northing);
                    eastOut.setText(result.easting);
                    zoneOut.setText(result.zone);
                    // hemisphereIndex is used directly as the spinner position, so the spinner's
                    // entries must follow the same hemisphere order.
                    hemisphereSpinner.setSelection(result.hemisphereIndex);
                }
                else return;
            }
                // A completed Save has no break and falls through to here, so saving also hides
                // the window; hide keeps the old Dialog, and the next showConverter creates
                // another.
                case R.id.mgrs_Exit: {
                dialog.hide();
                break;
            }
        }
    }
}
