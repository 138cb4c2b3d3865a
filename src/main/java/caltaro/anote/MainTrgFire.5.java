package caltaro.anote;

import android.app.ActionBar;
import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import app.adapter.ResultAdapter;
import trbw.common.CoordinateConverter;
import trbw.common.Utils;
import trbw.note152.R;

public class MainTrgFire extends FragmentActivity implements View.OnTouchListener, AdapterView.OnItemSelectedListener, ActionBar.TabListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    Context appContext;

    // --------- Fire_Calculation -------------------
    EditText fireEdit1;              //  fire number
    public String fireText1;
    String addedFireText = "";
    EditText fireEdit2;
    public String fireText2;
    EditText fireEdit5;
    Spinner fpSpinner;
    EditText gInput;
    TextView counterText;
    ImageView pointPhotoImage;

    boolean isFlipped;
    boolean calcEnabled;
    boolean flagS;
    public int calcMode;
    public String depotCode;
    public String fileKey;
    public String veerBase;
    public String veerReference;
    public int baseCode;
    public int defaultX = 17410;
    public int defaultY = 13400;
    public int azimuthScale;
    float scaleFactor;
    public float azimuthOffset;

    Switch prepSwitch;
    CheckBox shockCheck;
    EditText amendmentValue1;
    EditText amendmentValue2;

    EditText angleA, angleB, angleC;

    EditText distanceHField;
    Spinner distanceSpinner;

    EditText angleEdit, angleEdit2;
    TextView errorText, detailText;
    ImageView resultIcon;

    Spinner knpSpinner;

    ArrayList<String> pointLabels = null;
    ArrayList<Float> floatValues = null;
    ArrayList<Integer> indexList = null;
    ArrayList<String> degreeList = null;
    ArrayList<String> knpCodeList = null;
    ArrayList<String> knpValueList = null;
    ArrayList<String> fpListA = null;
    ArrayList<Integer> codeList = null;

    ArrayList<String> fpCodeList = null;

    ArrayList<String> radioFlags = null;

    ArrayList<String> radioIds = null;

    public String fpName1 = "";

    Spinner snarSpinner;
    Spinner vzrSpinner;
    Spinner iadlSpinner;
    Spinner zarSpinner;
    Spinner vsSpinner;
    Spinner radioSpinner;

    String kSetting1, currentFileName;

    String fpCategory, fpOtkl;
    EditText bearingEdit;

    ResultAdapter adapter=null;

    ArrayList<String> corrNames=null;
    ArrayList<String> corrValues=null;
    ArrayList<String> corrUnits=null;
    ArrayList<String> corrNotes=null;
    ArrayList<Integer> corrAngles=null;
    ArrayList<Integer> angleList=null;
    ArrayList<Integer> corrDistances=null;

    ArrayList<String> firstOptions=null;
    ArrayList<String> secondOptions=null;
    ArrayList<String> thirdOptions=null;

    String fpNameCache;             // result text
    String lastResult = "";

    public int calcType;
    EditText angleEdit1;

    int ocpBearing;
    int ocpDistance;
    int bearingOffset = -1;
    int lastGoniometer = -1;  // Goniometer
    int azOtn;
    int dKnp;


    /**
     * Validates the inputs, gets distance and bearing from the fire position to the target with
     * CoordinateConverter, then solves with FireSolution. The result text is built in fpNameCache
     * and shown in errorText. Any exception, including NumberFormatException from the numeric
     * fields, ends here as a short Toast prefixed "Fire: ".
     */
    public void Fire_Calculate(View view)
    {

        errorText.setText("");
        // Negative means "no goniometer value", so a value from an earlier run is never shown or
        // added to the notes.
        lastGoniometer = -10000;     // Goniometer
        azOtn          = -1;            // Оtn

        radioSpinner.setVisibility(View.GONE);
        iadlSpinner.setVisibility(View.GONE);

        clearCorrections();

        hideKeyboard();

        try {
        //   Проверки: введеные данные
        if (fireText1.equals("") || depotCode.equals("")) {
            errorText.setText(getResources().getString(R.string.noFP_data));
            return;
        }
        if (angleA.getText().toString().trim().length() == 0 || angleC.getText().toString().trim().length() == 0) {
            errorText.setText(getResources().getString(R.string.noTrg_data));
            return;
        }
        // With preparation on, at least one of the two amendments must be given; either one alone
        // is enough.
        if (prepSwitch.isChecked() && amendmentValue1.getText().toString().trim().isEmpty()  &&
                amendmentValue2.getText().toString().trim().isEmpty()) {
            errorText.setText(getResources().getString(R.string.NoTargetedAmendments));
            return;
        }
        // Position 0 of the charge spinner is not a usable charge when preparation is on.
        if (prepSwitch.isChecked() && zarSpinner.getSelectedItemPosition() == 0) {
            errorText.setText(getResources().getString(R.string.SelectCharge));
            return;
        }

//    CALCULATIONS  ---------------------------------------------------------------------------------------

        fpNameCache = "";
        CoordinateConverter converter = new CoordinateConverter();
        converter.azimuthScale = azimuthScale;
        converter.originX      = fireText1;
        converter.originExtra  = fireText2;
        converter.originY      = depotCode;
        converter.originH      = fileKey;
        converter.targetX      = angleA.getText().toString().trim();
        converter.targetExtra  = angleB.getText().toString().trim();
        converter.targetY      = angleC.getText().toString().trim();
        converter.targetH      = distanceHField.getText().toString().trim();
        converter.baseCode     = baseCode;
        converter.distanceMode = distanceSpinner.getSelectedItemPosition();
        converter.calcMode     = calcMode;

        fpNameCache = "";
        int errorCode = converter.calculate();    // non-zero is a position in FaultCod, counted from 1
        if (errorCode != 0) {
            String[] srErr = getResources().getStringArray(R.array.FaultCod);
            // Codes past the end of FaultCod leave the error text empty but still stop the
            // calculation.
            if (errorCode <= srErr.length)
            errorText.setText(srErr[errorCode - 1]);
            return;
        }

//   CALCULATIONS into result screen  --------------------------------------------------------------------

        corrNames.clear();
        corrValues.clear();
        corrNotes.clear();
        corrUnits.clear();
        corrAngles.clear();
        angleList.clear();
        corrDistances.clear();
        errorText.setText("");
        iadlSpinner.setVisibility(View.GONE);
        radioSpinner.setVisibility(View.GONE);

        FireSolution fp = new FireSolution(this, firstOptions, secondOptions, thirdOptions, kSetting1, currentFileName, fpCategory, fpOtkl);
        fp.fuzeType = vzrSpinner.getSelectedItemPosition();
        fp.shellType = snarSpinner.getSelectedItemPosition();
        fp.chargeIndex = zarSpinner.getSelectedItemPosition();
        fp.vsType = vsSpinner.getSelectedItemPosition();

        fp.distance           = converter.distance;
        fp.bearing            = converter.bearing;
        fp.slopeAngle         = converter.slopeAngle;
        fp.fireAltitude       = converter.fireAltitude;
        fp.targetAltitude     = converter.targetAltitude;
        fp.altitudeDifference = converter.altitudeDifference;
        fp.terrainAngle       = converter.terrainAngle;
        fp.targetFront        = converter.targetFront;
        fp.shock              = shockCheck.isChecked();

        fp.preparation = prepSwitch.isChecked();
        if (fp.preparation) {
            if (!amendmentValue1.getText().toString().trim().isEmpty())
                fp.rangeAmendment = Integer.parseInt(amendmentValue1.getText().toString().trim());
            if (!amendmentValue2.getText().toString().trim().isEmpty())
                fp.directionAmendment = Integer.parseInt(amendmentValue2.getText().toString().trim());

        }
        fp.activity = this;
        fp.azimuthOffset = azimuthOffset;

        String[] strErr = null;
        // Error 9 and codes past the end of ErrRU do not stop here. Execution goes on to the
        // results, and 9 is printed with them further down.
        if (fp.solve() > 0) {                    //  -------  ERROR -------------------------
            strErr = getResources().getStringArray(R.array.ErrRU);
            if (fp.errorCode <= strErr.length && fp.errorCode != 9) {
                errorText.setText(strErr[fp.errorCode - 1]);
                return;
            }
        }

//  SHOW RESULT
        if (!addedFireText.isEmpty())
            setTitle(getString(R.string.lab_trg5) + " (" + addedFireText + "): " + fpName1);
        else
            setTitle(getString(R.string.lab_trg5) + ":  " + fpName1);

        lastResult = fp.summary;
        resultIcon.setVisibility(View.VISIBLE);
        if (isFlipped)
            pointPhotoImage.setVisibility(View.VISIBLE);
        if (MainActivity.iadlAvailable)
            iadlSpinner.setVisibility(View.VISIBLE);
        if (MainActivity.radioAvailable){
            radioSpinner.setVisibility(View.VISIBLE);
        }


//    charge and sight
        if (fp.shock) shockCheck.setChecked(true);
        // The spinner is set to the charge the solver settled on, which may differ from the one
        // the user picked.
        zarSpinner.setSelection(fp.chargeIndex);

        fpNameCache = fpNameCache + getResources().getString(R.string.Charge) + " " +
                fp.chargeName + " " + getResources().getString(R.string.Pric) + String.format(" %d", fp.sight);

        // Fuze types 9 and 8 print a time with one decimal. Other types print an integer setting
        // only when it is positive.
        if (fp.fuzeType == 9) {
            fpNameCache = fpNameCache + System.getProperty("line.separator") + String.format("N: %.1f ", fp.fuzeTime) +
                    String.format(getResources().getString(R.string.Tlcl), fp.tlclValue);
        } else if (fp.fuzeType == 8)
            fpNameCache = fpNameCache + String.format("  N: %.1f", fp.fuzeTime);
        else if (fp.fuzeSetting > 0)
            fpNameCache = fpNameCache + String.format("   N: %d", fp.fuzeSetting);

//    direction
        fpNameCache = fpNameCache + System.getProperty("line.separator");
        if (calcType >= 0) {
            fpNameCache = fpNameCache + getResources().getString(R.string.ON) + ", " + describeDirection(converter.bearing + fp.directionCorrection, calcType * 100);
            if (dKnp == 1 && bearingOffset >= 0) {
                // Reference direction in hundredths: calcType*100 plus half a circle minus
                // bearingOffset, wrapped once into [0, azimuthScale*100). With azimuthScale 60 the
                // half circle is 30*100 = 3000, because azimuthScale/2 is integer division.
                // calcType 40 and bearingOffset 200 give 4000+3000-200 = 6800, which wraps to 800.
                azOtn = calcType * 100 + azimuthScale / 2 * 100 - bearingOffset;
                if (azOtn >= azimuthScale * 100)
                    azOtn = azOtn - azimuthScale * 100;
                lastGoniometer = Fireposition.toGoniometer(converter.bearing + fp.directionCorrection, azOtn, azimuthScale);   // Goniometer
                // A negative result is not printed. 1234 prints as "12-34".
                if (lastGoniometer >= 0)
                    fpNameCache = fpNameCache + "\n" + getResources().getString(R.string.Goniometer) +
                            String.format("%02d-%02d", lastGoniometer / 100, lastGoniometer % 100);
            }
        } else {
            fpNameCache = fpNameCache + getResources().getString(R.string.direction) + " " + String.format(" %d", converter.bearing+fp.directionCorrection);
        }


//  range change per thousandth and the sight step for the group
        if (fp.deltaXPerMil > 0) {
            fpNameCache = fpNameCache + System.getProperty("line.separator") +
                    getResources().getString(R.string.dXtys) + String.format("%d",fp.deltaXPerMil);
            if (gInput.getText().toString().trim().length() > 0) {
                int kGroupPrice = Integer.parseInt(gInput.getText().toString().trim());
                // Integer division; deltaXPerMil > 0 above keeps the divisor non-zero. Example:
                // input 300 with deltaXPerMil 10 gives 300/30 = 10.
                kGroupPrice = kGroupPrice / (3 * fp.deltaXPerMil);
                fpNameCache = fpNameCache + "   " + getResources().getString(R.string.SkPric) + String.format("%d", kGroupPrice);
            }
        }

//  Angle of the turn
        if (dKnp != 1 && bearingEdit.getText().toString().trim().length() > 0 && veerBase.length() > 0 &&
                veerReference.length() > 0 && fp.fuzeType != 5) {
            int kBear = Integer.parseInt(veerBase.trim());
            int kAngle = Integer.parseInt(veerReference.trim());
            int kAngle2 = Integer.parseInt(bearingEdit.getText().toString().trim());

            // Lateral offset |kAngle2-kAngle|/kBear over the distance gives the angle in radians.
            // It is then converted to hundredths of a unit, with azimuthScale*100 per circle, and
            // rounded by +0.5. Example: difference 100, kBear 2, distance 5000 gives atan(0.01) ≈
            // 0.01 rad. With azimuthScale 60 that is 0.01*6000/(2π) ≈ 9.55, which rounds to 10 and
            // prints "00-10".
            if (kBear > 1 && converter.distance > 0) {
                double angle = Math.abs((double) (kAngle2 - kAngle) / (double) (kBear));
                angle = Math.atan(angle / converter.distance); // in radians
                angle = angle / (2 * Math.PI / (azimuthScale * 100)) + 0.5;
                kAngle2 = (int) angle;         // in hundredths of a full-circle unit
                // The sign comes from the field itself, re-parsed, because kAngle2 now holds the
                // computed angle.
                if (Integer.parseInt(bearingEdit.getText().toString().trim()) > kAngle) {    // + or -
                    fpNameCache = fpNameCache + System.getProperty("line.separator");
                    fpNameCache = fpNameCache + getResources().getString(R.string.veer_plus) + " " +
                            String.format("%02d-%02d", kAngle2 / 100, kAngle2 % 100);
                } else {
                    fpNameCache = fpNameCache + System.getProperty("line.separator");
                    fpNameCache = fpNameCache + getResources().getString(R.string.veer_minus) + " " +
                            String.format("%02d-%02d", kAngle2 / 100, kAngle2 % 100);
                }
            }
        }



        if (fp.fuzeType == 8) {
            fpNameCache = fpNameCache + System.getProperty("line.separator") +
                    String.format("%s: %d", getResources().getString(R.string.Tpol), fp.tpolValue);
        }
//    warning 9 is shown together with the results
            if (fp.errorCode == 9) {
                fpNameCache = fpNameCache + System.getProperty("line.separator");
                fpNameCache = fpNameCache + strErr[fp.errorCode - 1];
            }


//    target data
        fpNameCache = fpNameCache + System.getProperty("line.separator");
        if (calcType >= 0) {
            fpNameCache = fpNameCache + "---- " + getResources().getString(R.string.Trg_data) + " ----" +
                    System.getProperty("line.separator") +
                    getResources().getString(R.string.distanse) + converter.distanceText + "  " + getResources().getString(R.string.DU) + converter.bearingText +
                    " ("+ getResources().getString(R.string.ON) + ", " + describeDirection(converter.bearing, calcType * 100) + ")";
        }
        else
            fpNameCache = fpNameCache + "---- " + getResources().getString(R.string.Trg_data) + " ----" +
                    System.getProperty("line.separator") +
                    getResources().getString(R.string.distanse) + converter.distanceText + "  "  + getResources().getString(R.string.DU) + converter.bearingText;

        if (converter.siteAngleText.length() >= 0)
        {
            fpNameCache = fpNameCache + System.getProperty("line.separator");
            fpNameCache = fpNameCache + getResources().getString(R.string.lab_UM) + " " + converter.siteAngleText;  // UM
        }
        calcEnabled = true;

        // Adds one row to the result lists shown by the adapter. The first note is the direction
        // from the main point, with the goniometer reading added in OCP mode.
        corrNames.add(getResources().getString(R.string.FireData));
        if (fp.fuzeSetting > 0)
            corrValues.add(String.format("D: "+converter.distanceText) + "  " + getResources().getString(R.string.Pric) +String.format(" %d", fp.sight) + String.format("  N:%d", fp.fuzeSetting));
        else if (fp.fuzeTime > 0 && fp.fuzeType == 9) {
            corrValues.add(String.format("D: " + converter.distanceText) + "  " + getResources().getString(R.string.Pric) + String.format(" %d", fp.sight) +
                    String.format("\nN: %.1f ", fp.fuzeTime) + String.format(getResources().getString(R.string.Tlcl), fp.tlclValue));
        } else {
            corrValues.add(String.format("D: "+converter.distanceText) + " " + getResources().getString(R.string.Pric) + String.format(" %d", fp.sight));
        }

        // Range change is the solved range minus the map distance, e.g. 5120 - 5000 = 120.
        corrUnits.add( String.format("%s %d   ", getResources().getString(R.string.deltaD), fp.range - converter.distance) +
                        ",  " + getResources().getString(R.string.deltaAz) + " " + fp.azimuthCorrection);

        if (calcType >= 0) {
            if (dKnp != 1)
                corrNotes.add(getResources().getString(R.string.ON_short) + ", " + describeDirection(converter.bearing + fp.directionCorrection, calcType * 100));
            else if (bearingOffset >= 0) {
                if (lastGoniometer >= 0)
                    corrNotes.add(getResources().getString(R.string.ON_short) + ", " +
                            describeDirection(converter.bearing + fp.directionCorrection, calcType * 100) + "\n" +
                            getResources().getString(R.string.Goniometer) +
                            String.format("%02d-%02d", lastGoniometer / 100, lastGoniometer % 100));
            } else
                corrNotes.add(getResources().getString(R.string.ON_short) + ", " + describeDirection(converter.bearing + fp.directionCorrection, calcType * 100));
        }
        else
            corrNotes.add( String.format("A: %d-%d", (converter.bearing+fp.directionCorrection)/100,(converter.bearing+fp.directionCorrection)%100));

        adapter.notifyDataSetChanged();

        corrAngles.add(converter.distance);
        angleList.add(converter.bearing);
        angleList.add(converter.bearing+fp.directionCorrection);
        corrDistances.add(fp.azimuthCorrection );


//    data from the OCP
        if (knpSpinner.getSelectedItemPosition() > 0) {
            converter.originX      = degreeList.get(knpSpinner.getSelectedItemPosition() - 1);
            converter.originExtra  = knpCodeList.get(knpSpinner.getSelectedItemPosition() - 1);
            converter.originY      = knpValueList.get(knpSpinner.getSelectedItemPosition() - 1);
            converter.originH      = fpListA.get(knpSpinner.getSelectedItemPosition() - 1);
            converter.baseCode     = codeList.get(knpSpinner.getSelectedItemPosition() - 1);
            errorCode = converter.calculate();
            if (errorCode == 0) {          // 0 == no errors
                fpNameCache = fpNameCache + System.getProperty("line.separator") + "---- " + getResources().getString(R.string.FromOCP_data) + "---- " + System.getProperty("line.separator") +
                    getResources().getString(R.string.distanse) + converter.distanceText + "  "  + getResources().getString(R.string.DU) + converter.bearingText;
                if (converter.siteAngleText.length() >= 0) {
                    fpNameCache = fpNameCache + System.getProperty("line.separator");
                    fpNameCache = fpNameCache + getResources().getString(R.string.lab_UM) + " " + converter.siteAngleText;  // UM
                }
            }

            ocpBearing = converter.bearing;
            ocpDistance = converter.distance;
            if (ocpDistance > 0 ) {
                fpNameCache = fpNameCache + System.getProperty("line.separator");
                int angle = relativeAngle(ocpBearing, fp.bearing);
                // 50*azimuthScale is half a circle in hundredths, e.g. 3000 for azimuthScale 60.
                if (angle >= 50 * azimuthScale) {
                    angle = angle - (50 * azimuthScale);
                }
                // KU is the ratio of OCP distance to fire distance. This is float division, so a
                // zero fire distance gives Infinity rather than an exception.
                fpNameCache = fpNameCache +
                        String.format("%s = %02d-%02d  %s = %6.3f ", getResources().getString(R.string.PS), angle / 100, angle % 100, getResources().getString(R.string.KU), (float) ocpDistance / fp.distance);

                // Angle over one hundredth of the distance, rounded. Example: angle 300 with
                // distance 5000 gives 300/50 = 6, printed "00-06".
                int angleMil = (int) ((float) angle / ((float) fp.distance * 0.01) + 0.5);
                fpNameCache = fpNameCache + String.format(" %s = %02d-%02d  ", getResources().getString(R.string.ShU), angleMil / 100, angleMil % 100);
            }
        }
        // errorText now carries the full result. sendToRadio and sendToIadl send nothing while it
        // is empty.
        errorText.setText(fpNameCache);
// RESULTS  are ready        ---------------------------------------------------------------

        }
        catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Fire: " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

//------------------------------------------------------------------
//  send to Radio,IADL


    public void sendToRadio(String strId){
        try {
            // The spinner is disabled and returned to its first entry while sending. Both posted
            // runnables run in posting order on the looper of the calling thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    radioSpinner.setEnabled(false);
                    radioSpinner.setSelection(0);
                }
            });

            // strId must be a key of radioChannels. An unknown key fails inside get().intValue()
            // and is caught by the outer catch, so nothing is sent.
            if (!MainActivity.radioChannels.isEmpty()) {
                if (errorText != null && !errorText.getText().toString().isEmpty()
                        && MainActivity.radioAvailable && MainActivity.radioService != null) {

                    String stringBuf = appContext.getResources().getString(R.string.Number);
                    // Header is the Number label, the fire number (or "-" when empty) and the fire
                    // position name, followed by the result text on the next line.
                    if (!fireEdit1.getText().toString().isEmpty())
                        stringBuf += fireEdit1.getText().toString() + "  " + fpSpinner.getSelectedItem().toString();
                    else
                        stringBuf += "-  " + fpSpinner.getSelectedItem().toString();
                    stringBuf = stringBuf + "\n" + errorText.getText().toString();

                    try {
                        Utils.writeLog(App_Application.instance,"FireData to Radio: " + stringBuf);

                        MainActivity.radioService.sendData(
                                MainActivity.radioChannels.get(strId).intValue(),
                                stringBuf.getBytes(),
                                App_Application.instance.getPackageName());
                    } catch (RemoteException e) {
                        Log.e("Send by Radio", e.toString());
                    }
                }
            }

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    radioSpinner.setEnabled(true);
                }
            });
        }catch(Exception e){Log.e("MaiTrg SEND to Radio",e.toString());}
    }

    public void sendToIadl(String strId){
        try {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    iadlSpinner.setEnabled(false);
                    iadlSpinner.setSelection(0);
                }
            });

            // The IADL message also carries the fuze and shell names after the fire position. Only
            // RemoteException is caught here.
            if (!strId.isEmpty()) {
                if (errorText != null && !errorText.getText().toString().isEmpty()
                        && MainActivity.iadlConnected && MainActivity.iadlService != null) {

                    String stringBuf = appContext.getResources().getString(R.string.Number);
                    if (!fireEdit1.getText().toString().isEmpty())
                        stringBuf = stringBuf + fireEdit1.getText().toString() + "  " + fpSpinner.getSelectedItem().toString();
                    else
                        stringBuf = stringBuf + "-  " + fpSpinner.getSelectedItem().toString();

                    stringBuf = stringBuf + " " + vzrSpinner.getSelectedItem().toString() + ",  " + snarSpinner.getSelectedItem().toString()
                            + "\n" + errorText.getText().toString();

                    MainActivity.iadlService.sendText(strId, stringBuf);
                }
            }

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    iadlSpinner.setEnabled(true);
                }
            });
        } catch (RemoteException e) {
            Log.e("SEND to IADL", e.toString());
        }
    }

}
