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

import com.google.android.gms.common.l_2;
import java.util.ArrayList;
import app.adapter.ResultAdapter;
import app.map.MapMarkers;
import note.mapboxproxy.ProxyMapBox;
import offline.OfflineMapController;

import trbw.common.DrawPlacePoints;
import trbw.common.EditXY;
import trbw.note152.R;

public class MainTrgFire extends FragmentActivity
        implements View.OnTouchListener,
        AdapterView.OnItemSelectedListener, ActionBar.TabListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    EditText angleA;
    Button calcButton1;
    EditText amendmentValue1;
    EditText angleB;
    public int fpMaxHei;
    Button calcButton2;
    EditText amendmentValue2;
    EditText angleC;
    public float offsetX;
    Button calcButton3;
    int mapService;
    EditText distanceHField;
    public float offsetY;
    Button calcButton4;
    public int fpDef;
    Spinner angleSpinner;
    Button cancelButton1;
    public int fpMinRad;
    public int fpMaxRad;
    EditText angleEdit;
    ActionBar actionBar;
    public int mapGrid;
    public boolean showDistance;
    EditText bearingEdit;
    Button cancelButton2;
    long lastClickTime;
    public boolean isShowSatellite;
    EditText gInput;
    Button cancelButton3;
    TextView fireLabel;
    TextView errorText;
    TextView atlasInfoText;
    TextView dalText1;
    ListView corrList;
    ImageView atlasIcon;
    TextView detailText;
    String fpNameCache;
    ImageButton deleteButton;
    DrawPlacePoints drawPoints;
    String kSetting1;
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
    ArrayList<String> fpCounts;
    public EditText endHeightEdit;
    ArrayList<String> fpDescriptions;
    public Spinner firstSignSpinner;
    ArrayList<String> fpXList;
    Spinner leftDirSpinner;
    ArrayList<String> fpYList;
    Spinner rightSpinner;
    ArrayList<Integer> fpHemiList;
    Spinner fireSpinner;
    ArrayList<String> fpHList;
    Spinner leftSpinner;
    ArrayList<String> fpCodes;
    EditText fireEdit1;
    ArrayList<String> fpGunsList;
    EditText fireEdit2;
    ArrayList<String> fpDvList;
    EditText fireEdit3;
    ArrayList<String> fpFList;
    EditText fireEdit4;
    public ArrayList<String> fpTypes;
    Spinner calcSpinner;
    ArrayList<Float> fpLatList;
    public Spinner knpTypeSpinner;
    ArrayList<Float> fpLngList;
    LayoutInflater inflater;
    public Spinner fpAzimuthSpinner;
    ViewFlipper flipper;
    public EditText fpRangeInput;
    ImageView pointPhotoImage;
    float touchScale;
    public EditText firstOffsetEdit;
    boolean isFlipped;
    int colorIndex;
    Spinner distanceSpinner;
    Spinner correctionPanelView;
    int lastSelectedIndex;
    Spinner secondFireSpinner;
    public int screenWidth;
    EditText fpXField;
    Spinner correctionInfoView;
    public int azimuthScale;
    EditText azimuthField;
    EditText fpLonInput;
    public int bearingIndex;
    EditText azimuthDeltaField;
    EditText fpAltField;
    ArrayList<Integer> fpAreaIds;
    public int screenHeight;
    EditText editCache;
    int azKnp;
    ArrayList<Integer> fpIdList;
    int calcType;
    EditText deltaEdit;
    int dKnp;
    int fireStep;
    boolean firstRun;
    EditText extraEdit;
    Spinner snarSpinner;
    boolean isPrepMode;
    int azimuthDelta;
    Spinner vzrSpinner;
    boolean calcEnabled;
    String fileName;
    Spinner zarSpinner;
    int azOtn;
    int unitCount;
    public String fireText1;
    Spinner vsSpinner;
    Context appContext;
    public String fileKey;
    CheckBox shockCheck;
    ImageView prepIconView;
    ScrollView scrollView;
    public String depotCode;
    Button clearButton;
    ImageView prepImageView;
    LinearLayout mainLayout;
    public String fpOtkl;
    Button addCorrectionButton;
    LinearLayout buttonLayout;
    public String fpCategory;
    Button knpSendButton;
    Switch prepSwitch;
    Spinner optionSpinner;
    public String currentFileName;
    Button cancelButton4;
    LinearLayout extraPanel;
    /**
     * These are the origin handed to drawPoints as originX and originY in refreshPoints.
     */
    public int defaultX = 17410;
    public int defaultY = 13400;
    public int fpDov = 0;
    SharedPreferences prefs = null;
    ArrayList<String> pointNames = null;
    ArrayList<String> planNames = null;
    ArrayList<String> pointTitles = null;
    ArrayList<String> pointCodes = null;
    ArrayList<String> rowNames = null;
    ArrayList<String> distanceLabels = null;
    ArrayList<String> angleLabels = null;
    ArrayList<String> pointNotes = null;
    ArrayList<Float> pointLatList = null;
    ArrayList<Float> pointLngList = null;
    ArrayList<Integer> pointHemi = null;
    ArrayList<Integer> indexList = null;

    // Данные по КНП
    ArrayList<String> knpList = null;
    ArrayList<String> degreeList = null;
    ArrayList<String> knpCodeList = null;
    ArrayList<String> knpValueList = null;
    ArrayList<String> fpKinds = null;
    ArrayList<Integer> codeList = null;

    // Списки точек для отрисовки
    ArrayList<String> descriptions = null;
    ArrayList<String> fpCodeList = null;
    ArrayList<String> radioFlags = null;
    ArrayList<String> radioIds = null;
    ArrayList<String> radioLabels = null;
    ArrayList<String> radioCodes = null;
    ArrayList<String> radioStates = null;
    ArrayList<String> radioExtras = null;
    public String fpName = "";
    int pageSize = 25;
    ResultAdapter adapter = null;

    // Поправки
    ArrayList<String> corrNames = null;
    ArrayList<String> corrValues = null;
    ArrayList<String> corrUnits = null;
    ArrayList<String> corrNotes = null;
    ArrayList<Integer> corrAngles = null;
    ArrayList<Integer> angleList = null;
    ArrayList<Integer> corrDistances = null;
    ArrayList<String> firstOptions = null;
    ArrayList<String> secondOptions = null;
    ArrayList<String> thirdOptions = null;
    String[] optionValues = {"02", "04", "08", "12", "16", "20", "24",
            "30", "40", "50", "60", "80", "10", "12", "14", "18", "22",
            "26", "30"};
    double[] rangeValues = {0, 200, 400, 800, 1200, 1600, 2000, 2400,
            3000, 4000, 5000, 6000, 8000, 10000,
            12000, 14000, 18000, 22000, 26000, 30000};
    public ArrayList<String> frLineX = null;
    public ArrayList<String> frLineY = null;
    String lastPrepText = "";
    ArrayList<String> pendingNames = new ArrayList<String>();
    ArrayList<String> pendingValues = new ArrayList<String>();
    int bearingRef = -1;
    int lastGoniometer = -1;
    // Префикс ключей настроек
    String addedFireText = "";
    public int dX = 0;
    public int dY = 0;
    ProxyMapBox mapBoxFragment = null;
    public MapMarkers mapHelper = null;

    /**
     * The cast needs appContext to be an object that implements OnItemSelectedListener. Otherwise
     * run() throws ClassCastException.
     */
    final Runnable spinnerRestore = new Runnable() {
        public void run() {
            fpSpinner.setOnItemSelectedListener((OnItemSelectedListener) appContext);
        }
    };

    // Данные по каждому выстрелу
    public ArrayList<String> fireNames = null;
    public ArrayList<String> fireValues = null;
    public ArrayList<String> fireUnits = null;
    public ArrayList<String> fireNotes = null;
    public ArrayList<String> fireTimes = null;
    public ArrayList<String> fireGroups = null;
    public ArrayList<String> fireSides = null;
    public ArrayList<String> fireModes = null;
    public ArrayList<Float> fireLatitudes = null;
    public ArrayList<Float> fireLongitudes = null;
    public ArrayList<Integer> fireTypes = null;
    public ArrayList<Integer> fireCodes = null;
    public ArrayList<Float> fpAngleArray = null;
    public ArrayList<Float> fpOffsetArray = null;

    /**
     * The first correction is never removed. With one entry or fewer, only the views are
     * refreshed.
     */
    private void removeLastCorrection() {
        if (corrNames.size() > 1) {
            int last = corrNames.size() - 1;
            corrNames.remove(last);
            corrValues.remove(last);
            corrUnits.remove(last);
            corrNotes.remove(last);
            // corrDistances and angleList are trimmed by their own last index, and the other lists
            // by corrNames' last index. This is the same position only while all lists have equal
            // length.
            corrDistances.remove(corrDistances.size() - 1);
            corrAngles.remove(last);
            angleList.remove(angleList.size() - 1);
            adapter.notifyDataSetChanged();
        }
        refreshCorrectionViews();
    }

    /**
     * The map view is chosen by mapService: 4 for the offline atlas, 3 for the MapBox fragment,
     * anything else for the marker helper.
     */
    private void sendTrgCommand() {
        switch (mapService) {
            case 4:
                if (atlasMap != null) {
                    atlasMap.refreshAll();
                    // The atlas is centred on the first fire entry.
                    atlasMap.centerMap(fireLatitudes.get(0), fireLongitudes.get(0));
                }
                break;
            case 3:
                if (mapBoxFragment != null && !fireNames.isEmpty()) {
                    // Old targets are cleared first, so only the first fire entry is shown on this
                    // map.
                    mapBoxFragment.clearTargets();
                    mapBoxFragment.addTarget(
                            fireNames.get(0), fireValues.get(0),
                            fireLatitudes.get(0), fireLongitudes.get(0),
                            fireCodes.get(0), fireSides.get(0),
                            fireModes.get(0));
                }
                break;
            default:
                // Markers are rebuilt only when l_2.g(this) returns 0 and a helper exists.
                if (l_2.g(this) == 0 && mapHelper != null) {
                    mapHelper.clearMarkers();
                    mapHelper.loadFromHost();
                    mapHelper.addAllMarkers();
                }
        }
    }

    /**
     * This copies the current settings into drawPoints and rebuilds the point lists it draws. Any
     * exception is shown as a toast, not thrown.
     */
    private void refreshPoints() {
        try {
            DrawPlacePoints dp = drawPoints;
            dp.owner = this;
            dp.colorIndex = colorIndex;
            dp.bearingIndex = bearingIndex;
            dp.azimuthScale = azimuthScale;
            dp.mode = 1;
            dp.originX = defaultX;
            dp.originY = defaultY;
            dp.dov = fpDov;
            // Clearing first keeps repeated refreshes from piling up duplicate points.
            clearRadioLists();

            // A target is added only when both angleA and angleC are non-empty. radioIds,
            // descriptions and radioFlags are filled together so they stay parallel.
            if (angleA.getText().toString().length() > 0 &&
                    angleC.getText().toString().length() > 0) {
                radioIds.add(angleEdit.getText().toString());
                descriptions.add(angleA.getText().toString());
                radioFlags.add(angleC.getText().toString());
            }

            // Spinner position 0 means nothing is chosen. Position p maps to index p - 1 in
            // degreeList and knpValueList.
            if (knpSpinner.getSelectedItemPosition() > 0) {
                radioLabels.add(degreeList.get(
                        knpSpinner.getSelectedItemPosition() - 1));
                radioStates.add(knpValueList.get(
                        knpSpinner.getSelectedItemPosition() - 1));

                if (knpSpinner.getSelectedItemPosition() > 0) {
                    radioExtras.add(knpSpinner.getSelectedItem().toString());
                } else {
                    radioExtras.add("");
                }
            }

            // The fire point is drawn only when both fireText1 and depotCode are non-empty. Its
            // label comes from the FP_1 string.
            if (!fireText1.equals("") && !depotCode.equals("")) {
                radioLabels.add(fireText1);
                radioStates.add(depotCode);
                radioExtras.add(getResources().getString(R.string.FP_1));
            }

            // These lists are assigned by reference, so later changes to them show on the next
            // invalidate().
            dp = drawPoints;
            dp.targetNames = radioIds;
            dp.targetX = descriptions;
            dp.targetY = radioFlags;
            dp.pointLabels = radioExtras;
            dp.pointX = radioLabels;
            dp.pointY = radioStates;
            dp.lineX = frLineX;
            dp.lineY = frLineY;
            dp.invalidate();

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This clears all correction lists together so they stay the same length, then persists the
     * empty state.
     */
    private void clearCorrections() {
        corrNames.clear();
        corrValues.clear();
        corrUnits.clear();
        corrNotes.clear();
        corrAngles.clear();
        angleList.clear();
        corrDistances.clear();
        errorText.setText("");
        // -10000 and -1 mark that there is no previous goniometer reading and no azimuth.
        lastGoniometer = -10000;
        azOtn = -1;

        if (correctionPanelView != null)
            correctionPanelView.setVisibility(View.GONE);
        if (correctionInfoView != null)
            correctionInfoView.setVisibility(View.GONE);

        dKnp = 0;
        azKnp = 0;

        if (adapter != null)
            adapter.notifyDataSetChanged();

        // Saving here writes CorrNum as 0. Indexed Corr* keys from before are left in the
        // preferences but lie beyond that count.
        saveState();
        calcEnabled = false;
        if (prepImageView != null)
            prepImageView.setVisibility(View.INVISIBLE);

        // The title shows addedFireText in parentheses only when it is non-empty.
        setTitle(addedFireText.isEmpty()
                ? getString(R.string.lab_trg5)
                : getString(R.string.lab_trg5) + " (" + addedFireText + ")");
    }

    // Разность углов ag1 и ag2 с учётом перехода через ноль; полный круг — fScale * 100
    private int computeAngleDelta(int ag1, int ag2, int fScale) {
        if (ag1 == ag2) return 0;
        int result;
        calc:
        {
            // Example with fScale 60 (full circle 6000): 100 to 200 gives +100, 200 to 100 gives
            // -100, and 5900 to 100 crosses zero and gives +200, not -5800.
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

        // A magnitude of a full circle or more is brought back by one circle before the sign is
        // applied.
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
     * Every key gets the addedFireText prefix, so each prefix keeps its own separate set of
     * corrections and selections.
     */
    private void saveState() {
        SharedPreferences.Editor editor = getSharedPreferences(getResources()
                .getString(R.string.Pref_FileName), Context.MODE_PRIVATE).edit();
        if (editor == null) return;

        editor.putString(addedFireText + "FireTrgText", errorText.getText()
                .toString()).commit();
        // CorrNum is the number of indexed Corr* entries written below. The per-index keys and
        // this count have to stay in step.
        editor.putInt(addedFireText + "CorrNum", corrNames.size()).commit();
        editor.putInt(addedFireText + "AzOTN", azOtn).commit();

        // The seven lists are read by the same index i, so they must all be at least
        // corrNames.size() long.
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
                    corrAngles.get(i)).commit();
            editor.putInt(addedFireText + String.format("IntCorrAz_%d", i),
                    angleList.get(i)).commit();
            editor.putInt(addedFireText + String.format("PristrPoprN_%d", i),
                    corrDistances.get(i)).commit();
        }

        editor.putInt(addedFireText + "D_Knp_trg", dKnp).commit();
        editor.putInt(addedFireText + "Az_Knp_trg", azKnp).commit();
        editor.putInt(addedFireText + "Sel_Snar", snarSpinner
                .getSelectedItemPosition()).commit();
        editor.putInt(addedFireText + "Sel_Vzr", vzrSpinner
                .getSelectedItemPosition()).commit();
        editor.putInt(addedFireText + "Sel_Zar", zarSpinner
                .getSelectedItemPosition()).commit();
        // This put has no commit of its own. It is stored by the next commit() on the same editor.
        editor.putInt(addedFireText + "Sel_VS",
                vsSpinner.getSelectedItemPosition());

        editor.putBoolean(addedFireText + "IsShock", shockCheck.isChecked()).commit();
        editor.putInt(addedFireText + "CurKNP", knpSpinner
                .getSelectedItemPosition()).commit();
        editor.putInt(addedFireText + "CurTrg", optionSpinner
                .getSelectedItemPosition()).commit();

        // The bounds check keeps a spinner position past the end of fpNameList from reaching
        // get().
        if (fpNameList.size() > 0
                && fpSpinner.getSelectedItemPosition() < fpNameList.size()) {
            editor.putString(addedFireText + "Sel_FPs_Name", fpNameList
                    .get(fpSpinner.getSelectedItemPosition())).commit();
        }

        // The target is marked as localized only when option 0 is selected and angleA holds
        // non-blank text.
        if (optionSpinner.getSelectedItemPosition() == 0
                && angleA.getText().toString().trim().length() > 0) {
            // Only in that case are the Trg_* coordinate strings rewritten.
            editor.putInt(addedFireText + "TrgLocalized",
                    1);
            editor.commit();

            editor.putString(addedFireText + "Trg_X",
                    angleA.getText().toString())
                    .commit();
            editor.putString(addedFireText + "Trg_Y",
                    angleC.getText().toString())
                    .commit();
            editor.putString(addedFireText + "Trg_NZ",
                    angleB.getText().toString())
                    .commit();
            editor.putString(addedFireText + "Trg_H",
                    distanceHField.getText().toString()).commit();
            editor.putString(addedFireText + "Trg_F",
                    bearingEdit.getText().toString()).commit();
            editor.putString(addedFireText + "Trg_G",
                    gInput.getText().toString()).commit();
        } else {
            // Here only the flag is cleared. Trg_* values from an earlier save stay in the
            // preferences.
            editor.putInt(addedFireText + "TrgLocalized",
                    0).commit();
        }

        editor.putString(addedFireText + "PrPD",
                amendmentValue1.getText().toString()).commit();
        editor.putString(addedFireText + "PrPN",
                amendmentValue2.getText().toString()).commit();
        editor.putBoolean(addedFireText + "FirePrepMode",
                prepSwitch.isChecked()).commit();
    }

}
