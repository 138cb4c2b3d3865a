package caltaro.anote;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.l_2;
import java.util.ArrayList;

import ndk_gate.NDK_Gate;

import app.adapter.FieldAdvanceWatcher;
import app.adapter.GaussKrugerConverter;
import app.adapter.GaussKrugerInverse;
import app.adapter.ResultAdapter;

import app.map.MapMarkers;
import mapbox.MapBoxFragment;
import offline.OfflineMapController;

import trbw.common.DrawPlacePoints;
import trbw.common.EditXY;
import trbw.common.Utils;
import trbw.note152.R;

/**
 * Activity for the fire tasks on pages 1-4. The map is drawn by one of three back ends chosen by
 * mapService: 3 is MapBox, 4 is Atlas, and any other value uses the Google path.
 */
public class MainTrgFire extends FragmentActivity implements View.OnTouchListener, AdapterView.OnItemSelectedListener, ActionBar.TabListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    EditText firstCoordEdit;
    EditText auxFirstEdit;
    EditText secondCoordEdit;
    EditText auxSecondEdit;
    EditText thirdCoordEdit;

    public float azimuthOffset; // ориентация карты
    int mapService; // 0-google, 3-MapBox, 4-Atlas

    EditText groupEdit;

    public float centerY;

    Spinner typeSpinner; // тип ПС

    public int screenWidth;

    EditText valueEdit;
    EditText sideEdit;
    EditText modeEdit;

    Button clearButton;

    TextView errorText;

    ListView corrListView;

    DrawPlacePoints plan;

    Spinner knpSpinner;

    OfflineMapController atlasMap; // используется при mapService == 4

    // для ГЕО - просто координаты:
    public EditXY xEdit;
    public EditText nzEdit;
    public EditXY yEdit;
    public EditText hEdit;

    public Spinner pr1HemiSpinner;

    Spinner point1Spinner;
    Spinner point2Spinner;
    Spinner leftModeSpinner;
    Spinner rightModeSpinner;

    EditText bduLeftEdit;
    EditText mduLeftEdit;
    EditText bduRightEdit;
    EditText mduRightEdit;

    Spinner pr2HemiSpinner;

    ArrayList<Float> floatList;

    public Spinner nsSpinner;
    public Spinner weSpinner;
    public EditText nsDeviationEdit;
    public EditText weDeviationEdit;

    int colorIndex; // цвета: 0-светло-серые фоны, 1 - прозрачные

    Spinner nzrDirSpinner;
    Spinner nzrDalSpinner;

    public int coordSystem;

    EditText nzrDalEdit;
    EditText nzrBduEdit;

    public int bearingIndex;

    EditText nzrMduEdit;

    boolean stateFlag;

    Context appContext;

    ScrollView scrollView;

    ImageView cloudIcon;

    LinearLayout mainLayout; // фон

    Spinner fireSpinner;

    /**
     * Passed unchanged with every target sent to the MapBox and Google maps in submitData.
     */
    public int defaultX = 17410;
    public int defaultY = 13400;

    public int fpDov = 0; // Доворот ФП

    SharedPreferences prefs = null; // настройки

    ArrayList<String> planNames = null;
    ArrayList<String> terpinfo = null;
    ArrayList<String> pos_gz = null;
    ArrayList<String> sk = null;
    ArrayList<Float> latRel = null;
    ArrayList<Float> lngRel = null;
    ArrayList<Integer> codeRel = null; // номера ПС
    ArrayList<String> knpList = null;

    public String currentPointName = ""; // название текущей точки

    ResultAdapter adapter = null; // адаптер для журнала в 1-4 пр.

    ArrayList<String> corrections = null;

    /**
     * Offsets handed to GaussKrugerConverter when manual coordinates are converted in
     * collectInputs.
     */
    public int dX = 0, dY = 0;

    MapBoxFragment mapBoxFragment = null; // используется при mapService == 3

    public MapMarkers mapHelper = null; // google

    public ArrayList<String> fireNames = null;
    public ArrayList<String> fireValues = null;
    public ArrayList<String> fireUnits = null;
    public ArrayList<String> fireNotes = null;
    public ArrayList<String> fireTimes = null;
    public ArrayList<String> groupF = null;
    public ArrayList<String> fireSides = null;
    public ArrayList<String> fireModes = null;
    public ArrayList<Float> fireLatitudes = null;
    public ArrayList<Float> fireLongitudes = null;
    public ArrayList<Integer> fireTypes = null;
    public ArrayList<Integer> fireCodes = null;

    /**
     * Binds the views of page idx (1-4). The shared fields xEdit, nzEdit, yEdit and corrListView
     * are reassigned on each call, so afterwards they point at the views of the page shown last.
     * For any other idx no views are bound, but adjustLayoutForPage and the Atlas target mode
     * still run.
     */
    private void showPage(int idx) {
        switch (idx) {
            case 1: // пр. 1
                ((LinearLayout) findViewById(R.id.pr1_ML)).setBackgroundColor(Color.argb(120, 180, 180, 120));

                xEdit = (EditXY) findViewById(R.id.Pr1_X1);

                nzEdit = (EditText) findViewById(R.id.Pr1_NZ1);

                yEdit = (EditXY) findViewById(R.id.Pr1_Y1);
                hEdit = (EditText) findViewById(R.id.Pr1_H1);

                xEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                yEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                nzEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                hEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));

                xEdit.setTextColor(Color.BLUE);
                nzEdit.setTextColor(Color.BLUE);
                yEdit.setTextColor(Color.BLUE);
                hEdit.setTextColor(Color.BLUE);

                // Input auto-advances to the next field after a fixed number of characters: X
                // after 7, NZ after 2, then Y after 6 to H.
                xEdit.setAutoAdvance(7, nzEdit);

                nzEdit.addTextChangedListener(new Utils.AutoAdvanceWatcher(nzEdit, yEdit, 2));

                yEdit.setAutoAdvance(6, hEdit);

                corrListView = (ListView) findViewById(R.id.Pr1_CorrList); // журнал коррекций
                // Every page's correction log shares the one adapter, so the same entries appear
                // on whichever page is open.
                corrListView.setAdapter(adapter);

                clearButton = (Button) findViewById(R.id.Pr1_pgz);

                clearButton.setEnabled(true);
                ArrayAdapter<CharSequence> hemiAdapter2 = ArrayAdapter.createFromResource(this,
                        R.array.HemiS, android.R.layout.simple_spinner_item);

                hemiAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                pr1HemiSpinner = (Spinner) findViewById(R.id.Pr1_hemi);

                pr1HemiSpinner.setAdapter(hemiAdapter2);
                // Each time the page is shown, the hemisphere choice goes back to the first item.
                pr1HemiSpinner.setSelection(0);

                // The hemisphere choice is shown only for coordinate systems 2 and up.
                if (coordSystem >= 2)
                    pr1HemiSpinner.setVisibility(View.VISIBLE);
                else pr1HemiSpinner.setVisibility(View.GONE);
                break;

            case 2: // пр. 2
                // фон всей области задач
                ((LinearLayout) findViewById(R.id.Pr2_ML)).setBackgroundColor(Color.argb(120, 180, 180, 120));

                corrListView = (ListView) findViewById(R.id.Pr2_CorrList);
                corrListView.setAdapter(adapter);
                // Both point spinners use this one adapter over knpList itself. knpList must be
                // filled before page 2 is shown, and later changes to it reach both spinners
                // through the adapter.
                ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
                        this, android.R.layout.simple_spinner_dropdown_item, knpList);

                point1Spinner = (Spinner) findViewById(R.id.Pr2_SelectP1);

                point1Spinner.setAdapter(adapter2);
                point2Spinner = (Spinner) findViewById(R.id.Pr2_SelectP2);

                point2Spinner.setAdapter(adapter2);
                ArrayAdapter<CharSequence> mSNadapter = ArrayAdapter.createFromResource(this,
                        R.array.ModeSN, android.R.layout.simple_spinner_item);
                mSNadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                leftModeSpinner = (Spinner) findViewById(R.id.Pr2_Left);

                leftModeSpinner.setAdapter(mSNadapter);
                rightModeSpinner = (Spinner) findViewById(R.id.Pr2_Right);

                rightModeSpinner.setAdapter(mSNadapter);

                xEdit = (EditXY) findViewById(R.id.Pr2_Xrez);

                nzEdit = (EditText) findViewById(R.id.Pr2_NZrez);

                yEdit = (EditXY) findViewById(R.id.Pr2_Yrez);

                xEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));

                yEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));

                nzEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));

                xEdit.setTextColor(Color.BLUE);
                nzEdit.setTextColor(Color.BLUE);
                yEdit.setTextColor(Color.BLUE);

                xEdit.addTextChangedListener(new Utils.AutoAdvanceWatcher(xEdit, nzEdit, 7));

                nzEdit.addTextChangedListener(new Utils.AutoAdvanceWatcher(nzEdit, yEdit, 2));

                yEdit.addTextChangedListener(new Utils.AutoAdvanceWatcher(yEdit, hEdit, 6));

                bduLeftEdit = (EditText) findViewById(R.id.Pr2_bduLeft);
                mduLeftEdit = (EditText) findViewById(R.id.Pr2_mduLeft);
                bduRightEdit = (EditText) findViewById(R.id.Pr2_bduRight);
                mduRightEdit = (EditText) findViewById(R.id.Pr2_mduRight);

                bduLeftEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                mduLeftEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                bduRightEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                mduRightEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));

                bduLeftEdit.setTextColor(Color.BLUE);
                mduLeftEdit.setTextColor(Color.BLUE);
                bduRightEdit.setTextColor(Color.BLUE);
                mduRightEdit.setTextColor(Color.BLUE);

                // The BDU and MDU fields chain left to right, each after 2 characters: left BDU,
                // left MDU, right BDU, right MDU.
                bduLeftEdit.addTextChangedListener(new FieldAdvanceWatcher(bduLeftEdit, mduLeftEdit, 2));

                mduLeftEdit.addTextChangedListener(new FieldAdvanceWatcher(mduLeftEdit, bduRightEdit, 2));

                bduRightEdit.addTextChangedListener(new FieldAdvanceWatcher(bduRightEdit, mduRightEdit, 2));

                ArrayAdapter<CharSequence> hemiAdapter = ArrayAdapter.createFromResource(this,
                        R.array.HemiS, android.R.layout.simple_spinner_item);

                hemiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                pr2HemiSpinner = (Spinner) findViewById(R.id.Pr2_hemi);

                pr2HemiSpinner.setAdapter(hemiAdapter);

                pr2HemiSpinner.setSelection(0);

                if (coordSystem >= 2)
                    pr2HemiSpinner.setVisibility(View.VISIBLE);
                else pr2HemiSpinner.setVisibility(View.GONE);
                break;

            case 3: // пр. 3
                ((LinearLayout) findViewById(R.id.pr3_ML)).setBackgroundColor(Color.argb(120, 180, 180, 120));

                corrListView = (ListView) findViewById(R.id.Pr3_CorrList);

                corrListView.setAdapter(adapter);

                ArrayAdapter<CharSequence> mAztAdapter1 = ArrayAdapter.createFromResource(this,
                        R.array.LineNS, android.R.layout.simple_spinner_item);
                mAztAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                nsSpinner = (Spinner) findViewById(R.id.Pr3_NS);

                nsSpinner.setAdapter(mAztAdapter1);

                ArrayAdapter<CharSequence> mAztAdapter2 = ArrayAdapter.createFromResource(this,
                        R.array.LineWE, android.R.layout.simple_spinner_item);

                mAztAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                weSpinner = (Spinner) findViewById(R.id.Pr3_WE);

                weSpinner.setAdapter(mAztAdapter2);

                nsDeviationEdit = (EditText) findViewById(R.id.Pr3_otklNS);

                weDeviationEdit = (EditText) findViewById(R.id.Pr3_otklWE);

                nsDeviationEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                weDeviationEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));

                nsDeviationEdit.setTextColor(Color.BLUE);
                weDeviationEdit.setTextColor(Color.BLUE);

                ViewGroup.LayoutParams pNS = nsSpinner.getLayoutParams();
                // Widths are fractions of screenWidth. For example, with screenWidth 1080 the
                // spinner gets 356 px and the deviation field 216 px, since the casts drop the
                // fractions.
                pNS.width = (int) (0.33 * screenWidth);
                ViewGroup.LayoutParams pA1 = nsDeviationEdit.getLayoutParams();
                pA1.width = (int) (0.2 * screenWidth);


                ViewGroup.LayoutParams pN = weSpinner.getLayoutParams();
                pN.width = (int) (0.33 * screenWidth);
                ViewGroup.LayoutParams pD1 = weDeviationEdit.getLayoutParams();
                pD1.width = (int) (0.2 * screenWidth);

                nsDeviationEdit.invalidate();
                nsSpinner.invalidate();
                weDeviationEdit.invalidate();
                weSpinner.invalidate();

                // Only the NS deviation advances on its own, after 3 characters, to the WE
                // deviation.
                nsDeviationEdit.addTextChangedListener(new FieldAdvanceWatcher(nsDeviationEdit, weDeviationEdit, 3));

                break;

            case 4: // пр. 4
                ((LinearLayout) findViewById(R.id.Pr4_ML)).setBackgroundColor(Color.argb(120, 180, 180, 120));

                corrListView = (ListView) findViewById(R.id.Pr4_CorrList);
                corrListView.setAdapter(adapter);

                ArrayAdapter<CharSequence> mNZRdueAdapter = ArrayAdapter.createFromResource(this,
                        R.array.NZR_dir, android.R.layout.simple_spinner_item);
                mNZRdueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                nzrDirSpinner = (Spinner) findViewById(R.id.Pr4_NZR_Dir);

                nzrDirSpinner.setAdapter(mNZRdueAdapter);
                ArrayAdapter<CharSequence> mNZRFireAdapter = ArrayAdapter.createFromResource(this,
                        R.array.NZR_dal, android.R.layout.simple_spinner_item);

                mNZRFireAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                nzrDalSpinner = (Spinner) findViewById(R.id.Pr4_NZR_Dal);

                nzrDalSpinner.setAdapter(mNZRFireAdapter);

                nzrDalEdit = (EditText) findViewById(R.id.Pr4_nzrdal);

                nzrDalEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                nzrDalEdit.setTextColor(Color.BLUE);

                nzrBduEdit = (EditText) findViewById(R.id.Pr4_nzrbdu);

                nzrBduEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                nzrBduEdit.setTextColor(Color.BLUE);

                nzrMduEdit = (EditText) findViewById(R.id.Pr4_nzrmdu);

                nzrMduEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                nzrMduEdit.setTextColor(Color.BLUE);

                // Page 4 chain: BDU after 2 characters to MDU, then MDU after 2 characters to the
                // range field.
                nzrBduEdit.addTextChangedListener(new FieldAdvanceWatcher(nzrBduEdit, nzrMduEdit, 2));

                nzrMduEdit.addTextChangedListener(new FieldAdvanceWatcher(nzrMduEdit, nzrDalEdit, 2));

                break;
        }
        adjustLayoutForPage(idx);

        // текущая задача для Atlas
        if (mapService == 4) {
            // Atlas is told the current task number only when it is the active service and already
            // exists.
            if (atlasMap != null) {
                atlasMap.targetMode = idx;
            }

        }
    }

    /**
     * Scheme 0 gives semi-transparent backgrounds (alpha 120 of 255) with blue text. Scheme 1
     * clears only the layout and scroll backgrounds and turns the text black. Field backgrounds
     * left by scheme 0 stay as they were. For other values no colors change, but the lines after
     * the switch still run.
     */
    private void applyColors() {
        switch (colorIndex) {
            case 0:
                mainLayout.setBackgroundColor(Color.argb(120, 180, 180, 120));
                scrollView.setBackgroundColor(Color.argb(120, 180, 180, 120));

                firstCoordEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                valueEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                thirdCoordEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                secondCoordEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                groupEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));

                sideEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));

                modeEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                firstCoordEdit.setTextColor(Color.BLUE);
                thirdCoordEdit.setTextColor(Color.BLUE);
                secondCoordEdit.setTextColor(Color.BLUE);
                groupEdit.setTextColor(Color.BLUE);
                valueEdit.setTextColor(Color.BLUE);
                sideEdit.setTextColor(Color.BLUE);
                modeEdit.setTextColor(Color.BLUE);

                auxFirstEdit.setTextColor(Color.BLUE);
                auxSecondEdit.setTextColor(Color.BLUE);

                auxFirstEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                auxSecondEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                break;
            case 1:
                mainLayout.setBackgroundColor(Color.TRANSPARENT);

                scrollView.setBackgroundColor(Color.TRANSPARENT);

                firstCoordEdit.setTextColor(Color.BLACK);
                thirdCoordEdit.setTextColor(Color.BLACK);
                secondCoordEdit.setTextColor(Color.BLACK);
                groupEdit.setTextColor(Color.BLACK);
                valueEdit.setTextColor(Color.BLACK);
                sideEdit.setTextColor(Color.BLACK);
                modeEdit.setTextColor(Color.BLACK);

                auxFirstEdit.setTextColor(Color.BLACK);
                auxSecondEdit.setTextColor(Color.BLACK);
                break;
        }
        errorText.setTextColor(Color.RED);

        // The plan drawing uses the same scheme and is redrawn so the change shows at once.
        plan.colorIndex = colorIndex;
        plan.invalidate();
    }

    /**
     * Sends the current point to whichever map service is active. Each branch does nothing while
     * its map object is null.
     */
    private void submitData() {
        float Lat = prefs.getFloat("Lat_FP", (float) 0.0), Lng = prefs.getFloat("Lng_FP", (float) 0.0);

        switch (mapService) {
            case 3:
                if (mapBoxFragment != null) {
                    mapBoxFragment.setCurrentPoint(currentPointName, bearingIndex, fpDov,
                            defaultX, defaultY, azimuthOffset, centerY);
                    mapBoxFragment.replotCurrent();
                }
                break;

            case 4:
                if (atlasMap != null) {

                    // Atlas receives fpDov as its target-number setting, not the separate
                    // arguments the other two services get.
                    atlasMap.showTargetNumbers = fpDov;
                    atlasMap.applyPendingTarget();
                }
                break;

            default: // 0-google
                // The Google markers are redrawn only when l_2.g(this) returns 0.
                if ((l_2.g(this)) == 0) {
                    if (mapHelper != null) {
                        mapHelper.setTarget(currentPointName, bearingIndex, fpDov,
                                defaultX, defaultY, azimuthOffset, centerY);

                        mapHelper.redrawTarget();
                    }
                }
                break;
        }
    }

    /**
     * Shows the marker of the point picked in knpSpinner. Position 0 is the first spinner item and
     * counts as nothing picked.
     */
    private void applySelectedPoint () {
        String KNPname = "";
        float Lat = 0.0f, Lng = 0.0f;

        // The coordinate lookup runs only for MapBox and Google; Atlas finds the point by name
        // itself.
        if ((mapService == 3 || mapService == 0) && knpSpinner.getSelectedItemPosition() > 0) {
            KNPname = knpSpinner.getSelectedItem().toString();
            // This local prefs hides the field of the same name. It reads the settings file named
            // by R.string.Pref_FileName.
            SharedPreferences prefs =
                    appContext.getSharedPreferences(appContext.getResources().
                            getString(R.string.Pref_FileName), MODE_PRIVATE);

            int keepKNP = prefs.getInt("Keep_KNP", 0);

            // поиск координат выбранной точки по имени
            for (int i = 0; i < keepKNP; i++) {
                String name = prefs.getString(String.format("KNP_NAME%d", i), "");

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
                        // The old marker is removed first so only one point marker stays on the
                        // map.
                        mapBoxFragment.clearFpAnnotations(); // убираем предыдущие ПНП
                        mapBoxFragment.placeMark(KNPname, Lat, Lng);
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
                if ((l_2.g(this)) == 0) {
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
     * exactly one entry. Fields are stored as follows: first coordinate to fireUnits, third to
     * fireTimes, second to fireNotes.
     */
    private void collectInputs() {
        fireNames.clear();
        // Position 0 means manual entry, so the name is empty and the coordinates come from the
        // fields.
        if (fireSpinner.getSelectedItemPosition() == 0) {
            fireNames.add("");
        } else {
            fireNames.add(fireSpinner.getSelectedItem().toString());
        }

        fireValues.clear();
        fireValues.add(valueEdit.getText().toString());

        fireUnits.clear();
        fireUnits.add(firstCoordEdit.getText().toString());

        fireTimes.clear();
        fireTimes.add(thirdCoordEdit.getText().toString());

        fireNotes.clear();
        fireNotes.add(secondCoordEdit.getText().toString());

        groupF.clear();
        groupF.add(groupEdit.getText().toString());

        fireSides.clear();
        fireSides.add(sideEdit.getText().toString());

        fireModes.clear();
        fireModes.add(modeEdit.getText().toString());

        fireTypes.clear();
        fireTypes.add(typeSpinner.getSelectedItemPosition());

        fireLatitudes.clear();
        fireLongitudes.clear();
        // For manual entry the coordinates are worked out from the fields. For a stored point they
        // are copied from latRel/lngRel/codeRel.
        if (fireSpinner.getSelectedItemPosition() == 0) {
            // координаты из полей ввода пересчитываются в широту/долготу
            float Lat = 0.0f, Lng = 0.0f;
            // Conversion runs only when the second field holds text. Empty first or third fields
            // count as 0. Text that is not an integer makes Integer.parseInt throw
            // NumberFormatException. If the second field is empty, or coordSystem is above 2, Lat
            // and Lng stay 0.
            if (!secondCoordEdit.getText().toString().isEmpty() && coordSystem < 2)
            {
                // Systems 0 and 1 go through the Gauss-Kruger pair: first to x/y with the dX, dY
                // offsets, then back to latitude and longitude. fx is true only for system 1.
                boolean fx = (coordSystem == 1);
                GaussKrugerConverter conv = new GaussKrugerConverter(
                        firstCoordEdit.getText().toString().isEmpty() ? 0 : Integer.parseInt(firstCoordEdit.getText().toString()),
                        secondCoordEdit.getText().toString().isEmpty() ? 0 : Integer.parseInt(secondCoordEdit.getText().toString()),
                        thirdCoordEdit.getText().toString().isEmpty() ? 0 : Integer.parseInt(thirdCoordEdit.getText().toString()),
                        fx, dX, dY);
                conv.convert();
                GaussKrugerInverse inv = new
                        GaussKrugerInverse(conv.x, conv.y);
                inv.convert();
                Lat = (float) inv.lat;
                Lng = (float) inv.lng;
            } else if (!secondCoordEdit.getText().toString().isEmpty() && coordSystem == 2) {
                // System 2 passes the fields in the order first, third, second, unlike the
                // converter above, followed by the type position. Elements 0 and 1 of the result
                // are taken as latitude and longitude.
                float[] res = NDK_Gate.c(firstCoordEdit.getText().toString().isEmpty() ? 0 : Integer.parseInt(firstCoordEdit.getText().toString()),
                        thirdCoordEdit.getText().toString().isEmpty() ? 0 : Integer.parseInt(thirdCoordEdit.getText().toString()),
                        secondCoordEdit.getText().toString().isEmpty() ? 0 : Integer.parseInt(secondCoordEdit.getText().toString()), typeSpinner.getSelectedItemPosition());
                Lat = res[0];
                Lng = res[1];
            }
            fireLatitudes.add(Lat);
            fireLongitudes.add(Lng);
            // Manual entries carry code 0.
            fireCodes.add(0);
        } else {
            // The stored-point lists have no entry for the manual item at position 0, so the index
            // is shifted by one. For example, spinner position 3 reads element 2.
            fireLatitudes.add(latRel.get(fireSpinner.getSelectedItemPosition() - 1));
            fireLongitudes.add(lngRel.get(fireSpinner.getSelectedItemPosition() - 1));
            fireCodes.add(codeRel.get(fireSpinner.getSelectedItemPosition() - 1));

        }
    }

    private void updateResultIcon() {
        // With no corrections the icon is hidden but keeps its space in the layout, since
        // INVISIBLE is used rather than GONE.
        if ((corrections == null || corrections.isEmpty()) && cloudIcon != null) {
            cloudIcon.setVisibility(View.INVISIBLE);
        }
        else {
            cloudIcon.setVisibility(View.VISIBLE);
        }
    }

}
