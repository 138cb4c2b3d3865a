package caltaro.anote;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;
import app.map.MapMarkers;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.SupportMapFragment;
import java.util.ArrayList;
import note.mapboxproxy.ProxyMapBox;
import offline.OfflineMapController;

import org.osmdroid.views.MapView;
import trbw.common.EditXY;
import trbw.note152.R;

/**
 * Activity that pairs the correction input pages with a map. The "MapService" preference picks the
 * map: 3 uses the MapBox fragment, 4 the offline atlas, and any other value Google Maps. Many of
 * the ArrayList fields below are parallel lists, so index i in each one refers to the same item.
 */
public class MainTrgFire extends FragmentActivity implements View.OnTouchListener,
        AdapterView.OnItemSelectedListener, ActionBar.TabListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    Button calcButton1;
    EditText amendmentValue1;
    Button calcButton2;
    EditText amendmentValue2;
    public float azimuthOffset;
    Button calcButton3;
    int mapService;
    public float centerY;
    Button calcButton4;
    public int mapGrid;
    public int screenWidth;
    public int lastSelectedIndex;
    EditText angleEdit;
    public int screenHeight;
    public boolean isPrepMode;
    EditText bearingEdit;
    public boolean isShockChecked;
    EditText angleEdit2;
    Button clearButton;
    TextView dalText1;
    TextView dalMinText;
    Spinner knpSpinner;
    public TextView atlasInfoText;
    OfflineMapController atlasMap;
    public EditXY fpXField;
    ArrayList<String> fpNameList;
    public EditXY endXY;
    ArrayList<String> fpCounts;
    public EditText extraEdit;
    ArrayList<String> fpDescriptions;
    ArrayList<String> fpAddresses;
    Spinner leftSpinner;
    ArrayList<String> fpPhones;
    Spinner rightSpinner;
    ArrayList<Integer> fpHemiList;
    Spinner leftDirSpinner;
    ArrayList<String> fpHList;
    Spinner knpTypeSpinner;
    ArrayList<String> fpGunsList;
    ArrayList<String> fpFList;
    ArrayList<String> fpCodes;
    EditText rangeEdit;
    ArrayList<String> fpDvList;
    public ArrayList<String> allPointNames;
    ArrayList<Float> fpLatList;
    public Spinner firstSignSpinner;
    ArrayList<Float> fpLngList;
    LayoutInflater inflater;
    ViewFlipper flipper;
    ImageView iconView;
    int colorIndex;
    int unitCount;
    public int calcMode;
    public int azimuthScale;
    EditText commentEdit;
    public int bearingIndex;
    ArrayList<Integer> fpIdList;
    ArrayList<Integer> fpAreaIds;
    boolean calcEnabled;
    boolean dataChanged;
    int bduIndex;
    Context appContext;
    ScrollView scrollView;
    Button cancelButton1;
    ImageView prepImageView;
    LinearLayout mainLayout;
    Button cancelButton2;
    Button cancelButton3;
    Switch prepSwitch;
    Spinner optionSpinner;
    Button cancelButton4;
    /**
     * Initial values shown in dalText1 and dalMinText when the preferences are loaded.
     */
    public int defaultX = 17410;
    public int defaultY = 13400;
    public int fpDov = 0;
    ArrayList<String> pointNames = null;
    ArrayList<String> planNames = null;
    ArrayList<String> pointNames2 = null;
    ArrayList<String> pointCodes = null;
    ArrayList<String> knpNameList = null;
    ArrayList<String> distanceLabels = null;
    ArrayList<String> angleLabels = null;
    ArrayList<String> listU = null;
    ArrayList<Float> listFloatV = null;
    ArrayList<Float> listFloatW = null;
    ArrayList<Integer> pointHemi = null;
    ArrayList<Integer> indexList = null;
    ArrayList<String> knpList = null;
    ArrayList<String> degreeList = null;
    ArrayList<String> knpCodeList = null;
    ArrayList<String> knpValueList = null;
    ArrayList<String> fpListA = null;
    ArrayList<Integer> codeList = null;
    ArrayList<String> descriptions = null;
    ArrayList<String> fpCodeList = null;
    ArrayList<String> radioFlags = null;
    ArrayList<String> radioIds = null;
    ArrayList<String> radioLabels = null;
    ArrayList<String> radioCodes = null;
    ArrayList<String> radioStates = null;
    ArrayList<String> radioExtras = null;
    public String fpName = "";
    ArrayList<String> corrNames = null;
    ArrayList<String> corrValues = null;
    ArrayList<String> corrUnits = null;
    ArrayList<String> corrNotes = null;
    ArrayList<Integer> corrAngles = null;
    ArrayList<Integer> angleList = null;
    ArrayList<Integer> corrDistances = null;
    public ArrayList<String> frLineX = null;
    public ArrayList<String> frLineY = null;
    public int dX = 0;
    public int dY = 0;
    ProxyMapBox mapBoxFragment = null;
    public MapMarkers mapHelper = null;
    public ArrayList<String> fireNames = null;
    public ArrayList<String> fireValues = null;
    public ArrayList<String> fireUnits = null;
    public ArrayList<String> fireNotes = null;
    public ArrayList<String> fireTimes = null;
    public ArrayList<String> fireSides = null;
    public ArrayList<String> fireModes = null;
    public ArrayList<Float> fireLatitudes = null;
    public ArrayList<Float> fireLongitudes = null;
    public ArrayList<Integer> fireTypes = null;
    public ArrayList<Integer> fireCodes = null;
    /**
     * Filled in pairs from the FL_Lat%d and FL_Lng%d preferences, so both lists always get the
     * same number of entries appended.
     */
    public ArrayList<Float> fpAngleArray = null;
    public ArrayList<Float> fpOffsetArray = null;

    /**
     * Reads the saved map settings, then configures whichever map the "MapService" preference
     * selects. applySelectedPoint runs at the end for every service, even when Google Play
     * services are unavailable and no map was set up.
     */
    private void loadPreferencesAndMap() {
        // считываем сохраненные настройки для выбора карт
        SharedPreferences mPrefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        mapGrid = mPrefs.getInt("MapGrid", 0);
        isPrepMode = mPrefs.getBoolean("ShowTrgSize", false); // false - по умолчанию
        isShockChecked = mPrefs.getBoolean("ShowTrgNum", false);
        mapService = mPrefs.getInt("MapService", 0);
        mapGrid = mPrefs.getInt("MapGrid", 0);

        lastSelectedIndex = mPrefs.getInt(getResources().getString(R.string.MapPref), 0);
        dX = mPrefs.getInt("dX", 0);
        dY = mPrefs.getInt("dY", 0);
        dalText1.setText("");
        dalMinText.setText("");
        dalText1.setTextColor(Color.RED);
        // Both labels are 7% of the screen width, e.g. 1080 px gives 75 px. screenWidth must
        // already be set by readScreenSize, or the width comes out as 0.
        dalText1.setWidth((int) (screenWidth * 0.07));

        dalMinText.setTextColor(Color.rgb(0xff, 0x00, 0xff));
        dalMinText.setWidth((int) (screenWidth * 0.07));
        dalText1.setText(String.format("%d", defaultX));
        dalMinText.setText(String.format("%d", defaultY));
        collectInputs();
        // The "FrLine" count decides how many keys are read, indexed 0 .. FrLine-1. A missing key
        // reads as 0.0, so it is never skipped.
        for (int i = 0; i < mPrefs.getInt("FrLine", 0); i++) {
            fpAngleArray.add(mPrefs.getFloat(String.format("FL_Lat%d", i), (float) 0.0));
            fpOffsetArray.add(mPrefs.getFloat(String.format("FL_Lng%d", i), (float) 0.0));
        }
        switch (mapService) {
            case 3:
                // Grid offsets are passed only in calcMode 1.
                if (calcMode == 1) mapBoxFragment.setGridOffsets(dX, dY);
                mapBoxFragment.configure(azimuthScale, calcMode, MainActivity.largeScreen, atlasInfoText,
                        isShockChecked, false, isPrepMode, mapGrid, lastSelectedIndex);
                // submitData runs before the fire lists are handed to the fragment.
                submitData();
                mapBoxFragment.setPointLists(fireNames, fireValues, fireUnits, fireNotes, fireTimes,
                        null, null, fireSides, fireModes, fireLatitudes, fireLongitudes, fireTypes, fireCodes);
                mapBoxFragment.setRouteCoords(fpAngleArray, fpOffsetArray);
                mapBoxFragment.attachTrgFire(this);
                mapBoxFragment.loadData();
                // Only the first fire entry becomes the initial target. fireValues, fireLatitudes,
                // fireLongitudes, fireCodes, fireSides and fireModes must each hold at least one
                // entry whenever fireNames does.
                if (fireNames != null && !fireNames.isEmpty()) {
                    mapBoxFragment.addTarget(fireNames.get(0), fireValues.get(0),
                            fireLatitudes.get(0), fireLongitudes.get(0), fireCodes.get(0), fireSides.get(0), fireModes.get(0));
                }

                break;

            case 4:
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
                // The default atlas folder is used when "MapFolder" is still "0" (also its
                // default) or when no folder was saved.
                if (PreferenceManager.getDefaultSharedPreferences(this).getString("MapFolder", "0").equals("0")
                        || fromPrefs.isEmpty()) {
                    fromPrefs = base;
                }
                atlasMap.setAtlasFolder(fromPrefs);
                String atlasName = PreferenceManager.getDefaultSharedPreferences(this).getString("Atlas", "");
                if (!atlasName.isEmpty()) {
                    // The route, target and overlays are redrawn only after the atlas loads
                    // successfully. An unset "Atlas" name skips loading entirely.
                    if (atlasMap.loadAtlas(fromPrefs + "/" + atlasName)) {
                        atlasMap.redrawRoute();
                        atlasMap.applyPendingTarget();
                        atlasMap.refreshAll();
                        atlasMap.drawTargetRings();
                        atlasMap.centerOnTarget();
                        atlasMap.refreshTapOverlay();
                    }
                }

                // The atlas spinner is attached whether or not an atlas was loaded.
                atlasMap.setAtlasSpinner(findViewById(R.id.OffAtlas_SelectMaps));
                break;

            default:
                int googlePlay = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                // If the error is not user-recoverable, nothing is shown and mapHelper stays null.
                if (googlePlay != ConnectionResult.SUCCESS) {
                    if (GooglePlayServicesUtil.isUserRecoverableError(googlePlay)) {
                        // 9757 is the request code passed with the Play services error dialog.
                        GooglePlayServicesUtil.getErrorDialog(googlePlay, this, 9757)
                                .show();
                    }
                } else {
                    // заведем класс работы с метками
                    mapHelper = new MapMarkers(appContext, 4);
                    // заведем наш класс в фрагмент SupportMapFragment
                    SupportMapFragment mf = (SupportMapFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.map);
                    // mapHelper is fully configured before getMapAsync, so the map callback sees
                    // these values.
                    mapHelper.init();
                    mapHelper.setBearingIndex(bearingIndex);
                    mapHelper.setFpDov(fpDov);
                    mapHelper.setDefaultXY(defaultX, defaultY);
                    mapHelper.setRouteCoords(fpAngleArray, fpOffsetArray);
                    mapHelper.setFirePoint(fpName, bearingIndex, fpDov, defaultX, defaultY, azimuthOffset, centerY);
                    // загрузим фрагмент
                    mf.getMapAsync(mapHelper);
                }
                break;
        }
        applySelectedPoint();

    }

    // разность направлений с переходом через 0
    static int wrappedDelta(int Kd, int a1, int a2) {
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
        // A result of magnitude 6000 or more is reduced by 6000.
        return Math.abs(dA) >= 6000 ? dA - 6000 : dA;
    }

    private void confirmDeleteCorrection() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.AreYouSure));
        adb.setMessage(getResources().getString(R.string.LastCorrWillRemove));
        adb.setNegativeButton(getResources().getString(R.string.Cancel), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        adb.setPositiveButton(getResources().getString(R.string.Delete), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialogInterface, int i) {
                // Only the positive button removes anything; Cancel just closes the dialog.
                removeLastCorrection();
            }
        });
        adb.show();
    }

    private void confirmClearTask() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.AreYouSure));
        adb.setMessage(getResources().getString(R.string.TaskDataWillBeRemoved));
        adb.setNegativeButton(getResources().getString(R.string.Cancel), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        adb.setPositiveButton(getResources().getString(R.string.Clear), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialogInterface, int i) {
                // Clearing also empties both amendment fields and turns the prep switch off.
                clearCorrections();
                amendmentValue1.setText("");
                amendmentValue2.setText("");
                prepSwitch.setChecked(false);
            }
        });
        adb.show();
    }

    // строковое описание направления, доступное и из других классов
    public static String describeDirection(Context appContext, int Kd, int a1, int a2) {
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
        // A square screen counts as portrait.
        boolean portraitEnv = (screenWidth > screenHeight) ? false : true;
        switch (pageID) {

            case 1:
                cancelButton1 = findViewById(R.id.Corr1Cancel);
                calcButton1 = findViewById(R.id.Pr1_CalculatCorr);
                // Cancel and calculate each take half of 92% of the width, e.g. 1080 px gives 496
                // px each.
                cancelButton1.getLayoutParams().width = (int) ((screenWidth * 0.92) / 2);
                calcButton1.getLayoutParams().width = (int) ((screenWidth * 0.92) / 2);
                prepImageView = findViewById(R.id.Pr1_img_Write);
                // выставим ширину полей ввода и кнопки
                ViewGroup.LayoutParams params = fpXField.getLayoutParams();
                if (portraitEnv) { // Portrait
                    params.width = (int) (screenWidth * 0.3);
                    endXY.getLayoutParams().width = (int) (screenWidth * 0.3);
                    extraEdit.getLayoutParams().width = (int) (screenWidth * 0.20);
                    if (!MainActivity.largeScreen) { // если маленький экран
                        clearButton.getLayoutParams().width = (int) (screenWidth * 0.45);
                    }
                } else { // Landscape
                    params.width = (int) (screenWidth * 0.225);
                    endXY.getLayoutParams().width = (int) (screenWidth * 0.225);
                    extraEdit.getLayoutParams().width = (int) (screenWidth * 0.1500);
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
                    knpTypeSpinner.getLayoutParams().width = (int) (screenWidth * 0.25);
                    fpXField.getLayoutParams().width = (int) (screenWidth * 0.3);
                    endXY.getLayoutParams().width = (int) (screenWidth * 0.3);
                    extraEdit.getLayoutParams().width = (int) (screenWidth * 0.15);
                } else { // Landscape
                    params.width = (int) (screenWidth * 0.4);
                    rightSpinner.getLayoutParams().width = (int) (screenWidth * 0.4);
                    leftDirSpinner.getLayoutParams().width = (int) (screenWidth * 0.3);
                    knpTypeSpinner.getLayoutParams().width = (int) (screenWidth * 0.3);
                    fpXField.getLayoutParams().width = (int) (screenWidth * 0.2);
                    endXY.getLayoutParams().width = (int) (screenWidth * 0.2);
                    extraEdit.getLayoutParams().width = (int) (screenWidth * 0.1);
                }
                prepImageView = findViewById(R.id.Pr2_img_Write);
                break;

            case 3:
                cancelButton3 = findViewById(R.id.Corr3Cancel);
                calcButton3 = findViewById(R.id.Pr3_CalculatCorr);
                cancelButton3.getLayoutParams().width = (int) ((screenWidth * 0.92) / 2);
                calcButton3.getLayoutParams().width = (int) ((screenWidth * 0.92) / 2);
                prepImageView = findViewById(R.id.Pr3_img_Write);
                break;
            case 4:
                cancelButton4 = findViewById(R.id.Corr4Cancel);
                calcButton4 = findViewById(R.id.Pr4_CalculatCorr);
                cancelButton4.getLayoutParams().width = (int) ((screenWidth * 0.92) / 2);
                calcButton4.getLayoutParams().width = (int) ((screenWidth * 0.92) / 2);
                prepImageView = findViewById(R.id.Pr4_img_Write);
                break;
        }
        // Right margin of the image: 5% of the width on large screens and 7.5% on small ones in
        // portrait. Page 2 overrides this to 0 on small screens. Landscape always uses 7.5%, e.g.
        // 1080 px gives 81 px.
        ViewGroup.MarginLayoutParams prepImgParams = (ViewGroup.MarginLayoutParams) prepImageView.getLayoutParams();
        if (portraitEnv) {
            prepImgParams.rightMargin = (int) (screenWidth * 0.05);
            if (!MainActivity.largeScreen) prepImgParams.rightMargin = (int) (screenWidth * 0.0750);
            if ((pageID == 2) && (!MainActivity.largeScreen)) prepImgParams.rightMargin = 0;
            if ((pageID == 2) && MainActivity.largeScreen) prepImgParams.rightMargin = (int) (screenWidth * 0.05);
        } else {
            prepImgParams.rightMargin = (int) (screenWidth * 0.0750);
        }
        prepImageView.setLayoutParams(prepImgParams);
        prepImageView.setOnClickListener(this);
        refreshLayout();
    }

    /**
     * Must run before any method that sizes views from screenWidth or screenHeight, since both
     * start at 0.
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
        int offset = 0;
        if (inputMode == 0) {
            // With fewer than two entries the loop does not run and the result is 0.
            for (int c = 1; c < corrAngles.size(); c++) {
                offset += corrAngles.get(0) - corrAngles.get(c);
            }
        }
        if (inputMode == 1) {
            for (int c = 1; c < angleList.size(); c++) {
                offset += computeAngleDelta(angleList.get(0), angleList.get(c), azimuthScale);
            }
            offset += correctionValue;
            // Throws IndexOutOfBoundsException if angleList is empty.
            offset += angleList.get(0);
            // приводим результат к диапазону 0 .. 100 * azimuthScale
            if (offset >= 100 * azimuthScale) offset -= 100 * azimuthScale;
            if (offset < 0) offset += 100 * azimuthScale;
        }
        return offset;
    }

    /**
     * Replaces every list with a new empty one. Anything still holding a previous list keeps its
     * old contents.
     */
    private void initLists() {
        pointNames = new ArrayList<>();
        pointNames2 = new ArrayList<>();
        pointCodes = new ArrayList<>();
        knpNameList = new ArrayList<>();
        distanceLabels = new ArrayList<>();
        angleLabels = new ArrayList<>();
        listU = new ArrayList<>();
        planNames = new ArrayList<>();
        listFloatW = new ArrayList<>();
        listFloatV = new ArrayList<>();
        pointHemi = new ArrayList<>();
        indexList = new ArrayList<>();
        knpList = new ArrayList<String>();
        degreeList = new ArrayList<>();
        knpValueList = new ArrayList<>();
        knpCodeList = new ArrayList<>();
        fpListA = new ArrayList<>();
        codeList = new ArrayList<>();
        descriptions = new ArrayList<>();
        fpCodeList = new ArrayList<>();
        radioFlags = new ArrayList<>();
        radioIds = new ArrayList<>();
        radioLabels = new ArrayList<>();
        radioCodes = new ArrayList<>();
        radioStates = new ArrayList<>();
        radioExtras = new ArrayList<>();
        frLineX = new ArrayList<>();
        frLineY = new ArrayList<>();
        frLineX.clear();
        frLineY.clear();
        fpNameList = new ArrayList<>();
        fpCounts = new ArrayList<>();
        fpDescriptions = new ArrayList<>();
        fpAddresses = new ArrayList<>();
        fpPhones = new ArrayList<>();
        fpHemiList = new ArrayList<>();
        fpHList = new ArrayList<>();
        fpGunsList = new ArrayList<>();
        fpFList = new ArrayList<>();
        fpCodes = new ArrayList<>();
        fpDvList = new ArrayList<>();
        allPointNames = new ArrayList<>();
        fpLatList = new ArrayList<>();
        fpLngList = new ArrayList<>();
        fpAreaIds = new ArrayList<>();
        fpIdList = new ArrayList<>();
        fpOffsetArray = new ArrayList<>();
    }

    /**
     * Starts the correction lists empty. They are parallel by index, so they must be added to and
     * removed from together.
     */
    private void initCorrectionLists() {
        corrNames = new ArrayList<>();
        corrValues = new ArrayList<>();
        corrUnits = new ArrayList<>();
        corrNotes = new ArrayList<>();
        corrAngles = new ArrayList<>();
        angleList = new ArrayList<>();
        corrDistances = new ArrayList<>();
        corrNames.clear();
        corrValues.clear();
        corrUnits.clear();
        corrNotes.clear();
        corrAngles.clear();
        angleList.clear();
        corrDistances.clear();
    }

}
