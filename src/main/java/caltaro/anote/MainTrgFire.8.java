package caltaro.anote;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import java.util.ArrayList;
import androidx.fragment.app.FragmentActivity;
import app.adapter.ResultAdapter;
import app.adapter.ShellSolver;
import note.mapboxproxy.ProxyMapBox;

import trbw.common.CoordinateConverter;
import trbw.common.DrawPlacePoints;
import trbw.note152.R;

public class MainTrgFire extends FragmentActivity implements View.OnTouchListener,
        AdapterView.OnItemSelectedListener, ActionBar.TabListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    public int currentPage;
    int fireStep;

    public String fileKey;

    String kSetting1;
    String fpCategory;
    String fpOtkl;

    ArrayList<String> corrNames = null;
    ArrayList<String> corrValues = null;
    ArrayList<String> corrUnits = null;
    ArrayList<String> corrNotes = null;
    ArrayList<Integer> corrAngles = null;
    ArrayList<Integer> angleList = null;
    ArrayList<Integer> corrDistances = null;

    ArrayList<String> pointNames = null;
    ArrayList<String> pointLabels = null;
    ArrayList<Float> pointXs = null;
    ArrayList<Float> pointYs = null;
    ArrayList<Integer> pointTypes = null;

    ArrayList<String> degreeList = null;
    ArrayList<String> knpCodeList = null;
    ArrayList<String> knpValueList = null;
    ArrayList<String> duvList = null;
    ArrayList<Integer> codeList = null;

    ArrayList<String> firstOptions = null;
    ArrayList<String> secondOptions = null;
    ArrayList<String> thirdOptions = null;

    ArrayList<String> savedEntries = new ArrayList<>();

    ResultAdapter adapter = null;

    public String fireText2;
    public String fireText1;
    public int azimuthScale;
    public String depotCode;
    public int calcMode;
    public int baseCode;

    String lastResult = "";

    EditText angleEdit;
    EditText bearingEdit;
    EditText distanceHField;
    EditText angleA;
    EditText angleB;
    EditText angleC;
    EditText gInput;
    TextView errorText;
    EditText angleEdit2;

    Spinner vzrSpinner;

    Spinner fpRangeSpinner;
    Spinner fpAzimuthSpinner;
    EditText fpRangeInput;
    Spinner knpSpinner;

    Spinner snarSpinner;
    Spinner zarSpinner;
    Spinner vsSpinner;

    Switch prepSwitch;
    EditText amendmentValue1;
    EditText amendmentValue2;

    int mapService;
    int goniometerMode;

    int azKnp;
    int dKnp;
    int azOtn;

    float scale;
    int selectedIndex;
    boolean loaded;
    int unitIndex;

    DrawPlacePoints pmPoints;
    LayoutInflater inflater;
    ViewFlipper flipper;
    TextView counterText;
    ActionBar actionBar;
    AlertDialog.Builder alertBuilder;
    EditText fireEdit5;

    ImageView resultIcon;
    CheckBox shockCheck;
    public int bearingIndex;
    public int screenWidth;

    Spinner distanceSpinner;

    ProxyMapBox mapBoxFragment = null;

    boolean calcEnabled;

    LinearLayout extraPanel;
    String currentFileName;

    int lastGoniometer = -1;


    public void Pr4_NZRCorrecture(View Vi) {
        if (calcEnabled == false) return;

        FireCalculation FP = null;
        Toast toast;
        if (this.knpSpinner.getSelectedItemPosition() == 0) {
            toast = Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.SelectOCP),
                    Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        int i1 = this.fpAzimuthSpinner.getSelectedItemPosition() != 0 ? 1 : -1; // правее - 1 или левее - 0

        // поправка к дальности
        int i2 = this.fpRangeSpinner.getSelectedItemPosition() != 2 ? 1 : -1;

        int i3 = 0;
        if (fpRangeInput.getText().toString().trim().length() > 0) {
            i3 = Integer.parseInt(fpRangeInput.getText().toString().trim());
        } else i3 = 0;

        // Поправка к азимуту, большие деления
        String st = this.angleEdit2.getText().toString().trim();
        int azSummF = 0; // Сумма поправок к азимуту
        if (st.length() == 0)
            azSummF = 0;
        else {
            azSummF = Integer.parseInt(st);
            if (azSummF >= this.azimuthScale / 4) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.SelectDeltaAzimut),
                        Toast.LENGTH_SHORT).show();
                this.angleEdit2.requestFocus();
                return;
            }
        }

        // Поправка к азимуту, малые деления
        st = this.fireEdit5.getText().toString().trim();
        int azSumm = 0;
        if (st.length() == 0) {
            if (azSummF == 0 && this.fpRangeSpinner.getSelectedItemPosition() == 0) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.SelectDeltaAzimut),
                        Toast.LENGTH_SHORT).show();
                this.fireEdit5.requestFocus();
                return;
            }
        } else
            azSumm = Integer.parseInt(st);

        int azSummW = azSummF * 100 + azSumm;  // поправка к Азимуту в соток
        azSummW *= i1;

        // поправка к дальности
        if (azSummW == 0 && i3 == 0 && this.fpRangeSpinner.getSelectedItemPosition() > 0)
            i3 = 200;   // поправка к дальности
        int DD = i2 * i3;
        DD += this.dKnp;

        // азимут НП + сумма поправок
        int AZ = azSummW + this.azKnp;

        if (AZ > this.azimuthScale * 100)
            AZ -= this.azimuthScale * 100;
        if (AZ < 0)
            AZ = this.azimuthScale * 100
                    + AZ;

        String st1 = this.degreeList
                .get(this.knpSpinner.getSelectedItemPosition() - 1);
        if (st1.length() == 0)
            return;
        int kt = Integer.parseInt(st1);  // КТ
        st1 = this.knpValueList
                .get(this.knpSpinner.getSelectedItemPosition() - 1);
        if (st1.length() == 0)
            return;
        int v0 = Integer.parseInt(st1);  // v0

        st1 = this.knpCodeList
                .get(this.knpSpinner.getSelectedItemPosition() - 1);
        int mar = 0;
        if (st1.length() == 0)
            mar = 0;
        else {
            mar = Integer.parseInt(st1);
            if (mar > 60)
                return;
        }
        ShellSolver shellsolverAlgo = new ShellSolver(kt, mar, v0, 0);

        shellsolverAlgo.presetX = -1;
        shellsolverAlgo.presetY = -1;
        shellsolverAlgo.distance = DD;
        shellsolverAlgo.azimuth = AZ;
        shellsolverAlgo.correction = 0;
        shellsolverAlgo.azimuthScale = this.azimuthScale;
        shellsolverAlgo.mode = this.calcMode;
        shellsolverAlgo.code = this.codeList
                .get(this.knpSpinner.getSelectedItemPosition() - 1);
        shellsolverAlgo.calculate();

        if (!shellsolverAlgo.isValid()) return;

        CoordinateConverter coordAlgo = new CoordinateConverter();
        coordAlgo.azimuthScale = this.azimuthScale;
        coordAlgo.fireText1 = this.fireText1;
        coordAlgo.fireText2 = this.fireText2;
        coordAlgo.depotCode = this.depotCode;
        coordAlgo.fileKey = this.fileKey;

        // начало координат
        coordAlgo.coordX = String.format("%d",
                shellsolverAlgo.coordX);
        coordAlgo.zone = this.knpCodeList
                .get(this.knpSpinner.getSelectedItemPosition() - 1);
        coordAlgo.coordY = String.format("%d",
                shellsolverAlgo.coordY);
        if (!this.distanceHField.getText().toString().trim().isEmpty()) {
            coordAlgo.height = this.distanceHField.getText().toString().trim();
        } else coordAlgo.height = "";

        coordAlgo.baseCode = this.baseCode;
        coordAlgo.hemisphere = shellsolverAlgo.hemisphere;

        coordAlgo.mode = this.calcMode;
        if (coordAlgo.convert() != 0) {

            String[] array = getResources().getStringArray(R.array.FaultCod);
            if (coordAlgo.errorCode > 0 && array.length >= coordAlgo.errorCode)
                Toast.makeText(getApplicationContext(),
                        array[coordAlgo.errorCode - 1], Toast.LENGTH_SHORT)
                        .show();
            else
                Toast.makeText(getApplicationContext(),
                        "Krd: Error", Toast.LENGTH_SHORT)
                        .show();
            return;
        }

        FP = new FireCalculation(this, this.firstOptions,
                this.secondOptions, this.thirdOptions, this.kSetting1, this.currentFileName, this.fpCategory,
                this.fpOtkl);

        FP.shellType = this.snarSpinner.getSelectedItemPosition();
        FP.fuseType = this.vzrSpinner.getSelectedItemPosition();
        FP.chargeType = this.zarSpinner.getSelectedItemPosition();
        FP.vsType = this.vsSpinner.getSelectedItemPosition();
        FP.distance = this.corrAngles.get(0)
                + this.computeCorrectionOffset(0, 0) + this.corrAngles.get(0) - coordAlgo.distance;
        FP.azimuth = coordAlgo.azimuth;

        FP.targetHeight = coordAlgo.targetHeight;
        FP.batteryHeight = coordAlgo.batteryHeight;
        FP.heightDifference = coordAlgo.heightDifference;
        FP.siteAngle = coordAlgo.siteAngle;
        FP.slope = coordAlgo.slope;
        FP.altitudeCorrection = coordAlgo.altitudeCorrection;
        FP.shock = this.shockCheck.isChecked();
        FP.prepared = this.prepSwitch.isChecked();

        if (FP.prepared) {
            if (!this.amendmentValue1.getText().toString().trim().isEmpty())
                FP.amendment1 = Integer.parseInt(this.amendmentValue1.getText().toString().trim());
            if (!this.amendmentValue2.getText().toString().trim().isEmpty())
                FP.amendment2 = Integer.parseInt(this.amendmentValue2.getText().toString().trim());
        }

        if (FP.calculate() > 0 && FP.errorCode != 9) {
            String[] array = getResources().getStringArray(R.array.ErrRU);

            toast = Toast.makeText(getApplicationContext(),
                    array[FP.errorCode - 1],
                    Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        if (this.calcMode < 2)
            this.corrNames.add(coordAlgo.coordX + "  " + coordAlgo.zone + " "
                    + coordAlgo.coordY + "    "
                    + getResources().getString(R.string.FireCorr)
                    + String.format("%d", this.corrAngles.size()));

        if (this.calcMode == 2)
            this.corrNames
                    .add(coordAlgo.coordX
                            + "  "
                            + coordAlgo.coordY
                            + " "
                            + coordAlgo.zone
                            + (coordAlgo.hemisphere == 0 ? "N" : "S")
                            + "    "
                            + getResources().getString(R.string.FireCorr)
                            + String.format("%d", this.corrAngles.size()));
        String st4 = getResources().getString(R.string.deltaD)
                + String.format(" %d",
                this.corrAngles.get(0) - coordAlgo.distance)
                + " "
                + getResources().getString(R.string.Pric)
                + String.format("  %d", FP.sight);

        if (FP.fuseNumber > 0)
            st4 += String.format("  N: %d", FP.fuseNumber);

        if (FP.shellType == 8)
            st4 += String.format("  N: %.1f", FP.fuseValue);
        else if (FP.fuseValue > 0 && FP.shellType == 9)
            st4 += String.format("\nN: %.1f ", FP.fuseValue)
                    + String.format(getResources()
                    .getString(R.string.Tlcl), FP.timeValue);

        this.corrValues.add(st4);
        this.corrAngles.add(coordAlgo.distance);

        int ddAz = this.signedDirection(this.angleList.get(0), coordAlgo.azimuth);

        if (this.goniometerMode != 1) {
            this.corrUnits.add(this.describeDirection(this.angleList.get(0),
                    coordAlgo.azimuth));
            this.angleList.add(coordAlgo.azimuth);
        } else {
            st4 = this.describeDirection(this.angleList.get(0), coordAlgo.azimuth);
            int newAz = this.angleList.get(this.angleList.size() - 1) + ddAz;
            if (newAz >= azimuthScale * 100)
                newAz = newAz - azimuthScale * 100;
            if (newAz < 0)
                newAz = newAz + azimuthScale * 100;

            this.angleList.add(newAz);
            int goniometer = Fireposition.angleDifference(newAz, this.azOtn, azimuthScale);
            this.lastGoniometer = goniometer;
            st4 += "\n" + getResources().getString(R.string.Goniometer) + String.format("%02d-%02d",
                    goniometer / 100,
                    goniometer % 100);
            this.corrUnits.add(st4);
        }

        int azTotal = this.corrDistances.get(this.corrDistances.size() - 1) + ddAz;
        this.corrDistances.add(azTotal);

        this.corrNotes.add(getResources().getString(R.string.SummCorr)
                + "  "
                + String.format("%s %d   ",
                getResources().getString(R.string.deltaD),
                FP.resultDistance - this.corrAngles.get(0))
                + ",  "
                + getResources().getString(R.string.deltaAz)
                + " "
                + azTotal);
        this.adapter.notifyDataSetChanged();
        this.angleEdit2.setText("");
        this.fireEdit5.setText("");
        this.fpRangeSpinner.setSelection(0);
        this.fpAzimuthSpinner.setSelection(0);
        this.fpRangeInput.setText("");
        this.hideKeyboard();
        this.resultIcon.setVisibility(View.VISIBLE);

        this.lastResult = FP.report;
    }

    public void Pristr1_pgz(View Vi) {
        if (this.knpSpinner.getSelectedItemPosition() == 0)
            return;
        if (this.currentPage != 1) return;
        this.fireStep = 2;
        this.showDistanceDialog(this.fireStep);
    }

    void updateTitleForPage() {
        if (this.flipper.getDisplayedChild() == 0) {
            this.counterText.setText(getResources().getString(R.string.Pristr_Fire));
            this.actionBar.hide();
            this.refreshPoints();

            if (this.mapService == 3)
                if (this.mapBoxFragment != null)
                    this.mapBoxFragment.setMapVisible(false);
        }
        if (this.flipper.getDisplayedChild() == 1) {
            this.counterText.setText(getResources().getString(R.string.Plan_Map));
            this.actionBar.hide();
            if (this.mapService == 3)
                if (this.mapBoxFragment != null)
                    this.mapBoxFragment.setMapVisible(false);
        }
        if (this.flipper.getDisplayedChild() == 2) {
            this.counterText.setText(getResources().getString(R.string.Fire_Pristr));
            this.actionBar.hide();

            if (this.mapService == 3)
                if (this.mapBoxFragment != null)
                    this.mapBoxFragment.setMapVisible(true);
        }
        if (this.flipper.getDisplayedChild() == 3) {
            this.counterText.setText(getResources().getString(R.string.Fire_Plan));
            this.actionBar.show();

            if (this.mapService == 3)
                if (this.mapBoxFragment != null)
                    this.mapBoxFragment.setMapVisible(false);
        }

        if (this.currentPage > 0)
            this.actionBar.setSelectedNavigationItem(this.currentPage);
    }


    public void showInfoDialog() {
        this.alertBuilder = new AlertDialog.Builder(MainTrgFire.this);
        this.alertBuilder.setTitle(getResources()
                .getString(R.string.PoprUSL));
        ScrollView se = new ScrollView(this);
        alertBuilder.setView(se);
        TextView re = new TextView(this);
        re.setWidth((int) (this.screenWidth * 0.8));
        re.setTypeface(Typeface.createFromAsset(getAssets(),
                "fonts/libertine_it.ttf"));
        re.setText(this.lastResult);
        re.setTextColor(Color.BLACK);
        re.setGravity(Gravity.LEFT);
        re.setPadding(15, 20, 0, 0);

        re.setTextSize(17f);
        se.addView(re);
        this.alertBuilder.setNegativeButton(
                getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        int id) {
                        dialog.cancel();
                    }
                });
        this.alertBuilder.show();
    }

    void setPage(int newPage) {
        if (newPage == this.currentPage) return;
        this.currentPage = newPage;

        switch (newPage) {
            case 1:
                this.flipper.addView(this.inflater.inflate(
                        R.layout.pristrelka_dlnmr, null));
                break;
            case 2:
                this.flipper.addView(this.inflater.inflate(
                        R.layout.pristrelka_sopr, null));
                break;
            case 3:
                this.flipper.addView(this.inflater.inflate(
                        R.layout.pristrelka_strsveta, null));
                break;
            case 4:
                this.flipper.addView(
                        this.inflater.inflate(R.layout.pristrelka_nzr,
                                null));
                break;
            default:
                return;
        }

        this.flipper.removeViewAt(3);//убираем экран результатов
        this.showPage(newPage);
    }

    int angleDifference(int i, int j) {
        int ddI = 0;

        if (i > j
                && i - j <= this.azimuthScale * 50)
            ddI = i - j;
        else if (j > i
                && j - i <= this.azimuthScale * 50)
            ddI = j - i;
        else {
            if (i <= 1500)
                ddI = i
                        + this.azimuthScale * 100
                        - j;
            else {
                if (j <= this.azimuthScale * 25)
                    ddI = j
                            + this.azimuthScale * 100 - i;
                else
                    ddI = i
                            + j
                            - this.azimuthScale
                            * 100;
            }
        }

        if (Math.abs(ddI) >= 6000)
            ddI -= 6000;
        return ddI;
    }

    void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() == null
                || this.getCurrentFocus().getWindowToken() == null)
            return;
        inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
    }

    public String describeDirection(int i1, int i2) {

        String st = "";

        if (i1 == i2)
            st = "00-00";
        else {

            int ddAngle = this.angleDifference(i1, i2);

            if (i1 >= i2
                    && Math.abs(i1 - i2) < this.azimuthScale * 50)
                st = getResources().getString(R.string.right)
                        + String.format(" %02d-%02d", (int) (ddAngle / 100),
                        (int) (ddAngle % 100));
            else if (i1 <= i2
                    && Math.abs(i1 - i2) < this.azimuthScale * 50)
                st = getResources().getString(R.string.left)
                        + String.format(" %02d-%02d", (int) (ddAngle / 100),
                        (int) (ddAngle % 100));
            else if (i1 <= this.azimuthScale * 25
                    && i2 >= this.azimuthScale * 75)
                st = getResources().getString(R.string.right)
                        + String.format(" %02d-%02d", (int) (ddAngle / 100),
                        (int) (ddAngle % 100));
            else if (i2 <= this.azimuthScale * 25
                    && i1 >= this.azimuthScale * 75)
                st = getResources().getString(R.string.left)
                        + String.format(" %02d-%02d", (int) (ddAngle / 100),
                        (int) (ddAngle % 100));
        }
        return st;
    }

    final boolean calculateFire(EditText fireEdit1,
                                EditText fireEdit2, EditText fireEdit3,
                                EditText fireEdit4, EditText fireEdit6) {

        if (fireEdit1.getText().toString().trim().length() == 0) {
            this.errorText.setText(this.getResources()
                    .getString(R.string.SelectD));
            return false;
        }
        int dist = Integer.parseInt(fireEdit1.getText().toString().trim());
        int duv = 0;
        int kt = 0;
        int v0 = 0;
        int mar = 0;
        try {
            kt = Integer.parseInt(this.degreeList
                    .get(this.knpSpinner.getSelectedItemPosition() - 1)
                    .trim());
            v0 = Integer.parseInt(this.knpValueList
                    .get(this.knpSpinner.getSelectedItemPosition() - 1)
                    .trim());
            if (this.knpCodeList
                    .get(this.knpSpinner.getSelectedItemPosition() - 1)
                    .trim().length() == 0)
                mar = 0;
            else {
                mar = Integer.parseInt(this.knpCodeList
                        .get(this.knpSpinner.getSelectedItemPosition() - 1)
                        .trim());
                if (mar > 60) {
                    this.errorText.setText(this.getResources()
                            .getString(R.string.SelectNZ));
                    return false;
                }
            }
        } catch (Exception e) {
        }

        duv = 9999999;
        if (this.knpSpinner.getSelectedItemPosition() != 0
                && !this.duvList
                .get(this.knpSpinner.getSelectedItemPosition() - 1)
                .isEmpty()) {
            try {
                duv = Integer.parseInt(this.duvList
                        .get(this.knpSpinner.getSelectedItemPosition() - 1)
                        .trim());
            } catch (Exception e) {
            }
        }

        int az1 = 0;
        if (fireEdit6.getText().toString().trim().length() == 0)
            az1 = 0;
        else
            az1 = Integer.parseInt(fireEdit6.getText().toString().trim());

        String st = fireEdit4.getText().toString().trim();
        if (st.isEmpty()) {
            fireEdit4.setText("0");
            st = "0";
        }

        int i1 = 1;
        if (st.startsWith("-")) {
            st = st.replace("-", "");
            i1 = -1;
            if (st.isEmpty()) st = "0";
        }

        int azSumm = 0;
        azSumm = Integer.parseInt(st) * 100 * i1; // Сумма поправок

        az1 *= i1;
        azSumm += az1;

        int azD = 0;
        if (fireEdit2.getText().toString().trim().length() == 0)
            azD = 0;
        else {
            azD = Integer.parseInt(fireEdit2.getText().toString().trim());
            if (azD >= this.azimuthScale) {
                this.errorText.setText(this.getResources()
                        .getString(R.string.SelectAzimut));
                fireEdit2.requestFocus();
                return false;
            }
        }
        int azM = 0;
        if (fireEdit3.getText().toString().trim().length() == 0) {
            if (azD == 0) {
                this.errorText.setText(this.getResources()
                        .getString(R.string.SelectAzimut));
                return false;
            } else
                azM = 0;
        } else
            azM = Integer.parseInt(fireEdit3.getText().toString().trim());

        int azEdit = azD * 100 + azM; // Азимут из полей

        ShellSolver shellSolverObj = new ShellSolver(kt, mar, v0, duv);

        shellSolverObj.presetX = -1;
        shellSolverObj.presetY = -1;
        shellSolverObj.distance = dist;
        shellSolverObj.azimuth = azEdit;
        shellSolverObj.correction = azSumm;
        shellSolverObj.azimuthScale = this.azimuthScale;
        shellSolverObj.mode = this.calcMode;

        if (this.knpSpinner.getSelectedItemPosition() > 0)
            shellSolverObj.code = this.codeList
                    .get(this.knpSpinner.getSelectedItemPosition() - 1);
        shellSolverObj.calculate();
        if (shellSolverObj.isValid()) {
            this.clearSearchFields(this.fireStep);
            if (this.calcMode < 2)
                this.fillFields(this.fireStep,
                        mar > 0 ? String.format("%08d",
                                shellSolverObj.coordX) : String.format("%05d",
                                shellSolverObj.coordX),
                        mar > 0 ? String.format("%02d",
                                shellSolverObj.zone) : "",
                        mar > 0 ? String.format("%06d",
                                shellSolverObj.coordY) : String.format(
                                "%05d", shellSolverObj.coordY),
                        shellSolverObj.height < 9999 ? String.format(
                                "%d", shellSolverObj.height) : "",
                        shellSolverObj.hemisphere);
            else
                this.fillFields(
                        this.fireStep,
                        mar > 0 ? String.format("%07d",
                                shellSolverObj.coordX) : String.format("%05d",
                                shellSolverObj.coordX),
                        mar > 0 ? String.format("%02d",
                                shellSolverObj.zone) : "",
                        mar > 0 ? String.format("%06d",
                                shellSolverObj.coordY) : String.format(
                                "%05d", shellSolverObj.coordY),
                        shellSolverObj.height < 9999 ? String.format(
                                "%d", shellSolverObj.height) : "", shellSolverObj.hemisphere);
        }
        return true;
    }

    void clearInputs() {
        this.angleA.setText("");
        this.angleB.setText("");
        this.angleC.setText("");
        this.distanceHField.setText("");
        this.angleEdit.setText("");
        this.bearingEdit.setText("");
        this.gInput.setText("");
        this.distanceSpinner.setSelection(0);
    }

    void resetSpinner() {
        this.knpSpinner.setSelection(0);
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.extraPanel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }
}
