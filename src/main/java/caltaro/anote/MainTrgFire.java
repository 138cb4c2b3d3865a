/*
 * Runs the fire task for one target on a ViewFlipper whose children are the plan (0), the scheme
 * (1), the chosen map (2) and one correction page (3). onCreate loads the stored points, knp
 * entries, fire-position records and meteo values from the Pref_FileName preferences and restores
 * this task's saved state; 1500 ms later, loadPreferencesAndMap sets up the map back end.
 * Fire_Calculate turns the fire-position and target coordinates into a base record through
 * CoordinateConverter and FireCalculation. The Pr1_ to Pr4_ handlers then each append one
 * correction row, measured against that base, to the parallel lists that a single
 * SummaryListAdapter shows. Every task key is prefixed with addedFireText, so separate tasks keep
 * separate state, which saveState writes when a task is cleared and in onDestroy.
 */
package caltaro.anote;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import trbw.common.SummaryListAdapter;
import app.map.MapMarkers;
import note.mapboxproxy.ProxyMapBox;
import offline.OfflineMapController;
import trbw.common.DrawPlacePoints;
import trbw.common.EditXY;
import trbw.note152.R;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import ndk_gate.NDK_Gate;
import app.adapter.FieldAdvanceWatcher;
import app.adapter.GaussKrugerConverter;
import app.adapter.GaussKrugerInverse;
import trbw.common.Utils;
import android.content.DialogInterface;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.Display;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.SupportMapFragment;
import org.osmdroid.views.MapView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import app.adapter.RangeByOpticDialog;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import trbw.common.CoordinateConverter;
import trbw.common.KrdCalculator;
import android.graphics.Typeface;
import android.view.inputmethod.InputMethodManager;
import app.adapter.ShellSolver;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import androidx.fragment.app.FragmentManager;
import java.io.File;
import app.adapter.ImageToast;
import org.osmdroid.config.Configuration;
import trbw.common.FireReportSender;
import android.app.FragmentTransaction;
import android.view.Menu;
import android.view.MotionEvent;

/**
 * Fire task screen for correcting fire on one target, built on a ViewFlipper: the plan, the
 * scheme, a map and the correction input pages 1-4 (their Pr1_..Pr4_ handlers take a View so they can be
 * bound as click handlers). The map is drawn by one of three back ends chosen by the "MapService"
 * preference (mapService): 3 is the MapBox fragment, 4 the offline atlas, and any other value
 * Google Maps. The activity itself is the click, touch, item, tab and check listener for its views.
 *
 * Many of the ArrayList fields below are parallel lists, so index i in each one refers to the same
 * item. The correction lists (corrNames, corrValues, corrUnits, corrNotes, corrRanges, angleList,
 * corrDirections) grow together, one entry per row shown through the adapter; entry 0 is the base
 * record that every later correction is measured against.
 */
@SuppressWarnings("deprecation")
public class MainTrgFire extends FragmentActivity
        implements View.OnTouchListener,
        AdapterView.OnItemSelectedListener, ActionBar.TabListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    EditText trgXEdit;
    Button calcButton1;
    EditText rangeAmendmentEdit;
    EditText trgNzEdit;
    public int fpMaxHei;
    Button calcButton2;
    EditText directionAmendmentEdit;
    EditText trgYEdit;
    public float offsetX;
    Button calcButton3;
    int mapService;
    EditText trgHEdit;
    public float offsetY;
    Button calcButton4;
    public int fpDef;
    Spinner angleSpinner;
    Button cancelButton1;
    public int fpMinRad;
    public int fpMaxRad;
    EditText trgNumberEdit;
    ActionBar actionBar;
    public int mapGrid;
    public boolean showDistance;
    EditText trgFrontEdit;
    Button cancelButton2;
    /**
     * Set only once, in onCreate. onItemSelected clears the target fields for target position 0
     * only when more than 1500 ms have passed since then, and clears corrections on a
     * fire-position change only after 1000 ms. Selection callbacks that arrive within those
     * windows after startup therefore leave the restored fields and corrections in place.
     */
    long lastClickTime;
    public boolean isShowSatellite;
    EditText trgDepthEdit;
    Button cancelButton3;
    TextView fireLabel;
    TextView fireStateText;
    TextView dalText1;
    ListView corrList;
    ImageView atlasIcon;
    TextView detailText;
    /**
     * Built up by Fire_Calculate line by line and finally shown in fireStateText. Pr2_CalculateKrd
     * also uses it as scratch space, both for each field's trimmed text and for the formatted
     * coordinates it writes back.
     */
    String fireResultText;
    ImageButton deleteButton;
    DrawPlacePoints drawPoints;
    String meteoPPP;
    public CheckBox offlineDistCheck;
    Spinner knpSpinner;
    String currentMb;
    public TextView atlasModeText;
    String currentMbToken;
    OfflineMapController atlasMap;
    public EditXY startPointEdit;
    Spinner fpSpinner;
    public EditText startHeightEdit;
    ArrayList<String> fpNameList;
    AlertDialog.Builder alertBuilder;
    public EditXY endPointEdit;
    ArrayList<String> fpOnValues;
    public EditText endHeightEdit;
    ArrayList<String> fpXValues;
    public Spinner northSouthSpinner;
    ArrayList<String> fpXList;
    Spinner leftDirSpinner;
    ArrayList<String> fpYList;
    Spinner rightSpinner;
    ArrayList<Integer> fpHemiList;
    ArrayList<String> fpHList;
    Spinner leftSpinner;
    ArrayList<String> fpTzValues;
    EditText leftBduEdit;
    ArrayList<String> fpGunsList;
    EditText rightBduEdit;
    ArrayList<String> fpDvList;
    EditText leftMduEdit;
    ArrayList<String> fpFList;
    EditText fireEdit4;
    public ArrayList<String> fpTypes;
    Spinner krdHemiSpinner;
    ArrayList<Float> fpLatList;
    public Spinner rightDirSpinner;
    ArrayList<Float> fpLngList;
    LayoutInflater inflater;
    public Spinner nzrDirectionSpinner;
    ViewFlipper flipper;
    public EditText nzrRangeEdit;
    ImageView saveResultImage;
    float touchScale;
    public EditText northSouthEdit;
    /**
     * Set true in onCreate when the system locale code starts with "ru". After a successful
     * result, Fire_Calculate shows saveResultImage only in that case.
     */
    boolean isFlipped;
    /**
     * Read from the PrefColor preference. applyColors gives tinted backgrounds and blue text for
     * 0, and transparent layouts with black text for 1. drawPoints also receives this value as its
     * colorScheme.
     */
    int colorIndex;
    Spinner trgHemiSpinner;
    Spinner iadlSendSpinner;
    Spinner secondFireSpinner;
    public int screenWidth;
    Spinner radioSendSpinner;
    /**
     * Either 60 or 64, chosen by the PrefBDU preference in loadPreferences. A full circle is
     * azimuthScale * 100 units (6000 or 6400), and half and quarter circles are 50 and 25 times
     * it. The paired big/small inputs are combined as big * 100 + small in these same units.
     */
    public int azimuthScale;
    EditText directionBduInput;
    EditText siteBduInput;
    /**
     * Taken from FP_ON or from the selected record's fpOnValues entry, and set to -1 when that
     * text is empty. Fire_Calculate compares bearings against mainDirection * 100. When it is
     * negative, Fire_Calculate prints the raw direction instead of a description relative to it.
     */
    public int mainDirection;
    EditText directionMduInput;
    EditText siteMduInput;
    ArrayList<Integer> fpArtList;
    public int screenHeight;
    /**
     * Bearing from the selected knp entry to the target. Fire_Calculate sets it together with dKnp
     * (the distance), and they are saved as Az_Knp_trg and D_Knp_trg. Pr4_NZRCorrecture starts its
     * new point from these two values, and clearCorrections resets both to 0.
     */
    int azKnp;
    ArrayList<Integer> fpOtnList;
    /**
     * Taken from FP_Art or the selected record. Value 1 changes how every correction handler
     * stores angles: instead of the raw bearing, each handler adds the signed change to the last
     * stored angle and reports a goniometer value against azOtn.
     */
    int fpArtMode;
    int dKnp;
    /**
     * 1 when FireTask_pgz opens the measuring dialog, 2 when Pristr1_pgz opens it. calculateFire
     * passes it to clearSearchFields and fillFields, so step 1 fills the target fields and step 2
     * fills the page 1 burst fields.
     */
    int fireStep;
    /**
     * True until the first onTouch call. While it is true, selecting or reselecting tab 0 goes to
     * setPage(0) instead of asking to clear the task.
     */
    boolean firstRun;
    Spinner snarSpinner;
    int azimuthDelta;
    Spinner vzrSpinner;
    /**
     * True once a base record exists, set either by Fire_Calculate or when setCurrFireTrgData
     * restores rows. Every correction handler returns at once while it is false; clearCorrections
     * sets it back to false.
     */
    boolean calcEnabled;
    String fileName;
    Spinner zarSpinner;
    /**
     * Reference direction for the goniometer, in hundredths. It stays -1 until Fire_Calculate
     * computes it for fpArtMode 1 with a non-negative fpOtnIndex, and it is saved under AzOTN.
     */
    int azOtn;
    int unitCount;
    public String fpXString;
    Spinner vsSpinner;
    Context appContext;
    public String fpHString;
    CheckBox shockCheck;
    ImageView trgLocationIcon;
    ScrollView scrollView;
    public String fpYString;
    Button clearButton;
    ImageView saveCorrectionsImage;
    LinearLayout mainLayout;
    public String fpOtkl;
    Button fireCalculateButton;
    LinearLayout buttonLayout;
    public String fpTzString;
    Button knpMeasureButton;
    Switch prepSwitch;
    Spinner targetSpinner;
    public String meteoTTT;
    Button cancelButton4;
    LinearLayout amendmentPanel;
    /**
     * The two range marks: handed to drawPoints as scaleA and scaleB in refreshPoints, passed
     * unchanged with every target sent to the MapBox and Google maps in submitData, and shown in
     * dalText1 and dalMinText when the preferences are loaded.
     */
    public int defaultX = 17410;
    public int defaultY = 13400;
    /**
     * Read from FP_DOV or from the selected record's fpDovValues entry, and 0 when that text is
     * empty. It is passed as the sector width to every map back end and to drawPoints.
     */
    public int fpDov = 0;
    SharedPreferences prefs = null;
    ArrayList<String> pointNames = null;
    ArrayList<String> planNames = null;
    ArrayList<String> pointTitles = null;
    ArrayList<String> pointNzList = null;
    ArrayList<String> pointYList = null;
    ArrayList<String> pointHList = null;
    ArrayList<String> pointFList = null;
    ArrayList<String> pointNotes = null;
    ArrayList<Float> pointLatList = null;
    ArrayList<Float> pointLngList = null;
    ArrayList<Integer> pointHemi = null;
    ArrayList<Integer> pointImgList = null;

    // Данные по КНП
    ArrayList<String> knpList = null;
    ArrayList<String> knpXList = null;
    ArrayList<String> knpNzList = null;
    ArrayList<String> knpYList = null;
    ArrayList<String> fpKinds = null;
    ArrayList<Integer> knpHemiList = null;

    // Списки точек для отрисовки
    ArrayList<String> drawTargetXs = null;
    ArrayList<String> fpCodeList = null;
    ArrayList<String> drawTargetYs = null;
    ArrayList<String> drawTargetCodes = null;
    ArrayList<String> drawPointXs = null;
    ArrayList<String> radioCodes = null;
    ArrayList<String> drawPointYs = null;
    ArrayList<String> drawPointLabels = null;
    public String fpName = "";
    /**
     * Page size handed to SummaryListAdapter.
     */
    int pageSize = 25;
    SummaryListAdapter adapter = null;

    // Поправки
    ArrayList<String> corrNames = null;
    ArrayList<String> corrValues = null;
    ArrayList<String> corrUnits = null;
    ArrayList<String> corrNotes = null;
    ArrayList<Integer> corrRanges = null;
    ArrayList<Integer> angleList = null;
    ArrayList<Integer> corrDirections = null;
    ArrayList<String> meteoTT = null;
    ArrayList<String> meteoYY = null;
    ArrayList<String> meteoSS = null;
    String[] optionValues = {"02", "04", "08", "12", "16", "20", "24",
            "30", "40", "50", "60", "80", "10", "12", "14", "18", "22",
            "26", "30"};
    double[] rangeValues = {0, 200, 400, 800, 1200, 1600, 2000, 2400,
            3000, 4000, 5000, 6000, 8000, 10000,
            12000, 14000, 18000, 22000, 26000, 30000};
    public ArrayList<String> frLineX = null;
    public ArrayList<String> frLineY = null;
    ArrayList<String> pendingNames = new ArrayList<String>();
    ArrayList<String> pendingValues = new ArrayList<String>();
    int bearingRef = -1;
    /**
     * Stays -1 until a correction is made with fpArtMode 1.
     */
    int lastGoniometer = -1;
    // Префикс ключей настроек
    String addedFireText = "";
    public int dX = 0;
    public int dY = 0;
    ProxyMapBox mapBoxFragment = null;
    public MapMarkers mapHelper = null;

    /**
     * When run, re-attaches this activity (reached through appContext) as fpSpinner's item
     * listener. The cast holds because the class implements AdapterView.OnItemSelectedListener.
     */
    final Runnable spinnerRestore = new Runnable() {
        public void run() {
            fpSpinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) appContext);
        }
    };

    // Данные по каждому выстрелу
    public ArrayList<String> fireNames = null;
    public ArrayList<String> fireNumberList = null;
    public ArrayList<String> fireXList = null;
    public ArrayList<String> fireNzList = null;
    public ArrayList<String> fireYList = null;
    public ArrayList<String> fireGroups = null;
    public ArrayList<String> fireFrontList = null;
    public ArrayList<String> fireDepthList = null;
    public ArrayList<Float> fireLatitudes = null;
    public ArrayList<Float> fireLongitudes = null;
    public ArrayList<Integer> fireHemiList = null;
    public ArrayList<Integer> fireImgList = null;
    public ArrayList<Float> frLineLats = null;
    public ArrayList<Float> frLineLngs = null;

    /**
     * Drops the newest row from all seven correction lists and refreshes the list view. When only
     * the base row is left (size 1 or less), nothing is removed. The save icon's visibility is
     * updated in either case. Its only caller is the Delete button of confirmDeleteCorrection.
     */
    private void removeLastCorrection() {
        if (corrNames.size() > 1) {
            int last = corrNames.size() - 1;
            corrNames.remove(last);
            corrValues.remove(last);
            corrUnits.remove(last);
            corrNotes.remove(last);
            // corrDirections and angleList are trimmed by their own last index, and the other lists
            // by corrNames' last index. This is the same position only while all lists have equal
            // length.
            corrDirections.remove(corrDirections.size() - 1);
            corrRanges.remove(last);
            angleList.remove(angleList.size() - 1);
            adapter.notifyDataSetChanged();
        }
        updateResultIcon();
    }

    /**
     * Shows the target held in entry 0 of the fire lists on the active map. The atlas redraws and
     * recenters on it, the ProxyMapBox fragment replaces its targets with that one, and the Google
     * helper reloads and re-adds all markers. onItemSelected calls this right after collectInputs,
     * which leaves entry 0 filled; the atlas branch relies on that because it does not check for
     * it.
     */
    private void sendTrgCommand() {
        switch (mapService) {
            case 4:
                if (atlasMap != null) {
                    atlasMap.refreshAll();
                    atlasMap.centerMap(fireLatitudes.get(0), fireLongitudes.get(0));
                }
                break;
            case 3:
                if (mapBoxFragment != null && !fireNames.isEmpty()) {
                    mapBoxFragment.clearTargets();
                    mapBoxFragment.addTarget(
                            fireNames.get(0), fireNumberList.get(0),
                            fireLatitudes.get(0), fireLongitudes.get(0),
                            fireImgList.get(0), fireFrontList.get(0),
                            fireDepthList.get(0));
                }
                break;
            default:
                // Markers are rebuilt only when GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) returns SUCCESS and a helper exists.
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && mapHelper != null) {
                    mapHelper.clearMarkers();
                    mapHelper.loadFromHost();
                    mapHelper.addAllMarkers();
                }
        }
    }

    /**
     * Copies the display settings into drawPoints in mode 1. It then refills the draw lists from
     * the target fields, the selected knp entry and the fire position, points drawPoints at those
     * lists and the front line, and redraws. Any exception is shown as a short Toast.
     * updateTitleForPage calls it when child 0 is displayed.
     */
    private void refreshPoints() {
        try {
            drawPoints.activity = this;
            drawPoints.colorScheme = colorIndex;
            drawPoints.fpSector = mainDirection;
            drawPoints.angleDivisions = azimuthScale;
            drawPoints.mode = 1;
            drawPoints.scaleA = defaultX;
            drawPoints.scaleB = defaultY;
            drawPoints.fpDov = fpDov;
            // The lists are only appended to below, so clearing them first keeps repeated calls
            // from piling up the same points.
            clearDrawLists();

            // A target is added only when both trgXEdit and trgYEdit are non-empty. drawTargetCodes,
            // drawTargetXs and drawTargetYs are filled together so they stay parallel.
            if (trgXEdit.getText().toString().length() > 0 &&
                    trgYEdit.getText().toString().length() > 0) {
                // The target's label is the typed number, which may be empty; the point is still
                // drawn as long as X and Y have text.
                drawTargetCodes.add(trgNumberEdit.getText().toString());
                drawTargetXs.add(trgXEdit.getText().toString());
                drawTargetYs.add(trgYEdit.getText().toString());
            }

            // Spinner position 0 means nothing is chosen. Position p maps to index p - 1 in
            // knpXList and knpYList.
            if (knpSpinner.getSelectedItemPosition() > 0) {
                drawPointXs.add(knpXList.get(
                        knpSpinner.getSelectedItemPosition() - 1));
                drawPointYs.add(knpYList.get(
                        knpSpinner.getSelectedItemPosition() - 1));

                if (knpSpinner.getSelectedItemPosition() > 0) {
                    drawPointLabels.add(knpSpinner.getSelectedItem().toString());
                } else {
                    drawPointLabels.add("");
                }
            }

            // The fire point is drawn only when both fpXString and fpYString are non-empty. Its
            // label comes from the FP_1 string.
            if (!fpXString.equals("") && !fpYString.equals("")) {
                drawPointXs.add(fpXString);
                drawPointYs.add(fpYString);
                drawPointLabels.add(getResources().getString(R.string.FP_1));
            }

            // These are plain field assignments of the list objects themselves, so a later
            // clearDrawLists also empties what drawPoints holds until the next refill.
            drawPoints.codes = drawTargetCodes;
            drawPoints.xs = drawTargetXs;
            drawPoints.ys = drawTargetYs;
            drawPoints.pointLabels = drawPointLabels;
            drawPoints.pointXs = drawPointXs;
            drawPoints.pointYs = drawPointYs;
            drawPoints.frontXs = frLineX;
            drawPoints.frontYs = frLineY;
            drawPoints.invalidate();

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Empties every correction list, the result text, and the per-target knp and goniometer
     * values. It then hides the send spinners and save icon, stores the empty state through
     * saveState, and resets the title, adding the addedFireText number in brackets when there is
     * one. Afterwards calcEnabled is false, so the correction handlers do nothing until
     * Fire_Calculate runs again.
     */
    private void clearCorrections() {
        corrNames.clear();
        corrValues.clear();
        corrUnits.clear();
        corrNotes.clear();
        corrRanges.clear();
        angleList.clear();
        corrDirections.clear();
        fireStateText.setText("");
        // -10000 stands for "no goniometer value". Fire_Calculate prints one only when
        // lastGoniometer is 0 or more.
        lastGoniometer = -10000;
        azOtn = -1;

        // radioSendSpinner is looked up only near the end of onCreate. By then setCurrFireTrgData
        // and the TRG intent loop may already have called this method, so it can still be null
        // here; the other optional views are guarded the same way.
        if (iadlSendSpinner != null)
            iadlSendSpinner.setVisibility(View.GONE);
        if (radioSendSpinner != null)
            radioSendSpinner.setVisibility(View.GONE);

        dKnp = 0;
        azKnp = 0;

        if (adapter != null)
            adapter.notifyDataSetChanged();

        // Saving at this point writes CorrNum 0 and an empty result, so reopening this task
        // restores no rows. It also stores the current spinner positions, the hand-typed target
        // fields and the amendment texts.
        saveState();
        calcEnabled = false;
        if (saveCorrectionsImage != null)
            saveCorrectionsImage.setVisibility(View.INVISIBLE);

        setTitle(addedFireText.isEmpty()
                ? getString(R.string.lab_trg5)
                : getString(R.string.lab_trg5) + " (" + addedFireText + ")");
    }

    // Разность углов ag1 и ag2 с учётом перехода через ноль; полный круг — fScale * 100
    private int computeAngleDelta(int ag1, int ag2, int fScale) {
        // Returns the signed turn from ag1 to ag2 on a circle of fScale * 100 units. The result is
        // positive when ag2 lies less than half a circle beyond ag1 and negative otherwise. With
        // fScale 60, (100, 300) gives 200 and (300, 100) gives -200. Across zero, (5900, 100)
        // reaches 6000 - 5900 + 100 = 200 and returns 200, while (100, 5900) also reaches 200 and
        // returns -200. Equal angles return 0 at once. computeCorrectionOffset sums these values
        // in input mode 1.
        if (ag1 == ag2) return 0;
        int result;
        calc:
        {
            if (ag1 <= ag2 || (result = ag1 - ag2) > fScale * 50) {
                if (ag2 <= ag1 || ag2 <= fScale * 75 || ag1 >= fScale * 25) {
                    if (ag2 <= ag1 || (result = ag2 - ag1) > fScale * 50) {
                        int quarter = fScale * 25;
                        if ((ag1 > quarter || ag2 <= fScale * 75)
                                && (ag1 > quarter || ag2 > fScale * 75 || ag2 <= fScale * 50 + ag1)) {
                            int threeQuarters = fScale * 75;
                            if (ag1 < threeQuarters || ag2 > quarter || ag2 >= ag1 - fScale * 50) {
                                if (ag2 <= quarter && ag1 > threeQuarters) {
                                    result = fScale * 100 + ag1 - ag2;
                                } else if (ag1 < threeQuarters || ag2 < quarter || ag2 >= ag1 - fScale * 50) {
                                    if (ag1 >= quarter) {
                                        int half = fScale * 50;
                                        if (ag1 < half && ag2 > half + ag1) {
                                            result = fScale * 100 - ag2 + ag1;
                                            break calc;
                                        }
                                    }
                                    if (ag1 <= ag2) {
                                        result = fScale * 100 - ag2 + ag1;
                                    } else {
                                        result = fScale * 100 - ag1 + ag2;
                                    }
                                } else {
                                    result = fScale * 100 - ag1 + ag2;
                                }
                            } else {
                                result = fScale * 100 - ag1 + ag2;
                            }
                        } else {
                            result = fScale * 100 + ag1 - ag2;
                        }
                    }
                } else {
                    result = fScale * 100 - ag2 + ag1;
                }
            }
        }

        // A magnitude of fScale * 100 or more first loses one full circle; the sign chosen by the
        // test below is applied afterwards.
        int absResult = Math.abs(result);
        int fullCircle = fScale * 100;

        // Знак: +1, если ag2 впереди ag1 менее чем на полкруга или при переходе через ноль
        // (ag1 в последней четверти, ag2 в первой), иначе -1
        return Math.abs(absResult >= fullCircle ? result - fullCircle : result)
                * (ag2 >= ag1 || ag1 < fScale * 75 || ag2 > fScale * 25
                ? (ag2 > ag1 && ag2 - ag1 < fScale * 50 ? 1 : -1)
                : 1);
    }

    /**
     * Writes this task's state to the Pref_FileName preferences, with every key prefixed by
     * addedFireText. It saves the result text, all correction rows, the knp bearing and distance,
     * the spinner positions, the hand-typed target and the amendment fields. setCurrFireTrgData
     * reads the same keys back, so any key renamed here must also be renamed there.
     * clearCorrections and onDestroy call it.
     */
    private void saveState() {
        SharedPreferences.Editor editor = getSharedPreferences(getResources()
                .getString(R.string.Pref_FileName), Context.MODE_PRIVATE).edit();
        if (editor == null) return;

        editor.putString(addedFireText + "FireTrgText", fireStateText.getText()
                .toString()).commit();
        editor.putInt(addedFireText + "CorrNum", corrNames.size()).commit();
        editor.putInt(addedFireText + "AzOTN", azOtn).commit();

        // Row i's seven values go under keys ending in i, e.g. CorrMain0 and Corr1_0 for the base
        // row. Only CorrNum rows are read back, so higher-numbered keys left over from an earlier,
        // longer save are ignored.
        for (int i = 0; i < corrNames.size(); i++) {
            editor.putString(addedFireText + String.format("CorrMain%d", i),
                    corrNames.get(i)).commit();
            editor.putString(addedFireText + String.format("Corr1_%d", i),
                    corrValues.get(i)).commit();
            editor.putString(addedFireText + String.format("Corr2_%d", i),
                    corrUnits.get(i)).commit();
            editor.putString(addedFireText + String.format("CorrSumm_%d", i),
                    corrNotes.get(i)).commit();
            editor.putInt(addedFireText + String.format("IntCorrDal_%d", i),
                    corrRanges.get(i)).commit();
            editor.putInt(addedFireText + String.format("IntCorrAz_%d", i),
                    angleList.get(i)).commit();
            editor.putInt(addedFireText + String.format("PristrPoprN_%d", i),
                    corrDirections.get(i)).commit();
        }
        // The first Calculate adds two angles (the bearing and the laid direction), so angleList
        // holds one entry more than the rows; that last one is stored after them.
        if (angleList.size() > corrNames.size())
            editor.putInt(addedFireText + String.format("IntCorrAz_%d", corrNames.size()),
                    angleList.get(angleList.size() - 1)).commit();

        editor.putInt(addedFireText + "D_Knp_trg", dKnp).commit();
        editor.putInt(addedFireText + "Az_Knp_trg", azKnp).commit();
        editor.putInt(addedFireText + "Sel_Snar", snarSpinner
                .getSelectedItemPosition()).commit();
        editor.putInt(addedFireText + "Sel_Vzr", vzrSpinner
                .getSelectedItemPosition()).commit();
        editor.putInt(addedFireText + "Sel_Zar", zarSpinner
                .getSelectedItemPosition()).commit();
        // Sel_VS is staged without a commit of its own. The commit after IsShock, on this same
        // editor, writes it along with that value.
        editor.putInt(addedFireText + "Sel_VS",
                vsSpinner.getSelectedItemPosition());

        editor.putBoolean(addedFireText + "IsShock", shockCheck.isChecked()).commit();
        editor.putInt(addedFireText + "CurKNP", knpSpinner
                .getSelectedItemPosition()).commit();
        editor.putInt(addedFireText + "CurTrg", targetSpinner
                .getSelectedItemPosition()).commit();

        // The fire-position name is saved only while the spinner position is a valid index into
        // fpNameList. setCurrFireTrgData uses it to select the same record again, falling back to
        // FP_NAME when it is empty.
        if (fpNameList.size() > 0
                && fpSpinner.getSelectedItemPosition() < fpNameList.size()) {
            editor.putString(addedFireText + "Sel_FPs_Name", fpNameList
                    .get(fpSpinner.getSelectedItemPosition())).commit();
        }

        // The target is marked as localized only when option 0 is selected and trgXEdit holds
        // non-blank text.
        if (targetSpinner.getSelectedItemPosition() == 0
                && trgXEdit.getText().toString().trim().length() > 0) {
            editor.putInt(addedFireText + "TrgLocalized",
                    1);
            editor.commit();

            editor.putString(addedFireText + "Trg_X",
                    trgXEdit.getText().toString())
                    .commit();
            editor.putString(addedFireText + "Trg_Y",
                    trgYEdit.getText().toString())
                    .commit();
            editor.putString(addedFireText + "Trg_NZ",
                    trgNzEdit.getText().toString())
                    .commit();
            editor.putString(addedFireText + "Trg_H",
                    trgHEdit.getText().toString()).commit();
            editor.putString(addedFireText + "Trg_F",
                    trgFrontEdit.getText().toString()).commit();
            editor.putString(addedFireText + "Trg_G",
                    trgDepthEdit.getText().toString()).commit();
        } else {
            editor.putInt(addedFireText + "TrgLocalized",
                    0).commit();
        }

        // Both amendment fields are saved as raw text, empty or not, and setCurrFireTrgData puts
        // them back unchanged.
        editor.putString(addedFireText + "PrPD",
                rangeAmendmentEdit.getText().toString()).commit();
        editor.putString(addedFireText + "PrPN",
                directionAmendmentEdit.getText().toString()).commit();
        editor.putBoolean(addedFireText + "FirePrepMode",
                prepSwitch.isChecked()).commit();
    }

    public float fpLatitude; // широта ОП

    public float fpLongitude;

    ListView corrListView;

    // для ГЕО - просто координаты:
    public EditXY burstXEdit;
    public EditText burstNzEdit;
    public EditXY burstYEdit;
    public EditText burstHEdit;

    public Spinner burstHemiSpinner;

    ArrayList<Float> floatList;
    public Spinner eastWestSpinner;
    public EditText eastWestEdit;
    Spinner nzrRangeSpinner;

    public int coordSystem;
    EditText nzrBduInput;

    EditText nzrMduInput;

    boolean stateFlag;
    ArrayList<String> terpinfo = null;
    ArrayList<String> pos_gz = null;
    ArrayList<String> sk = null;
    ArrayList<Float> pointLatitudes = null;
    ArrayList<Float> pointLongitudes = null;
    public ArrayList<String> fireHList = null;

    /**
     * Binds the views of page idx (1-4). The shared fields burstXEdit, burstNzEdit, burstYEdit and corrListView
     * are reassigned on each call, so afterwards they point at the views of the page shown last.
     * For any other idx no views are bound, but adjustLayoutForPage and the Atlas target mode
     * still run.
     */
    private void showPage(int idx) {
        switch (idx) {
            case 1: // пр. 1
                ((LinearLayout) findViewById(R.id.pr1_ML)).setBackgroundColor(Color.argb(120, 180, 180, 120));

                // These are page 1's burst fields. The user types into them, or fillFields fills
                // them from the measuring dialog when fireStep is 2, and Pr1_Calculate reads them.
                burstXEdit = (EditXY) findViewById(R.id.Pr1_X1);

                burstNzEdit = (EditText) findViewById(R.id.Pr1_NZ1);

                burstYEdit = (EditXY) findViewById(R.id.Pr1_Y1);
                burstHEdit = (EditText) findViewById(R.id.Pr1_H1);

                burstXEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                burstYEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                burstNzEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                burstHEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));

                burstXEdit.setTextColor(Color.BLUE);
                burstNzEdit.setTextColor(Color.BLUE);
                burstYEdit.setTextColor(Color.BLUE);
                burstHEdit.setTextColor(Color.BLUE);

                // The fields are chained like those on the scheme page: X with count 7 to the zone
                // field, the zone with 2 to Y, and Y with 6 to the height.
                burstXEdit.setAutoAdvance(7, burstNzEdit);

                burstNzEdit.addTextChangedListener(new Utils.AutoAdvanceWatcher(burstNzEdit, burstYEdit, 2));

                burstYEdit.setAutoAdvance(6, burstHEdit);

                corrListView = (ListView) findViewById(R.id.Pr1_CorrList); // журнал коррекций
                // All four pages attach this same adapter, so whichever page is shown lists the
                // same correction rows.
                corrListView.setAdapter(adapter);

                clearButton = (Button) findViewById(R.id.Pr1_pgz);

                clearButton.setEnabled(true);
                ArrayAdapter<CharSequence> hemiAdapter2 = ArrayAdapter.createFromResource(this,
                        R.array.HemiS, android.R.layout.simple_spinner_item);

                hemiAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                burstHemiSpinner = (Spinner) findViewById(R.id.Pr1_hemi);

                burstHemiSpinner.setAdapter(hemiAdapter2);
                burstHemiSpinner.setSelection(0);

                // Only calcMode 2 and above use a hemisphere, and the correction labels there
                // carry N or S. For the other modes the spinner is hidden and stays at position 0.
                if (coordSystem >= 2)
                    burstHemiSpinner.setVisibility(View.VISIBLE);
                else burstHemiSpinner.setVisibility(View.GONE);
                break;

            case 2: // пр. 2
                // фон всей области задач
                ((LinearLayout) findViewById(R.id.Pr2_ML)).setBackgroundColor(Color.argb(120, 180, 180, 120));

                corrListView = (ListView) findViewById(R.id.Pr2_CorrList);
                corrListView.setAdapter(adapter);
                // One adapter over knpList serves both spinners. Position 0 is the header entry,
                // and position p refers to knp index p - 1, as Pr2_CalculateKrd expects.
                ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
                        this, android.R.layout.simple_spinner_dropdown_item, knpList);

                leftSpinner = (Spinner) findViewById(R.id.Pr2_SelectP1);

                leftSpinner.setAdapter(adapter2);
                rightSpinner = (Spinner) findViewById(R.id.Pr2_SelectP2);

                rightSpinner.setAdapter(adapter2);
                ArrayAdapter<CharSequence> mSNadapter = ArrayAdapter.createFromResource(this,
                        R.array.ModeSN, android.R.layout.simple_spinner_item);
                mSNadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                leftDirSpinner = (Spinner) findViewById(R.id.Pr2_Left);

                leftDirSpinner.setAdapter(mSNadapter);
                rightDirSpinner = (Spinner) findViewById(R.id.Pr2_Right);

                rightDirSpinner.setAdapter(mSNadapter);

                burstXEdit = (EditXY) findViewById(R.id.Pr2_Xrez);

                burstNzEdit = (EditText) findViewById(R.id.Pr2_NZrez);

                burstYEdit = (EditXY) findViewById(R.id.Pr2_Yrez);

                burstXEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));

                burstYEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));

                burstNzEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));

                burstXEdit.setTextColor(Color.BLUE);
                burstNzEdit.setTextColor(Color.BLUE);
                burstYEdit.setTextColor(Color.BLUE);

                burstXEdit.addTextChangedListener(new Utils.AutoAdvanceWatcher(burstXEdit, burstNzEdit, 7));

                burstNzEdit.addTextChangedListener(new Utils.AutoAdvanceWatcher(burstNzEdit, burstYEdit, 2));

                burstYEdit.addTextChangedListener(new Utils.AutoAdvanceWatcher(burstYEdit, burstHEdit, 6));

                // The left and right directions are each typed as a big part and a small part.
                // Pr2_CalculateKrd combines them as big * 100 + small; for example, 12 and 35
                // become 1235.
                leftBduEdit = (EditText) findViewById(R.id.Pr2_bduLeft);
                leftMduEdit = (EditText) findViewById(R.id.Pr2_mduLeft);
                rightBduEdit = (EditText) findViewById(R.id.Pr2_bduRight);
                rightMduEdit = (EditText) findViewById(R.id.Pr2_mduRight);

                leftBduEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                leftMduEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                rightBduEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                rightMduEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));

                leftBduEdit.setTextColor(Color.BLUE);
                leftMduEdit.setTextColor(Color.BLUE);
                rightBduEdit.setTextColor(Color.BLUE);
                rightMduEdit.setTextColor(Color.BLUE);

                leftBduEdit.addTextChangedListener(new FieldAdvanceWatcher(leftBduEdit, leftMduEdit, 2));

                leftMduEdit.addTextChangedListener(new FieldAdvanceWatcher(leftMduEdit, rightBduEdit, 2));

                rightBduEdit.addTextChangedListener(new FieldAdvanceWatcher(rightBduEdit, rightMduEdit, 2));

                ArrayAdapter<CharSequence> hemiAdapter = ArrayAdapter.createFromResource(this,
                        R.array.HemiS, android.R.layout.simple_spinner_item);

                hemiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                krdHemiSpinner = (Spinner) findViewById(R.id.Pr2_hemi);

                krdHemiSpinner.setAdapter(hemiAdapter);

                krdHemiSpinner.setSelection(0);

                if (coordSystem >= 2)
                    krdHemiSpinner.setVisibility(View.VISIBLE);
                else krdHemiSpinner.setVisibility(View.GONE);
                break;

            case 3: // пр. 3
                ((LinearLayout) findViewById(R.id.pr3_ML)).setBackgroundColor(Color.argb(120, 180, 180, 120));

                corrListView = (ListView) findViewById(R.id.Pr3_CorrList);

                corrListView.setAdapter(adapter);

                ArrayAdapter<CharSequence> mAztAdapter1 = ArrayAdapter.createFromResource(this,
                        R.array.LineNS, android.R.layout.simple_spinner_item);
                mAztAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                northSouthSpinner = (Spinner) findViewById(R.id.Pr3_NS);

                northSouthSpinner.setAdapter(mAztAdapter1);

                ArrayAdapter<CharSequence> mAztAdapter2 = ArrayAdapter.createFromResource(this,
                        R.array.LineWE, android.R.layout.simple_spinner_item);

                mAztAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                eastWestSpinner = (Spinner) findViewById(R.id.Pr3_WE);

                eastWestSpinner.setAdapter(mAztAdapter2);

                northSouthEdit = (EditText) findViewById(R.id.Pr3_otklNS);

                eastWestEdit = (EditText) findViewById(R.id.Pr3_otklWE);

                northSouthEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                eastWestEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));

                northSouthEdit.setTextColor(Color.BLUE);
                eastWestEdit.setTextColor(Color.BLUE);

                // Widths are fractions of the screen width read at startup. At 1080 px, each
                // spinner gets (int)(0.33 * 1080) = 356 and each edit field 216.
                ViewGroup.LayoutParams pNS = northSouthSpinner.getLayoutParams();
                pNS.width = (int) (0.33 * screenWidth);
                ViewGroup.LayoutParams pA1 = northSouthEdit.getLayoutParams();
                pA1.width = (int) (0.2 * screenWidth);


                ViewGroup.LayoutParams pN = eastWestSpinner.getLayoutParams();
                pN.width = (int) (0.33 * screenWidth);
                ViewGroup.LayoutParams pD1 = eastWestEdit.getLayoutParams();
                pD1.width = (int) (0.2 * screenWidth);

                northSouthEdit.invalidate();
                northSouthSpinner.invalidate();
                eastWestEdit.invalidate();
                eastWestSpinner.invalidate();

                // Only the north-south field is chained, with count 3, to the east-west field.
                northSouthEdit.addTextChangedListener(new FieldAdvanceWatcher(northSouthEdit, eastWestEdit, 3));

                break;

            case 4: // пр. 4
                ((LinearLayout) findViewById(R.id.Pr4_ML)).setBackgroundColor(Color.argb(120, 180, 180, 120));

                corrListView = (ListView) findViewById(R.id.Pr4_CorrList);
                corrListView.setAdapter(adapter);

                ArrayAdapter<CharSequence> mNZRdueAdapter = ArrayAdapter.createFromResource(this,
                        R.array.NZR_dir, android.R.layout.simple_spinner_item);
                mNZRdueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // These spinners give Pr4_NZRCorrecture its signs: a non-zero direction position
                // means +1, and range position 2 means -1.
                nzrDirectionSpinner = (Spinner) findViewById(R.id.Pr4_NZR_Dir);

                nzrDirectionSpinner.setAdapter(mNZRdueAdapter);
                ArrayAdapter<CharSequence> mNZRFireAdapter = ArrayAdapter.createFromResource(this,
                        R.array.NZR_dal, android.R.layout.simple_spinner_item);

                mNZRFireAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                nzrRangeSpinner = (Spinner) findViewById(R.id.Pr4_NZR_Dal);

                nzrRangeSpinner.setAdapter(mNZRFireAdapter);

                nzrRangeEdit = (EditText) findViewById(R.id.Pr4_nzrdal);

                nzrRangeEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                nzrRangeEdit.setTextColor(Color.BLUE);

                nzrBduInput = (EditText) findViewById(R.id.Pr4_nzrbdu);

                nzrBduInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                nzrBduInput.setTextColor(Color.BLUE);

                nzrMduInput = (EditText) findViewById(R.id.Pr4_nzrmdu);

                nzrMduInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                nzrMduInput.setTextColor(Color.BLUE);

                // The chain runs from the big direction field to the small one, then on to the
                // range field.
                nzrBduInput.addTextChangedListener(new FieldAdvanceWatcher(nzrBduInput, nzrMduInput, 2));

                nzrMduInput.addTextChangedListener(new FieldAdvanceWatcher(nzrMduInput, nzrRangeEdit, 2));

                break;
        }
        // adjustLayoutForPage sizes views bound above, such as burstXEdit and leftSpinner, so it
        // must run after the switch has bound them.
        adjustLayoutForPage(idx);

        // текущая задача для Atlas
        if (mapService == 4) {
            if (atlasMap != null) {
                atlasMap.targetMode = idx;
            }

        }
    }

    /**
     * Applies colorIndex. Value 0 tints the layouts and the target and amendment fields and turns
     * their text blue. Value 1 makes the layouts transparent and the text black but leaves the
     * field backgrounds as they were. Any other value changes only what follows the switch. The
     * result text is red in every case, and the scheme is redrawn with the new scheme number.
     */
    private void applyColors() {
        switch (colorIndex) {
            case 0:
                mainLayout.setBackgroundColor(Color.argb(120, 180, 180, 120));
                scrollView.setBackgroundColor(Color.argb(120, 180, 180, 120));

                trgXEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                trgNumberEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                trgYEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                trgNzEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                trgHEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));

                trgFrontEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));

                trgDepthEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                trgXEdit.setTextColor(Color.BLUE);
                trgYEdit.setTextColor(Color.BLUE);
                trgNzEdit.setTextColor(Color.BLUE);
                trgHEdit.setTextColor(Color.BLUE);
                trgNumberEdit.setTextColor(Color.BLUE);
                trgFrontEdit.setTextColor(Color.BLUE);
                trgDepthEdit.setTextColor(Color.BLUE);

                rangeAmendmentEdit.setTextColor(Color.BLUE);
                directionAmendmentEdit.setTextColor(Color.BLUE);

                rangeAmendmentEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                directionAmendmentEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                break;
            case 1:
                mainLayout.setBackgroundColor(Color.TRANSPARENT);

                scrollView.setBackgroundColor(Color.TRANSPARENT);

                trgXEdit.setTextColor(Color.BLACK);
                trgYEdit.setTextColor(Color.BLACK);
                trgNzEdit.setTextColor(Color.BLACK);
                trgHEdit.setTextColor(Color.BLACK);
                trgNumberEdit.setTextColor(Color.BLACK);
                trgFrontEdit.setTextColor(Color.BLACK);
                trgDepthEdit.setTextColor(Color.BLACK);

                rangeAmendmentEdit.setTextColor(Color.BLACK);
                directionAmendmentEdit.setTextColor(Color.BLACK);
                break;
        }
        fireStateText.setTextColor(Color.RED);

        drawPoints.colorScheme = colorIndex;
        drawPoints.invalidate();
    }

    /**
     * Pushes the current fire position, its main direction, fpDov and the two range marks to the
     * active map back end. The atlas receives only fpDov, as its sector width, before applying its
     * pending target. It runs when a fire position is chosen and during map setup.
     */
    private void submitData() {
        switch (mapService) {
            case 3:
                if (mapBoxFragment != null) {
                    mapBoxFragment.setCurrentPoint(fpName, mainDirection, fpDov,
                            defaultX, defaultY, fpLatitude, fpLongitude);
                    mapBoxFragment.replotCurrent();
                }
                break;

            case 4:
                if (atlasMap != null) {

                    atlasMap.sectorWidth = fpDov;
                    atlasMap.applyPendingTarget();
                }
                break;

            default: // 0-google
                // The Google markers are redrawn only when GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) returns SUCCESS.
                if ((GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)) == ConnectionResult.SUCCESS) {
                    if (mapHelper != null) {
                        mapHelper.setTarget(fpName, mainDirection, fpDov,
                                defaultX, defaultY, fpLatitude, fpLongitude);

                        mapHelper.redrawTarget();
                    }
                }
                break;
        }
    }

    /**
     * Shows the selected knp entry on the active map. For the ProxyMapBox fragment and the Google
     * map, the coordinates are found by scanning the Keep_KNP entries in the preferences for a
     * KNP_NAME equal to the spinner text. The atlas is given only the name and finds the entry
     * itself.
     */
    private void applySelectedPoint () {
        String KNPname = "";
        float Lat = 0.0f, Lng = 0.0f;

        // Only services 3 and 0 run this lookup. For any other value, KNPname stays empty and Lat
        // and Lng stay 0.
        if ((mapService == 3 || mapService == 0) && knpSpinner.getSelectedItemPosition() > 0) {
            KNPname = knpSpinner.getSelectedItem().toString();
            SharedPreferences prefs =
                    appContext.getSharedPreferences(appContext.getResources().
                            getString(R.string.Pref_FileName), MODE_PRIVATE);

            int keepKNP = prefs.getInt("Keep_KNP", 0);

            // поиск координат выбранной точки по имени
            for (int i = 0; i < keepKNP; i++) {
                String name = prefs.getString(String.format("KNP_NAME%d", i), "");

                // The first stored entry with a matching name wins. Without any match, the point
                // stays at 0, 0.
                if (KNPname.equals(name)) {
                    Lat = prefs.getFloat(String.format("Lat_KNP%d", i), 0);
                    Lng = prefs.getFloat(String.format("Lng_KNP%d", i), 0);
                    break;
                }
            }
        }

        // отображ. маркера ПНП (тек. месторасп.):
        switch (mapService) {
            case 3:
                if (mapBoxFragment != null) {
                    if (knpSpinner != null && knpSpinner.getSelectedItemPosition() > 0) {
                        mapBoxFragment.clearKnp(); // убираем предыдущие ПНП
                        mapBoxFragment.addKnp(KNPname, Lat, Lng);
                    }
                }
                break;

            case 4:
                // Atlas:
                if (atlasMap != null) {
                    if (knpSpinner != null && knpSpinner.getSelectedItemPosition() > 0) {
                        atlasMap.loadKnpByName(knpSpinner.getSelectedItem().toString());

                    }
                }
                break;

            default: // 0 google
                if ((GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)) == ConnectionResult.SUCCESS) {
                    if (mapHelper != null) {
                        mapHelper.clearKnpMarkers();
                        mapHelper.addKnpMarker(KNPname, Lat, Lng);
                    }
                }
                break;
        }
    }

    /**
     * Rebuilds the fire lists from the current inputs. Each list below is cleared and then holds
     * exactly one entry. Fields are stored as follows: first coordinate to fireXList, third to
     * fireYList, second to fireNzList.
     */
    private void collectInputs() {
        fireNames.clear();
        // Position 0 means manual entry, so the target gets an empty name; any other position uses
        // the spinner's text.
        if (targetSpinner.getSelectedItemPosition() == 0) {
            fireNames.add("");
        } else {
            fireNames.add(targetSpinner.getSelectedItem().toString());
        }

        fireNumberList.clear();
        fireNumberList.add(trgNumberEdit.getText().toString());

        fireXList.clear();
        fireXList.add(trgXEdit.getText().toString());

        fireYList.clear();
        fireYList.add(trgYEdit.getText().toString());

        fireNzList.clear();
        fireNzList.add(trgNzEdit.getText().toString());

        fireHList.clear();
        fireHList.add(trgHEdit.getText().toString());

        fireFrontList.clear();
        fireFrontList.add(trgFrontEdit.getText().toString());

        fireDepthList.clear();
        fireDepthList.add(trgDepthEdit.getText().toString());

        fireHemiList.clear();
        fireHemiList.add(trgHemiSpinner.getSelectedItemPosition());

        fireLatitudes.clear();
        fireLongitudes.clear();
        // For manual entry the coordinates are worked out from the fields. For a stored point they
        // are copied from pointLatitudes/pointLongitudes/pointImgList.
        if (targetSpinner.getSelectedItemPosition() == 0) {
            // координаты из полей ввода пересчитываются в широту/долготу
            float Lat = 0.0f, Lng = 0.0f;
            // Latitude and longitude are computed only when the zone field has text. For calcMode
            // below 2, GaussKrugerConverter runs with the grid offsets dX and dY, then
            // GaussKrugerInverse runs on its output; calcMode 2 calls NDK_Gate.utmToLatLng
            // instead. Otherwise both stay 0. Non-numeric field text throws NumberFormatException
            // out of this method.
            if (!trgNzEdit.getText().toString().isEmpty() && coordSystem < 2)
            {
                // Only coordSystem 1 sets this flag; coordSystem 0 passes false.
                boolean fx = (coordSystem == 1);
                GaussKrugerConverter conv = new GaussKrugerConverter(
                        trgXEdit.getText().toString().isEmpty() ? 0 : Integer.parseInt(trgXEdit.getText().toString()),
                        trgNzEdit.getText().toString().isEmpty() ? 0 : Integer.parseInt(trgNzEdit.getText().toString()),
                        trgYEdit.getText().toString().isEmpty() ? 0 : Integer.parseInt(trgYEdit.getText().toString()),
                        fx, dX, dY);
                conv.convert();
                GaussKrugerInverse inv = new
                        GaussKrugerInverse(conv.latitude, conv.longitude);
                inv.convert();
                Lat = (float) inv.latitude;
                Lng = (float) inv.longitude;
            } else if (!trgNzEdit.getText().toString().isEmpty() && coordSystem == 2) {
                // The arguments here are X, Y, the zone, then the hemisphere position. The
                // converter above takes them in the order X, zone, Y.
                float[] res = NDK_Gate.utmToLatLng(trgXEdit.getText().toString().isEmpty() ? 0 : Integer.parseInt(trgXEdit.getText().toString()),
                        trgYEdit.getText().toString().isEmpty() ? 0 : Integer.parseInt(trgYEdit.getText().toString()),
                        trgNzEdit.getText().toString().isEmpty() ? 0 : Integer.parseInt(trgNzEdit.getText().toString()), trgHemiSpinner.getSelectedItemPosition());
                Lat = res[0];
                Lng = res[1];
            }
            fireLatitudes.add(Lat);
            fireLongitudes.add(Lng);
            // Hand-typed targets always use image 0.
            fireImgList.add(0);
        } else {
            // Position p maps to stored point p - 1, whose saved latitude, longitude and image are
            // copied unchanged.
            fireLatitudes.add(pointLatitudes.get(targetSpinner.getSelectedItemPosition() - 1));
            fireLongitudes.add(pointLongitudes.get(targetSpinner.getSelectedItemPosition() - 1));
            fireImgList.add(pointImgList.get(targetSpinner.getSelectedItemPosition() - 1));

        }
    }

    /**
     * Shows saveCorrectionsImage, the save icon of the page laid out last, while at least one
     * correction row exists, and hides it when there are none.
     */
    private void updateResultIcon() {
        if ((corrNames == null || corrNames.isEmpty()) && saveCorrectionsImage != null) {
            saveCorrectionsImage.setVisibility(View.INVISIBLE);
        }
        else {
            saveCorrectionsImage.setVisibility(View.VISIBLE);
        }
    }
    public int mapTypeIndex;
    public boolean showTrgSizes;
    public boolean showTrgNumbers;
    TextView dalMinText;
    public TextView atlasInfoText;
    ArrayList<String> fpNzValues;
    ArrayList<String> fpYValues;
    EditText rangeEdit;
    public ArrayList<String> fpDovValues;
    ImageView iconView;
    public int calcMode;
    EditText commentEdit;
    boolean dataChanged;
    int bduIndex;
    ArrayList<String> pointXList = null;
    ArrayList<String> pointGList = null;
    ArrayList<String> knpHList = null;

    /**
     * Runs 1500 ms after onCreate from a posted Runnable. It reads the map settings and grid
     * offsets, writes defaultX and defaultY into the two range labels, rebuilds the fire lists
     * from the current target and loads the front-line coordinates. It then sets up whichever back
     * end mapService names and finally shows the selected knp entry. Each branch uses views or a
     * fragment that onCreate inflated for the same mapService value.
     */
    private void loadPreferencesAndMap() {
        // считываем сохраненные настройки для выбора карт
        SharedPreferences mPrefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        mapGrid = mPrefs.getInt("MapGrid", 0);
        showTrgSizes = mPrefs.getBoolean("ShowTrgSize", false); // false - по умолчанию
        showTrgNumbers = mPrefs.getBoolean("ShowTrgNum", false);
        mapService = mPrefs.getInt("MapService", 0);
        mapGrid = mPrefs.getInt("MapGrid", 0);

        mapTypeIndex = mPrefs.getInt(getResources().getString(R.string.MapPref), 0);
        dX = mPrefs.getInt("dX", 0);
        dY = mPrefs.getInt("dY", 0);
        dalText1.setText("");
        dalMinText.setText("");
        dalText1.setTextColor(Color.RED);
        // Each label gets 7% of the screen width, e.g. (int)(1080 * 0.07) = 75 px.
        dalText1.setWidth((int) (screenWidth * 0.07));

        dalMinText.setTextColor(Color.rgb(0xff, 0x00, 0xff));
        dalMinText.setWidth((int) (screenWidth * 0.07));
        dalText1.setText(String.format("%d", defaultX));
        dalMinText.setText(String.format("%d", defaultY));
        // collectInputs runs before the map setup so that entry 0 of the fire lists exists for
        // addTarget below and for the lists handed to the fragment.
        collectInputs();
        // FrLine gives the point count; point i's coordinates are FL_Lat i and FL_Lng i.
        // loadPreferences reads FL_X and FL_Y using the same count.
        for (int i = 0; i < mPrefs.getInt("FrLine", 0); i++) {
            frLineLats.add(mPrefs.getFloat(String.format("FL_Lat%d", i), 0f));
            frLineLngs.add(mPrefs.getFloat(String.format("FL_Lng%d", i), 0f));
        }
        switch (mapService) {
            case 3:
                // Grid offsets reach the fragment only in calcMode 1.
                if (calcMode == 1) mapBoxFragment.setGridOffsets(dX, dY);
                // The fragment is configured first. Then the fire position, the point lists, the
                // route and this activity are handed to it, and only after that is showData
                // called.
                mapBoxFragment.configure(azimuthScale, calcMode, MainActivity.largeScreen, atlasInfoText,
                        showTrgNumbers, false, showTrgSizes, mapGrid, mapTypeIndex);
                submitData();
                mapBoxFragment.setPointLists(fireNames, fireNumberList, fireXList, fireNzList, fireYList,
                        null, null, fireFrontList, fireDepthList, fireLatitudes, fireLongitudes, fireHemiList, fireImgList);
                mapBoxFragment.setRouteCoords(frLineLats, frLineLngs);
                mapBoxFragment.attachTrgFire(this);
                mapBoxFragment.showData();
                // Only the first fire entry becomes the initial target. fireNumberList, fireLatitudes,
                // fireLongitudes, fireImgList, fireFrontList and fireDepthList must each hold at least one
                // entry whenever fireNames does.
                if (fireNames != null && !fireNames.isEmpty()) {
                    mapBoxFragment.addTarget(fireNames.get(0), fireNumberList.get(0),
                            fireLatitudes.get(0), fireLongitudes.get(0), fireImgList.get(0), fireFrontList.get(0), fireDepthList.get(0));
                }

                break;

            case 4:
                // The atlas controller is created only here. atlasMap stays null under the other
                // services, which is why every other use checks it.
                atlasMap = new OfflineMapController(appContext, 4);
                MapView osm = findViewById(R.id.OffAtlasMapView);
                atlasMap.setMapView(osm);

                atlasMap.setInfoView(atlasInfoText, calcMode);
                if (knpSpinner != null && knpSpinner.getSelectedItemPosition() > 0)
                    atlasMap.loadKnpByName(knpSpinner.getSelectedItem().toString());
                atlasMap.infoText = findViewById(R.id.OffAtlas_CurrData);
                // папка атласов: выбранная в настройках либо папка по умолчанию
                String base = MainActivity.offlineMapsPath + "/OffLineMaps";
                String fromPrefs = PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("SelectedAtlasFolder", "");
                if (PreferenceManager.getDefaultSharedPreferences(this).getString("MapFolder", "0").equals("0")
                        || fromPrefs.isEmpty()) {
                    fromPrefs = base;
                }
                atlasMap.setAtlasFolder(fromPrefs);
                String atlasName = PreferenceManager.getDefaultSharedPreferences(this).getString("Atlas", "");
                // An atlas loads only when the Atlas preference names one. The route, target,
                // grid, centring and tap overlay are drawn only if loadAtlas returns true.
                if (!atlasName.isEmpty()) {
                    if (atlasMap.loadAtlas(fromPrefs + "/" + atlasName)) {
                        atlasMap.redrawRoute();
                        atlasMap.applyPendingTarget();
                        atlasMap.refreshAll();
                        atlasMap.drawCenterGrid();
                        atlasMap.centerOnTarget();
                        atlasMap.refreshTapOverlay();
                    }
                }

                // The atlas selector is attached whether or not an atlas was loaded.
                atlasMap.setAtlasSpinner(findViewById(R.id.OffAtlas_SelectMaps));
                break;

            default:
                int googlePlay = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                // Without Play services, a user-recoverable error shows the library's error
                // dialog. mapHelper then stays null, so every later Google branch skips drawing.
                if (googlePlay != ConnectionResult.SUCCESS) {
                    if (GooglePlayServicesUtil.isUserRecoverableError(googlePlay)) {
                        GooglePlayServicesUtil.getErrorDialog(googlePlay, this, 9757)
                                .show();
                    }
                } else {
                    // заведем класс работы с метками
                    mapHelper = new MapMarkers(appContext, 4);
                    // заведем наш класс в фрагмент SupportMapFragment
                    SupportMapFragment mf = (SupportMapFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.map);
                    // The helper gets the fire position, heading, sector, range marks and route
                    // before getMapAsync hands it to the map fragment as the callback for when the
                    // map is ready.
                    mapHelper.loadFromHost();
                    mapHelper.setHeading(mainDirection);
                    mapHelper.setSectorHalfWidth(fpDov);
                    mapHelper.setRange(defaultX, defaultY);
                    mapHelper.setTrack(frLineLats, frLineLngs);
                    mapHelper.setTarget(fpName, mainDirection, fpDov, defaultX, defaultY, fpLatitude, fpLongitude);
                    // загрузим фрагмент
                    mf.getMapAsync(mapHelper);
                }
                break;
        }
        // The knp marker is drawn last, once the chosen back end exists.
        applySelectedPoint();

    }

    // разность направлений с переходом через 0
    static int wrappedDelta(int Kd, int a1, int a2) {
        // Returns the unsigned gap between a1 and a2 on a circle of Kd * 100 units. When the plain
        // difference is at most half a circle, it is used as is; otherwise one of three
        // wrap-around sums is chosen. With Kd 60, both (300, 100) and (100, 300) give 200. Across
        // zero, (100, 5900) gives 100 + 6000 - 5900 = 200, and (5900, 100) gives 100 + 6000 - 5900
        // = 200. The static describeDirection uses it for the magnitude.
        int dA;
        if ((a1 <= a2 || (dA = a1 - a2) > Kd * 50) && (a2 <= a1 || (dA = a2 - a1) > Kd * 50)) {
            if (a1 <= 1500) {
                dA = a1 + Kd * 100 - a2;
            } else if (a2 <= Kd * 25) {
                dA = a2 + Kd * 100 - a1;
            } else {
                dA = a1 + a2 - Kd * 100;
            }
        }
        // A result of magnitude 6000 or more has 6000 taken off.
        return Math.abs(dA) >= 6000 ? dA - 6000 : dA;
    }

    /**
     * Asks before removing the newest correction row: Cancel only closes the dialog, and Delete
     * calls removeLastCorrection. The Pr*_Cancel handlers open it only when there is more than the
     * base row.
     */
    private void confirmDeleteCorrection() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.AreYouSure));
        adb.setMessage(getResources().getString(R.string.LastCorrWillRemove));
        adb.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        adb.setPositiveButton(getResources().getString(R.string.Delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                removeLastCorrection();
            }
        });
        adb.show();
    }

    /**
     * Asks before wiping the task. Clear runs clearCorrections, then blanks both amendment fields
     * and turns preparation mode off. clearCorrections has already saved by then, so PrPD, PrPN
     * and FirePrepMode keep their old stored values until the next saveState, such as the one in
     * onDestroy.
     */
    private void confirmClearTask() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.AreYouSure));
        adb.setMessage(getResources().getString(R.string.TaskDataWillBeRemoved));
        adb.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        adb.setPositiveButton(getResources().getString(R.string.Clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                clearCorrections();
                rangeAmendmentEdit.setText("");
                directionAmendmentEdit.setText("");
                prepSwitch.setChecked(false);
            }
        });
        adb.show();
    }

    // строковое описание направления, доступное и из других классов
    public static String describeDirection(Context appContext, int Kd, int a1, int a2) {
        // Formats the turn from a1 to a2 as the right or left string followed by " bb-ss", where
        // the magnitude from wrappedDelta is split into hundreds and remainder. With Kd 60, (300,
        // 100) gives right " 02-00" and (100, 300) gives left " 02-00". Across zero, (100, 5900)
        // gives right and (5900, 100) left, both " 02-00". A gap of exactly half a circle, e.g.
        // (0, 3000), matches no case and returns "".
        if (a1 == a2) return "00-00";
        int dA = wrappedDelta(Kd, a1, a2);
        if ((a1 >= a2) && (Math.abs(a1 - a2) < Kd * 50)) {
            return appContext.getResources().getString(R.string.right) + String.format(" %02d-%02d", dA / 100, dA % 100);
        }
        if ((a1 <= a2) && (Math.abs(a1 - a2) < Kd * 50)) {
            return appContext.getResources().getString(R.string.left) + String.format(" %02d-%02d", dA / 100, dA % 100);
        }
        if ((a1 <= Kd * 25) && (a2 >= Kd * 75)) {
            return appContext.getResources().getString(R.string.right) + String.format(" %02d-%02d", dA / 100, dA % 100);
        }
        return (a2 <= Kd * 25) && (a1 >= Kd * 75) ? appContext.getResources().getString(R.string.left) + String.format(" %02d-%02d", dA / 100, dA % 100) : "";
    }

    // разность направлений со знаком: вправо положительная, влево отрицательная
    private int signedDirection(int a1, int a2) {
        // Gives the turn from a1 to a2 as a signed number. angleDifference supplies the size, and
        // the same four tests as describeDirection pick the side: right is positive, left
        // negative. With azimuthScale 60, (300, 100) gives 200, (100, 300) gives -200, (100, 5900)
        // gives 200 and (5900, 100) gives -200; angles exactly half a circle apart give 0. The
        // correction handlers pass the base bearing first and the new bearing second.
        int dA = 0;
        if (a1 == a2) return 0;
        int dd = angleDifference(a1, a2);
        if ((a1 >= a2) && (Math.abs(a1 - a2) < azimuthScale * 50))
            dA = dd;
        else if ((a1 <= a2) && (Math.abs(a1 - a2) < azimuthScale * 50))
            dA = -dd;
        else if ((a1 <= azimuthScale * 25) && (a2 >= azimuthScale * 75))
            dA = dd;
        else if ((a2 <= azimuthScale * 25) && (a1 >= azimuthScale * 75))
            dA = -dd;
        return dA;
    }

    // выведем корректно макет экрана в зависимости от
    // текущей ориентации либо портретной либо ландшафтной
    private void adjustLayoutForPage(int pageID) {
        // Portrait means the width is not greater than the height, so a square display counts as
        // portrait.
        boolean portraitEnv = (screenWidth > screenHeight) ? false : true;
        switch (pageID) {

            case 1:
                cancelButton1 = findViewById(R.id.Corr1Cancel);
                calcButton1 = findViewById(R.id.Pr1_CalculatCorr);
                // The cancel and calculate buttons each take half of 92% of the width, e.g. (1080
                // * 0.92) / 2 = 496 px.
                cancelButton1.getLayoutParams().width = (int) ((screenWidth * 0.92) / 2);
                calcButton1.getLayoutParams().width = (int) ((screenWidth * 0.92) / 2);
                // saveCorrectionsImage is re-bound to the save icon of the page being laid out.
                // updateResultIcon and clearCorrections then show or hide that one.
                saveCorrectionsImage = findViewById(R.id.Pr1_img_Write);
                // выставим ширину полей ввода и кнопки
                ViewGroup.LayoutParams params = burstXEdit.getLayoutParams();
                // In portrait, the burst X and Y fields take 30% of the width and the height field
                // 20%. The clear button is narrowed to 45% only on small screens. Landscape uses
                // 22.5%, 15% and 30%.
                if (portraitEnv) { // Portrait
                    params.width = (int) (screenWidth * 0.3);
                    burstYEdit.getLayoutParams().width = (int) (screenWidth * 0.3);
                    burstHEdit.getLayoutParams().width = (int) (screenWidth * 0.20);
                    if (!MainActivity.largeScreen) { // если маленький экран
                        clearButton.getLayoutParams().width = (int) (screenWidth * 0.45);
                    }
                } else { // Landscape
                    params.width = (int) (screenWidth * 0.225);
                    burstYEdit.getLayoutParams().width = (int) (screenWidth * 0.225);
                    burstHEdit.getLayoutParams().width = (int) (screenWidth * 0.1500);
                    clearButton.getLayoutParams().width = (int) (screenWidth * 0.3);
                }
                break;

            case 2:
                cancelButton2 = findViewById(R.id.Corr2Cancel);
                calcButton2 = findViewById(R.id.Pr2_CalculatCorr);
                cancelButton2.getLayoutParams().width = (int) ((screenWidth * 0.92) / 2);
                calcButton2.getLayoutParams().width = (int) ((screenWidth * 0.92) / 2);
                // выставим ширину полей ввода
                params = leftSpinner.getLayoutParams();
                if (portraitEnv) { // Portrait
                    params.width = (int) (screenWidth * 0.5);
                    rightSpinner.getLayoutParams().width = (int) (screenWidth * 0.5);
                    leftDirSpinner.getLayoutParams().width = (int) (screenWidth * 0.25);
                    rightDirSpinner.getLayoutParams().width = (int) (screenWidth * 0.25);
                    burstXEdit.getLayoutParams().width = (int) (screenWidth * 0.3);
                    burstYEdit.getLayoutParams().width = (int) (screenWidth * 0.3);
                    burstHEdit.getLayoutParams().width = (int) (screenWidth * 0.15);
                } else { // Landscape
                    params.width = (int) (screenWidth * 0.4);
                    rightSpinner.getLayoutParams().width = (int) (screenWidth * 0.4);
                    leftDirSpinner.getLayoutParams().width = (int) (screenWidth * 0.3);
                    rightDirSpinner.getLayoutParams().width = (int) (screenWidth * 0.3);
                    burstXEdit.getLayoutParams().width = (int) (screenWidth * 0.2);
                    burstYEdit.getLayoutParams().width = (int) (screenWidth * 0.2);
                    burstHEdit.getLayoutParams().width = (int) (screenWidth * 0.1);
                }
                saveCorrectionsImage = findViewById(R.id.Pr2_img_Write);
                break;

            case 3:
                cancelButton3 = findViewById(R.id.Corr3Cancel);
                calcButton3 = findViewById(R.id.Pr3_CalculatCorr);
                cancelButton3.getLayoutParams().width = (int) ((screenWidth * 0.92) / 2);
                calcButton3.getLayoutParams().width = (int) ((screenWidth * 0.92) / 2);
                saveCorrectionsImage = findViewById(R.id.Pr3_img_Write);
                break;
            case 4:
                cancelButton4 = findViewById(R.id.Corr4Cancel);
                calcButton4 = findViewById(R.id.Pr4_CalculatCorr);
                cancelButton4.getLayoutParams().width = (int) ((screenWidth * 0.92) / 2);
                calcButton4.getLayoutParams().width = (int) ((screenWidth * 0.92) / 2);
                saveCorrectionsImage = findViewById(R.id.Pr4_img_Write);
                break;
        }
        ViewGroup.MarginLayoutParams prepImgParams = (ViewGroup.MarginLayoutParams) saveCorrectionsImage.getLayoutParams();
        // The save icon's right margin is 5% of the width on large portrait screens and 7.5% on
        // small portrait screens and in landscape. On page 2 in portrait, small screens instead
        // get 0 and large ones 5%.
        if (portraitEnv) {
            prepImgParams.rightMargin = (int) (screenWidth * 0.05);
            if (!MainActivity.largeScreen) prepImgParams.rightMargin = (int) (screenWidth * 0.0750);
            if ((pageID == 2) && (!MainActivity.largeScreen)) prepImgParams.rightMargin = 0;
            if ((pageID == 2) && MainActivity.largeScreen) prepImgParams.rightMargin = (int) (screenWidth * 0.05);
        } else {
            prepImgParams.rightMargin = (int) (screenWidth * 0.0750);
        }
        saveCorrectionsImage.setLayoutParams(prepImgParams);
        // Clicks on every page's save icon go to onClick, which treats all four ids the same way.
        saveCorrectionsImage.setOnClickListener(this);
        flipper.requestLayout();
    }

    /**
     * Stores the display size in pixels. It is read once in onCreate, and every width set later is
     * a fraction of these values.
     */
    private void readScreenSize() {
        // определяем размеры устройства
        Point size = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    // считаем коррекцию для разных случаев ввода
    private int computeCorrectionOffset(int inputMode, int correctionValue) {
        // Mode 0 sums the base distance minus each later corrRanges entry. For example, [5000,
        // 5200, 4900] gives (5000 - 5200) + (5000 - 4900) = -100. Mode 1 adds the signed turns
        // from angleList entry 0 to each later entry, then correctionValue and entry 0 itself, and
        // wraps the total into 0 to 100 * azimuthScale. With 60, [5900, 100] and 0 give 200 + 0 +
        // 5900 = 6100, which wraps to 100. Any other mode returns 0.
        int offset = 0;
        if (inputMode == 0) {
            for (int c = 1; c < corrRanges.size(); c++) {
                offset += corrRanges.get(0) - corrRanges.get(c);
            }
        }
        if (inputMode == 1) {
            for (int c = 1; c < angleList.size(); c++) {
                offset += computeAngleDelta(angleList.get(0), angleList.get(c), azimuthScale);
            }
            offset += correctionValue;
            offset += angleList.get(0);
            // приводим результат к диапазону 0 .. 100 * azimuthScale
            if (offset >= 100 * azimuthScale) offset -= 100 * azimuthScale;
            if (offset < 0) offset += 100 * azimuthScale;
        }
        return offset;
    }

    /**
     * Creates the point, knp, draw and fire-position lists. These fields start as null, so
     * onCreate calls this before loadPreferences fills them and before refreshPoints draws from
     * them. The correction and fire lists come from initCorrectionLists and initGroupLists
     * instead.
     */
    private void initLists() {
        pointNames = new ArrayList<>();
        pointXList = new ArrayList<>();
        pointNzList = new ArrayList<>();
        pointYList = new ArrayList<>();
        pointHList = new ArrayList<>();
        pointFList = new ArrayList<>();
        pointGList = new ArrayList<>();
        planNames = new ArrayList<>();
        pointLongitudes = new ArrayList<>();
        pointLatitudes = new ArrayList<>();
        pointHemi = new ArrayList<>();
        pointImgList = new ArrayList<>();
        knpList = new ArrayList<String>();
        knpXList = new ArrayList<>();
        knpYList = new ArrayList<>();
        knpNzList = new ArrayList<>();
        knpHList = new ArrayList<>();
        knpHemiList = new ArrayList<>();
        drawTargetXs = new ArrayList<>();
        fpCodeList = new ArrayList<>();
        drawTargetYs = new ArrayList<>();
        drawTargetCodes = new ArrayList<>();
        drawPointXs = new ArrayList<>();
        radioCodes = new ArrayList<>();
        drawPointYs = new ArrayList<>();
        drawPointLabels = new ArrayList<>();
        frLineX = new ArrayList<>();
        frLineY = new ArrayList<>();
        frLineX.clear();
        frLineY.clear();
        fpNameList = new ArrayList<>();
        fpOnValues = new ArrayList<>();
        fpXValues = new ArrayList<>();
        fpNzValues = new ArrayList<>();
        fpYValues = new ArrayList<>();
        fpHemiList = new ArrayList<>();
        fpHList = new ArrayList<>();
        fpGunsList = new ArrayList<>();
        fpFList = new ArrayList<>();
        fpTzValues = new ArrayList<>();
        fpDvList = new ArrayList<>();
        fpDovValues = new ArrayList<>();
        fpLatList = new ArrayList<>();
        fpLngList = new ArrayList<>();
        fpArtList = new ArrayList<>();
        fpOtnList = new ArrayList<>();
        frLineLngs = new ArrayList<>();
    }

    /**
     * Creates the seven parallel correction lists. onCreate afterwards builds the adapter from
     * four of them. Elsewhere the class only clears and appends to these objects and never
     * reassigns them.
     */
    private void initCorrectionLists() {
        corrNames = new ArrayList<>();
        corrValues = new ArrayList<>();
        corrUnits = new ArrayList<>();
        corrNotes = new ArrayList<>();
        corrRanges = new ArrayList<>();
        angleList = new ArrayList<>();
        corrDirections = new ArrayList<>();
        corrNames.clear();
        corrValues.clear();
        corrUnits.clear();
        corrNotes.clear();
        corrRanges.clear();
        angleList.clear();
        corrDirections.clear();
    }


    public int fpHemiIndex;
    Spinner declinationSpinner;

    boolean flagS;
    int fpOtnIndex = -1;
    public int currentPage;
    LinearLayout contentLayout, panelLayout;
    EditText auxEdit;

    /**
     * Replaces every group, fire and front-line lat/lng list with a new empty one. These fields start
     * as null, so this must run before anything adds to them.
     */
    private void initGroupLists() {
        // onCreate calls this after setCurrFireTrgData and before the delayed
        // loadPreferencesAndMap. That method then fills these lists through collectInputs and its
        // FrLine loop.
        fireHList     = new ArrayList<>();
        fireFrontList  = new ArrayList<>();
        fireDepthList  = new ArrayList<>();
        fireNames  = new ArrayList<>();
        fireNumberList = new ArrayList<>();
        fireXList  = new ArrayList<>();
        fireNzList  = new ArrayList<>();
        fireYList  = new ArrayList<>();
        fireLatitudes  = new ArrayList<>();
        fireLongitudes = new ArrayList<>();
        fireHemiList  = new ArrayList<>();
        fireImgList  = new ArrayList<>();
        frLineLats  = new ArrayList<>();
        frLineLngs = new ArrayList<>();
    }
    /**
     * Builds the measuring dialog for the selected knp entry. It has a direction row of two
     * two-digit fields, a site-angle row of a signed two-digit field and a two-digit field, and a
     * distance row of up to five digits. The distance row also has a button that opens
     * RangeByOpticDialog on the distance field. Calculate passes the five fields to calculateFire
     * and closes the dialog only when that returns true. The title shows the selected knp name, so
     * callers open it only for positions above 0.
     */
    void showDistanceDialog(int step) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.meas_from) + "  "
                + knpSpinner.getSelectedItem().toString());

        LinearLayout mainDialogLayout = new LinearLayout(this);
        mainDialogLayout.setOrientation(LinearLayout.VERTICAL);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int dialogWidth  = size.x;
        int dialogHeight = size.y;

        // Labels take 40% of the width in portrait and 20% in landscape, e.g. 432 px on a 1080 px
        // portrait screen.
        double spinnerWrapScale;
        if (dialogWidth < dialogHeight)
            spinnerWrapScale = 0.40;
        else
            spinnerWrapScale = 0.20;

        // Строка с направлением

        LinearLayout landAz = new LinearLayout(this);
        landAz.setOrientation(LinearLayout.HORIZONTAL);

        TextView labelAz = new TextView(this);
        labelAz.setText(getResources().getString(R.string.direction));
        int spinnerWrap = (int) (dialogWidth * spinnerWrapScale);
        labelAz.setWidth(spinnerWrap);
        labelAz.setGravity(Gravity.CENTER);

        TextView labelAzDelta = new TextView(this);
        labelAzDelta.setText(" - ");

        directionBduInput = new EditText(this);
        directionBduInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        directionBduInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        directionBduInput.setBackgroundColor (Color.rgb(245, 255, 255));
        directionBduInput.setWidth((int)(dialogWidth * 0.15));
        directionBduInput.setGravity(Gravity.CENTER);

        directionMduInput = new EditText(this);
        directionMduInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        directionMduInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        directionMduInput.setBackgroundColor (Color.rgb(245, 255, 255));
        directionMduInput.setWidth((int)(dialogWidth * 0.15));
        directionMduInput.setGravity(Gravity.CENTER);

        landAz.addView(labelAz);
        landAz.addView(directionBduInput);
        landAz.addView(labelAzDelta);
        landAz.addView(directionMduInput);

        LinearLayout landWL = new LinearLayout(this);
        landWL.setOrientation(LinearLayout.HORIZONTAL);

        TextView landLabelDelta = new TextView(this);
        landLabelDelta.setText(" - ");
        TextView labelLat = new TextView(this);
        labelLat.setText(getResources().getString(R.string.lab_UM));
        labelLat.setWidth((int)(dialogWidth * ((dialogWidth < dialogHeight) ? 0.40 : 0.20)));
        labelLat.setGravity(Gravity.CENTER);

        siteBduInput = new EditText(this);
        // Only the big site-angle field accepts a sign, so a minus is typed there. calculateFire
        // applies that sign to both parts.
        siteBduInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        siteBduInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        siteBduInput.setBackgroundColor (Color.rgb(245, 255, 255));
        siteBduInput.setWidth((int)(dialogWidth * 0.15));
        siteBduInput.setGravity(Gravity.CENTER);

        siteMduInput = new EditText(this);
        siteMduInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        siteMduInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        siteMduInput.setBackgroundColor (Color.rgb(245, 255, 255));

        siteMduInput.setWidth((int)(dialogWidth * 0.15));
        siteMduInput.setGravity(Gravity.CENTER);

        landWL.addView(labelLat);
        landWL.addView(siteBduInput);
        landWL.addView(landLabelDelta);
        landWL.addView(siteMduInput);
        final LinearLayout.LayoutParams fpParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fpParams.setMargins(0, 3, 0, 0);
        landWL.setLayoutParams(fpParams);

        // Строка с дистанцией

        LinearLayout landRange = new LinearLayout(this);
        landRange.setOrientation(LinearLayout.HORIZONTAL);
        final LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        landRange.setLayoutParams(fpParams);

        TextView labelDistance = new TextView(this);
        labelDistance.setText(getResources().getString(R.string.distanse));
        labelDistance.setWidth((int)(dialogWidth * ((dialogWidth < dialogHeight) ? 0.40 : 0.20)));// set textview width
        labelDistance.setGravity(Gravity.CENTER);

        distanceInput = new EditText(this);
        distanceInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        distanceInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
        distanceInput.setBackgroundColor (Color.rgb(245, 255, 255));
        distanceInput.setWidth((int)(dialogWidth * 0.25));
        distanceInput.setGravity(Gravity.CENTER);

        landRange.addView(labelDistance);
        landRange.addView(distanceInput);

        ImageView opticButtonV = new ImageView(this);
        landRange.addView(opticButtonV);
        opticButtonV.setBackground(getResources().getDrawable(R.drawable.dark_button));
        Bitmap sightBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.sight);
        sightBitmap = Bitmap.createScaledBitmap(sightBitmap, 70, 70, true);
        opticButtonV.setImageBitmap(sightBitmap);
        final LinearLayout.LayoutParams paramButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramButton.setMargins(50, 10, 0, 0);
        opticButtonV.setLayoutParams(paramButton);

        opticButtonV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View lV) {
                // The optic dialog receives distanceInput and azimuthScale, together with the
                // screen size stored in MainActivity.
                RangeByOpticDialog lDlg = new RangeByOpticDialog(appContext, MainActivity.screenWidth, MainActivity.screenHeight, distanceInput, azimuthScale);
                lDlg.showRangeDialog();
            }
        });

        mainDialogLayout.addView(landAz);
        mainDialogLayout.addView(landWL);
        mainDialogLayout.addView(landRange);

        mainDialogLayout.setLayoutParams(new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        builder.setView(mainDialogLayout);

        // Переход к следующему полю по мере ввода
        directionBduInput.addTextChangedListener(new FieldAdvanceWatcher(directionBduInput, directionMduInput));
        directionMduInput.addTextChangedListener(new FieldAdvanceWatcher(directionMduInput, siteBduInput));
        siteBduInput.addTextChangedListener(new FieldAdvanceWatcher(siteBduInput, siteMduInput));
        siteMduInput.addTextChangedListener(new FieldAdvanceWatcher(siteMduInput, distanceInput));

        // The dialog content gets 90% of the screen width.
        int dWidth = (int) (dialogWidth * 0.9);
        mainDialogLayout.getLayoutParams().width = dWidth;

        builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // This empty listener only makes the builder create a Calculate button. The handler that
        // does the work is attached after show.
        builder.setPositiveButton(getResources().getString(R.string.Calculate), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog ad = builder.create();
        ad.show();

        // Диалог закрывается только после успешного расчёта
        // getButton only returns the button after show(), so this must stay after ad.show().
        Button calcButton = ad.getButton(AlertDialog.BUTTON_POSITIVE);
        // A listener set directly on the button replaces the dialog's own click handling, which
        // would otherwise dismiss the dialog on every press.
        calcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View lV) {
                if (calculateFire(distanceInput, directionBduInput, directionMduInput, siteBduInput, siteMduInput))
                    ad.dismiss();
            }
        });

    }

    /**
     * Fills the shell, fuze, charge and mode spinners from string arrays, with this activity as
     * the listener for each. Choosing a shell later makes onItemSelected replace the charge
     * spinner's adapter and force some fuze choices. This must run before setCurrFireTrgData
     * restores their positions.
     */
    private void initSpinners() {
        snarSpinner = findViewById(R.id.Sel_Snar);
        vzrSpinner = findViewById(R.id.Sel_Vzr);
        zarSpinner = findViewById(R.id.Sel_Zar);
        vsSpinner = findViewById(R.id.Sel_Vid);
        ArrayAdapter<CharSequence> spinAdapter = ArrayAdapter.createFromResource(this, R.array.Snarad,
                android.R.layout.simple_spinner_item);
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        snarSpinner.setAdapter(spinAdapter);
        snarSpinner.setOnItemSelectedListener(this);
        spinAdapter = ArrayAdapter.createFromResource(this, R.array.Fuze,
                android.R.layout.simple_spinner_item);
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vzrSpinner.setAdapter(spinAdapter);
        vzrSpinner.setOnItemSelectedListener(this);
        spinAdapter = ArrayAdapter.createFromResource(this, R.array.Zarad,
                android.R.layout.simple_spinner_item);
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zarSpinner.setAdapter(spinAdapter);
        zarSpinner.setOnItemSelectedListener(this);
        spinAdapter = ArrayAdapter.createFromResource(this, R.array.VidStrel,
                android.R.layout.simple_spinner_item);
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vsSpinner.setAdapter(spinAdapter);
        vsSpinner.setOnItemSelectedListener(this);
    }

    EditText distanceInput;
    /**
     * Writes the coordinates computed by calculateFire. countedField 1 writes them into the target
     * fields, and countedField 2 into the page 1 burst fields, but only while page 1 is current;
     * any other combination writes nothing. hemiIndex selects the matching position in the
     * hemisphere spinner.
     */
    void fillFields(int countedField, String xCoord, String nzCoord, String yCoord, String hCoord, int hemiIndex){
        if (countedField == 1){
            trgXEdit.setText(xCoord);
            trgNzEdit.setText(nzCoord);
            trgYEdit.setText(yCoord);
            trgHEdit.setText(hCoord);
            trgHemiSpinner.setSelection(hemiIndex);
        }
        if ((countedField == 2) && (currentPage == 1)){
            burstXEdit.setText(xCoord);
            burstNzEdit.setText(nzCoord);
            burstYEdit.setText(yCoord);
            burstHEdit.setText(hCoord);
            burstHemiSpinner.setSelection(hemiIndex);
        }
    }

    /**
     * Opens the measuring dialog from the target panel with fireStep 1, so its result fills the
     * target fields. With knp position 0, where nothing is chosen, it does nothing.
     */
    public void FireTask_pgz(View v){
        switch (knpSpinner.getSelectedItemPosition()) {
            case 0: {
                return;
            }
            default: {
                fireStep = 1;
                showDistanceDialog(fireStep);
                break;
            }
        }
    }

    /**
     * Reads the coordinate system, angle scale and colour. It then refills the stored points into
     * sLeft (targetSpinner in onCreate) and the knp entries into sRight (knpSpinner). After that
     * it loads the current fire position, the meteo values, the front-line points and up to 40
     * fire-position records into fpSpinner. Any exception shows a Toast and skips every step after
     * the failing one.
     */
    void loadPreferences(Spinner sLeft, Spinner sRight)
    {
        SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
        this.prefs = preferences;
        // SysKrd defaults to 1. calcMode and coordSystem hold the same value, and 2 switches the
        // label and the coordinate formats to UTM.
        calcMode = preferences.getInt("SysKrd", 1);    // Система координат
        coordSystem = calcMode;
        String s1 = getResources().getString(R.string.SK42_short);
        if (calcMode == 2)
            s1 = getResources().getString(R.string.UTM);
        bduIndex = this.prefs.getInt(getResources().getString(R.string.PrefBDU), 1);
        // PrefBDU 1 selects 60; any other value selects 64.
        if (bduIndex == 1) {
            azimuthScale = 60;
            detailText.setText( s1 + "  " + getResources().getString(R.string.Mil6000));
        }
        else {
            azimuthScale = 64;
            detailText.setText( s1 + "  " + getResources().getString(R.string.Mil6400));
        }

        colorIndex = this.prefs.getInt(getResources().getString(R.string.PrefColor), 0);

        // Clearing first keeps a reload from duplicating entries.
        clearPointLists();
        try{
            // pointNames starts with a header, so stored point i is at spinner position i + 1 but
            // at index i in planNames and the other point lists. onItemSelected and collectInputs
            // subtract 1 to match.
            pointNames.add(getString(R.string.lab_trg2));
            int pointsPref = this.prefs.getInt(getResources().getString(R.string.Points), 0);
            for (int i = 0; i < pointsPref; i++)
            {
                planNames.add(prefs.getString(String.format("N%d", i), ""));
                // Each label is N, a space, then Name; N "12" and Name "A" give "12 A".
                String s2 = prefs.getString(String.format("N%d", i), "") + " ";
                s2 += prefs.getString(String.format("Name%d", i), "");
                pointNames.add(s2);
                pointXList.add(prefs.getString(String.format("X%d", i), ""));
                pointNzList.add(prefs.getString(String.format("Z%d", i), ""));
                pointYList.add(prefs.getString(String.format("Y%d", i), ""));
                pointHList.add(prefs.getString(String.format("H%d", i), ""));
                pointFList.add(prefs.getString(String.format("F%d", i), ""));
                pointGList.add(prefs.getString(String.format("G%d", i), ""));
                pointImgList.add(this.prefs.getInt(String.format("Img%d", i), 0));
                pointHemi.add(this.prefs.getInt(String.format("Hemi%d", i), 0));
                pointLatitudes.add(this.prefs.getFloat(String.format("Lat%d", i), 0.0f));
                pointLongitudes.add(this.prefs.getFloat(String.format("Lng%d", i), 0.0f));
            }
            ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, pointNames);
            sLeft.setAdapter(aa);
            sLeft.setOnItemSelectedListener(this);
            // With only the header entry, there is nothing to pick, so the spinner is disabled.
            if (pointNames.size() == 1) sLeft.setEnabled(false);

            // -1 stands for "no main direction" when FP_ON is empty. Any other non-numeric text
            // throws into the catch below.
            this.mainDirection = -1;
            if (this.prefs.getString("FP_ON", "").length() > 0)
                this.mainDirection = Integer.parseInt(this.prefs.getString("FP_ON", ""));
            fpArtMode = this.prefs.getInt("FP_Art", 0);
            fpOtnIndex = this.prefs.getInt("FP_OTN", -1);

            // knpList starts with a header entry, so KNP record i sits at spinner position i + 1
            // but at index i in knpXList, knpNzList, knpYList, knpHList and knpHemiList.
            knpList.add(getString(R.string.OCP));
            int countKeep = this.prefs.getInt("Keep_KNP", 0);
            for (int i = 0; i < countKeep; i++)
            {
                knpList.add(prefs.getString(String.format("KNP_NAME%d", i), ""));
                knpXList.add(prefs.getString(String.format("KNP_X%d", i), ""));
                knpNzList.add(prefs.getString(String.format("KNP_Z%d", i), ""));
                knpYList.add(prefs.getString(String.format("KNP_Y%d", i), ""));
                knpHList.add(prefs.getString(String.format("KNP_H%d", i), ""));
                knpHemiList.add(this.prefs.getInt(String.format("KNP_Hemi%d", i), 0));
            }
            ArrayAdapter<String> aa2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, knpList);
            sRight.setAdapter(aa2);
            sRight.setOnItemSelectedListener(this);
            if (knpList.size() == 1) sRight.setEnabled(false);

            // The whole group is read only when FP_X is non-empty. Otherwise these fields,
            // fpHemiIndex, fpName and fpDov keep their current values.
            if (this.prefs.getString("FP_X", "").length() > 0){
                fpXString = this.prefs.getString("FP_X", "");
                fpNzString = this.prefs.getString("FP_NZ", "");
                fpYString = this.prefs.getString("FP_Y", "");
                fpHString   = this.prefs.getString("FP_H", "");
                fpFrontString = this.prefs.getString("FP_F", "");
                fpGunsString = this.prefs.getString("FP_CANONES", "");
                fpHemiIndex  = this.prefs.getInt("FP_Hemi", 0);

                fpName = prefs.getString("FP_NAME","");

                String tmp = prefs.getString("FP_DOV", "");
                if (tmp.trim().length() > 0)
                    fpDov = Integer.parseInt(tmp);
            }
            // FP_TZ and FP_OTKLV are read whether or not FP_X is set.
            fpTzString = prefs.getString("FP_TZ", "");
            fpOtkl = prefs.getString("FP_OTKLV","");

            // loadMeteoBulletin reads this.prefs, which was assigned at the top of this method. It
            // also sets fpLatitude and fpLongitude.
            loadMeteoBulletin();

            // The front-line X and Y strings are FL_X i and FL_Y i, for FrLine points.
            int keepAzimuts = this.prefs.getInt("FrLine", 0);
            for (int i = 0; i < keepAzimuts; i++){
                frLineX.add(prefs.getString(String.format("FL_X%d", i), ""));
                frLineY.add(prefs.getString(String.format("FL_Y%d", i), ""));
            }

            // Загружается не более 40 записей
            int pCount = this.prefs.getInt("Keep_FP", 0);
            if (pCount > 40) pCount = 40;
            for (int i = 0; i < pCount; i++)
            {
                // Record i's fields are appended to each fire-position list in the same order.
                // Index i in every list, and spinner position i (which has no header), all refer
                // to record i.
                fpNameList.add(prefs.getString(String.format("FP_Name%d", i), ""));
                fpXValues.add(prefs.getString(String.format("FP_X%d", i), ""));
                fpNzValues.add(prefs.getString(String.format("FP_Z%d", i), ""));
                fpYValues.add(prefs.getString(String.format("FP_Y%d", i), ""));

                fpHemiList.add(this.prefs.getInt(String.format("FP_Hemi%d", i), 0));
                fpHList.add(prefs.getString(String.format("FP_H%d", i), ""));
                fpFList.add(prefs.getString(String.format("FP_F%d", i), ""));
                fpOnValues.add(prefs.getString(String.format("FP_ON%d", i), ""));
                fpGunsList.add(prefs.getString(String.format("FP_Guns%d", i), ""));
                fpTzValues.add(prefs.getString(String.format("FP_TZ%d", i), ""));
                fpDvList.add(prefs.getString(String.format("FP_dV%d", i), ""));

                // fpDovValues receives the FP_Dov%d values, one per record, in step with
                // fpNameList.
                fpDovValues.add(prefs.getString(String.format("FP_Dov%d", i), ""));

                fpLatList.add(this.prefs.getFloat(String.format("FP_Lat%d", i), 0.0f));
                fpLngList.add(this.prefs.getFloat(String.format("FP_Lng%d", i), 0.0f));
                fpOtnList.add(this.prefs.getInt(String.format("FP_OTN%d", i), -1));
                fpArtList.add(this.prefs.getInt(String.format("FP_Art%d", i), 0));
            }
            ArrayAdapter<String> aa4 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, fpNameList);
            // No item listener is set here, because onCreate attached this activity to fpSpinner
            // before calling this method.
            fpSpinner.setAdapter(aa4);

        }catch (Exception e){
            Toast.makeText(MainTrgFire.this, "Err. BadData - ClearCash  " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }
    public String fpNzString;
    TextView hintLabel;
    public String fpGunsString;
    public String fpFrontString;
    float downX;
    ImageView resultIcon;

    ArrayList<String> pointLabels = null;
    ArrayList<Float> floatValues = null;
    String lastResult = "";
    EditText angleEdit1;


    /**
     * Validates the inputs, gets distance and bearing from the fire position to the target with
     * CoordinateConverter, then solves with FireCalculation. The result text is built in fireResultText
     * and shown in fireStateText. Any exception, including NumberFormatException from the numeric
     * fields, ends here as a short Toast prefixed "Fire: ".
     */
    public void Fire_Calculate(View view)
    {

        fireStateText.setText("");
        lastGoniometer = -10000;     // Goniometer
        azOtn          = -1;            // Оtn

        radioSendSpinner.setVisibility(View.GONE);
        iadlSendSpinner.setVisibility(View.GONE);

        // clearCorrections saves an empty task before any validation. A failed check below
        // therefore leaves the task cleared both on screen and in the preferences.
        clearCorrections();

        hideKeyboard();

        try {
        //   Проверки: введеные данные
        if (fpXString.equals("") || fpYString.equals("")) {
            fireStateText.setText(getResources().getString(R.string.noFP_data));
            return;
        }
        if (trgXEdit.getText().toString().trim().length() == 0 || trgYEdit.getText().toString().trim().length() == 0) {
            fireStateText.setText(getResources().getString(R.string.noTrg_data));
            return;
        }
        if (prepSwitch.isChecked() && rangeAmendmentEdit.getText().toString().trim().isEmpty()  &&
                directionAmendmentEdit.getText().toString().trim().isEmpty()) {
            fireStateText.setText(getResources().getString(R.string.NoTargetedAmendments));
            return;
        }
        if (prepSwitch.isChecked() && zarSpinner.getSelectedItemPosition() == 0) {
            fireStateText.setText(getResources().getString(R.string.SelectCharge));
            return;
        }

//    CALCULATIONS  ---------------------------------------------------------------------------------------

        fireResultText = "";
        // Point 1 is the fire position and point 2 the target. Each uses its own hemisphere index,
        // and datumC carries calcMode.
        CoordinateConverter converter = new CoordinateConverter();
        converter.format = azimuthScale;
        converter.x1Input      = fpXString;
        converter.nz1Input  = fpNzString;
        converter.y1Input      = fpYString;
        converter.height1Input      = fpHString;
        converter.x2Input      = trgXEdit.getText().toString().trim();
        converter.nz2Input  = trgNzEdit.getText().toString().trim();
        converter.y2Input      = trgYEdit.getText().toString().trim();
        converter.height2Input      = trgHEdit.getText().toString().trim();
        converter.datumA     = fpHemiIndex;
        converter.datumB = trgHemiSpinner.getSelectedItemPosition();
        converter.datumC     = calcMode;

        fireResultText = "";
        int errorCode = converter.parseAndCompute();    // non-zero is a position in FaultCod, counted from 1
        if (errorCode != 0) {
            String[] srErr = getResources().getStringArray(R.array.FaultCod);
            // An errorCode past the end of FaultCod shows no text but still returns.
            if (errorCode <= srErr.length)
            fireStateText.setText(srErr[errorCode - 1]);
            return;
        }

//   CALCULATIONS into result screen  --------------------------------------------------------------------

        corrNames.clear();
        corrValues.clear();
        corrNotes.clear();
        corrUnits.clear();
        corrRanges.clear();
        angleList.clear();
        corrDirections.clear();
        fireStateText.setText("");
        iadlSendSpinner.setVisibility(View.GONE);
        radioSendSpinner.setVisibility(View.GONE);

        // The meteo lists and values, fpTzString and fpOtkl go in through the constructor. The
        // shell, fuze, charge and mode settings are spinner positions.
        FireCalculation fireCalculation = new FireCalculation(this, meteoTT, meteoYY, meteoSS, meteoPPP, meteoTTT, fpTzString, fpOtkl);
        fireCalculation.fuzeType = vzrSpinner.getSelectedItemPosition();
        fireCalculation.shellType = snarSpinner.getSelectedItemPosition();
        fireCalculation.chargeType = zarSpinner.getSelectedItemPosition();
        fireCalculation.fireMode = vsSpinner.getSelectedItemPosition();

        fireCalculation.distance           = converter.distanceCode;
        fireCalculation.targetAzimuth            = converter.bearingCode;
        fireCalculation.fpH         = converter.height1;
        fireCalculation.fpX       = converter.x1;
        fireCalculation.fpZ     = converter.nz1;
        fireCalculation.fpY = converter.y1;
        fireCalculation.targetH       = converter.height2;
        fireCalculation.slopeAngle        = converter.siteAngle;
        fireCalculation.shock              = shockCheck.isChecked();

        fireCalculation.preparation = prepSwitch.isChecked();
        // The amendments are read only in preparation mode. Integer.parseInt throws on non-numeric
        // text, and that lands in the catch at the end.
        if (fireCalculation.preparation) {
            if (!rangeAmendmentEdit.getText().toString().trim().isEmpty())
                fireCalculation.rangeAmendment = Integer.parseInt(rangeAmendmentEdit.getText().toString().trim());
            if (!directionAmendmentEdit.getText().toString().trim().isEmpty())
                fireCalculation.directionAmendment = Integer.parseInt(directionAmendmentEdit.getText().toString().trim());

        }
        fireCalculation.activity = this;
        fireCalculation.latitude = fpLatitude;

        String[] strErr = null;
        // An error shows its ErrRU text and stops. Two cases continue instead: WARN_FUZE_TIME, and
        // a code past the end of the array. On this path strErr stays set, and the warning line
        // added further down reads from it.
        if (fireCalculation.calculate() > 0) {                    //  -------  ERROR -------------------------
            strErr = getResources().getStringArray(R.array.ErrRU);
            if (fireCalculation.errorCode <= strErr.length && fireCalculation.errorCode != FireCalculation.WARN_FUZE_TIME) {
                fireStateText.setText(strErr[fireCalculation.errorCode - 1]);
                return;
            }
        }

//  SHOW RESULT
        if (!addedFireText.isEmpty())
            setTitle(getString(R.string.lab_trg5) + " (" + addedFireText + "): " + fpName);
        else
            setTitle(getString(R.string.lab_trg5) + ":  " + fpName);

        // resultIcon opens showInfoDialog, which displays lastResult.
        lastResult = fireCalculation.summary;
        resultIcon.setVisibility(View.VISIBLE);
        if (isFlipped)
            saveResultImage.setVisibility(View.VISIBLE);
        // The send spinners appear only when MainActivity reports the matching link as available.
        if (MainActivity.iadlAvailable)
            iadlSendSpinner.setVisibility(View.VISIBLE);
        if (MainActivity.radioEnabled){
            radioSendSpinner.setVisibility(View.VISIBLE);
        }


//    charge and sight
        if (fireCalculation.shock) shockCheck.setChecked(true);
        // The charge spinner is moved to fireCalculation.chargeType as it stands after calculate,
        // and the shock box is checked when the result has shock set.
        zarSpinner.setSelection(fireCalculation.chargeType);

        fireResultText = fireResultText + getResources().getString(R.string.Charge) + " " +
                fireCalculation.chargeName + " " + getResources().getString(R.string.Pric) + String.format(" %d", fireCalculation.sight);

        // Fuze position 9 adds a new line with the time and the Tlcl text. Position 8 adds the
        // time on the same line. Any other fuze adds its setting only when that setting is
        // positive.
        if (fireCalculation.fuzeType == 9) {
            fireResultText = fireResultText + System.getProperty("line.separator") + String.format("N: %.1f ", fireCalculation.fuzeTime) +
                    String.format(getResources().getString(R.string.Tlcl), fireCalculation.tlclValue);
        } else if (fireCalculation.fuzeType == 8)
            fireResultText = fireResultText + String.format("  N: %.1f", fireCalculation.fuzeTime);
        else if (fireCalculation.fuzeSetting > 0)
            fireResultText = fireResultText + String.format("   N: %d", fireCalculation.fuzeSetting);

//    direction
        fireResultText = fireResultText + System.getProperty("line.separator");
        if (mainDirection >= 0) {
            // mainDirection * 100 puts the main direction into bearing units. With main direction
            // 30 and a bearing plus deltaAz of 3200, the call compares 3200 with 3000 and gives
            // right " 02-00".
            fireResultText = fireResultText + getResources().getString(R.string.ON) + ", " + describeDirection(converter.bearingCode + fireCalculation.deltaAz, mainDirection * 100);
            if (fpArtMode == 1 && fpOtnIndex >= 0) {
                // Reference direction in hundredths: mainDirection*100 plus half a circle minus
                // fpOtnIndex, wrapped once into [0, azimuthScale*100). With azimuthScale 60 the
                // half circle is 30*100 = 3000, because azimuthScale/2 is integer division.
                // mainDirection 40 and fpOtnIndex 200 give 4000+3000-200 = 6800, which wraps to 800.
                azOtn = mainDirection * 100 + azimuthScale / 2 * 100 - fpOtnIndex;
                if (azOtn >= azimuthScale * 100)
                    azOtn = azOtn - azimuthScale * 100;
                lastGoniometer = Fireposition.angleBetween(converter.bearingCode + fireCalculation.deltaAz, azOtn, azimuthScale);   // Goniometer
                if (lastGoniometer >= 0)
                    fireResultText = fireResultText + "\n" + getResources().getString(R.string.Goniometer) +
                            String.format("%02d-%02d", lastGoniometer / 100, lastGoniometer % 100);
            }
        } else {
            // Without a main direction, the bearing plus deltaAz is printed as one plain number.
            fireResultText = fireResultText + getResources().getString(R.string.direction) + " " + String.format(" %d", converter.bearingCode+fireCalculation.deltaAz);
        }


//  range change per thousandth and the sight step for the group
        if (fireCalculation.deltaXPerMil > 0) {
            // The sight step for the group is the target depth divided by three times
            // deltaXPerMil, using integer division. A depth of 300 with deltaXPerMil 10 gives 300
            // / 30 = 10.
            fireResultText = fireResultText + System.getProperty("line.separator") +
                    getResources().getString(R.string.dXtys) + String.format("%d",fireCalculation.deltaXPerMil);
            if (trgDepthEdit.getText().toString().trim().length() > 0) {
                int kGroupPrice = Integer.parseInt(trgDepthEdit.getText().toString().trim());
                kGroupPrice = kGroupPrice / (3 * fireCalculation.deltaXPerMil);
                fireResultText = fireResultText + "   " + getResources().getString(R.string.SkPric) + String.format("%d", kGroupPrice);
            }
        }

//  Angle of the turn
        if (fpArtMode != 1 && trgFrontEdit.getText().toString().trim().length() > 0 && fpGunsString.length() > 0 &&
                fpFrontString.length() > 0 && fireCalculation.fuzeType != 5) {
            // Worked example with azimuthScale 60: 6 in fpGunsString, 200 in fpFrontString, a
            // target front of 500 and distanceCode 5000. That gives |500 - 200| / 6 = 50 and
            // atan(50 / 5000) ≈ 0.0099997 rad. Dividing by 2π / 6000 ≈ 0.0010472 gives 9.549, plus
            // 0.5 truncates to 10, shown as veer_plus " 00-10" because 500 > 200.
            int kBear = Integer.parseInt(fpGunsString.trim());
            int kAngle = Integer.parseInt(fpFrontString.trim());
            int kAngle2 = Integer.parseInt(trgFrontEdit.getText().toString().trim());

            if (kBear > 1 && converter.distanceCode > 0) {
                double angle = Math.abs((double) (kAngle2 - kAngle) / (double) (kBear));
                angle = Math.atan(angle / converter.distanceCode); // in radians
                angle = angle / (2 * Math.PI / (azimuthScale * 100)) + 0.5;
                kAngle2 = (int) angle;         // in hundredths of a full-circle unit
                if (Integer.parseInt(trgFrontEdit.getText().toString().trim()) > kAngle) {    // + or -
                    fireResultText = fireResultText + System.getProperty("line.separator");
                    fireResultText = fireResultText + getResources().getString(R.string.veer_plus) + " " +
                            String.format("%02d-%02d", kAngle2 / 100, kAngle2 % 100);
                } else {
                    fireResultText = fireResultText + System.getProperty("line.separator");
                    fireResultText = fireResultText + getResources().getString(R.string.veer_minus) + " " +
                            String.format("%02d-%02d", kAngle2 / 100, kAngle2 % 100);
                }
            }
        }


        // Fuze position 8 also prints the Tpol value.
        if (fireCalculation.fuzeType == 8) {
            fireResultText = fireResultText + System.getProperty("line.separator") +
                    String.format("%s: %d", getResources().getString(R.string.Tpol), fireCalculation.tpolValue);
        }
//    warning 9 is shown together with the results
            if (fireCalculation.errorCode == FireCalculation.WARN_FUZE_TIME) {
                fireResultText = fireResultText + System.getProperty("line.separator");
                fireResultText = fireResultText + strErr[fireCalculation.errorCode - 1];
            }


//    target data
        fireResultText = fireResultText + System.getProperty("line.separator");
        // With a main direction, the target-data line also describes the raw bearing relative to
        // it, without deltaAz.
        if (mainDirection >= 0) {
            fireResultText = fireResultText + "---- " + getResources().getString(R.string.Trg_data) + " ----" +
                    System.getProperty("line.separator") +
                    getResources().getString(R.string.distanse) + converter.distanceText + "  " + getResources().getString(R.string.DU) + converter.bearingText +
                    " ("+ getResources().getString(R.string.ON) + ", " + describeDirection(converter.bearingCode, mainDirection * 100) + ")";
        }
        else
            fireResultText = fireResultText + "---- " + getResources().getString(R.string.Trg_data) + " ----" +
                    System.getProperty("line.separator") +
                    getResources().getString(R.string.distanse) + converter.distanceText + "  "  + getResources().getString(R.string.DU) + converter.bearingText;

        if (converter.siteAngleText.length() >= 0)
        {
            fireResultText = fireResultText + System.getProperty("line.separator");
            fireResultText = fireResultText + getResources().getString(R.string.lab_UM) + " " + converter.siteAngleText;  // UM
        }
        // From here on the correction handlers are enabled, and row 0, the base record they
        // measure against, is assembled.
        calcEnabled = true;

        corrNames.add(getResources().getString(R.string.FireData));
        // The value text shows the distance and sight, plus either the fuze setting, or the time
        // and Tlcl for fuze 9 when the time is positive.
        if (fireCalculation.fuzeSetting > 0)
            corrValues.add(String.format("D: "+converter.distanceText) + "  " + getResources().getString(R.string.Pric) +String.format(" %d", fireCalculation.sight) + String.format("  N:%d", fireCalculation.fuzeSetting));
        else if (fireCalculation.fuzeTime > 0 && fireCalculation.fuzeType == 9) {
            corrValues.add(String.format("D: " + converter.distanceText) + "  " + getResources().getString(R.string.Pric) + String.format(" %d", fireCalculation.sight) +
                    String.format("\nN: %.1f ", fireCalculation.fuzeTime) + String.format(getResources().getString(R.string.Tlcl), fireCalculation.tlclValue));
        } else {
            corrValues.add(String.format("D: "+converter.distanceText) + " " + getResources().getString(R.string.Pric) + String.format(" %d", fireCalculation.sight));
        }

        // The units text shows totalRange minus the distance, and deltaAz. For example, totalRange
        // 5120 with distance 5000 shows 120.
        corrUnits.add( String.format("%s %d   ", getResources().getString(R.string.deltaD), fireCalculation.totalRange - converter.distanceCode) +
                        ",  " + getResources().getString(R.string.deltaAz) + " " + fireCalculation.deltaAz);

        if (mainDirection >= 0) {
            if (fpArtMode != 1)
                corrNotes.add(getResources().getString(R.string.ON_short) + ", " + describeDirection(converter.bearingCode + fireCalculation.deltaAz, mainDirection * 100));
            else if (fpOtnIndex >= 0) {
                if (lastGoniometer >= 0)
                    corrNotes.add(getResources().getString(R.string.ON_short) + ", " +
                            describeDirection(converter.bearingCode + fireCalculation.deltaAz, mainDirection * 100) + "\n" +
                            getResources().getString(R.string.Goniometer) +
                            String.format("%02d-%02d", lastGoniometer / 100, lastGoniometer % 100));
            } else
                corrNotes.add(getResources().getString(R.string.ON_short) + ", " + describeDirection(converter.bearingCode + fireCalculation.deltaAz, mainDirection * 100));
        }
        else
            corrNotes.add( String.format("A: %d-%d", (converter.bearingCode+fireCalculation.deltaAz)/100,(converter.bearingCode+fireCalculation.deltaAz)%100));

        adapter.notifyDataSetChanged();

        // corrRanges[0] holds the distance that every correction is measured from. angleList gets
        // two entries: the raw bearing, the reference for signedDirection and describeDirection,
        // and the bearing plus deltaAz, which fpArtMode 1 corrections build on. corrDirections[0]
        // starts the running direction total at deltaAz. This is why angleList is one entry longer
        // than the rows.
        corrRanges.add(converter.distanceCode);
        angleList.add(converter.bearingCode);
        angleList.add(converter.bearingCode+fireCalculation.deltaAz);
        corrDirections.add(fireCalculation.deltaAz );


//    data from the OCP
        if (knpSpinner.getSelectedItemPosition() > 0) {
            // The same converter is reused with point 1 replaced by the knp entry. Point 2 stays
            // the target, with its height and hemisphere unchanged.
            converter.x1Input      = knpXList.get(knpSpinner.getSelectedItemPosition() - 1);
            converter.nz1Input  = knpNzList.get(knpSpinner.getSelectedItemPosition() - 1);
            converter.y1Input      = knpYList.get(knpSpinner.getSelectedItemPosition() - 1);
            converter.height1Input      = knpHList.get(knpSpinner.getSelectedItemPosition() - 1);
            converter.datumA     = knpHemiList.get(knpSpinner.getSelectedItemPosition() - 1);
            errorCode = converter.parseAndCompute();
            if (errorCode == 0) {          // 0 == no errors
                fireResultText = fireResultText + System.getProperty("line.separator") + "---- " + getResources().getString(R.string.FromOCP_data) + "---- " + System.getProperty("line.separator") +
                    getResources().getString(R.string.distanse) + converter.distanceText + "  "  + getResources().getString(R.string.DU) + converter.bearingText;
                if (converter.siteAngleText.length() >= 0) {
                    fireResultText = fireResultText + System.getProperty("line.separator");
                    fireResultText = fireResultText + getResources().getString(R.string.lab_UM) + " " + converter.siteAngleText;  // UM
                }
            }
            // As at the other calls: a failed calculation shows its FaultCod text and nothing is
            // worked out from it, so azKnp and dKnp keep the 0 set by clearCorrections.
            if (errorCode != 0) {
                String[] ocpErr = getResources().getStringArray(R.array.FaultCod);
                Toast.makeText(getApplicationContext(), errorCode <= ocpErr.length ? ocpErr[errorCode - 1] : "Krd: Error", Toast.LENGTH_SHORT).show();
                fireStateText.setText(fireResultText);
                return;
            }

            // From here on, the converter's bearing and distance are measured from the knp entry,
            // not from the fire position.
            azKnp = converter.bearingCode;
            dKnp = converter.distanceCode;
            if (dKnp > 0 ) {
                fireResultText = fireResultText + System.getProperty("line.separator");
                // The angle between the two bearings is folded below half a circle. KU is dKnp
                // divided by the firing distance, and ShU is the angle divided by one hundredth of
                // that distance, rounded. With scale 60, azKnp 1000, targetAzimuth 1300, dKnp 4000
                // and distance 5000: PS is 03-00, KU is 0.800, and ShU is 300 / 50 + 0.5 = 6.5,
                // truncated to 6 and shown as 00-06.
                int angle = angleDifference(azKnp, fireCalculation.targetAzimuth);
                if (angle >= 50 * azimuthScale) {
                    angle = angle - (50 * azimuthScale);
                }
                fireResultText = fireResultText +
                        String.format("%s = %02d-%02d  %s = %6.3f ", getResources().getString(R.string.PS), angle / 100, angle % 100, getResources().getString(R.string.KU), (float) dKnp / fireCalculation.distance);

                int angleMil = (int) ((float) angle / ((float) fireCalculation.distance * 0.01) + 0.5);
                fireResultText = fireResultText + String.format(" %s = %02d-%02d  ", getResources().getString(R.string.ShU), angleMil / 100, angleMil % 100);
            }
        }
        // fireStateText now carries the full result. sendToRadio and sendToIadl send nothing while it
        // is empty.
        fireStateText.setText(fireResultText);
// RESULTS  are ready        ---------------------------------------------------------------

        }
        catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Fire: " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

//------------------------------------------------------------------
//  send to Radio,IADL


    public void sendToRadio(String strId){
        // Sends the current result to the radio station named by strId, the key of that station in
        // MainActivity.radioStations. Nothing is sent while the result text is empty, radio is
        // disabled, or the service is missing. Any exception is only logged.
        try {
            // Both posted Runnables are queued on the current thread's looper, so they run after
            // this method returns: first the disable and reset to 0, then the re-enable. A reset
            // to position 0 that reaches onItemSelected sends nothing, since only positions above
            // 0 send.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    radioSendSpinner.setEnabled(false);
                    radioSendSpinner.setSelection(0);
                }
            });

            if (!MainActivity.radioStations.isEmpty()) {
                if (fireStateText != null && !fireStateText.getText().toString().isEmpty()
                        && MainActivity.radioEnabled && MainActivity.radioService != null) {

                    // The message is the Number string, then the target number and two spaces (or
                    // "-  " when there is none), then the selected fire-position text, a newline
                    // and the result. For target 12, the text after the Number string begins "12
                    // ".
                    String stringBuf = appContext.getResources().getString(R.string.Number);
                    if (!trgNumberEdit.getText().toString().isEmpty())
                        stringBuf += trgNumberEdit.getText().toString() + "  " + fpSpinner.getSelectedItem().toString();
                    else
                        stringBuf += "-  " + fpSpinner.getSelectedItem().toString();
                    stringBuf = stringBuf + "\n" + fireStateText.getText().toString();

                    try {
                        Utils.appendLog(App_Application.appContext,"FireData to Radio: " + stringBuf);

                        // The station's integer value from radioStations addresses the send. The
                        // text is sent as getBytes() output, which uses the platform default
                        // charset.
                        MainActivity.radioService.sendData(
                                MainActivity.radioStations.get(strId).intValue(),
                                stringBuf.getBytes(),
                                App_Application.appContext.getPackageName());
                    } catch (RemoteException e) {
                        Log.e("Send by Radio", e.toString());
                    }
                }
            }

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    radioSendSpinner.setEnabled(true);
                }
            });
        }catch(Exception e){Log.e("MaiTrg SEND to Radio",e.toString());}
    }

    public void sendToIadl(String strId){
        // Sends the current result as text to the subscriber phone in strId through
        // MainActivity.iadlService. Only a non-empty strId, a non-empty result and a connected
        // service lead to a send. Unlike the radio message, this one also carries the fuze and
        // shell names before the result. Only RemoteException is caught here.
        try {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    iadlSendSpinner.setEnabled(false);
                    iadlSendSpinner.setSelection(0);
                }
            });

            if (!strId.isEmpty()) {
                if (fireStateText != null && !fireStateText.getText().toString().isEmpty()
                        && MainActivity.iadlConnected && MainActivity.iadlService != null) {

                    String stringBuf = appContext.getResources().getString(R.string.Number);
                    if (!trgNumberEdit.getText().toString().isEmpty())
                        stringBuf = stringBuf + trgNumberEdit.getText().toString() + "  " + fpSpinner.getSelectedItem().toString();
                    else
                        stringBuf = stringBuf + "-  " + fpSpinner.getSelectedItem().toString();

                    stringBuf = stringBuf + " " + vzrSpinner.getSelectedItem().toString() + ",  " + snarSpinner.getSelectedItem().toString()
                            + "\n" + fireStateText.getText().toString();

                    MainActivity.iadlService.sendText(strId, stringBuf);
                }
            }

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    iadlSendSpinner.setEnabled(true);
                }
            });
        } catch (RemoteException e) {
            Log.e("SEND to IADL", e.toString());
        }
    }
    EditText inputEdit;
    ArrayList<String> pointList = null;
    float scaleValue;
    int selectedPosition;
    int corrCount;

    void setCurrFireTrgData() {

        try {
            // Restores this task from the keys saveState writes. It first picks the fire-position
            // record whose name was saved for this task, or FP_NAME when none was, and copies that
            // record into the fp fields and the title. It then rebuilds the correction rows and
            // restores the knp and target selections, spinner positions, switches and amendment
            // texts. Errors are only logged.
            if (fpNameList.size() != 0) {

                // fire position stored for this target, else the globally selected one
                String fp_Name = prefs.getString(addedFireText + "Sel_FPs_Name", "");
                // Records are matched by exact name, and the first match wins.
                if (fp_Name.equals("")) fp_Name = prefs.getString("FP_NAME", "");

                int i = 0;
                for (; i < fpNameList.size(); i++) {
                    if (fp_Name.equals(fpNameList.get(i))) {

                        fpSpinner.setSelection(i);
                        fpXString = fpXValues.get(i);
                        fpNzString = fpNzValues.get(i);
                        fpYString = fpYValues.get(i);
                        fpHString = fpHList.get(i);
                        fpFrontString = fpFList.get(i);
                        fpGunsString = fpGunsList.get(i);
                        fpHemiIndex = fpHemiList.get(i);
                        fpTzString = fpTzValues.get(i);
                        fpOtkl = fpDvList.get(i);
                        fpName = fpNameList.get(i);
                        fpArtMode = fpArtList.get(i);
                        fpOtnIndex = fpOtnList.get(i);

                        setTitle(!addedFireText.isEmpty() ?
                                getString(R.string.lab_trg5) + " (" + addedFireText + "):  " + fpName
                                : getString(R.string.lab_trg5) + ": " + fpName);
                        // An empty FP_Dov entry counts as 0.
                        fpDov = fpDovValues.get(i).isEmpty() ? 0 : Integer.parseInt(fpDovValues.get(i));

                        break;
                    }
                }
                // When no record matches, clearCorrections runs, which also saves the empty state
                // over this task's keys.
                if (i >= fpNameList.size())
                    clearCorrections();

            } else {
                fpSpinner.setEnabled(false);
            }


            Log.e("OZ", prefs.getString(addedFireText + "FireTrgText", ""));
            fireStateText.setText(prefs.getString(addedFireText + "FireTrgText", ""));
            corrCount = prefs.getInt(addedFireText + "CorrNum", 0);
            String s = "";
            // Each row is read back into the seven lists in the same order saveState wrote them,
            // so index i matches across the lists again.
            for (int i = 0; i < corrCount; i++) {
                corrNames.add(prefs.getString(addedFireText + String.format("CorrMain%d", i), ""));
                s = prefs.getString(addedFireText + String.format("Corr1_%d", i), "");
                corrValues.add(s);
                corrUnits.add(prefs.getString(addedFireText + String.format("Corr2_%d", i), ""));
                corrNotes.add(prefs.getString(addedFireText + String.format("CorrSumm_%d", i), ""));

                corrRanges.add(prefs.getInt(addedFireText + String.format("IntCorrDal_%d", i), 0));
                angleList.add(prefs.getInt(addedFireText + String.format("IntCorrAz_%d", i), 0));
                corrDirections.add(prefs.getInt(addedFireText + String.format("PristrPoprN_%d", i), 0));
            }
            // After the rows, one more angle is read from key IntCorrAz_CorrNum, restoring the
            // extra angleList entry that Fire_Calculate creates.
            if (corrCount > 0)
                angleList.add(prefs.getInt(addedFireText + String.format("IntCorrAz_%d", corrCount), 0));
            if (!corrRanges.isEmpty()) {
                calcEnabled = true;
            }

            // The knp selection is restored only if that position still exists in knpList.
            if (prefs.getInt(addedFireText + "CurKNP", 0) < knpList.size())
                knpSpinner.setSelection(prefs.getInt(addedFireText + "CurKNP", 0));

            int len = prefs.getInt(addedFireText + "CurTrg", 0);

            // A positive saved index selects a stored target. Index 0 instead restores hand-typed
            // coordinates, but only when this target's TrgLocalized flag is 1.
            if (len < pointNames.size() && len > 0) {
                targetSpinner.setSelection(len);
            }
            if (len == 0 && prefs.getInt(addedFireText + "TrgLocalized", 0) == 1) {

                trgXEdit.setText(prefs.getString(addedFireText + "Trg_X", ""));
                trgYEdit.setText(prefs.getString(addedFireText + "Trg_Y", ""));
                trgNzEdit.setText(prefs.getString(addedFireText + "Trg_NZ", ""));
                trgHEdit.setText(prefs.getString(addedFireText + "Trg_H", ""));
                trgFrontEdit.setText(prefs.getString(addedFireText + "Trg_F", ""));
                trgDepthEdit.setText(prefs.getString(addedFireText + "Trg_G", ""));

            }

            // A missing AzOTN restores -1, the same "no reference" value clearCorrections sets.
            azOtn = prefs.getInt(addedFireText + "AzOTN", -1);
            azKnp = prefs.getInt(addedFireText + "Az_Knp_trg", 0);
            dKnp = prefs.getInt(addedFireText + "D_Knp_trg", 0);

            snarSpinner.setSelection(prefs.getInt(addedFireText + "Sel_Snar", 0));
            vzrSpinner.setSelection(prefs.getInt(addedFireText + "Sel_Vzr", 0));
            zarSpinner.setSelection(prefs.getInt(addedFireText + "Sel_Zar", 0));
            vsSpinner.setSelection(prefs.getInt(addedFireText + "Sel_VS", 0));


            shockCheck.setChecked(prefs.getBoolean(addedFireText + "IsShock", false));
            prepSwitch.setChecked(prefs.getBoolean(addedFireText + "FirePrepMode", false));

            rangeAmendmentEdit.setText(prefs.getString(addedFireText + "PrPD", ""));
            directionAmendmentEdit.setText(prefs.getString(addedFireText + "PrPN", ""));


        } catch (Exception e) {
            Log.e("SetCurrFireTrgData", e.toString());
        }
    }

    /**
     * Adds one correction row from the coordinates typed into burstXEdit/burstYEdit. Nothing is added if
     * there is no base record, a field is empty, or either calculation reports an error.
     */
    public void Pr1_Calculate(View view) {
        // Corrections need the base row, so nothing happens until Fire_Calculate has succeeded.
        if (!calcEnabled) return;

        if (burstXEdit.getText().toString().trim().length() < 1) {
            burstXEdit.requestFocus();
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.SelectX), Toast.LENGTH_SHORT).show();
            return;
        }
        if (burstYEdit.getText().toString().trim().length() < 1) {
            burstYEdit.requestFocus();
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.SelectY), Toast.LENGTH_SHORT).show();
            return;
        }
        // Point 1 is the fire position. Point 2 is the burst typed on page 1, with page 1's own
        // hemisphere spinner.
        CoordinateConverter coordinateConverter = new CoordinateConverter();
        coordinateConverter.format = azimuthScale;
        coordinateConverter.x1Input = fpXString;
        coordinateConverter.nz1Input = fpNzString;
        coordinateConverter.y1Input = fpYString;
        coordinateConverter.height1Input = fpHString;
        coordinateConverter.x2Input = burstXEdit.getText().toString().trim();
        coordinateConverter.nz2Input = burstNzEdit.getText().toString().trim();
        coordinateConverter.y2Input = burstYEdit.getText().toString().trim();
        coordinateConverter.height2Input = burstHEdit.getText().toString().trim();
        coordinateConverter.datumA = fpHemiIndex;
        coordinateConverter.datumB = burstHemiSpinner.getSelectedItemPosition();
        coordinateConverter.datumC = calcMode;

        int result = coordinateConverter.parseAndCompute();
        if (result != 0) {
            String[] strings = getResources().getStringArray(R.array.FaultCod);
            // The message index comes from the converter's status field, with "Krd: Error" when
            // status is outside the FaultCod array.
            Toast toast = coordinateConverter.status > 0 && strings.length >= coordinateConverter.status ? Toast.makeText(getApplicationContext(), strings[coordinateConverter.status - 1], Toast.LENGTH_SHORT) : Toast.makeText(getApplicationContext(), "Krd: Error", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        FireCalculation fireCalc = new FireCalculation(this, meteoTT, meteoYY, meteoSS, meteoPPP, meteoTTT, fpTzString, fpOtkl);
        fireCalc.shellType = snarSpinner.getSelectedItemPosition();
        fireCalc.fuzeType = vzrSpinner.getSelectedItemPosition();
        fireCalc.chargeType = zarSpinner.getSelectedItemPosition();
        fireCalc.fireMode = vsSpinner.getSelectedItemPosition();

        // The next aiming distance is twice the base distance, plus the mode 0 offset of earlier
        // rows, minus the burst's distance. Base 5000 with a burst at 5200 gives 4800. If an
        // earlier row was at 5100 (offset -100), a burst at 4950 gives 5000 - 100 + 5000 - 4950 =
        // 4950.
        fireCalc.distance = corrRanges.get(0) + computeCorrectionOffset(0, 0) + corrRanges.get(0) - coordinateConverter.distanceCode;
        fireCalc.targetAzimuth = coordinateConverter.bearingCode;
        fireCalc.fpH = coordinateConverter.height1;
        fireCalc.fpX = coordinateConverter.x1;
        fireCalc.fpZ = coordinateConverter.nz1;
        fireCalc.fpY = coordinateConverter.y1;
        fireCalc.targetH = coordinateConverter.height2;
        fireCalc.slopeAngle = coordinateConverter.siteAngle;
        fireCalc.shock = shockCheck.isChecked();
        fireCalc.preparation = prepSwitch.isChecked();

        if (fireCalc.preparation) {
            if (!rangeAmendmentEdit.getText().toString().trim().isEmpty())
                fireCalc.rangeAmendment = MainActivity.parseInt(rangeAmendmentEdit);
            if (!directionAmendmentEdit.getText().toString().trim().isEmpty())
                fireCalc.directionAmendment = MainActivity.parseInt(directionAmendmentEdit);

        }
        // Any error other than the fuze-time warning shows its ErrRU text and adds no row.
        if (fireCalc.calculate() > 0 && fireCalc.errorCode != FireCalculation.WARN_FUZE_TIME) {
            String[] strings = getResources().getStringArray(R.array.ErrRU);
            Toast.makeText(getApplicationContext(),
                    strings[fireCalc.errorCode - 1],
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (calcMode < 2) {
            // The label ends with FireCorr and the number of entries already in corrRanges, so the
            // first correction after the base is numbered 1.
            corrNames.add(coordinateConverter.x2Input + "  " + coordinateConverter.nz2Input + " " + coordinateConverter.y2Input + "    " + getResources().getString(R.string.FireCorr) + String.format("%d", corrRanges.size()));
        }
        if (calcMode == 2) {
            String text = coordinateConverter.datumB == 0 ? "N" : "S";
            corrNames.add(coordinateConverter.x2Input + "  " + coordinateConverter.y2Input + " " + coordinateConverter.nz2Input + text + "    " + getResources().getString(R.string.FireCorr) + String.format("%d", corrRanges.size()));
        }

        // The range difference is taken from the base, e.g. base 5000 and burst 5200 show -200.
        String sb = getResources().getString(R.string.deltaD)
                + String.format(" %d", corrRanges.get(0) - coordinateConverter.distanceCode) + " " +
                getResources().getString(R.string.Pric)+
                String.format("  %d", fireCalc.sight);
        if (fireCalc.fuzeSetting > 0)
            sb += String.format("  N: %d", fireCalc.fuzeSetting);
        if (fireCalc.shellType == 8)
            sb += String.format("  N: %.1f", fireCalc.fuzeTime);
        if (fireCalc.fuzeTime > 0 && fireCalc.shellType == 9)
            sb += String.format("\nN: %.1f ", fireCalc.fuzeTime) + String.format(getResources().getString(R.string.Tlcl), fireCalc.tlclValue);
        corrValues.add(sb);
        corrRanges.add(coordinateConverter.distanceCode);


        // With a base bearing of 300 and a burst at 100, dir is +200.
        int dir = signedDirection(angleList.get(0), coordinateConverter.bearingCode);
        // Except in fpArtMode 1, the raw bearing is stored. fpArtMode 1 adds dir to the last stored
        // angle instead.
        if (fpArtMode != 1) {
            corrUnits.add(describeDirection(angleList.get(0), coordinateConverter.bearingCode));
            angleList.add(coordinateConverter.bearingCode);
        } else {
            String sss = describeDirection(angleList.get(0), coordinateConverter.bearingCode);
            // In fpArtMode 1, dir is added to the last stored angle and wrapped. With scale 60,
            // 5950 + 200 = 6150 is stored as 150.
            int angle = angleList.get(angleList.size() - 1) + dir;
            // keep the angle within one full turn
            if (angle >= 100 * azimuthScale) angle -= 100 * azimuthScale;
            if (angle < 0) angle += 100 * azimuthScale;

            angleList.add(angle);
            lastGoniometer = Fireposition.angleBetween(angle, azOtn, azimuthScale);
            corrUnits.add(sss + "\n" + getResources().getString(R.string.Goniometer) +
                    String.format("%02d-%02d", lastGoniometer / 100, lastGoniometer % 100));
        }

        // The running direction total adds dir to the last total; for example, a base deltaAz of
        // 15 and dir 200 give 215.
        int sum = corrDirections.get(corrDirections.size() - 1) + dir;
        corrDirections.add(sum);
        corrNotes.add(getResources().getString(R.string.SummCorr) + "  " +
                String.format("%s %d   ", getResources().getString(R.string.deltaD), fireCalc.totalRange - corrRanges.get(0)) + ",  " + getResources().getString(R.string.deltaAz) + " " + sum);

        adapter.notifyDataSetChanged();

        // The burst fields are emptied, ready for the next burst.
        burstXEdit.setText("");
        burstYEdit.setText("");
        burstNzEdit.setText("");
        burstHEdit.setText("");
        updateResultIcon();
        hideKeyboard();

        resultIcon.setVisibility(View.VISIBLE);
        lastResult = fireCalc.summary;

    }

    /**
     * Offers to remove the newest correction. The base row at entry 0 cannot be removed this way.
     */
    public void Pr1_Cancel(View view) {

        if (corrNames.size() > 1) confirmDeleteCorrection();

    }

    /**
     * Same flow as Pr1_Calculate, but the height comes from trgHEdit and the hemisphere from
     * krdHemiSpinner.
     */
    public void Pr2_CalculateCorrecture(View view) {
        // Like the other handlers, this one does nothing until a base record exists.
        if (!calcEnabled) return;
        if (burstXEdit.getText().toString().trim().length() < 1) {
            burstXEdit.requestFocus();
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.SelectX), Toast.LENGTH_SHORT).show();
            return;
        }
        if (burstYEdit.getText().toString().trim().length() < 1) {
            burstYEdit.requestFocus();
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.SelectY), Toast.LENGTH_SHORT).show();
            return;
        }
        CoordinateConverter coordinateConverter = new CoordinateConverter();
        coordinateConverter.format = azimuthScale;
        coordinateConverter.x1Input = fpXString;
        coordinateConverter.nz1Input = fpNzString;
        coordinateConverter.y1Input = fpYString;
        coordinateConverter.height1Input = fpHString;
        coordinateConverter.x2Input = burstXEdit.getText().toString().trim();
        coordinateConverter.nz2Input = burstNzEdit.getText().toString().trim();
        coordinateConverter.y2Input = burstYEdit.getText().toString().trim();
        // Differs from Pr1_Calculate, which reads burstHEdit here.
        coordinateConverter.height2Input = trgHEdit.getText().toString().trim();
        coordinateConverter.datumA = fpHemiIndex;
        // Uses krdHemiSpinner rather than burstHemiSpinner for the hemisphere.
        coordinateConverter.datumB = krdHemiSpinner.getSelectedItemPosition();
        coordinateConverter.datumC = calcMode;


        int result = coordinateConverter.parseAndCompute();
        if (result != 0) {
            String[] strings = getResources().getStringArray(R.array.FaultCod);
            Toast toast = coordinateConverter.status > 0 && strings.length >= coordinateConverter.status ? Toast.makeText(getApplicationContext(), strings[coordinateConverter.status - 1], Toast.LENGTH_SHORT) : Toast.makeText(getApplicationContext(), "Krd: Error", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        FireCalculation fireCalc = new FireCalculation(this, meteoTT, meteoYY, meteoSS, meteoPPP, meteoTTT, fpTzString, fpOtkl);
        fireCalc.shellType = snarSpinner.getSelectedItemPosition();
        fireCalc.fuzeType = vzrSpinner.getSelectedItemPosition();
        fireCalc.chargeType = zarSpinner.getSelectedItemPosition();
        fireCalc.fireMode = vsSpinner.getSelectedItemPosition();

        // Same distance rule as Pr1_Calculate: twice the base distance, plus the mode 0 offset,
        // minus the new point's distance.
        fireCalc.distance = corrRanges.get(0) + computeCorrectionOffset(0, 0) + corrRanges.get(0) - coordinateConverter.distanceCode;
        fireCalc.targetAzimuth = coordinateConverter.bearingCode;
        fireCalc.fpH = coordinateConverter.height1;
        fireCalc.fpX = coordinateConverter.x1;
        fireCalc.fpY = coordinateConverter.y1;
        fireCalc.fpZ = coordinateConverter.nz1;
        fireCalc.targetH = coordinateConverter.height2;
        fireCalc.slopeAngle = coordinateConverter.siteAngle;
        fireCalc.shock = shockCheck.isChecked();

        fireCalc.preparation = prepSwitch.isChecked();

        if (fireCalc.preparation) {
            if (!rangeAmendmentEdit.getText().toString().trim().isEmpty())
                fireCalc.rangeAmendment = MainActivity.parseInt(rangeAmendmentEdit);
            if (!directionAmendmentEdit.getText().toString().trim().isEmpty())
                fireCalc.directionAmendment = MainActivity.parseInt(directionAmendmentEdit);
        }

        if (fireCalc.calculate() > 0 && fireCalc.errorCode != FireCalculation.WARN_FUZE_TIME) {
            String[] strings = getResources().getStringArray(R.array.ErrRU);
            Toast.makeText(getApplicationContext(),
                    strings[fireCalc.errorCode - 1],
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Labels follow the same format as Pr1_Calculate: X, zone and Y below calcMode 2, or X, Y,
        // zone and N/S in calcMode 2, then FireCorr and the count of existing entries.
        if (calcMode < 2) {
            corrNames.add(coordinateConverter.x2Input + "  " + coordinateConverter.nz2Input + " " + coordinateConverter.y2Input + "    " + getResources().getString(R.string.FireCorr) + String.format("%d", corrRanges.size()));
        }
        if (calcMode == 2) {
            String text = coordinateConverter.datumB == 0 ? "N" : "S";
            corrNames.add(coordinateConverter.x2Input + "  " + coordinateConverter.y2Input + " " + coordinateConverter.nz2Input + text + "    " + getResources().getString(R.string.FireCorr) + String.format("%d", corrRanges.size()));
        }

        String sb = getResources().getString(R.string.deltaD)
                + String.format(" %d", corrRanges.get(0) - coordinateConverter.distanceCode) + " " +
                getResources().getString(R.string.Pric)+
                String.format("  %d", fireCalc.sight);
        if (fireCalc.fuzeSetting > 0)
            sb += String.format("  N: %d", fireCalc.fuzeSetting);
        if (fireCalc.shellType == 8)
            sb += String.format("  N: %.1f", fireCalc.fuzeTime);
        if (fireCalc.fuzeTime > 0 && fireCalc.shellType == 9)
            sb += String.format("\nN: %.1f ", fireCalc.fuzeTime) + String.format(getResources().getString(R.string.Tlcl), fireCalc.tlclValue);
        corrValues.add(sb);
        corrRanges.add(coordinateConverter.distanceCode);

        // The direction bookkeeping matches Pr1_Calculate, including the goniometer path for
        // fpArtMode 1.
        int dir = signedDirection(angleList.get(0), coordinateConverter.bearingCode);
        if (fpArtMode != 1) {
            corrUnits.add(describeDirection(angleList.get(0), coordinateConverter.bearingCode));
            angleList.add(coordinateConverter.bearingCode);
        } else {
            String sss = describeDirection(angleList.get(0), coordinateConverter.bearingCode);
            int angle = angleList.get(angleList.size() - 1) + dir;
            // keep the angle within one full turn
            if (angle >= 100 * azimuthScale) angle -= 100 * azimuthScale;
            if (angle < 0) angle += 100 * azimuthScale;

            angleList.add(angle);
            lastGoniometer = Fireposition.angleBetween(angle, azOtn, azimuthScale);
            corrUnits.add(sss + "\n" + getResources().getString(R.string.Goniometer) +
                    String.format("%02d-%02d", lastGoniometer / 100, lastGoniometer % 100));
        }

        int sum = corrDirections.get(corrDirections.size() - 1) + dir;
        corrDirections.add(sum);

        corrNotes.add(getResources().getString(R.string.SummCorr) + "  " +
                String.format("%s %d   ", getResources().getString(R.string.deltaD), fireCalc.totalRange - corrRanges.get(0)) + ",  " + getResources().getString(R.string.deltaAz) + " " + sum);

        adapter.notifyDataSetChanged();

        // The result fields that Pr2_CalculateKrd filled are emptied after the row is added.
        burstXEdit.setText("");
        burstYEdit.setText("");
        burstNzEdit.setText("");
        burstHEdit.setText("");
        updateResultIcon();
        hideKeyboard();

        resultIcon.setVisibility(View.VISIBLE);
        lastResult = fireCalc.summary;

    }
    ArrayList<String> names=null;
    EditText fireFZ;
    float scale;
    int pageIndex;
    int currentIndex;

    public void Pr2_CalculateKrd(View v) {
        // Finds a point from two directions, one measured at each of two different knp entries,
        // using KrdCalculator. The result is written into the page 2 burst fields for
        // Pr2_CalculateCorrecture to use. Each check that fails shows a Toast and returns, and
        // KrdCalculator's error code or text is shown when it fails.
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
        // knpXList and knpYList entries must hold numbers; knpNzList entries may be empty and
        // then count as 0.
        int kA = Integer.parseInt(knpXList.get(leftSpinner.getSelectedItemPosition() - 1));//left A
        int kC = Integer.parseInt(knpYList.get(leftSpinner.getSelectedItemPosition() - 1));//left C
        int pA = Integer.parseInt(knpXList.get(rightSpinner.getSelectedItemPosition() - 1));//right A
        int pC = Integer.parseInt(knpYList.get(rightSpinner.getSelectedItemPosition() - 1));//right C

        int kB = 0, pB = 0;
        if (knpNzList.get(leftSpinner.getSelectedItemPosition() - 1).length() > 0)
            kB = Integer.parseInt(knpNzList.get(leftSpinner.getSelectedItemPosition() - 1));//left B
        if (knpNzList.get(rightSpinner.getSelectedItemPosition() - 1).length() > 0)
            pB = Integer.parseInt(knpNzList.get(rightSpinner.getSelectedItemPosition() - 1));
        //проверка на смещ нуля ,
        if ((pB != kB))
            if (((Math.abs(pB - kB) > 1) && (kB >= 2) && (pB >= 2)) || ((kB == 1) && (pB != 60) && (pB != 2)) || ((kB == 60) && (pB != 1) && (pB != 59))) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectedWrongNZ), Toast.LENGTH_SHORT).show();
                return;
            }
        int p1_cknp = 0, p2_cknp = 0;
        // fireResultText is used here only as scratch for each field's trimmed text.
        fireResultText = leftBduEdit.getText().toString().trim();
        if (fireResultText.length() == 0) {
            p1_cknp = 0;
        } else {
            p1_cknp = Integer.parseInt(fireResultText);
            // The big part must be below azimuthScale, so 59 is the largest for 60.
            if (p1_cknp >= azimuthScale) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDir_Left), Toast.LENGTH_SHORT).show();
                leftBduEdit.requestFocus();
                return;
            }
        }
        fireResultText = leftMduEdit.getText().toString().trim();
        if (fireResultText.length() == 0) {
            p2_cknp = 0;
            // When both parts are empty, the direction is rejected. When only the small part is
            // empty, it counts as 0 and the field is shown as "00".
            if (p1_cknp == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDir_Left), Toast.LENGTH_SHORT).show();
                leftMduEdit.requestFocus();
                return;
            } else leftMduEdit.setText("00");
        } else {
            p2_cknp = Integer.parseInt(fireResultText);
        }
        p1_cknp = p1_cknp * 100 + p2_cknp;
        int p1 = leftDirSpinner.getSelectedItemPosition();
        int p2;
        fireResultText = rightBduEdit.getText().toString().trim();
        if (fireResultText.length() == 0) {
            p2 = 0;
        } else {
            p2 = Integer.parseInt(fireResultText);
            if (p2 >= azimuthScale) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDir_R), Toast.LENGTH_SHORT).show();
                rightBduEdit.requestFocus();
                return;
            }
        }
        int p3_cknp;
        fireResultText = rightMduEdit.getText().toString().trim();
        if (fireResultText.length() == 0) {
            p3_cknp = 0;
            if (p2 == 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectDir_R), Toast.LENGTH_SHORT).show();
                rightMduEdit.requestFocus();
                return;
            } else rightMduEdit.setText("00");
        } else {
            p3_cknp = Integer.parseInt(fireResultText);
        }
        int p2_1_cknp = p2 * 100 + p3_cknp;
        int p_KND = rightDirSpinner.getSelectedItemPosition();
        // The left point and direction come first and the right ones second. Each direction is
        // passed with its ModeSN spinner position.
        KrdCalculator krd = new KrdCalculator(kA, kB, kC, 0, 0, p1_cknp, p1, pA, pB, pC, 0, 0, p2_1_cknp, p_KND);
        krd.mdu360 = azimuthScale;
        krd.coordSystem = calcMode;
        krd.hemiLeft = knpHemiList.get(leftSpinner.getSelectedItemPosition() - 1);
        krd.hemiRight = knpHemiList.get(rightSpinner.getSelectedItemPosition() - 1);

        krd.calculate();
        // With a zone, X is padded to 8 digits below calcMode 2 and to 7 in calcMode 2, and Y to
        // 6. Without a zone, both are padded to 5 digits and the zone field is left empty.
        if (krd.isSuccess()) {
            p2_1_cknp = krd.resultX;
            int p_dknp = krd.zone;
            if (p_dknp > 0) {
                if (calcMode < 2)
                    fireResultText = String.format("%08d", p2_1_cknp);
                else
                    fireResultText = String.format("%07d", p2_1_cknp);
            } else {
                fireResultText = String.format("%05d", p2_1_cknp);
            }
            burstXEdit.setText(fireResultText);
            if (p_dknp > 0)
                fireResultText = String.format("%02d", p_dknp);
            else
                fireResultText = "";
            burstNzEdit.setText(fireResultText);

            if (krd.zone > 0)
                fireResultText = String.format("%06d", krd.resultY);
            else
                fireResultText = String.format("%05d", krd.resultY);
            burstYEdit.setText(fireResultText);
            int p_idx = krd.resultHemi;
            // Only hemisphere positions 0 and 1 exist in the spinner, so larger results leave it
            // unchanged.
            if (p_idx <= 1)
                krdHemiSpinner.setSelection(p_idx);
            hideKeyboard();
        } else {
            String[] errArray = getResources().getStringArray(R.array.FaultCod);
            if (krd.errorCode > 0 && krd.errorCode <= errArray.length)
                Toast.makeText(getApplicationContext(), errArray[krd.errorCode - 1], Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getApplicationContext(), krd.getErrorText(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers to remove the newest correction, but only when there are rows beyond the base.
     */
    public void Pr2_Cancel(View v) {
        if (corrNames.size() > 1)
            confirmDeleteCorrection();
    }

    /**
     * Offers to remove the newest correction, but only when there are rows beyond the base.
     */
    public void Pr3_Cancel(View v) {
        if (corrNames.size() > 1)
            confirmDeleteCorrection();
    }

    public void Pr3_CorrCalculate(View v) {
        // Builds a correction from the deviation typed on page 3. The north-south and east-west
        // amounts shift the target's X and Y, and the shifted point then goes through the same
        // converter, FireCalculation and row bookkeeping as a burst in Pr1_Calculate. With target
        // X 5412300 and Y 6312000, 150 at north-south position 0 and 80 at east-west position 0
        // give X 5412450 and Y 6311920.
        if (!calcEnabled) return;
        int p1 = 1, p2 = 1;

        // North-south position 1 and east-west position 0 make their amounts negative.
        if (northSouthSpinner.getSelectedItemPosition() == 1)
            p1 = -1;
        if (eastWestSpinner.getSelectedItemPosition() == 0)
            p2 = -1;
        int deltaI = 0, deltaJ = 0;
        if (northSouthEdit.getText().toString().trim().length() > 0)
            deltaI = Integer.parseInt(northSouthEdit.getText().toString().trim());
        if (eastWestEdit.getText().toString().trim().length() > 0)
            deltaJ = Integer.parseInt(eastWestEdit.getText().toString().trim());
        deltaI *= p1;
        deltaJ *= p2;
        int p1_cknp, p2_cknp = 0;
        String text = trgXEdit.getText().toString().trim();
        if (text.length() == 0) p1_cknp = 0;
        else p1_cknp = Integer.parseInt(text);
        text = trgYEdit.getText().toString().trim();
        if (text.length() == 0) p2_cknp = 0;
        else p2_cknp = Integer.parseInt(text);
        text = trgNzEdit.getText().toString().trim();
        if (text.length() > 0) Integer.parseInt(text);

        p1_cknp += deltaI;//x'
        p2_cknp += deltaJ;//y'
        // Point 2 uses the target's zone text, hemisphere spinner and height, not separate burst
        // fields.
        CoordinateConverter coor = new CoordinateConverter();
        coor.format = azimuthScale;
        coor.x1Input = fpXString;
        coor.nz1Input = fpNzString;
        coor.y1Input = fpYString;
        coor.height1Input = fpHString;
        // The shifted values go in as decimal strings; nz2Input gets the raw text of trgNzEdit.
        coor.x2Input = String.format("%d", p1_cknp);
        coor.nz2Input = trgNzEdit.getText().toString().trim();
        coor.y2Input = String.format("%d", p2_cknp);
        if (!trgHEdit.getText().toString().trim().isEmpty())
            coor.height2Input = trgHEdit.getText().toString().trim();
        else
            coor.height2Input = "";
        coor.datumA = fpHemiIndex;
        coor.datumB = trgHemiSpinner.getSelectedItemPosition();
        coor.datumC = calcMode;
        if (coor.parseAndCompute() != 0) {
            String[] errArray = getResources().getStringArray(R.array.FaultCod);
            if (coor.status > 0 && coor.status <= errArray.length)
                Toast.makeText(getApplicationContext(), errArray[coor.status - 1], Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getApplicationContext(), "Krd: Error", Toast.LENGTH_SHORT).show();
            return;
        }
        FireCalculation fireCalculation = new FireCalculation(this, meteoTT, meteoYY, meteoSS, meteoPPP, meteoTTT, fpTzString, fpOtkl);
        fireCalculation.shellType = snarSpinner.getSelectedItemPosition();
        fireCalculation.fuzeType = vzrSpinner.getSelectedItemPosition();
        fireCalculation.chargeType = zarSpinner.getSelectedItemPosition();
        fireCalculation.fireMode = vsSpinner.getSelectedItemPosition();
        // Same distance rule as Pr1_Calculate: twice the base distance, plus the mode 0 offset,
        // minus the shifted point's distance.
        fireCalculation.distance = corrRanges.get(0) + computeCorrectionOffset(0, 0) + corrRanges.get(0) - coor.distanceCode;
        fireCalculation.targetAzimuth = coor.bearingCode;
        fireCalculation.fpH = coor.height1;
        fireCalculation.fpX = coor.x1;
        fireCalculation.fpY = coor.y1;
        fireCalculation.fpZ = coor.nz1;
        // This value is overwritten just below when trgHEdit has text.
        fireCalculation.targetH = coor.height2;
        fireCalculation.slopeAngle = coor.siteAngle;
        fireCalculation.shock = shockCheck.isChecked();
        fireCalculation.preparation = prepSwitch.isChecked();
        // Amendments are read only with preparation on; empty fields leave rangeAmendment and
        // directionAmendment as they were.
        if (fireCalculation.preparation) {
            if (!rangeAmendmentEdit.getText().toString().trim().isEmpty())
                fireCalculation.rangeAmendment = MainActivity.parseInt(rangeAmendmentEdit);
            if (!directionAmendmentEdit.getText().toString().trim().isEmpty())
                fireCalculation.directionAmendment = MainActivity.parseInt(directionAmendmentEdit);
        }
        if (!trgHEdit.getText().toString().trim().isEmpty())
            fireCalculation.targetH = Integer.parseInt(trgHEdit.getText().toString().trim());
        // A failed calculation only shows its ErrRU text; the lists and input fields stay
        // unchanged.
        if ((fireCalculation.calculate() > 0) && (fireCalculation.errorCode != FireCalculation.WARN_FUZE_TIME)) {
            String[] errArray = getResources().getStringArray(R.array.ErrRU);
            Toast.makeText(getApplicationContext(), errArray[fireCalculation.errorCode - 1], Toast.LENGTH_SHORT).show();
        } else {
            // The counter uses corrRanges.size() before this correction is appended, so it equals
            // the number of entries already present.
            if (calcMode < 2)
                corrNames.add(coor.x2Input + "  " + coor.nz2Input + " " + coor.y2Input + "    "
                        + getResources().getString(R.string.FireCorr) + String.format("%d", corrRanges.size()));
            // In calcMode 2 the label order is x2, y2, nz2, with N when datumB is 0 and S otherwise.
            if (calcMode == 2)
                corrNames.add(coor.x2Input + "  " + coor.y2Input + " " + coor.nz2Input + (coor.datumB == 0 ? "N" : "S") + "    "
                        + getResources().getString(R.string.FireCorr) + String.format("%d", corrRanges.size()));

            // The range change is shown relative to the first corrRanges entry.
            String fireText = getResources().getString(R.string.deltaD) + String.format(" %d", corrRanges.get(0) - coor.distanceCode)
                    + " " + getResources().getString(R.string.Pric) + String.format("  %d", fireCalculation.sight);
            if (fireCalculation.fuzeSetting > 0)
                fireText += String.format("  N: %d", fireCalculation.fuzeSetting);

            if (fireCalculation.shellType == 8)
                fireText += String.format("  N: %.1f", fireCalculation.fuzeTime);

            if ((fireCalculation.fuzeTime > 0) && (fireCalculation.shellType == 9))
                fireText += String.format("\nN: %.1f ", fireCalculation.fuzeTime)
                        + String.format(getResources().getString(R.string.Tlcl), fireCalculation.tlclValue);

            // corrValues, corrRanges, corrUnits, angleList and corrDirections each gain one entry
            // per accepted correction.
            corrValues.add(fireText);
            corrRanges.add(coor.distanceCode);
            int p1_dknp = signedDirection(angleList.get(0), coor.bearingCode);
            int deltaIndex;
            // Other fpArtMode values store the raw bearing. fpArtMode 1 adds the signed change to
            // the last stored direction.
            if (fpArtMode != 1) {
                corrUnits.add(describeDirection(angleList.get(0), coor.bearingCode));
                angleList.add(coor.bearingCode);
            } else {
                fireText = describeDirection(angleList.get(0), coor.bearingCode);
                deltaIndex = angleList.get(angleList.size() - 1) + p1_dknp;
                // keep the accumulated direction within one full circle
                if (deltaIndex >= (100 * azimuthScale))
                    deltaIndex -= (100 * azimuthScale);
                if (deltaIndex < 0)
                    deltaIndex += (100 * azimuthScale);
                angleList.add(deltaIndex);
                lastGoniometer = Fireposition.angleBetween(deltaIndex, azOtn, azimuthScale);
                corrUnits.add(fireText + "\n" + getResources().getString(R.string.Goniometer)
                        + String.format("%02d-%02d", lastGoniometer / 100, lastGoniometer % 100));
            }
            // Distances accumulate with no wrap and need an entry already present in
            // corrDirections.
            deltaIndex = corrDirections.get(corrDirections.size() - 1);
            deltaIndex += p1_dknp;
            corrDirections.add(deltaIndex);
            corrNotes.add(getResources().getString(R.string.SummCorr) + "  " +
                    String.format("%s %d   ", getResources().getString(R.string.deltaD), fireCalculation.totalRange - corrRanges.get(0))
                    + ",  " + getResources().getString(R.string.deltaAz) + " " + deltaIndex);
            adapter.notifyDataSetChanged();
            // The deviation fields and their spinners are reset for the next observation.
            northSouthEdit.setText("");
            eastWestEdit.setText("");
            northSouthSpinner.setSelection(0);
            eastWestSpinner.setSelection(0);
            updateResultIcon();
            hideKeyboard();
            resultIcon.setVisibility(View.VISIBLE);
            lastResult = fireCalculation.summary;
        }
    }

    /**
     * Offers to remove the newest correction, but only when there are rows beyond the base.
     */
    public void Pr4_Cancel(View v) {
        if (corrNames.size() > 1)
            confirmDeleteCorrection();
    }
    ArrayList<Float> pointXs = null;
    ArrayList<Integer> pointTypes = null;

    ArrayList<String> savedEntries = new ArrayList<>();
    int selectedIndex;
    boolean loaded;
    int unitIndex;

    DrawPlacePoints pmPoints;


    public void Pr4_NZRCorrecture(View Vi) {
        // Builds a correction from a deviation seen from the selected knp entry. The direction and
        // range changes are applied to that entry's line to the target (azKnp, dKnp). ShellSolver
        // then places the new point, and that point is handled like a burst. Some failures only
        // return silently: empty knp coordinates, a zone above 60, or an invalid solver result.
        if (calcEnabled == false) return;

        FireCalculation fireCalculation = null;
        Toast toast;
        if (this.knpSpinner.getSelectedItemPosition() == 0) {
            toast = Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.SelectOCP),
                    Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        int i1 = this.nzrDirectionSpinner.getSelectedItemPosition() != 0 ? 1 : -1; // правее - 1 или левее - 0

        // поправка к дальности
        int i2 = this.nzrRangeSpinner.getSelectedItemPosition() != 2 ? 1 : -1;

        int i3 = 0;
        if (nzrRangeEdit.getText().toString().trim().length() > 0) {
            i3 = Integer.parseInt(nzrRangeEdit.getText().toString().trim());
        } else i3 = 0;

        // Поправка к азимуту, большие деления
        String st = this.nzrBduInput.getText().toString().trim();
        int azSummF = 0; // Сумма поправок к азимуту
        if (st.length() == 0)
            azSummF = 0;
        else {
            azSummF = Integer.parseInt(st);
            // The big direction part must be below a quarter of azimuthScale, i.e. 15 for 60 and
            // 16 for 64.
            if (azSummF >= this.azimuthScale / 4) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.SelectDeltaAzimut),
                        Toast.LENGTH_SHORT).show();
                this.nzrBduInput.requestFocus();
                return;
            }
        }

        // Поправка к азимуту, малые деления
        st = this.nzrMduInput.getText().toString().trim();
        int azSumm = 0;
        if (st.length() == 0) {
            if (azSummF == 0 && this.nzrRangeSpinner.getSelectedItemPosition() == 0) {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.SelectDeltaAzimut),
                        Toast.LENGTH_SHORT).show();
                this.nzrMduInput.requestFocus();
                return;
            }
        } else
            azSumm = Integer.parseInt(st);

        // Big 1 and small 20 give 120, which then takes the direction sign.
        int azSummW = azSummF * 100 + azSumm;  // поправка к Азимуту в соток
        azSummW *= i1;

        // поправка к дальности
        if (azSummW == 0 && i3 == 0 && this.nzrRangeSpinner.getSelectedItemPosition() > 0)
            i3 = 200;   // поправка к дальности
        // DD is the knp distance changed by the signed range. For example, dKnp 4000, range
        // position 2 and an empty range field with no direction change use the default 200 and
        // give 4000 - 200 = 3800.
        int DD = i2 * i3;
        DD += this.dKnp;

        // азимут НП + сумма поправок
        int AZ = azSummW + this.azKnp;

        // The wrap subtracts only when AZ exceeds a full circle. With scale 60, azKnp 5950 plus
        // 120 gives 6070, which becomes 70.
        if (AZ > this.azimuthScale * 100)
            AZ -= this.azimuthScale * 100;
        if (AZ < 0)
            AZ = this.azimuthScale * 100
                    + AZ;

        String st1 = this.knpXList
                .get(this.knpSpinner.getSelectedItemPosition() - 1);
        if (st1.length() == 0)
            return;
        int knpXValue = Integer.parseInt(st1);  // КТ
        st1 = this.knpYList
                .get(this.knpSpinner.getSelectedItemPosition() - 1);
        if (st1.length() == 0)
            return;
        int knpYValue = Integer.parseInt(st1);

        st1 = this.knpNzList
                .get(this.knpSpinner.getSelectedItemPosition() - 1);
        int knpZone = 0;
        if (st1.length() == 0)
            knpZone = 0;
        else {
            knpZone = Integer.parseInt(st1);
            if (knpZone > 60)
                return;
        }
        // The solver starts at the knp entry with height 0, turns by AZ, goes DD at elevation 0,
        // and uses the entry's hemisphere.
        ShellSolver shellsolverAlgo = new ShellSolver(knpXValue, knpZone, knpYValue, 0);

        shellsolverAlgo.presetX = -1;
        shellsolverAlgo.presetY = -1;
        shellsolverAlgo.distance = DD;
        shellsolverAlgo.azimuth = AZ;
        shellsolverAlgo.elevation = 0;
        shellsolverAlgo.angleUnit = this.azimuthScale;
        shellsolverAlgo.coordSystem = this.calcMode;
        shellsolverAlgo.hemisphere = this.knpHemiList
                .get(this.knpSpinner.getSelectedItemPosition() - 1);
        shellsolverAlgo.solve();

        if (!shellsolverAlgo.isValid()) return;

        CoordinateConverter coordAlgo = new CoordinateConverter();
        coordAlgo.format = this.azimuthScale;
        coordAlgo.x1Input = this.fpXString;
        coordAlgo.nz1Input = this.fpNzString;
        coordAlgo.y1Input = this.fpYString;
        coordAlgo.height1Input = this.fpHString;

        // начало координат
        coordAlgo.x2Input = String.format("%d",
                shellsolverAlgo.resultX);
        // The zone for point 2 is the knp entry's zone text, while the hemisphere comes from the
        // solver's result.
        coordAlgo.nz2Input = this.knpNzList
                .get(this.knpSpinner.getSelectedItemPosition() - 1);
        coordAlgo.y2Input = String.format("%d",
                shellsolverAlgo.resultY);
        if (!this.trgHEdit.getText().toString().trim().isEmpty()) {
            coordAlgo.height2Input = this.trgHEdit.getText().toString().trim();
        } else coordAlgo.height2Input = "";

        coordAlgo.datumA = this.fpHemiIndex;
        coordAlgo.datumB = shellsolverAlgo.resultHemi;

        coordAlgo.datumC = this.calcMode;
        if (coordAlgo.parseAndCompute() != 0) {

            String[] array = getResources().getStringArray(R.array.FaultCod);
            if (coordAlgo.status > 0 && array.length >= coordAlgo.status)
                Toast.makeText(getApplicationContext(),
                        array[coordAlgo.status - 1], Toast.LENGTH_SHORT)
                        .show();
            else
                Toast.makeText(getApplicationContext(),
                        "Krd: Error", Toast.LENGTH_SHORT)
                        .show();
            return;
        }

        fireCalculation = new FireCalculation(this, this.meteoTT,
                this.meteoYY, this.meteoSS, this.meteoPPP, this.meteoTTT, this.fpTzString,
                this.fpOtkl);

        fireCalculation.shellType = this.snarSpinner.getSelectedItemPosition();
        fireCalculation.fuzeType = this.vzrSpinner.getSelectedItemPosition();
        fireCalculation.chargeType = this.zarSpinner.getSelectedItemPosition();
        fireCalculation.fireMode = this.vsSpinner.getSelectedItemPosition();
        // Same distance rule as Pr1_Calculate: twice the base distance, plus the mode 0 offset,
        // minus the solved point's distance.
        fireCalculation.distance = this.corrRanges.get(0)
                + this.computeCorrectionOffset(0, 0) + this.corrRanges.get(0) - coordAlgo.distanceCode;
        fireCalculation.targetAzimuth = coordAlgo.bearingCode;

        fireCalculation.fpH = coordAlgo.height1;
        fireCalculation.fpX = coordAlgo.x1;
        fireCalculation.fpZ = coordAlgo.nz1;
        fireCalculation.fpY = coordAlgo.y1;
        fireCalculation.targetH = coordAlgo.height2;
        fireCalculation.slopeAngle = coordAlgo.siteAngle;
        fireCalculation.shock = this.shockCheck.isChecked();
        fireCalculation.preparation = this.prepSwitch.isChecked();

        if (fireCalculation.preparation) {
            if (!this.rangeAmendmentEdit.getText().toString().trim().isEmpty())
                fireCalculation.rangeAmendment = MainActivity.parseInt(this.rangeAmendmentEdit);
            if (!this.directionAmendmentEdit.getText().toString().trim().isEmpty())
                fireCalculation.directionAmendment = MainActivity.parseInt(this.directionAmendmentEdit);
        }

        if (fireCalculation.calculate() > 0 && fireCalculation.errorCode != FireCalculation.WARN_FUZE_TIME) {
            String[] array = getResources().getStringArray(R.array.ErrRU);

            toast = Toast.makeText(getApplicationContext(),
                    array[fireCalculation.errorCode - 1],
                    Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        if (this.calcMode < 2)
            this.corrNames.add(coordAlgo.x2Input + "  " + coordAlgo.nz2Input + " "
                    + coordAlgo.y2Input + "    "
                    + getResources().getString(R.string.FireCorr)
                    + String.format("%d", this.corrRanges.size()));

        if (this.calcMode == 2)
            this.corrNames
                    .add(coordAlgo.x2Input
                            + "  "
                            + coordAlgo.y2Input
                            + " "
                            + coordAlgo.nz2Input
                            + (coordAlgo.datumB == 0 ? "N" : "S")
                            + "    "
                            + getResources().getString(R.string.FireCorr)
                            + String.format("%d", this.corrRanges.size()));
        String st4 = getResources().getString(R.string.deltaD)
                + String.format(" %d",
                this.corrRanges.get(0) - coordAlgo.distanceCode)
                + " "
                + getResources().getString(R.string.Pric)
                + String.format("  %d", fireCalculation.sight);

        if (fireCalculation.fuzeSetting > 0)
            st4 += String.format("  N: %d", fireCalculation.fuzeSetting);

        if (fireCalculation.shellType == 8)
            st4 += String.format("  N: %.1f", fireCalculation.fuzeTime);
        else if (fireCalculation.fuzeTime > 0 && fireCalculation.shellType == 9)
            st4 += String.format("\nN: %.1f ", fireCalculation.fuzeTime)
                    + String.format(getResources()
                    .getString(R.string.Tlcl), fireCalculation.tlclValue);

        this.corrValues.add(st4);
        this.corrRanges.add(coordAlgo.distanceCode);

        // From here on the direction bookkeeping matches Pr1_Calculate, including the goniometer
        // path for fpArtMode 1.
        int ddAz = this.signedDirection(this.angleList.get(0), coordAlgo.bearingCode);

        if (this.fpArtMode != 1) {
            this.corrUnits.add(this.describeDirection(this.angleList.get(0),
                    coordAlgo.bearingCode));
            this.angleList.add(coordAlgo.bearingCode);
        } else {
            st4 = this.describeDirection(this.angleList.get(0), coordAlgo.bearingCode);
            int newAz = this.angleList.get(this.angleList.size() - 1) + ddAz;
            if (newAz >= azimuthScale * 100)
                newAz = newAz - azimuthScale * 100;
            if (newAz < 0)
                newAz = newAz + azimuthScale * 100;

            this.angleList.add(newAz);
            int goniometer = Fireposition.angleBetween(newAz, this.azOtn, azimuthScale);
            this.lastGoniometer = goniometer;
            st4 += "\n" + getResources().getString(R.string.Goniometer) + String.format("%02d-%02d",
                    goniometer / 100,
                    goniometer % 100);
            this.corrUnits.add(st4);
        }

        int azTotal = this.corrDirections.get(this.corrDirections.size() - 1) + ddAz;
        this.corrDirections.add(azTotal);

        this.corrNotes.add(getResources().getString(R.string.SummCorr)
                + "  "
                + String.format("%s %d   ",
                getResources().getString(R.string.deltaD),
                fireCalculation.totalRange - this.corrRanges.get(0))
                + ",  "
                + getResources().getString(R.string.deltaAz)
                + " "
                + azTotal);
        this.adapter.notifyDataSetChanged();
        // All page 4 inputs are reset for the next observation.
        this.nzrBduInput.setText("");
        this.nzrMduInput.setText("");
        this.nzrRangeSpinner.setSelection(0);
        this.nzrDirectionSpinner.setSelection(0);
        this.nzrRangeEdit.setText("");
        this.hideKeyboard();
        this.resultIcon.setVisibility(View.VISIBLE);

        this.lastResult = fireCalculation.summary;
    }

    public void Pristr1_pgz(View Vi) {
        // Opens the measuring dialog for a burst. It works only with a knp entry chosen and page 1
        // current, and fireStep 2 makes the result fill page 1's burst fields.
        if (this.knpSpinner.getSelectedItemPosition() == 0)
            return;
        if (this.currentPage != 1) return;
        this.fireStep = 2;
        this.showDistanceDialog(this.fireStep);
    }

    void updateTitleForPage() {
        // Sets the hint text for the displayed child, shows the action bar tabs only on child 3,
        // and redraws the scheme on child 0. The ProxyMapBox fragment is made visible only while
        // child 2 is shown. Finally the selected tab is synced with currentPage when that page is
        // above 0.
        if (this.flipper.getDisplayedChild() == 0) {
            this.hintLabel.setText(getResources().getString(R.string.Pristr_Fire));
            this.actionBar.hide();
            this.refreshPoints();

            if (this.mapService == 3)
                if (this.mapBoxFragment != null)
                    this.mapBoxFragment.setMapVisible(false);
        }
        if (this.flipper.getDisplayedChild() == 1) {
            this.hintLabel.setText(getResources().getString(R.string.Plan_Map));
            this.actionBar.hide();
            if (this.mapService == 3)
                if (this.mapBoxFragment != null)
                    this.mapBoxFragment.setMapVisible(false);
        }
        if (this.flipper.getDisplayedChild() == 2) {
            this.hintLabel.setText(getResources().getString(R.string.Fire_Pristr));
            this.actionBar.hide();

            if (this.mapService == 3)
                if (this.mapBoxFragment != null)
                    this.mapBoxFragment.setMapVisible(true);
        }
        if (this.flipper.getDisplayedChild() == 3) {
            this.hintLabel.setText(getResources().getString(R.string.Fire_Plan));
            this.actionBar.show();

            if (this.mapService == 3)
                if (this.mapBoxFragment != null)
                    this.mapBoxFragment.setMapVisible(false);
        }

        if (this.currentPage > 0)
            this.actionBar.setSelectedNavigationItem(this.currentPage);
    }


    /**
     * Shows lastResult, the summary of the last calculation, in a scrolling dialog using the
     * libertine_it font from the app's assets at 80% of the screen width. Its single button only
     * closes it.
     */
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
        // Replaces the correction page at flipper index 3 with the layout for newPage. The new
        // view is appended first, at index 4, then index 3 is removed, so the new page becomes
        // index 3. showPage runs last because findViewById finds the page's views only once they
        // are attached.
        if (newPage == this.currentPage) return;
        // currentPage changes before the switch, so a value outside 1 to 4 (such as 0 from tab 0
        // during firstRun) is recorded even though no view changes.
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
        // Returns the unsigned gap between i and j on a circle of azimuthScale * 100 units. With
        // 60, (300, 100) and (100, 300) give 200. (100, 5900) and (5900, 100) give 100 + 6000 -
        // 5900 = 200 across zero. Exactly half a circle, (0, 3000), gives 3000. signedDirection
        // and describeDirection use it for the magnitude.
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

        // A result of magnitude 6000 or more has 6000 taken off.
        if (Math.abs(ddI) >= 6000)
            ddI -= 6000;
        return ddI;
    }

    /**
     * Hides the soft keyboard. It returns without action when no view has focus or the focused
     * view has no window token.
     */
    void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() == null
                || this.getCurrentFocus().getWindowToken() == null)
            return;
        inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
    }

    public String describeDirection(int i1, int i2) {

        // Same rules as the static describeDirection, but with angleDifference and azimuthScale.
        // With 60, (300, 100) gives right " 02-00" and (5900, 100) gives left " 02-00"; angles
        // exactly half a circle apart return "".
        String st = "";

        if (i1 == i2)
            st = "00-00";
        else {

            int ddAngle = this.angleDifference(i1, i2);

            if (i1 >= i2
                    && Math.abs(i1 - i2) < this.azimuthScale * 50)
                st = getResources().getString(R.string.right)
                        + String.format(" %02d-%02d", ddAngle / 100,
                        ddAngle % 100);
            else if (i1 <= i2
                    && Math.abs(i1 - i2) < this.azimuthScale * 50)
                st = getResources().getString(R.string.left)
                        + String.format(" %02d-%02d", ddAngle / 100,
                        ddAngle % 100);
            else if (i1 <= this.azimuthScale * 25
                    && i2 >= this.azimuthScale * 75)
                st = getResources().getString(R.string.right)
                        + String.format(" %02d-%02d", ddAngle / 100,
                        ddAngle % 100);
            else if (i2 <= this.azimuthScale * 25
                    && i1 >= this.azimuthScale * 75)
                st = getResources().getString(R.string.left)
                        + String.format(" %02d-%02d", ddAngle / 100,
                        ddAngle % 100);
        }
        return st;
    }

    final boolean calculateFire(EditText distanceField,
                                EditText directionBduEdit, EditText directionMduEdit,
                                EditText siteBduEdit, EditText siteMduEdit) {

        // Turns the measuring dialog's inputs into coordinates from the selected knp entry through
        // ShellSolver, then fillFields writes them for fireStep. It returns false for an empty
        // distance, a zone above 60, or a missing or too large direction, which keeps the dialog
        // open. After those checks it returns true even when the solver result is invalid and
        // nothing is filled.
        if (distanceField.getText().toString().trim().length() == 0) {
            this.fireStateText.setText(this.getResources()
                    .getString(R.string.SelectD));
            return false;
        }
        int dist = Integer.parseInt(distanceField.getText().toString().trim());
        int duv = 0;
        int knpXValue = 0;
        int knpYValue = 0;
        int knpZone = 0;
        // Parse errors for the knp coordinates are swallowed here, leaving X, Y and zone at 0.
        try {
            knpXValue = Integer.parseInt(this.knpXList
                    .get(this.knpSpinner.getSelectedItemPosition() - 1)
                    .trim());
            knpYValue = Integer.parseInt(this.knpYList
                    .get(this.knpSpinner.getSelectedItemPosition() - 1)
                    .trim());
            if (this.knpNzList
                    .get(this.knpSpinner.getSelectedItemPosition() - 1)
                    .trim().length() == 0)
                knpZone = 0;
            else {
                knpZone = Integer.parseInt(this.knpNzList
                        .get(this.knpSpinner.getSelectedItemPosition() - 1)
                        .trim());
                if (knpZone > 60) {
                    this.fireStateText.setText(this.getResources()
                            .getString(R.string.SelectNZ));
                    return false;
                }
            }
        } catch (Exception e) {
        }

        // 9999999 is passed as the height whenever the knp entry has no parsable height.
        duv = 9999999;
        if (this.knpSpinner.getSelectedItemPosition() != 0
                && !this.knpHList
                .get(this.knpSpinner.getSelectedItemPosition() - 1)
                .isEmpty()) {
            try {
                duv = Integer.parseInt(this.knpHList
                        .get(this.knpSpinner.getSelectedItemPosition() - 1)
                        .trim());
            } catch (Exception e) {
            }
        }

        // The site angle's sign comes from the big field and applies to both parts. For example,
        // "-1" and "20" give -100 - 20 = -120, and "-" alone counts as 0.
        int az1 = 0;
        if (siteMduEdit.getText().toString().trim().length() == 0)
            az1 = 0;
        else
            az1 = Integer.parseInt(siteMduEdit.getText().toString().trim());

        String st = siteBduEdit.getText().toString().trim();
        if (st.isEmpty()) {
            siteBduEdit.setText("0");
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
        if (directionBduEdit.getText().toString().trim().length() == 0)
            azD = 0;
        else {
            azD = Integer.parseInt(directionBduEdit.getText().toString().trim());
            // The big direction part must be below azimuthScale, and a direction with both parts
            // empty is rejected.
            if (azD >= this.azimuthScale) {
                this.fireStateText.setText(this.getResources()
                        .getString(R.string.SelectAzimut));
                directionBduEdit.requestFocus();
                return false;
            }
        }
        int azM = 0;
        if (directionMduEdit.getText().toString().trim().length() == 0) {
            if (azD == 0) {
                this.fireStateText.setText(this.getResources()
                        .getString(R.string.SelectAzimut));
                return false;
            } else
                azM = 0;
        } else
            azM = Integer.parseInt(directionMduEdit.getText().toString().trim());

        // For example, 45 and 10 give 4510.
        int azEdit = azD * 100 + azM; // Азимут из полей

        ShellSolver shellSolverObj = new ShellSolver(knpXValue, knpZone, knpYValue, duv);

        shellSolverObj.presetX = -1;
        shellSolverObj.presetY = -1;
        shellSolverObj.distance = dist;
        shellSolverObj.azimuth = azEdit;
        shellSolverObj.elevation = azSumm;
        shellSolverObj.angleUnit = this.azimuthScale;
        shellSolverObj.coordSystem = this.calcMode;

        if (this.knpSpinner.getSelectedItemPosition() > 0)
            shellSolverObj.hemisphere = this.knpHemiList
                    .get(this.knpSpinner.getSelectedItemPosition() - 1);
        shellSolverObj.solve();
        if (shellSolverObj.isValid()) {
            // For fireStep 1, the target fields are cleared first, so the hemisphere and height
            // are replaced even when the new height is left blank.
            this.clearSearchFields(this.fireStep);
            // With a zone, X gets 8 digits below calcMode 2 and 7 in calcMode 2, and Y gets 6.
            // Without a zone, both get 5 digits. The height is written only when resultHeight is
            // below 9999.
            if (this.calcMode < 2)
                this.fillFields(this.fireStep,
                        knpZone > 0 ? String.format("%08d",
                                shellSolverObj.resultX) : String.format("%05d",
                                shellSolverObj.resultX),
                        knpZone > 0 ? String.format("%02d",
                                shellSolverObj.resultZone) : "",
                        knpZone > 0 ? String.format("%06d",
                                shellSolverObj.resultY) : String.format(
                                "%05d", shellSolverObj.resultY),
                        shellSolverObj.resultHeight < 9999 ? String.format(
                                "%d", shellSolverObj.resultHeight) : "",
                        shellSolverObj.resultHemi);
            else
                this.fillFields(
                        this.fireStep,
                        knpZone > 0 ? String.format("%07d",
                                shellSolverObj.resultX) : String.format("%05d",
                                shellSolverObj.resultX),
                        knpZone > 0 ? String.format("%02d",
                                shellSolverObj.resultZone) : "",
                        knpZone > 0 ? String.format("%06d",
                                shellSolverObj.resultY) : String.format(
                                "%05d", shellSolverObj.resultY),
                        shellSolverObj.resultHeight < 9999 ? String.format(
                                "%d", shellSolverObj.resultHeight) : "", shellSolverObj.resultHemi);
        }
        return true;
    }

    void clearInputs() {
        // Empties every target field and resets the hemisphere to position 0. onItemSelected calls
        // it when manual entry is chosen after the startup window.
        this.trgXEdit.setText("");
        this.trgNzEdit.setText("");
        this.trgYEdit.setText("");
        this.trgHEdit.setText("");
        this.trgNumberEdit.setText("");
        this.trgFrontEdit.setText("");
        this.trgDepthEdit.setText("");
        this.trgHemiSpinner.setSelection(0);
    }

    void resetSpinner() {
        this.knpSpinner.setSelection(0);
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity directly instead of using the default back handling; onDestroy
        // then saves the task.
        this.finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // prepSwitch is the only view with this listener. The amendment panel is shown while
        // preparation mode is on.
        this.amendmentPanel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }
	EditText amendmentValue3;
	
	String lastTrgText;
	
	public int state = 0;
	ArrayList<String>planCodes=null;
	/**
	 * Position 0 is the SendingData header, so subscriber i's phone and name sit at position i +
	 * 1.
	 */
	ArrayList<String> iadlEntries = new ArrayList<>();
	/**
	 * Position 0 is the SendByRadio header, followed by the station names that sendToRadio looks
	 * up.
	 */
	ArrayList<String> radioEntries = new ArrayList<>();
	int selectedTargetPosition;
	
	@Override  // OnClickListener
	public void onClick(View v) {

		// Handles the four page save icons, the result save icon, the atlas distance checkbox and
		// the result icon. The page icons save a report of all correction rows, and the result
		// icon saves the result text with lastResult. Both go through FireReportSender under a
		// title made from the target number and the fire position.
		switch (v.getId()){
		case R.id.Pr1_img_Write:
		case R.id.Pr2_img_Write:
		case R.id.Pr3_img_Write:
		case R.id.Pr4_img_Write:
			String fpTmp="";
			String fpRest="";
			String title;
      
			// With "12" in trgNumberEdit, the title is the Number string, then "12  ", then the
			// selected item of fpSpinner. An empty field puts "-  " in place of the number.
			title=appContext.getResources().getString(R.string.Number)+(!trgNumberEdit.getText().toString().isEmpty()?
						  trgNumberEdit.getText().toString()+"  ":"-  " )+fpSpinner.getSelectedItem().toString();
			
			// Without any correction rows, nothing is saved and no toast appears.
			if(corrNames==null || corrNames.isEmpty() )
				return;
			// Row 0 goes into the main part as name, then value and units on the next line. Every
			// later row goes into fpRest with its name, value, units and note on separate lines,
			// followed by a blank line.
			fpTmp = corrNames.get(0)+"\n"+corrValues.get(0)+"  "+corrUnits.get(0);
			 if(corrNames.size() > 1)
				 for(int i1=1; i1<corrNames.size();i1++){
					fpRest += corrNames.get(i1)+"\n"+corrValues.get(i1)+"\n"+corrUnits.get(i1)+
							"\n"+corrNotes.get(i1)+"\n\n";
				 }

			FireReportSender frpSender = new FireReportSender(MainTrgFire.this);
			frpSender.saveReport(fpTmp, title, snarSpinner.getSelectedItem().toString(), vzrSpinner.getSelectedItem().toString(),  fpRest);

			ImageToast infoToast = new ImageToast(appContext, (ViewGroup) findViewById(R.id.ImgToast),
					getResources().getString(R.string.DataSaved), 2);
			infoToast.showToast();
			break;
		case R.id.fire_trg_img_Write:
			// The icon is hidden and the toast is shown before the report is saved.
			saveResultImage.setVisibility(View.INVISIBLE);
			ImageToast infoToast0 = new ImageToast(appContext, (ViewGroup) findViewById(R.id.ImgToast),
					getResources().getString(R.string.DataSaved), 2);
			infoToast0.showToast();
						  title=appContext.getResources().getString(R.string.Number)+(!trgNumberEdit.getText().toString().isEmpty()?
						  trgNumberEdit.getText().toString()+"  ":"-  " )+fpSpinner.getSelectedItem().toString();
			

					FireReportSender frpSender0 = new FireReportSender(MainTrgFire.this);
					frpSender0.saveReport(fireStateText.getText().toString(),  title, snarSpinner.getSelectedItem().toString(),
							vzrSpinner.getSelectedItem().toString(),  lastResult);
		    break;
			
		// Only the offline atlas layout sets this activity as the checkbox's click listener, so
		// this case runs only when MapService is 4. That is also the only case that assigns
		// offlineDistCheck and trgLocationIcon.
		case R.id.OffAtlasOnDist:
			// Checking the box shows the target-location icon. Target selection on the atlas
			// starts only when the first fire entry has non-zero latitude and longitude.
			if(offlineDistCheck.isChecked()){
				if( fireLatitudes!=null && !fireLatitudes.isEmpty()){
					trgLocationIcon.setVisibility(View.VISIBLE);
					if(fireLatitudes!=null && !fireLatitudes.isEmpty() && fireLatitudes.get(0)!=0
							&& fireLongitudes.get(0)!=0)
						atlasMap.beginTargetSelect(fireLatitudes.get(0), fireLongitudes.get(0), currentPage );
				}	
			}else {
				trgLocationIcon.setVisibility(View.INVISIBLE);
				atlasMap.hideTargetInfo();
			}
		
			break;
		case R.id.img_ShowPopr:
			// The result icon shows lastResult in showInfoDialog.
			showInfoDialog();
		default:
			break;
		}    
		
	}
	
	@Override
	@SuppressWarnings({  "unchecked", "rawtypes" })
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the screen in a fixed order: the flipper children, the view lookups, the lists
		// and spinners, stored data through loadPreferences, the tabs and adapter, and page 1
		// through setPage. It then handles the intent, restores the task with setCurrFireTrgData,
		// applies colours, creates the fire lists, posts the delayed map setup and binds the send
		// spinners. Later steps read what earlier ones created: setPage needs the adapter,
		// loadPreferences needs the lists, and setCurrFireTrgData needs loaded spinners.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_trg_fire);
		
		// The keyboard starts hidden and the screen is locked to portrait.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setTitle(getString(R.string.lab_trg5));
		
		appContext = this;
		
		lastClickTime = System.currentTimeMillis();
		readScreenSize();
		// The default is -1. Any value above 0 becomes the key prefix, e.g. 2 gives "2"; 0 or
		// below uses the unprefixed keys of the main task.
		int  mAFT=getIntent().getIntExtra("AddedFire",-1); //передаваемый номер добавляемой цели
		addedFireText = (mAFT>0? String.format("%d", mAFT) : "");
		lastTrgText ="";
		fpTzString ="";
		// The fire-position strings start empty, so Fire_Calculate reports missing fire-position
		// data until loadPreferences or a record selection fills them.
		fpGunsString = fpFrontString = fpHString = fpYString  = fpNzString = fpXString = "";
		firstRun = true;
		flagS = true;
		calcEnabled =  false;
		selectedTargetPosition = -1;
		
		SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
		// MapService is the int in the Pref_FileName preferences. 3 selects the MapBox layout, 4 the offline atlas, and
		// any other number the Google map layout.
		mapService = prefs.getInt("MapService", 0);
		flipper = (ViewFlipper)this.findViewById(R.id.trg_fire_flipper);
		inflater = ( LayoutInflater )this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Child 0 is the plan and child 1 the scheme.
		View plan = inflater.inflate(R.layout.trg_fire_plan, null);
        flipper.addView(plan);
        View scheme = inflater.inflate(R.layout.trg_fire, null);
        flipper.addView(scheme);
        View offlineAtlasView, googleMapView, mapBoxView, pristrelkaDlnmrView; 
        // Child 2 depends on mapService. dalText1 and dalMinText come from that layout, so
        // loadPreferencesAndMap writes the range marks onto whichever map layout was inflated.
        switch(mapService){
        default:
            googleMapView = inflater.inflate(R.layout.g_map_main, null);
            flipper.addView(googleMapView);
            hintLabel = (TextView)findViewById(R.id.map_lab);
            dalText1 = (TextView)findViewById(R.id.map_Dal1);
            dalMinText = (TextView)findViewById(R.id.map_DalMin);
            break;
        case 3:
            mapBoxView = inflater.inflate(R.layout.content_mapbox_2, null);
            flipper.addView(mapBoxView);
            atlasInfoText = (TextView)findViewById(R.id.mapMB2_lab);
            hintLabel = (TextView)findViewById(R.id.mapMB2_lab);
            dalText1 = (TextView)findViewById(R.id.mapMB2_Dal1);
            dalMinText = (TextView)findViewById(R.id.mapMB2_DalMin);
        	// The fragment goes into the fr_MapBox2 container and onto the back stack.
        	// loadPreferencesAndMap configures it later.
        	mapBoxFragment =  new ProxyMapBox(); 
        	FragmentManager fragmentManager = getSupportFragmentManager();
		   	androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        	fragmentTransaction.add(R.id.fr_MapBox2, mapBoxFragment);
        	fragmentTransaction.addToBackStack(null);
		   	fragmentTransaction.commit();
            break;
        case 4:
        	// The osmdroid base path is set before the layout holding the atlas MapView is
        	// inflated.
        	Configuration.getInstance().setOsmdroidBasePath(new File(MainActivity.offlineMapsPath+"/OffLineMaps"));
            offlineAtlasView = inflater.inflate(R.layout.content_offline_atlas, null);
            flipper.addView(offlineAtlasView);
            dalText1 = (TextView)findViewById(R.id.OffAtlas_Dal1);
            dalMinText = (TextView)findViewById(R.id.OffAtlas_DalMin);
            atlasInfoText = (TextView)findViewById(R.id.OffAtlas_lab);
            
            // offlineDistCheck, deleteButton and trgLocationIcon are only looked up here and stay
            // null under the other map services.
            offlineDistCheck = (CheckBox)findViewById(R.id.OffAtlasOnDist);
            offlineDistCheck.setOnClickListener(this);
            offlineDistCheck.setVisibility(View.VISIBLE);
            offlineDistCheck.setText(getResources().getString(R.string.OtklRazr));
        	offlineDistCheck.setBackgroundColor(Color.argb(200, 200, 200, 200));
        	deleteButton = (ImageButton)findViewById(R.id.OffAtlasBtDelete);
            deleteButton.setVisibility(View.INVISIBLE);
            
            trgLocationIcon = (ImageView)findViewById(R.id.OffAtlas_TrgLoc);
        break;
        }
        // This page 1 view is a placeholder at child 3, which setPage(1) below replaces.
        pristrelkaDlnmrView = inflater.inflate(R.layout.pristrelka_dlnmr, null);
        flipper.addView(pristrelkaDlnmrView);

        // The scheme is the first child shown.
        flipper.setDisplayedChild(1);
        // Replaces any hintLabel picked in the map switch; from here on it refers to the scheme
        // hint.
        hintLabel = (TextView)findViewById(R.id.trg_fire_hint);
        fireStateText = (TextView)findViewById(R.id.fire_trg_state);
      
        detailText = (TextView)findViewById(R.id.Main_trg_fire_state); 
		
		mainLayout = (LinearLayout)findViewById(R.id.trg_fire_main_layout);
					
		buttonLayout = (LinearLayout)findViewById(R.id.trg_fireLayoutImg);
        // Swipes over this layout flip pages through onTouch.
        buttonLayout.setOnTouchListener(this);
        ImageView iViewToRight = (ImageView) findViewById(R.id.trg_fireImgToRght);
        // The arrow images step through the children with animations and update the hint. Unlike
        // onTouch, they leave firstRun unchanged.
        iViewToRight.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		        flipper.setInAnimation(AnimationUtils.loadAnimation(
		                appContext, R.anim.go_next_in));
		        flipper.setOutAnimation(AnimationUtils.loadAnimation(
		                appContext, R.anim.go_next_out));
		        flipper.showNext();
		        updateTitleForPage();
			}
        });
        
        ImageView iViewToLeft = (ImageView) findViewById(R.id.trg_fireimageImgToLeft);
        iViewToLeft.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		        flipper.setInAnimation(AnimationUtils.loadAnimation(
		                appContext, R.anim.go_prev_in));
		        flipper.setOutAnimation(AnimationUtils.loadAnimation(
		                appContext, R.anim.go_prev_out));
		        flipper.showPrevious();
		        updateTitleForPage();
		
			}
   
        });
        
        scrollView = (ScrollView) findViewById(R.id.fire_trg_sw);
        trgXEdit = (EditText)findViewById(R.id.fire_trg_X);
		trgNzEdit = (EditText)findViewById(R.id.fire_trg_NZ);
		trgYEdit = (EditText)findViewById(R.id.fire_trg_Y);
        trgHEdit = (EditText)findViewById(R.id.fire_trg_H);
        trgNumberEdit = (EditText)findViewById(R.id.fire_trg_N);
        trgFrontEdit = (EditText)findViewById(R.id.fire_trg_F);
        trgDepthEdit = (EditText)findViewById(R.id.fire_trg_G);
        knpMeasureButton = (Button)findViewById(R.id.fire_trg_pgz);
        fireCalculateButton = (Button)findViewById(R.id.fire_trg_BtCalculate);
        shockCheck = (CheckBox)findViewById(R.id.isShock);
        
	    // The lists must exist before loadPreferences, and the spinners before setCurrFireTrgData
	    // restores their positions.
	    initLists();	    
	    initCorrectionLists();
	    initSpinners();
        
        targetSpinner = (Spinner)findViewById(R.id.fire_trg_Selectpoint);
        knpSpinner = (Spinner)findViewById(R.id.fire_trg_SelectKNP);
        fpSpinner = (Spinner)findViewById(R.id.fire_fp);
        fpSpinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) appContext); 
        // Each of these takes (screenWidth - 18) / 2, e.g. 531 px at 1080.
        targetSpinner.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;
        knpMeasureButton.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;
        fpSpinner.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;        
        knpSpinner.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;

        // loadPreferences fills targetSpinner with the points and knpSpinner with the knp entries.
        loadPreferences(targetSpinner, knpSpinner);
        
        drawPoints = (DrawPlacePoints)findViewById(R.id.fire_trg_img);
        hintLabel.setText(getResources().getString(R.string.scheme));
		detailText.setText("");
		fireStep = 0;
		actionBar = getActionBar();
		// Tab positions 0 to 4 are: clear task, then pages 1 to 4. Those positions are exactly the
		// numbers onTabSelected passes to setPage.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.GRAY));
		
		ActionBar.Tab tabN1 = actionBar.newTab();
		tabN1.setText(getResources().getString(R.string.ClearFireTask));
		tabN1.setTabListener(this);
		actionBar.addTab(tabN1);
		
		ActionBar.Tab tabN3 = actionBar.newTab();
		tabN3.setText(getResources().getString(R.string.PristrDalnmr));
		tabN3.setTabListener(this);
		actionBar.addTab(tabN3);
		
		ActionBar.Tab tabN6 = actionBar.newTab();
		tabN6.setText(getResources().getString(R.string.PristrSopr));
		tabN6.setTabListener(this);
		actionBar.addTab(tabN6);
		
		ActionBar.Tab tabN9 = actionBar.newTab();
		tabN9.setText(getResources().getString(R.string.PristrOtkl));
		tabN9.setTabListener(this);
		actionBar.addTab(tabN9);
		
		ActionBar.Tab tabN12 = actionBar.newTab();
		tabN12.setText(getResources().getString(R.string.PristrNZR));
		tabN12.setTabListener(this);
		actionBar.addTab(tabN12);
		// The tabs stay hidden until child 3 is displayed, as updateTitleForPage handles.
		actionBar.hide();
		hintLabel.setText(getResources().getString(R.string.Plan_Map));
		// The adapter shows four of the parallel correction lists, paged by pageSize.
		adapter = new SummaryListAdapter(this, corrNames, corrValues, corrUnits,
				corrNotes, pageSize);
		// Any value other than 1 keeps setPage(1) from returning early.
		currentPage =-1;

		// setPage(1) puts page 1 into child 3 and binds it through showPage, which attaches the
		// adapter created just above.
		setPage(1);
		flipper.setDisplayedChild(1);
		ArrayAdapter<CharSequence> trgHemiAdapter = ArrayAdapter.createFromResource(this, R.array.HemiS, android.R.layout.simple_spinner_item);
		trgHemiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		trgHemiSpinner = (Spinner)findViewById(R.id.fire_trg_hemi2);
		trgHemiSpinner.setAdapter(trgHemiAdapter);
		trgHemiSpinner.setSelection(0);
		// trgHemiSpinner is visible only for calcMode 2 and above.
		if (calcMode  <2){
			trgHemiSpinner.setVisibility(View.GONE);
		}else{
			trgHemiSpinner.setVisibility(View.VISIBLE);
		}
	
		resultIcon = (ImageView)findViewById(R.id.img_ShowPopr);
		resultIcon.setOnClickListener(this);
		// The result and save icons are squares of 8% of the screen width.
		resultIcon.getLayoutParams().width = (int) (screenWidth*0.08);
		resultIcon.getLayoutParams().height = (int) (screenWidth*0.08);
        resultIcon.setVisibility(View.INVISIBLE); 
        
		saveResultImage = (ImageView)findViewById(R.id.fire_trg_img_Write);
		saveResultImage.setOnClickListener(this);
		saveResultImage.getLayoutParams().width = (int) (screenWidth*0.08);
		saveResultImage.getLayoutParams().height = (int) (screenWidth*0.08);
        saveResultImage.setVisibility(View.INVISIBLE);
        
        fireCalculateButton.getLayoutParams().width =  (int) (screenWidth*0.5);
        // русская локаль системы
		if(Resources.getSystem().getConfiguration().locale.toString().substring(0, 2).equals("ru"))
        	isFlipped = true;
        
        snarSpinner.getLayoutParams().width = (int) (screenWidth*0.4);
        vzrSpinner.getLayoutParams().width = (int) (screenWidth*0.4);
        zarSpinner.getLayoutParams().width = (int) (screenWidth*0.4);
        vsSpinner.getLayoutParams().width = (int) (screenWidth*0.4);
        
        // In portrait the target X and Y fields take 30% of the width, and the calculate button
        // 45% on small screens; in landscape the fields take 20%.
        if (screenHeight>screenWidth){
            trgXEdit.getLayoutParams().width = (int) (screenWidth*0.3);
            trgYEdit.getLayoutParams().width = (int) (screenWidth*0.3);
            if(!MainActivity.largeScreen)
                fireCalculateButton.getLayoutParams().width = (int) (screenWidth*0.45);
        }else{
            trgXEdit.getLayoutParams().width = (int) (screenWidth*0.2);
            trgYEdit.getLayoutParams().width = (int) (screenWidth*0.2);
        }
        iadlSendSpinner = (Spinner)findViewById(R.id.btSendSms); //для выбора, кому отправлять данные
        iadlSendSpinner.setVisibility(View.GONE);
        iadlEntries.add(getResources().getString(R.string.SendingData) );
        // Each subscriber entry pairs a phone with the name at the same index, so subscriberNames
        // must be at least as long as subscriberPhones.
        if(MainActivity.subscriberPhones!=null && !MainActivity.subscriberPhones.isEmpty()){
        	for(int i=0;i<MainActivity.subscriberPhones.size();i++){
        		iadlEntries.add(MainActivity.subscriberPhones.get(i)+ "  "+MainActivity.subscriberNames.get(i));
        	}
        }

        
        ArrayAdapter<CharSequence> listAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,  iadlEntries);

        iadlSendSpinner.setAdapter(listAdapter);
        iadlSendSpinner.setOnItemSelectedListener(this);  
        
        amendmentPanel = (LinearLayout)findViewById(R.id.fire_trg_PntPrPopr);
        
        prepSwitch = (Switch)findViewById(R.id.fire_trg_FirePrepMode );
        prepSwitch.setTextOff(getResources().getText(R.string.FullFiringPreparation));
        prepSwitch.setTextOn(getResources().getText(R.string.TargetedAmendments));
        prepSwitch.setText("");
        prepSwitch.setTextColor(Color.WHITE);
        prepSwitch.setThumbDrawable(new ColorDrawable(Color.GRAY));
        prepSwitch.getLayoutParams().height = MainActivity.buttonHeight;
        // The listener is attached before setChecked(false), and the panel is also hidden
        // explicitly.
        prepSwitch.setOnCheckedChangeListener(this);
        prepSwitch.setChecked(false);
        amendmentPanel.setVisibility(View.GONE);
        rangeAmendmentEdit = (EditText)findViewById(R.id.fire_trg_PD);
        directionAmendmentEdit = (EditText)findViewById(R.id.fire_trg_PN);
        if (screenHeight>screenWidth){
		if(!MainActivity.largeScreen)
	        prepSwitch.setTextSize(12);
        }
        String tt = getIntent().getStringExtra("TRG");
        // Index 0 of targetSpinner is the non-plan entry, so plan i sits at i + 1. If several
        // names match the target, the last match stays selected.
        if(planNames!=null && !planNames.isEmpty() && tt != null ){
        	for(int i=0; i< planNames.size(); i++){
        		if(planNames.get(i).equals(tt)){ 
        		clearCorrections();
        		targetSpinner.setSelection(i+1);
        		}
        	}
        } 
        // With NOT_PLAN_TRG, the target is typed from the intent's X, NZ and Y extras. HS selects
        // the hemisphere only when it is 0 or 1.
        if (getIntent().getBooleanExtra("NOT_PLAN_TRG", false)){
        	clearCorrections();
    		targetSpinner.setSelection(0);
        	try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

        	String stringX = getIntent().getStringExtra("X");
        	if (stringX!=null)
        		trgXEdit.setText(stringX);
        	trgNzEdit.setText(getIntent().getStringExtra("NZ"));
        	trgYEdit.setText(getIntent().getStringExtra("Y"));
        	if(getIntent().getIntExtra("HS", -1)>=0 && getIntent().getIntExtra("HS", -1)<=1){
        		trgHemiSpinner.setSelection(getIntent().getIntExtra("HS", -1));
        	}
        }
        
        // The auto-advance watchers are added after the intent's text has been set.
        trgXEdit.addTextChangedListener(new Utils.AutoAdvanceWatcher(trgXEdit, trgNzEdit, 7));
        trgNzEdit.addTextChangedListener(new Utils.AutoAdvanceWatcher(trgNzEdit, trgYEdit, 2));
        trgYEdit.addTextChangedListener(new Utils.AutoAdvanceWatcher(trgYEdit, trgHEdit, 6));
        // Saved task values are restored over what the intent set, wherever this task has saved
        // values.
        setCurrFireTrgData();
        applyColors();
        // The fire lists are created here, before the delayed map setup fills them through
        // collectInputs.
        initGroupLists();
        
        // The map setup runs 1500 ms later, after the UI has been built.
        Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
       @Override
       public void run() {
   			loadPreferencesAndMap();
       }}, 1500);
     
		// The radio spinner is bound last, which is why clearCorrections checks it for null.
		radioSendSpinner = (Spinner)findViewById(R.id.btSendRadio); //для выбора, кому отправлять данные по радио
		radioSendSpinner.setVisibility(View.GONE);
			
		radioEntries.clear();
		radioEntries.add(getResources().getString(R.string.SendByRadio) );
		// Station names are added only when MainActivity reports a station found and the map is
		// non-empty.
		if(MainActivity.radioStationFound && MainActivity.radioStations!=null 
				&& !MainActivity.radioStations.isEmpty()){
			for(String stationName: MainActivity.radioStations.keySet()){
				radioEntries.add(stationName);
			}
		}      
        ArrayAdapter<CharSequence> listRadioAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,  radioEntries);
        radioSendSpinner.setAdapter(listRadioAdapter);
        radioSendSpinner.setOnItemSelectedListener(this); 
        
	}
    public EditText rightMduEdit;

    TextView headerText;

    //############################################################################################
    public void clearPointLists() {

        // Empties the point, knp and fire-position lists so that loadPreferences refills them
        // without duplicates.
        planNames.clear();
        pointNames.clear();
        pointXList.clear();
        pointNzList.clear();
        pointYList.clear();
        pointHList.clear();
        pointFList.clear();
        pointGList.clear();
        pointHemi.clear();
        pointImgList.clear();
        knpList.clear();
        knpXList.clear();
        knpYList.clear();
        knpHList.clear();
        knpNzList.clear();
        knpHemiList.clear();

        fpNameList.clear();
        fpOnValues.clear();
        fpXValues.clear();
        fpNzValues.clear();
        fpYValues.clear();
        fpHemiList.clear();
        fpHList.clear();
        fpGunsList.clear();
        fpFList.clear();
        fpTzValues.clear();
        fpDvList.clear();
        fpDovValues.clear();
        fpLatList.clear();
        fpLngList.clear();

        }
//
//----------------------------------------------------------------------------------------------
//
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added leaves the options menu empty.
        return true;
    }
//
//----------------------------------------------------------------------------------------------
//
    public void clearDrawLists() {

        // Empties the target and point lists that refreshPoints refills; drawPoints holds these
        // same objects.
        drawTargetCodes.clear();
        drawTargetXs.clear();
        drawTargetYs.clear();
        fpCodeList.clear();
        drawPointLabels.clear();
        drawPointXs.clear();
        drawPointYs.clear();
        radioCodes.clear();
        }
//
//----------------------------------------------------------------------------------------------
//
    void clearSearchFields(int pageNumber) {
        // Only step 1 clears the target fields. For step 2, fillFields overwrites the burst fields
        // directly.
        if (pageNumber == 1) {
            trgXEdit.setText("");
            trgNzEdit.setText("");
            trgYEdit.setText("");
            trgHEdit.setText("");
        }
    }
    //###################################################################################
    @Override
    protected void onDestroy() {
        // The task is saved after super.onDestroy; the fields it reads are still set at that
        // point.
        super.onDestroy();
        saveState();
    }
//
//----------------------------------------------------------------------------------------------
//
    public void loadMeteoBulletin() {
        // New meteo lists are created on each call, and FireCalculation instances built afterwards
        // receive them. Index i of each list holds TT i, YY i and SS i, or an empty string when
        // the key is missing.
        meteoTT = new ArrayList<String>();
        meteoYY = new ArrayList<String>();
        meteoSS = new ArrayList<String>();
        meteoTT.clear();
        meteoYY.clear();
        meteoSS.clear();

        // 19 stored slots, three values each
        for(int i=0; i < 19; i++) {
            String fileKey1 = String.format("TT%d", i);
            meteoTT.add(i, prefs.getString(fileKey1, ""));

            String fileKey2 = String.format("YY%d", i);
            meteoYY.add(i, prefs.getString(fileKey2, ""));

            String fileKey3 = String.format("SS%d", i);
            meteoSS.add(i, prefs.getString(fileKey3, ""));
        }
        // MSR_TTT and MSR_PPP are passed as separate meteo values to every FireCalculation.
        meteoTTT = prefs.getString("MSR_TTT", "");
        meteoPPP = prefs.getString("MSR_PPP", "");
        // The stored values go into fpLatitude and fpLongitude. Both fall back to 0 when absent.
        fpLatitude = prefs.getFloat("Lat_FP", 0f);
        fpLongitude = prefs.getFloat("Lng_FP", 0f);
    }

    //################################################
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position,
    long l)
    {
        // One listener serves every spinner and dispatches on its id. The target spinner fills the
        // target fields, the knp spinner enables measuring, and the shell spinner reconfigures
        // fuze and charge. The fire-position spinner loads a record, the remaining setting
        // spinners hide stale result icons, and the two send spinners send to the chosen
        // recipient.
        Spinner selectedSpinner = (Spinner) adapterView;
        if(selectedSpinner.getId() == R.id.fire_trg_Selectpoint)
        {
            // Position 0 clears the target fields, but only once 1500 ms have passed since
            // onCreate.
            if (position == 0) {
                if (trgXEdit != null) {
                    long getTime = System.currentTimeMillis();
                    if (getTime - lastClickTime > 1500) {

                        clearInputs();
                    }
                }
            }
            else
            {
            // Position p copies stored point p - 1 into the target fields.
            trgXEdit.setText(pointXList.get(position - 1));
            trgNzEdit.setText(pointNzList.get(position - 1));
            trgYEdit.setText(pointYList.get(position - 1));
            trgHEdit.setText(pointHList.get(position - 1));
            trgHemiSpinner.setSelection(pointHemi.get(position - 1));
            trgNumberEdit.setText(planNames.get(position - 1));
            trgFrontEdit.setText(pointFList.get(position - 1));
            trgDepthEdit.setText(pointGList.get(position - 1));

            selectedTargetPosition = position;

            // Stored points also rebuild the fire lists and move the map to the target.
            collectInputs();

            sendTrgCommand();
            }

            // Any selection on this spinner hides the result and save icons.
            resultIcon.setVisibility(View.INVISIBLE);
            saveResultImage.setVisibility(View.INVISIBLE);
            return;
        }
//
//----------------------------------------------------------------------------------------------
//
        if (selectedSpinner.getId() == R.id.fire_trg_SelectKNP)
        {
            // The measure button works only with a knp entry chosen, and the map marker is redrawn
            // for every selection.
            if (position == 0) {
                resetSpinner();
                knpMeasureButton.setEnabled(false);
            } else {
                knpMeasureButton.setEnabled(true);
            }

            knpMeasureButton.invalidate();
            applySelectedPoint();
            return;
        }
//
//----------------------------------------------------------------------------------------------
//
        if (selectedSpinner.getId() == R.id.Sel_Snar)
        {
            // The fuze, charge and shock controls start enabled and visible, and the mode spinner
            // starts hidden. The cases below then override them for particular shells.
            vzrSpinner.setEnabled(true);
            vzrSpinner.setVisibility(View.VISIBLE);

            zarSpinner.setEnabled(true);
            shockCheck.setVisibility(View.VISIBLE);
            vsSpinner.setVisibility(View.INVISIBLE);

            shockCheck.setText(R.string.IsShock);

            // Shell position 9 uses the Zarad_OF38 charge list. It shows the mode spinner, hides
            // the fuze spinner and relabels the shock box as D20.
            int chargeArray = R.array.Zarad;

            // item 9 uses its own charge list
            if (position == 9)
            {
                vsSpinner.setVisibility(View.VISIBLE);
                vsSpinner.setSelection(0);
                vzrSpinner.setVisibility(View.INVISIBLE);
                shockCheck.setText(R.string.D20);
                shockCheck.setChecked(false);
                chargeArray = R.array.Zarad_OF38;
            }

            // The charge spinner's adapter is rebuilt on every shell change, which resets the
            // charge list.
            ArrayAdapter<CharSequence> adapter6 = ArrayAdapter.createFromResource(this,
                    chargeArray, android.R.layout.simple_spinner_item);
            adapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            zarSpinner.setAdapter(adapter6);

            // Position 8 forces fuze 5. Every other position first restores the saved fuze and
            // enables it. Positions 5, 6 and 7 then override that with fuzes 4, 5 and 6, and
            // position 7 also fixes the charge at 1. Each forced choice disables the fuze spinner.
            if (position == 8)
            {
                vsSpinner.setVisibility(View.VISIBLE);
                vzrSpinner.setSelection(5);
                vzrSpinner.setEnabled(false);
                shockCheck.setVisibility(View.INVISIBLE);
            }
            else
            {
                vzrSpinner.setSelection(prefs.getInt(addedFireText+"Sel_Vzr", 0));
                vzrSpinner.setEnabled(true);
                vsSpinner.setSelection(0);
            }
            if (position == 5)
            {
                vzrSpinner.setSelection(4);
                vzrSpinner.setEnabled(false);
                shockCheck.setVisibility(View.INVISIBLE);
            }

            if (position == 6)
            {
                vzrSpinner.setSelection(5);
                vzrSpinner.setEnabled(false);
                shockCheck.setVisibility(View.INVISIBLE);
            }

            if (position == 7)
            {
                vzrSpinner.setSelection(6);
                zarSpinner.setSelection(1);
                zarSpinner.setEnabled(false);
                vzrSpinner.setEnabled(false);
                shockCheck.setVisibility(View.INVISIBLE);
            }

            resultIcon.setVisibility(View.INVISIBLE);
            saveResultImage.setVisibility(View.INVISIBLE);
            return;
        }
//
//----------------------------------------------------------------------------------------------
//
        if (selectedSpinner.getId() == R.id.fire_fp) {
            resultIcon.setVisibility(View.INVISIBLE);
            saveResultImage.setVisibility(View.INVISIBLE);

            // The fire-position spinner has no header entry, so position p is record p in every
            // fire-position list.
            fpXString = fpXValues.get(position);
            fpNzString = fpNzValues.get(position);
            fpYString = fpYValues.get(position);
            fpHString = fpHList.get(position);
            fpFrontString = fpFList.get(position);
            fpGunsString = fpGunsList.get(position);
            fpName = fpNameList.get(position);
            fpTzString = fpTzValues.get(position);
            fpOtkl = fpDvList.get(position);

            fpLatitude = fpLatList.get(position);
            fpLongitude = fpLngList.get(position);

            fpHemiIndex = fpHemiList.get(position);
            // An empty direction text gives -1, which means "no main direction".
            mainDirection = fpOnValues.get(position).trim().length() >0 ? Integer.parseInt(fpOnValues.get(position).trim()) : -1;


            fpArtMode = fpArtList.get(position);

            fpOtnIndex = fpOtnList.get(position);
            fpName = fpNameList.get(position);

            // Corrections are cleared only when this selection comes more than 1000 ms after
            // onCreate.
            long getTime = System.currentTimeMillis();
            if (getTime - lastClickTime > 1000) {
                clearCorrections();
            }

            // A new fire position resets both amendments and preparation mode, then updates the
            // map.
            rangeAmendmentEdit.setText("");
            directionAmendmentEdit.setText("");
            prepSwitch.setChecked(false);
            submitData();
            return;
        }
//
//---------------------------------------------------------------------------------------------
//
        if (selectedSpinner.getId() == R.id.Sel_Vzr || selectedSpinner.getId() == R.id.Sel_Zar || selectedSpinner.getId() == R.id.Sel_Vid)
            {
                // A change of fuze, charge or mode hides the result and save icons.
                resultIcon.setVisibility(View.INVISIBLE);
                saveResultImage.setVisibility(ImageView.INVISIBLE);
                return;
            }

        // Position p sends to subscriber phone p - 1; position 0 is the header and sends nothing.
        if(selectedSpinner.getId() == R.id.btSendSms
            && MainActivity.subscriberPhones != null && position <= MainActivity.subscriberPhones.size() && position > 0) {
            sendToIadl(MainActivity.subscriberPhones.get(position - 1));
        }

        // radioEntries starts empty, so nothing is sent until it holds entries.
        if (selectedSpinner.getId() == R.id.btSendRadio && MainActivity.radioStationFound && position <= radioEntries.size() && position > 0) {
            // radioEntries still includes the header at 0, so position p passes the station name
            // at entry p.
            sendToRadio(radioEntries.get(position));
        }
        }


        public void onNothingSelected(AdapterView<?> adapterView)
            {

                }
//
//----------------------------------------------------------------------------------------------
//
        public void onTabReselected(ActionBar.Tab tab,  FragmentTransaction fragmentTransaction)
            {
                // Tab 0 asks to clear the task once the first touch has happened. Every other tab
                // position becomes the page number for setPage, which ignores the current page.
                if (tab.getPosition() == 0 && !firstRun) confirmClearTask();
                else setPage(tab.getPosition());
                }
//
//----------------------------------------------------------------------------------------------
//
            public void onTabSelected(ActionBar.Tab tab,  FragmentTransaction fragmentTransaction)
                // вкладка выбрана
                { if (tab.getPosition() == 0 && !firstRun) confirmClearTask();
                    else setPage(tab.getPosition()); }
//
//----------------------------------------------------------------------------------------------
//
                public void onTabUnselected(ActionBar.Tab tab,  FragmentTransaction fragmentTransaction )
                //  вкладка не выбрана
                    {
                        }
//
//----------------------------------------------------------------------------------------------
//
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Turns a swipe over buttonLayout into a page flip. ACTION_DOWN records X, and ACTION_UP
        // compares against it: moving left shows the next child, moving right the previous one,
        // and equal X does nothing.
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getX();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // swipe left/right flips the pages
                    if (downX > event.getX()) {
                        flipper.setInAnimation(AnimationUtils.loadAnimation(this,
                                R.anim.go_next_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                                R.anim.go_next_out));
                        flipper.showNext();
                    }

                    else if (downX < event.getX()) {
                        flipper.setInAnimation(AnimationUtils.loadAnimation(this,
                                R.anim.go_prev_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                                R.anim.go_prev_out));

                        flipper.showPrevious();
                    }

                    break;
                }
            }

            // The hint is updated after every event, not only after a flip.
            updateTitleForPage();

        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), e.toString(),
                    Toast.LENGTH_SHORT).show();
        }

        // The first touch ends firstRun, after which tab 0 asks to clear the task.
        firstRun = false;

        // Returning true consumes every touch on the layout.
        return true;
    }
}
