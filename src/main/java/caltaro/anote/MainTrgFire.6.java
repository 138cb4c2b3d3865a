package caltaro.anote;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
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
import trbw.common.EditXY;
import trbw.common.CoordinateConverter;
import trbw.note152.R;

/**
 * Screen for correcting fire on one target. The correction lists (corrNames, corrValues,
 * corrUnits, corrNotes, corrAngles, angleList, corrDistances) grow together, one entry per row
 * shown through the adapter. Entry 0 is the base record that every later correction is measured
 * against.
 */
public class MainTrgFire extends FragmentActivity implements
        View.OnTouchListener, AdapterView.OnItemSelectedListener, ActionBar.TabListener,
        android.view.View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public Spinner fireSpinner;

    Spinner calcSpinner;
    int calcType;

    Spinner optionSpinner;
    ArrayList<String> firstOptions = null;

    ArrayList<String> fpNameList;
    ArrayList<String> fpDescriptions;
    ArrayList<String> fpAddresses;
    ArrayList<String> fpPhones;
    ArrayList<String> fpHList;
    ArrayList<String> fpFList;
    ArrayList<String> fpCodes;
    ArrayList<String> fpDvList;
    public String fileKey, fireText5;
    ArrayList<Integer> fpHemiList;
    ArrayList<String> fpGunsList;
    ArrayList<Integer> fpIdList;
    ArrayList<Integer> fpAreaIds;
    public ArrayList<String> allPointNames;
    public EditXY startXY, endXY;
    public EditText deltaEdit, extraEdit;
    EditText distanceHField, editCache, inputEdit;
    EditText angleA, angleB, angleC;
    String kSetting1, currentFileName, fpCategory, fpOtkl;

    public int pointNumber = 0;
    SharedPreferences prefs = null;

    ArrayList<String> pointNames = null;
    ArrayList<String> pointList = null;
    ArrayList<Integer> indexList = null;
    ArrayList<String> knpList = null;
    ArrayList<String> listI = null;
    ArrayList<String> listJ = null;

    Spinner snarSpinner, vzrSpinner, zarSpinner, vsSpinner, fpSpinner, knpSpinner;
    CheckBox shockCheck;
    Switch prepSwitch;
    EditText amendmentValue1, amendmentValue2;
    boolean flagS;
    boolean calcEnabled;
    ResultAdapter adapter = null;
    TextView errorText;
    LayoutInflater inflater;
    float scaleValue;
    int selectedPosition;
    int corrCount;
    ArrayList<String> corrNames = null;
    ArrayList<String> corrValues = null;
    ArrayList<String> corrUnits = null;
    ArrayList<String> corrNotes = null;
    ArrayList<Integer> corrAngles = null;
    ArrayList<Integer> angleList = null;
    ArrayList<Integer> corrDistances = null;

    public String fireText1;
    public String fireText2;
    public String depotCode;
    public String fireText6;
    public int baseCode;
    public int azimuthScale;

    public int calcMode;
    EditText bearingEdit;
    EditText gInput;
    ImageView resultIcon;

    public String fpName = "";
    int azOtn, azKnp, dKnp;


    String addedFireText = "";

    /**
     * Restores the state for the current target from preferences. Every per-target key is prefixed
     * with addedFireText, so each target keeps its own set. Any exception is logged and ends the
     * restore partway, so fields after the failing step keep their old values.
     */
    void setCurrFireTrgData() {

        try {
            // The fp* lists are read at the same index i as fpNameList, so all of them must be at
            // least as long as fpNameList.
            if (fpNameList.size() != 0) {

                // fire position stored for this target, else the globally selected one
                String fp_Name = prefs.getString(addedFireText + "Sel_FPs_Name", "");
                if (fp_Name.equals("")) fp_Name = prefs.getString("FP_NAME", "");

                int i = 0;
                for (; i < fpNameList.size(); i++) {
                    if (fp_Name.equals(fpNameList.get(i))) {

                        fpSpinner.setSelection(i);
                        fireText1 = fpDescriptions.get(i);
                        fireText2 = fpAddresses.get(i);
                        depotCode = fpPhones.get(i);
                        fileKey = fpHList.get(i);
                        fireText5 = fpFList.get(i);
                        fireText6 = fpGunsList.get(i);
                        baseCode = fpHemiList.get(i);
                        fpCategory = fpCodes.get(i);
                        fpOtkl = fpDvList.get(i);
                        fpName = fpNameList.get(i);
                        calcType = fpAreaIds.get(i);
                        bearingOffset = fpIdList.get(i);

                        setTitle(!addedFireText.isEmpty() ?
                                getString(R.string.lab_trg5) + " (" + addedFireText + "):  " + fpName
                                : getString(R.string.lab_trg5) + ": " + fpName);
                        // An empty point name gives 0. Text that is not a number throws, which
                        // skips the rest of the restore through the outer catch.
                        pointNumber = allPointNames.get(i).isEmpty() ? 0 : Integer.parseInt(allPointNames.get(i));

                        break;
                    }
                }
                // The loop ran to the end only when no stored name matched, so the saved
                // corrections do not belong to any known fire position.
                if (i >= fpNameList.size())
                    clearCorrections();

            } else {
                // With no fire positions, the per-position fields keep whatever values they
                // already held.
                fpSpinner.setEnabled(false);
            }


            Log.e("OZ", prefs.getString(addedFireText + "FireTrgText", ""));
            errorText.setText(prefs.getString(addedFireText + "FireTrgText", ""));
            corrCount = prefs.getInt(addedFireText + "CorrNum", 0);
            String s = "";
            // Saved corrections are appended rather than replacing the lists, so the lists must be
            // empty on entry to avoid duplicate rows.
            for (int i = 0; i < corrCount; i++) {
                corrNames.add(prefs.getString(addedFireText + String.format("CorrMain%d", i), ""));
                s = prefs.getString(addedFireText + String.format("Corr1_%d", i), "");
                corrValues.add(s);
                corrUnits.add(prefs.getString(addedFireText + String.format("Corr2_%d", i), ""));
                corrNotes.add(prefs.getString(addedFireText + String.format("CorrSumm_%d", i), ""));

                corrAngles.add(prefs.getInt(addedFireText + String.format("IntCorrDal_%d", i), 0));
                angleList.add(prefs.getInt(addedFireText + String.format("IntCorrAz_%d", i), 0));
                corrDistances.add(prefs.getInt(addedFireText + String.format("PristrPoprN_%d", i), 0));
            }
            // Calculation is only allowed once a base record exists, because both calculate
            // methods read index 0 of the lists.
            if (!corrAngles.isEmpty()) {
                calcEnabled = true;
            }

            if (prefs.getInt(addedFireText + "CurKNP", 0) < knpList.size())
                knpSpinner.setSelection(prefs.getInt(addedFireText + "CurKNP", 0));

            int len = prefs.getInt(addedFireText + "CurTrg", 0);

            // A positive saved index selects a stored target. Index 0 instead restores hand-typed
            // coordinates, but only when the shared, unprefixed TrgLocalized flag is 1.
            if (len < pointNames.size() && len > 0) {
                optionSpinner.setSelection(len);
            }
            if (len == 0 && prefs.getInt("TrgLocalized", 0) == 1) {

                angleA.setText(prefs.getString(addedFireText + "Trg_X", ""));
                angleC.setText(prefs.getString(addedFireText + "Trg_Y", ""));
                angleB.setText(prefs.getString(addedFireText + "Trg_NZ", ""));
                distanceHField.setText(prefs.getString(addedFireText + "Trg_H", ""));
                bearingEdit.setText(prefs.getString(addedFireText + "Trg_F", ""));
                gInput.setText(prefs.getString(addedFireText + "Trg_G", ""));

            }

            // -1 is the default when no azimuth has been saved for this target.
            azOtn = prefs.getInt(addedFireText + "AzOTN", -1);
            azKnp = prefs.getInt(addedFireText + "Az_Knp_trg", 0);
            dKnp = prefs.getInt(addedFireText + "D_Knp_trg", 0);

            snarSpinner.setSelection(prefs.getInt(addedFireText + "Sel_Snar", 0));
            vzrSpinner.setSelection(prefs.getInt(addedFireText + "Sel_Vzr", 0));
            zarSpinner.setSelection(prefs.getInt(addedFireText + "Sel_Zar", 0));
            vsSpinner.setSelection(prefs.getInt(addedFireText + "Sel_VS", 0));


            shockCheck.setChecked(prefs.getBoolean(addedFireText + "IsShock", false));
            prepSwitch.setChecked(prefs.getBoolean(addedFireText + "FirePrepMode", false));

            amendmentValue1.setText(prefs.getString(addedFireText + "PrPD", ""));
            amendmentValue2.setText(prefs.getString(addedFireText + "PrPN", ""));


        } catch (Exception e) {
            Log.e("SetCurrFireTrgData", e.toString());
        }
    }

    /**
     * Adds one correction row from the coordinates typed into startXY/endXY. Nothing is added if
     * there is no base record, a field is empty, or either calculation reports an error.
     */
    public void Pr1_Calculate(View view) {
        if (!calcEnabled) return;

        if (startXY.getText().toString().trim().length() < 1) {
            startXY.requestFocus();
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.SelectX), Toast.LENGTH_SHORT).show();
            return;
        }
        if (endXY.getText().toString().trim().length() < 1) {
            endXY.requestFocus();
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.SelectY), Toast.LENGTH_SHORT).show();
            return;
        }
        CoordinateConverter coordinateConverter = new CoordinateConverter();
        coordinateConverter.azimuthScale = azimuthScale;
        coordinateConverter.fireText1 = fireText1;
        coordinateConverter.fireText2 = fireText2;
        coordinateConverter.depotCode = depotCode;
        coordinateConverter.fileKey = fileKey;
        coordinateConverter.xText = startXY.getText().toString().trim();
        coordinateConverter.deltaText = deltaEdit.getText().toString().trim();
        coordinateConverter.yText = endXY.getText().toString().trim();
        coordinateConverter.heightText = extraEdit.getText().toString().trim();
        coordinateConverter.baseCode = baseCode;
        coordinateConverter.hemisphere = fireSpinner.getSelectedItemPosition();
        coordinateConverter.calcMode = calcMode;

        int result = coordinateConverter.parseAndCompute();
        if (result != 0) {
            String[] strings = getResources().getStringArray(R.array.FaultCod);
            // status is a 1-based index into FaultCod; status 3 shows strings[2]. Zero, negative
            // or too-large codes show the generic message.
            Toast toast = coordinateConverter.status > 0 && strings.length >= coordinateConverter.status ? Toast.makeText(getApplicationContext(), strings[coordinateConverter.status - 1], Toast.LENGTH_SHORT) : Toast.makeText(getApplicationContext(), "Krd: Error", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        FireCalculation fireCalc = new FireCalculation(this, firstOptions, listI, listJ, kSetting1, currentFileName, fpCategory, fpOtkl);
        fireCalc.shellIndex = snarSpinner.getSelectedItemPosition();
        fireCalc.fuzeIndex = vzrSpinner.getSelectedItemPosition();
        fireCalc.chargeIndex = zarSpinner.getSelectedItemPosition();
        fireCalc.vsIndex = vsSpinner.getSelectedItemPosition();

        // This is twice the base distance code plus the offset, minus the new one. Example: base
        // 5000, offset 0, new 4800 gives 5200.
        fireCalc.range = corrAngles.get(0) + computeCorrectionOffset(0, 0) + corrAngles.get(0) - coordinateConverter.distanceCode;
        fireCalc.bearing = coordinateConverter.bearingCode;
        fireCalc.z2 = coordinateConverter.z2;
        fireCalc.x1 = coordinateConverter.x1;
        fireCalc.z1 = coordinateConverter.z1;
        fireCalc.y1 = coordinateConverter.y1;
        fireCalc.z4 = coordinateConverter.z4;
        fireCalc.distanceMeters = coordinateConverter.distanceMeters;
        fireCalc.shock = shockCheck.isChecked();
        fireCalc.prepMode = prepSwitch.isChecked();

        if (fireCalc.prepMode) {
            if (!amendmentValue1.getText().toString().trim().isEmpty())
                fireCalc.prepD = Integer.parseInt(amendmentValue1.getText().toString().trim());
            if (!amendmentValue2.getText().toString().trim().isEmpty())
                fireCalc.prepN = Integer.parseInt(amendmentValue2.getText().toString().trim());

        }
        // errorCode 9 is let through as a usable result. Other codes are 1-based indexes into
        // ErrRU.
        if (fireCalc.calculate() > 0 && fireCalc.errorCode != 9) {
            String[] strings = getResources().getStringArray(R.array.ErrRU);
            Toast.makeText(getApplicationContext(),
                    strings[fireCalc.errorCode - 1],
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The row number is the list size before this row is added. The base is entry 0, so the
        // first correction is labelled 1.
        if (calcMode < 2) {
            corrNames.add(coordinateConverter.xText + "  " + coordinateConverter.deltaText + " " + coordinateConverter.yText + "    " + getResources().getString(R.string.FireCorr) + String.format("%d", corrAngles.size()));
        }
        // Mode 2 lists Y before X and adds N for hemisphere position 0, S for any other position.
        if (calcMode == 2) {
            String text = coordinateConverter.hemisphere == 0 ? "N" : "S";
            corrNames.add(coordinateConverter.xText + "  " + coordinateConverter.yText + " " + coordinateConverter.deltaText + text + "    " + getResources().getString(R.string.FireCorr) + String.format("%d", corrAngles.size()));
        }

        // Shows base minus new distance code, e.g. 5000 - 4800 gives 200.
        String sb = getResources().getString(R.string.deltaD)
                + String.format(" %d", corrAngles.get(0) - coordinateConverter.distanceCode) + " " +
                getResources().getString(R.string.Pric)+
                String.format("  %d", fireCalc.sight);
        if (fireCalc.settingN > 0)
            sb += String.format("  N: %d", fireCalc.settingN);
        // Shell 8 always prints the decimal setting. Shell 9 prints it only when it is positive,
        // followed by the Tlcl line.
        if (fireCalc.shellIndex == 8)
            sb += String.format("  N: %.1f", fireCalc.settingNFloat);
        if (fireCalc.settingNFloat > 0 && fireCalc.shellIndex == 9)
            sb += String.format("\nN: %.1f ", fireCalc.settingNFloat) + String.format(getResources().getString(R.string.Tlcl), fireCalc.tlclValue);
        corrValues.add(sb);
        // This is added only after the row label and delta are built, because both depend on the
        // old size and on entry 0.
        corrAngles.add(coordinateConverter.distanceCode);


        // The direction is measured from the base bearing at index 0, not from the previous
        // correction.
        int dir = signedDirection(angleList.get(0), coordinateConverter.bearingCode);
        // Except in calcType 1, the raw bearing is stored. calcType 1 adds dir to the last stored
        // angle instead.
        if (calcType != 1) {
            corrUnits.add(describeDirection(angleList.get(0), coordinateConverter.bearingCode));
            angleList.add(coordinateConverter.bearingCode);
        } else {
            String sss = describeDirection(angleList.get(0), coordinateConverter.bearingCode);
            int angle = angleList.get(angleList.size() - 1) + dir;
            // keep the angle within one full turn
            if (angle >= 100 * azimuthScale) angle -= 100 * azimuthScale;
            if (angle < 0) angle += 100 * azimuthScale;

            angleList.add(angle);
            lastGoniometer = Fireposition.angleDifference(angle, azOtn, azimuthScale);
            corrUnits.add(sss + "\n" + getResources().getString(R.string.Goniometer) +
                    String.format("%02d-%02d", lastGoniometer / 100, lastGoniometer % 100));
        }

        // This is a running total. The previous total 15 plus dir -5 stores 10. It reads the last
        // entry, so the list must not be empty.
        int sum = corrDistances.get(corrDistances.size() - 1) + dir;
        corrDistances.add(sum);
        // Total range is shown relative to the base distance code.
        corrNotes.add(getResources().getString(R.string.SummCorr) + "  " +
                String.format("%s %d   ", getResources().getString(R.string.deltaD), fireCalc.totalRange - corrAngles.get(0)) + ",  " + getResources().getString(R.string.deltaAz) + " " + sum);

        adapter.notifyDataSetChanged();

        // Inputs are cleared only after a successful row, so after an error the user can edit and
        // retry.
        startXY.setText("");
        endXY.setText("");
        deltaEdit.setText("");
        extraEdit.setText("");
        updateCorrectionViews();
        hideKeyboard();

        resultIcon.setVisibility(View.VISIBLE);
        lastResult = fireCalc.resultText;

    }

    String lastResult = "";
    int bearingOffset = -1;
    int lastGoniometer = -1;

    /**
     * Entry 0 is the base record and is never offered for deletion.
     */
    public void Pr1_Cancel(View view) {

        if (corrNames.size() > 1) confirmDeleteCorrection();

    }

    /**
     * Same flow as Pr1_Calculate, but the height comes from distanceHField and the hemisphere from
     * calcSpinner.
     */
    public void Pr2_CalculateCorrecture(View view) {
        if (!calcEnabled) return;
        if (startXY.getText().toString().trim().length() < 1) {
            startXY.requestFocus();
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.SelectX), Toast.LENGTH_SHORT).show();
            return;
        }
        if (endXY.getText().toString().trim().length() < 1) {
            endXY.requestFocus();
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.SelectY), Toast.LENGTH_SHORT).show();
            return;
        }
        CoordinateConverter coordinateConverter = new CoordinateConverter();
        coordinateConverter.azimuthScale = azimuthScale;
        coordinateConverter.fireText1 = fireText1;
        coordinateConverter.fireText2 = fireText2;
        coordinateConverter.depotCode = depotCode;
        coordinateConverter.fileKey = fileKey;
        coordinateConverter.xText = startXY.getText().toString().trim();
        coordinateConverter.deltaText = deltaEdit.getText().toString().trim();
        coordinateConverter.yText = endXY.getText().toString().trim();
        // Differs from Pr1_Calculate, which reads extraEdit here.
        coordinateConverter.heightText = distanceHField.getText().toString().trim();
        coordinateConverter.baseCode = baseCode;
        // Uses calcSpinner rather than fireSpinner for the hemisphere.
        coordinateConverter.hemisphere = calcSpinner.getSelectedItemPosition();
        coordinateConverter.calcMode = calcMode;


        int result = coordinateConverter.parseAndCompute();
        if (result != 0) {
            String[] strings = getResources().getStringArray(R.array.FaultCod);
            Toast toast = coordinateConverter.status > 0 && strings.length >= coordinateConverter.status ? Toast.makeText(getApplicationContext(), strings[coordinateConverter.status - 1], Toast.LENGTH_SHORT) : Toast.makeText(getApplicationContext(), "Krd: Error", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        FireCalculation fireCalc = new FireCalculation(this, firstOptions, listI, listJ, kSetting1, currentFileName, fpCategory, fpOtkl);
        fireCalc.shellIndex = snarSpinner.getSelectedItemPosition();
        fireCalc.fuzeIndex = vzrSpinner.getSelectedItemPosition();
        fireCalc.chargeIndex = zarSpinner.getSelectedItemPosition();
        fireCalc.vsIndex = vsSpinner.getSelectedItemPosition();

        // Same reflection about the base as in Pr1_Calculate: base 5000, new 4800 gives 5200.
        fireCalc.range = corrAngles.get(0) + computeCorrectionOffset(0, 0) + corrAngles.get(0) - coordinateConverter.distanceCode;
        fireCalc.bearing = coordinateConverter.bearingCode;
        fireCalc.z2 = coordinateConverter.z2;
        fireCalc.x1 = coordinateConverter.x1;
        fireCalc.y1 = coordinateConverter.y1;
        fireCalc.z1 = coordinateConverter.z1;
        fireCalc.z4 = coordinateConverter.z4;
        fireCalc.distanceMeters = coordinateConverter.distanceMeters;
        fireCalc.shock = shockCheck.isChecked();

        fireCalc.prepMode = prepSwitch.isChecked();

        if (fireCalc.prepMode) {
            if (!amendmentValue1.getText().toString().trim().isEmpty())
                fireCalc.prepD = Integer.parseInt(amendmentValue1.getText().toString().trim());
            if (!amendmentValue2.getText().toString().trim().isEmpty())
                fireCalc.prepN = Integer.parseInt(amendmentValue2.getText().toString().trim());
        }

        // errorCode 9 passes. Any other code must be 1 or more to index ErrRU.
        if (fireCalc.calculate() > 0 && fireCalc.errorCode != 9) {
            String[] strings = getResources().getStringArray(R.array.ErrRU);
            Toast.makeText(getApplicationContext(),
                    strings[fireCalc.errorCode - 1],
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Rows are numbered from the size before adding, so the first correction after the base is
        // 1.
        if (calcMode < 2) {
            corrNames.add(coordinateConverter.xText + "  " + coordinateConverter.deltaText + " " + coordinateConverter.yText + "    " + getResources().getString(R.string.FireCorr) + String.format("%d", corrAngles.size()));
        }
        if (calcMode == 2) {
            String text = coordinateConverter.hemisphere == 0 ? "N" : "S";
            corrNames.add(coordinateConverter.xText + "  " + coordinateConverter.yText + " " + coordinateConverter.deltaText + text + "    " + getResources().getString(R.string.FireCorr) + String.format("%d", corrAngles.size()));
        }

        String sb = getResources().getString(R.string.deltaD)
                + String.format(" %d", corrAngles.get(0) - coordinateConverter.distanceCode) + " " +
                getResources().getString(R.string.Pric)+
                String.format("  %d", fireCalc.sight);
        if (fireCalc.settingN > 0)
            sb += String.format("  N: %d", fireCalc.settingN);
        if (fireCalc.shellIndex == 8)
            sb += String.format("  N: %.1f", fireCalc.settingNFloat);
        if (fireCalc.settingNFloat > 0 && fireCalc.shellIndex == 9)
            sb += String.format("\nN: %.1f ", fireCalc.settingNFloat) + String.format(getResources().getString(R.string.Tlcl), fireCalc.tlclValue);
        corrValues.add(sb);
        // Added after the label and delta, which depend on the old size and entry 0.
        corrAngles.add(coordinateConverter.distanceCode);

        int dir = signedDirection(angleList.get(0), coordinateConverter.bearingCode);
        if (calcType != 1) {
            corrUnits.add(describeDirection(angleList.get(0), coordinateConverter.bearingCode));
            angleList.add(coordinateConverter.bearingCode);
        } else {
            String sss = describeDirection(angleList.get(0), coordinateConverter.bearingCode);
            int angle = angleList.get(angleList.size() - 1) + dir;
            // keep the angle within one full turn
            if (angle >= 100 * azimuthScale) angle -= 100 * azimuthScale;
            if (angle < 0) angle += 100 * azimuthScale;

            angleList.add(angle);
            lastGoniometer = Fireposition.angleDifference(angle, azOtn, azimuthScale);
            corrUnits.add(sss + "\n" + getResources().getString(R.string.Goniometer) +
                    String.format("%02d-%02d", lastGoniometer / 100, lastGoniometer % 100));
        }

        // Running total of direction changes, read from the last entry.
        int sum = corrDistances.get(corrDistances.size() - 1) + dir;
        corrDistances.add(sum);

        corrNotes.add(getResources().getString(R.string.SummCorr) + "  " +
                String.format("%s %d   ", getResources().getString(R.string.deltaD), fireCalc.totalRange - corrAngles.get(0)) + ",  " + getResources().getString(R.string.deltaAz) + " " + sum);

        adapter.notifyDataSetChanged();

        // Clears the input fields only on success.
        startXY.setText("");
        endXY.setText("");
        deltaEdit.setText("");
        extraEdit.setText("");
        updateCorrectionViews();
        hideKeyboard();

        resultIcon.setVisibility(View.VISIBLE);
        lastResult = fireCalc.resultText;

    }

}
