package caltaro.anote;

import app.adapter.ResultAdapter;
import android.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import trbw.common.CoordinateConverter;
import trbw.common.EditXY;
import trbw.common.KrdCalculator;
import trbw.note152.R;

/**
 * Screen for entering fire-point data and accumulating corrections; the Pr2_/Pr3_/Pr4_ handlers
 * take a View so they can be bound as click handlers.
 */
public class MainTrgFire extends FragmentActivity implements View.OnTouchListener, AdapterView.OnItemSelectedListener,
        ActionBar.TabListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    ArrayList<String> names=null;
    ArrayList<Integer> indexList=null;
    ArrayList<String> degreeList = null;
    EditText fireEdit1;
    EditText fireEdit2;
    ArrayList<String> cknpList=null;
    EditText editCache;
    ArrayList<String> dknpList=null;
    Spinner leftSpinner;
    Spinner rightSpinner;
    Spinner leftDirSpinner;
    ArrayList<Integer> codeList=null;
    ResultAdapter adapter=null;
    public EditText deltaEdit;
    EditText fireEdit3;
    ArrayList<String> corrNames=null;
    ArrayList<String> corrValues=null;
    ArrayList<String> corrUnits=null;
    ArrayList<String> corrNotes=null;
    ArrayList<Integer> corrAngles=null;
    ArrayList<Integer> angleList=null;
    ArrayList<Integer> corrDistances=null;
    ImageView resultIcon;
    Spinner calcSpinner;
    String kSetting1;
    String currentFileName;
    int azOtn;
    public EditXY fpXField;
    public EditXY endXY;
    boolean flagS;
    boolean calcEnabled;
    public Spinner firstSignSpinner;
    public Spinner fpTypeSpinner;
    public EditText firstOffsetEdit;
    public int baseCode;
    EditText distanceHField;
    EditText angleA;
    EditText angleB;
    EditText angleC;
    Spinner distanceSpinner;
    ArrayList<String> firstOptions=null;
    public EditText fireNoteEdit;
    ArrayList<String> listI=null;
    ArrayList<String> listJ=null;
    Spinner snarSpinner;
    Spinner vzrSpinner;
    Spinner zarSpinner;
    Spinner vsSpinner;
    CheckBox shockCheck;
    LinearLayout buttonLayout;
    EditText amendmentValue1;
    EditText amendmentValue2;
    Switch prepSwitch;
    String fpNameCache;
    EditText fireFZ;
    Spinner KNPtypeSpinner;
    String fpCategory;
    String fpOtkl;
    LayoutInflater inflater;
    float scale;
    int pageIndex;
    int currentIndex;
    public int calcMode;
    /**
     * Exclusive upper bound for the major part of direction inputs; one full circle is 100 *
     * azimuthScale minor units, e.g. 60 gives 0..5999.
     */
    public int azimuthScale;
    int calcType;
    public String xText;
    public String yText;
    public String zoneText;
    public String eText;
    String lastResult = "";
    /**
     * Stays -1 until a correction is made with calcType 1.
     */
    int lastGoniometer = -1;

    /**
     * Builds the calculator from two chosen points and the entered directions. Non-numeric text in
     * a field or list entry makes parseInt throw, and nothing here catches it.
     */
    public void Pr2_CalculateKrd(View v) {
        // Spinner position 0 is a placeholder, so list data for a selection sits at position - 1.
        // The left check runs first, so an empty left choice reports SelectLeft even when the
        // right is also empty.
        if (leftSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectLeft), Toast.LENGTH_SHORT).show();
            return;
        }
        if (rightSpinner.getSelectedItemPosition() == leftSpinner.getSelectedItemPosition()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectRight), Toast.LENGTH_SHORT).show();
            return;
        }
        if (rightSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDiffOCP), Toast.LENGTH_SHORT).show();
            return;
        }
        // degreeList and dknpList entries must hold numbers; cknpList entries may be empty and
        // then count as 0.
        int kA = Integer.parseInt(degreeList.get(leftSpinner.getSelectedItemPosition() - 1));//left A
        int kC = Integer.parseInt(dknpList.get(leftSpinner.getSelectedItemPosition() - 1));//left C
        int pA = Integer.parseInt(degreeList.get(rightSpinner.getSelectedItemPosition() - 1));//right A
        int pC = Integer.parseInt(dknpList.get(rightSpinner.getSelectedItemPosition() - 1));//right C

        int kB = 0, pB = 0;
        if (cknpList.get(leftSpinner.getSelectedItemPosition() - 1).length() > 0)
            kB = Integer.parseInt(cknpList.get(leftSpinner.getSelectedItemPosition() - 1));//left B
        if (cknpList.get(rightSpinner.getSelectedItemPosition() - 1).length() > 0)
            pB = Integer.parseInt(cknpList.get(rightSpinner.getSelectedItemPosition() - 1));
        //проверка на смещ нуля ,
        if ((pB != kB))
            if (((Math.abs(pB - kB) > 1) && (kB >= 2) && (pB >= 2)) || ((kB == 1) && (pB != 60) && (pB != 2)) || ((kB == 60) && (pB != 1) && (pB != 59))) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectedWrongNZ), Toast.LENGTH_SHORT).show();
                return;
            }
        int p1_cknp = 0, p2_cknp = 0;
        fpNameCache = fireEdit1.getText().toString().trim();
        if (fpNameCache.length() == 0) {
            p1_cknp = 0;
        } else {
            p1_cknp = Integer.parseInt(fpNameCache);
            if (p1_cknp >= azimuthScale) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDir_Left), Toast.LENGTH_SHORT).show();
                fireEdit1.requestFocus();
                return;
            }
        }
        fpNameCache = fireEdit3.getText().toString().trim();
        if (fpNameCache.length() == 0) {
            p2_cknp = 0;
            // Both halves empty is rejected; an empty minor half with a nonzero major half is
            // shown as "00".
            if (p1_cknp == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDir_Left), Toast.LENGTH_SHORT).show();
                fireEdit3.requestFocus();
                return;
            } else fireEdit3.setText("00");
        } else {
            p2_cknp = Integer.parseInt(fpNameCache);
        }
        // Joins major and minor halves, e.g. 12 and 34 give 1234. The minor half is not
        // range-checked here.
        p1_cknp = p1_cknp * 100 + p2_cknp;
        int p1 = leftDirSpinner.getSelectedItemPosition();
        int p2;
        fpNameCache = fireEdit2.getText().toString().trim();
        if (fpNameCache.length() == 0) {
            p2 = 0;
        } else {
            p2 = Integer.parseInt(fpNameCache);
            if (p2 >= azimuthScale) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDir_R), Toast.LENGTH_SHORT).show();
                fireEdit2.requestFocus();
                return;
            }
        }
        int p3_cknp;
        fpNameCache = editCache.getText().toString().trim();
        if (fpNameCache.length() == 0) {
            p3_cknp = 0;
            if (p2 == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDir_R), Toast.LENGTH_SHORT).show();
                editCache.requestFocus();
                return;
            } else editCache.setText("00");
        } else {
            p3_cknp = Integer.parseInt(fpNameCache);
        }
        // Same joining as the left direction, e.g. 5 and 7 give 507.
        int p2_1_cknp = p2 * 100 + p3_cknp;
        int p_KND = KNPtypeSpinner.getSelectedItemPosition();
        KrdCalculator krd = new KrdCalculator(kA, kB, kC, 0, 0, p1_cknp, p1, pA, pB, pC, 0, 0, p2_1_cknp, p_KND);
        krd.zone = azimuthScale;
        krd.modeCode = calcMode;
        krd.code1 = codeList.get(leftSpinner.getSelectedItemPosition() - 1);
        krd.code2 = codeList.get(rightSpinner.getSelectedItemPosition() - 1);

        krd.compute();
        if (krd.isValid()) {
            // p2_1_cknp is reused here to hold the result rather than the input.
            p2_1_cknp = krd.serialPart;
            int p_dknp = krd.unitPart;
            // Width depends on whether a unit part exists and on calcMode, e.g. 1234 gives
            // "00001234" for calcMode 0 or 1, "0001234" for calcMode 2 or more, and "01234" with
            // no unit part.
            if (p_dknp > 0) {
                if (calcMode < 2)
                    fpNameCache = String.format("%08d", p2_1_cknp);
                else
                    fpNameCache = String.format("%07d", p2_1_cknp);
            } else {
                fpNameCache = String.format("%05d", p2_1_cknp);
            }
            fpXField.setText(fpNameCache);
            if (p_dknp > 0)
                fpNameCache = String.format("%02d", p_dknp);
            else
                fpNameCache = "";
            deltaEdit.setText(fpNameCache);

            if (krd.unitPart > 0)
                fpNameCache = String.format("%06d", krd.numberPart);
            else
                fpNameCache = String.format("%05d", krd.numberPart);
            endXY.setText(fpNameCache);
            int p_idx = krd.pointIndex;
            // Only indices 0 and 1 are applied; larger values leave the selection as it was.
            if (p_idx <= 1)
                calcSpinner.setSelection(p_idx);
            hideKeyboard();
        } else {
            String[] errArray = getResources().getStringArray(R.array.FaultCod);
            // faultCode is 1-based into FaultCod; 0 or out of range falls back to the calculator's
            // own text.
            if (krd.faultCode > 0 && krd.faultCode <= errArray.length)
                Toast.makeText(getApplicationContext(), errArray[krd.faultCode - 1], Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getApplicationContext(), krd.faultText(), Toast.LENGTH_SHORT).show();
        }
    }

    public void Pr2_Cancel(View v) {
        // The first entry is never offered for deletion from here.
        if (corrNames.size() > 1)
            confirmDeleteCorrection();
    }

    public void Pr3_Cancel(View v) {
        if (corrNames.size() > 1)
            confirmDeleteCorrection();
    }

    /**
     * Turns the entered offsets into a new point, runs the fire calculation and appends one
     * correction row.
     */
    public void Pr3_CorrCalculate(View v) {
        if (!calcEnabled) return;
        int p1 = 1, p2 = 1;

        // The two sign spinners use opposite conventions: position 1 negates the first offset,
        // position 0 negates the second.
        if (firstSignSpinner.getSelectedItemPosition() == 1)
            p1 = -1;
        if (fpTypeSpinner.getSelectedItemPosition() == 0)
            p2 = -1;
        int deltaI = 0, deltaJ = 0;
        if (firstOffsetEdit.getText().toString().trim().length() > 0)
            deltaI = Integer.parseInt(firstOffsetEdit.getText().toString().trim());
        if (fireNoteEdit.getText().toString().trim().length() > 0)
            deltaJ = Integer.parseInt(fireNoteEdit.getText().toString().trim());
        deltaI *= p1;
        deltaJ *= p2;
        int p1_cknp, p2_cknp = 0;
        String text = angleA.getText().toString().trim();
        if (text.length() == 0) p1_cknp = 0;
        else p1_cknp = Integer.parseInt(text);
        text = angleC.getText().toString().trim();
        if (text.length() == 0) p2_cknp = 0;
        else p2_cknp = Integer.parseInt(text);
        text = angleB.getText().toString().trim();
        if (text.length() > 0) Integer.parseInt(text);

        p1_cknp += deltaI;//x'
        p2_cknp += deltaJ;//y'
        CoordinateConverter coor = new CoordinateConverter();
        coor.format = azimuthScale;
        coor.xInput = xText;
        coor.yInput = yText;
        coor.zoneInput = zoneText;
        coor.eInput = eText;
        // The shifted values go in as decimal strings; gInput gets the raw text of angleB.
        coor.fInput = String.format("%d", p1_cknp);
        coor.gInput = angleB.getText().toString().trim();
        coor.hInput = String.format("%d", p2_cknp);
        if (!distanceHField.getText().toString().trim().isEmpty())
            coor.iInput = distanceHField.getText().toString().trim();
        else
            coor.iInput = "";
        coor.datumA = baseCode;
        coor.datumB = distanceSpinner.getSelectedItemPosition();
        coor.datumC = calcMode;
        // A nonzero return means failure; status is 1-based into FaultCod.
        if (coor.parseAndCompute() != 0) {
            String[] errArray = getResources().getStringArray(R.array.FaultCod);
            if (coor.status > 0 && coor.status <= errArray.length)
                Toast.makeText(getApplicationContext(), errArray[coor.status - 1], Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getApplicationContext(), "Krd: Error", Toast.LENGTH_SHORT).show();
            return;
        }
        FireCalculation firePoint = new FireCalculation(this, firstOptions, listI, listJ, kSetting1, currentFileName, fpCategory, fpOtkl);
        firePoint.snarIndex = snarSpinner.getSelectedItemPosition();
        firePoint.vzrIndex = vzrSpinner.getSelectedItemPosition();
        firePoint.zarIndex = zarSpinner.getSelectedItemPosition();
        firePoint.vsIndex = vsSpinner.getSelectedItemPosition();
        firePoint.xNomer = corrAngles.get(0) + computeCorrectionOffset(0, 0) + corrAngles.get(0) - coor.dOnFire;
        firePoint.aOnFire = coor.bearingCode;
        firePoint.h0 = coor.z2;
        firePoint.x1 = coor.x1;
        firePoint.y1 = coor.y1;
        firePoint.z1 = coor.z1;
        // This value is overwritten just below when distanceHField has text.
        firePoint.kit = coor.z4;
        firePoint.dHBA = coor.distanceMeters;
        firePoint.foreshock = shockCheck.isChecked() ? true : false;
        firePoint.preparation = prepSwitch.isChecked() ? true : false;
        // Amendments are read only with preparation on; empty fields leave razvA and razvB as they
        // were.
        if (firePoint.preparation) {
            if (!amendmentValue1.getText().toString().trim().isEmpty())
                firePoint.razvA = Integer.parseInt(amendmentValue1.getText().toString().trim());
            if (!amendmentValue2.getText().toString().trim().isEmpty())
                firePoint.razvB = Integer.parseInt(amendmentValue2.getText().toString().trim());
        }
        if (!distanceHField.getText().toString().trim().isEmpty())
            firePoint.kit = Integer.parseInt(distanceHField.getText().toString().trim());
        // errCode 9 is let through to the success branch.
        if ((firePoint.formTable() > 0) && (firePoint.errCode != 9)) {
            String[] errArray = getResources().getStringArray(R.array.ErrRU);
            Toast.makeText(getApplicationContext(), errArray[firePoint.errCode - 1], Toast.LENGTH_SHORT).show();
        } else {
            // The counter uses corrAngles.size() before this correction is appended, so it equals
            // the number of entries already present.
            if (calcMode < 2)
                corrNames.add(coor.fInput + "  " + coor.gInput + " " + coor.hInput + "    "
                        + getResources().getString(R.string.FireCorr) + String.format("%d", corrAngles.size()));
            // In calcMode 2 the label order is f, h, g, with N when datumB is 0 and S otherwise.
            if (calcMode == 2)
                corrNames.add(coor.fInput + "  " + coor.hInput + " " + coor.gInput + (coor.datumB == 0 ? "N" : "S") + "    "
                        + getResources().getString(R.string.FireCorr) + String.format("%d", corrAngles.size()));

            // The range change is shown relative to the first corrAngles entry.
            String fireText = getResources().getString(R.string.deltaD) + String.format(" %d", corrAngles.get(0) - coor.dOnFire)
                    + " " + getResources().getString(R.string.Pric) + String.format("  %d", firePoint.price);
            if (firePoint.nDyWeather > 0)
                fireText += String.format("  N: %d", firePoint.nDyWeather);

            if (firePoint.snarIndex == 8)
                fireText += String.format("  N: %.1f", firePoint.tDy9001);

            if ((firePoint.tDy9001 > 0) && (firePoint.snarIndex == 9))
                fireText += String.format("\nN: %.1f ", firePoint.tDy9001)
                        + String.format(getResources().getString(R.string.Tlcl), firePoint.tn);

            // corrValues, corrAngles, corrUnits, angleList and corrDistances each gain one entry
            // per accepted correction.
            corrValues.add(fireText);
            corrAngles.add(coor.dOnFire);
            int p1_dknp = signedDirection(angleList.get(0), coor.bearingCode);
            int deltaIndex;
            // Other calcType values store the raw bearing. calcType 1 adds the signed change to
            // the last stored direction.
            if (calcType != 1) {
                corrUnits.add(describeDirection(angleList.get(0), coor.bearingCode));
                angleList.add(coor.bearingCode);
            } else {
                fireText = describeDirection(angleList.get(0), coor.bearingCode);
                deltaIndex = (Integer) (angleList.get(angleList.size() - 1) + p1_dknp);
                // keep the accumulated direction within one full circle
                if (deltaIndex >= (100 * azimuthScale))
                    deltaIndex -= (100 * azimuthScale);
                // One subtraction or addition brings the result back into 0..100*azimuthScale-1
                // only while the change is under one full circle, e.g. 5950 + 100 with scale 60
                // gives 50.
                if (deltaIndex < 0)
                    deltaIndex += (100 * azimuthScale);
                angleList.add(deltaIndex);
                lastGoniometer = Fireposition.calcAz(deltaIndex, azOtn, azimuthScale);
                // Printed as two two-digit parts, e.g. 1234 gives "12-34".
                corrUnits.add(fireText + "\n" + getResources().getString(R.string.Goniometer)
                        + String.format("%02d-%02d", lastGoniometer / 100, lastGoniometer % 100));
            }
            // Distances accumulate with no wrap and need an entry already present in
            // corrDistances.
            deltaIndex = corrDistances.get(corrDistances.size() - 1);
            deltaIndex += p1_dknp;
            corrDistances.add(deltaIndex);
            corrNotes.add(getResources().getString(R.string.SummCorr) + "  " +
                    String.format("%s %d   ", getResources().getString(R.string.deltaD), firePoint.summDelta - corrAngles.get(0))
                    + ",  " + getResources().getString(R.string.deltaAz) + " " + deltaIndex);
            adapter.notifyDataSetChanged();
            // Inputs are cleared after success so another press does not apply the same offsets
            // again.
            firstOffsetEdit.setText("");
            fireNoteEdit.setText("");
            firstSignSpinner.setSelection(0);
            fpTypeSpinner.setSelection(0);
            resetCorrectionInputs();
            hideKeyboard();
            resultIcon.setVisibility(View.VISIBLE);
            // Stays "" until the first successful calculation.
            lastResult = firePoint.resultText;
        }
    }

    public void Pr4_Cancel(View v) {
        if (corrNames.size() > 1)
            confirmDeleteCorrection();
    }

}
