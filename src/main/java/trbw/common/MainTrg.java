package trbw.common;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import note.mapboxproxy.ProxyMapBox;

import ndk_gate.NDK_Gate;

import caltaro.anote.MainActivity;

import offline.OfflineMapController;

import org.osmdroid.views.MapView;
import org.xmlpull.v1.XmlSerializer;

import app.adapter.IconBitmapFactory;
import app.adapter.Ck42Point;
import app.adapter.FieldAdvanceWatcher;
import app.adapter.GaussKrugerConverter;
import app.adapter.GaussKrugerInverse;
import tools.ImageSpinnerAdapter;
import app.adapter.MgrsConvertDialog;
import app.adapter.RangeByOpticDialog;
import app.adapter.RecipientPickerDialog;
import app.adapter.ShellSolver;
import app.adapter.OtnCorrector;
import app.adapter.WgsToKrdDialog;

import trbw.note152.R;

/**
 * The activity is its own touch listener for swiping between flipper pages, its own Google map
 * ready and click callback, and the item listener of the KNP spinner. instance and handler are
 * static so that dialogs and other code can reach the running activity.
 */
public class MainTrg extends FragmentActivity implements View.OnTouchListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener,
        AdapterView.OnItemSelectedListener, OnMapReadyCallback, OnMapsSdkInitializedCallback {

    /**
     * Upper bound for stored targets: loadPrefs reads at most this many, and onClickWrite refuses
     * a new entry once the list view's count, which includes the header row, reaches it.
     */
    static int maxPoints = 500;
    /**
     * Set in onCreate to the running activity; the WGS, range and recipient dialogs get it as
     * their context, and the context-menu strings are read through it.
     */
    static MainTrg instance;
    /**
     * Built at the end of onCreate. A message whose what field is N makes the callback append the
     * record stored under the preference keys ending in N, so the sender must write those keys
     * before posting.
     */
    public static Handler.Callback handlerCallback;
    public static Handler handler;
    /**
     * Picture choices for the image spinner when ShowTrgNum is off. The chosen position is stored
     * in imgs; on the Google map, positions 1 to 7 select marker1 to marker7, and 0 or any other
     * value falls to the default redmarker.
     */
    public static Integer[] markerImages = {
            R.drawable.redmarker2, R.drawable.marker1,
            R.drawable.marker2, R.drawable.marker3, R.drawable.marker4,
            R.drawable.marker5, R.drawable.marker6, R.drawable.marker7
    };
    /**
     * ARGB colours offered by the image spinner when ShowTrgNum is on; the selected position is
     * then stored in imgs and passed to IconBitmapFactory as the colour index of a numbered marker
     * icon.
     */
    public static int[] sectorColors = {
            0x8C_FF_00_00, 0x96_FF_60_20, 0x96_FF_90_00, 0x8C_CD_07_9F, 0x96_70_3A_B7, 0x8C_00_00_FF, 0x8C_03_6B_BD
    };
    public String fpYText;
    String fpHeightText;
    public String fpName;
    TextView dalLabel;
    TextView dalMinLabel;
    /**
     * Read from FP_Hemi only when a main FP is stored, and passed on to drawSectorGrid with the FP
     * coordinates.
     */
    public int fpHemi;
    Marker currentMarker;
    public boolean showAllFp;
    /**
     * Parallel lists of the other stored FPs, filled by loadPrefs only when bShowAllFP is set. An
     * entry with no stored sector holds 1000, and one with no stored FP_Dov holds -1; the range
     * checks for type 3 in addTargetMarker reject both values, so no sector is drawn for them.
     */
    public ArrayList<String> extraFpNames;
    public ArrayList<Float> extraFpLats;
    public ArrayList<Float> extraFpLngs;
    public ArrayList<Integer> extraFpSectors;
    public TextView hintText;
    public ArrayList<Integer> extraFpDov;
    LinearLayout mainLayout;
    /**
     * Raw Keep_KNP count from the preferences, not capped by maxKnp; addKnpMarkers loops over this
     * many KNPs.
     */
    int knpCount;
    LinearLayout listLayout;
    ListView listView;
    EditText nameEdit;
    public EditText xEdit;
    public EditText nzEdit;
    public EditText yEdit;
    public Spinner hemiSpinner;
    EditText hEdit;
    EditText numberEdit;
    EditText fEdit;
    EditText gEdit;
    Spinner localizeSpinner;
    Float fpLat;
    Spinner imageSpinner;
    Float fpLng;
    TextView stateText;
    ArrayList<Integer> imageList;
    int selectedLocalize;
    int pointsCount;
    String xToList;
    String yToList;
    DrawPlacePoints drawView;
    /**
     * onTouch and showLocation treat page 2 as the map page; onCreate shows page 1 first.
     */
    ViewFlipper flipper;
    public int screenWidth;
    float touchStartX;
    EditText distanceEdit;
    public int screenHeight;
    /**
     * Set to true when Correct in the context menu loads an entry into the form; onClickWrite then
     * overwrites the entry with the same code instead of appending. Every save and clear path sets
     * it back to false.
     */
    boolean editing;
    EditText dirDegEdit;
    boolean portrait;
    public boolean showTrgSize;
    EditText dirMinEdit;
    Button mgrsButton;
    public boolean showTrgNum;
    EditText umEdit;
    ProxyMapBox mapBoxFragment;
    /**
     * 0 uses the Google map fragment, 3 a MapBox fragment and 4 the offline atlas. Any other value
     * also builds the Google page, but only 0 triggers redrawMapOverlays after an edit.
     */
    int mapService;
    EditText dovEdit;
    OfflineMapController offlineMap;
    /**
     * SysKrd preference: 0 and 1 are converted with the GaussKruger classes (labelled WGS84 and
     * SK42), and 2 is UTM, handled by OtnCorrector or NDK_Gate, with the hemisphere spinner shown.
     */
    public int coordSystem;
    public TextView coordLabel;
    ImageView sortButton;
    int colorScheme;
    public int mapZoom;
    ImageView cleanButton;
    int bduType;
    int targetCount;
    ImageView saveButton;
    /**
     * Direction of the main FP in angle divisions, parsed from FP_ON. It is -1 when an FP is
     * stored without a direction, and keeps the field default 0 when no FP is stored at all.
     */
    public int fpSector;
    /**
     * MapPref preference: on the Google map, 1 selects satellite, 2 hybrid, 3 normal, and anything
     * else keeps terrain; the grid, wedge and route colours switch to lighter tones for the
     * satellite-style values.
     */
    public int mapPref;
    /**
     * Units per full turn for directions: 60 when the PrefBDU preference is 1, otherwise 64. A
     * sector s is drawn at bearing s * 360 / angleDivisions degrees, so 16 of 64 is 90 degrees and
     * 15 of 60 is also 90 degrees.
     */
    public int angleDivisions;
    private GoogleMap map;
    /**
     * Grid step in kilometres for drawSectorGrid; 0 or any value above 2 draws no grid.
     */
    public int mapGrid;
    LatLng lastLatLng;
    /**
     * -1 until redrawMapOverlays finds a point with non-zero latitude and longitude; onMapReady
     * centres on firstLat and firstLng only when it is not -1.
     */
    public int firstValidIndex;
    float firstLat;
    float firstLng;
    public String fpXText;
    public String fpNzText;
    int maxKnp = 200;
    /**
     * Radius in metres of the outer circle around the main FP (and of the optional ring around
     * each extra FP) and the value shown in dalLabel; it is also handed to the plan view and to
     * drawSector.
     */
    public final int scaleA = 17410;
    /**
     * Radius in metres of the inner circle around the main FP and the value shown in dalMinLabel.
     */
    public final int scaleB = 13400;
    /**
     * Stays 0 unless FP_DOV holds a number; passed to drawSector for the main FP and to the plan
     * view.
     */
    public int fpDov = 0;
    SharedPreferences prefs = null;
    /**
     * The twelve parallel target lists: index i in each belongs to the same entry, so every add,
     * set, remove and clear in this class touches all twelve together. xs, nzs, ys and hs hold the
     * text as typed, and lats and lngs the converted position, with 0 meaning the entry has none.
     */
    public ArrayList<String> names = null, codes = null, xs = null, nzs = null, ys = null,
            hs = null, fs = null, gs = null;
    public ArrayList<Float> lats = null, lngs = null;
    public ArrayList<Integer> hemis = null, imgs = null;
    /**
     * Main FP only: loadPrefs adds at most one entry, labelled with R.string.FP_1, and
     * redrawMapOverlays uses that label to pick the FP marker type.
     */
    ArrayList<String> fpXs = null, fpYs = null;
    public ArrayList<String> fpNamesList = null;
    public ArrayList<Float> fpLats = null, fpLngs = null;
    ArrayList<Integer> fpSectors = null;
    TargetListAdapter adapter = null;
    /**
     * Offsets read from the dX and dY preferences, passed to every GaussKruger and Ck42Point
     * conversion and, for coordSystem 1, to the MapBox fragment.
     */
    public int dX = 0, dY = 0;
    /**
     * Stored KNPs filled by setupLocalizeSpinner, up to maxKnp entries; a KNP spinner position p
     * maps to index p - 1, because position 0 holds the prompt.
     */
    ArrayList<String> knpXs = null, knpYs = null, knpZs = null, knpHs = null, knpNames = null;
    ArrayList<Float> knpLats = null, knpLngs = null;
    ArrayList<Integer> knpHemis = null;
    ArrayList<Marker> knpMarkers = null;
    /**
     * Rebuilt by refreshDrawView on every call: the main FP comes first, then every KNP, in the
     * same order in all three lists.
     */
    ArrayList<String> drawXs = null, drawYs = null, drawLabels = null;
    /**
     * Front-line points read from the FL_ keys; a point with 0 latitude or longitude is skipped
     * when the route is drawn.
     */
    public ArrayList<Float> frLats = null, frLngs = null;
    ArrayList<String> frXs = null, frYs = null;
    /**
     * Index into the target lists of the row the context menu was opened on, with the header row
     * already subtracted; -1 when none is chosen.
     */
    int selectedPosition = -1;

    public MainTrg() {
    }

    /**
     * Scheme 0 tints the layouts and form fields and writes blue text, scheme 1 clears the layout
     * backgrounds and writes black text, and any other value leaves the fields untouched. The
     * state line always turns red and the plan view is redrawn with the scheme. For schemes 0 and
     * 1 a call also replaces the red text that resetErrorColors puts on the coordinate fields.
     */
    private void applyColorScheme() {
        if (colorScheme == 0 || colorScheme == 1) {
            int textColor;
            if (colorScheme == 0) {
                mainLayout.setBackgroundColor(Color.argb(120, 180, 180, 120));
                listLayout.setBackgroundColor(Color.argb(120, 180, 180, 120));
                nameEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                xEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                numberEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                yEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                nzEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                hEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                fEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                gEdit.setBackgroundColor(Color.argb(120, 230, 230, 230));
                listView.setBackgroundColor(Color.argb(121, 180, 180, 120));
                textColor = Color.BLUE;
            } else {
                mainLayout.setBackgroundColor(Color.TRANSPARENT);
                listLayout.setBackgroundColor(Color.TRANSPARENT);
                textColor = Color.BLACK;
            }
            nameEdit.setTextColor(textColor);
            xEdit.setTextColor(textColor);
            yEdit.setTextColor(textColor);
            nzEdit.setTextColor(textColor);
            hEdit.setTextColor(textColor);
            numberEdit.setTextColor(textColor);
            fEdit.setTextColor(textColor);
            gEdit.setTextColor(textColor);
        }
        stateText.setTextColor(Color.RED);
        drawView.colorScheme = colorScheme;
        drawView.invalidate();
    }

    //Ф-ция Обновления заголовка листа
    private void updateListHeader() {
        // Position 0 of the wrapping HeaderViewListAdapter is the TextView added as header in
        // onCreate, so getView returns that same view. It then shows the label and the entry
        // count, for example the label followed by " - 12" for twelve names.
        HeaderViewListAdapter tempAdapter = (HeaderViewListAdapter) listView.getAdapter();
        TextView header = (TextView) tempAdapter.getView(0, null, null);
        if (header != null) {
            String s = names != null && !names.isEmpty() ?
                    String.format("%s - %d", getResources().getString(R.string.lab_trg2), names.size()) :
                    String.format("%s - 0", getResources().getString(R.string.lab_trg2));
            header.setText(s);
        }
    }

    //Рисуем маркеры опорных пунктов на карте
    private void addKnpMarkers() {
        // Positions are read again from the Lat_KNP and Lng_KNP keys rather than from knpLats. The
        // title is the 1-based KNP number and the snippet is its name; each marker is kept in
        // knpMarkers.
        for (int u = 0; u < knpCount; u++) {
            LatLng latLng = new LatLng(prefs.getFloat(String.format("Lat_KNP%d", u), 0),
                    prefs.getFloat(String.format("Lng_KNP%d", u), 0));
            MarkerOptions marker = new MarkerOptions();
            marker.position(latLng);
            marker.title(String.format("%d", u + 1));
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.knp_marker));
            marker.snippet(knpNames.get(u));
            marker.alpha(0.75f);
            Marker resultMarker = map.addMarker(marker);
            knpMarkers.add(resultMarker);
        }
    }

    private void sortList() {
        // Does nothing before the adapter exists; otherwise the lists are saved right after the
        // adapter sorts, so the stored order follows the list.
        if (adapter != null) {
            adapter.sort();
            savePoints();
        }
    }

    /**
     * Types 0 and 1 with a positive zone go through GaussKrugerConverter, and type 1 also through
     * GaussKrugerInverse. Type 2 with a positive zone uses OtnCorrector with the hemisphere. When
     * the zone is 0 or negative, or toLatLng returns false, the result is (0, 0). drawSectorGrid
     * passes coordSystem as the type, so grid corners follow the same rule.
     */
    private LatLng coordinatesToLatLng(int type, int x, int nz, int y, int hemi) {
        float lat;
        float lng;
        if (nz > 0 && type < 2) {
            GaussKrugerConverter kk = new GaussKrugerConverter(x, nz, y, type == 1, dX, dY);
            kk.convert();
            if (type == 0) {
                lat = (float) kk.latitude;
                lng = (float) kk.longitude;
            } else {
                GaussKrugerInverse kw = new GaussKrugerInverse(kk.latitude, kk.longitude);
                kw.convert();
                lat = (float) kw.latitude;
                lng = (float) kw.longitude;
            }
        } else {
            lat = 0.0f;
            lng = 0.0f;
        }
        if (nz > 0 && type == 2) {
            OtnCorrector utmConverter = new OtnCorrector(x, y, nz, hemi);
            if (utmConverter.toLatLng()) {
                lat = (float) utmConverter.latitude;
                lng = (float) utmConverter.longitude;
            }
        }
        return new LatLng(lat, lng);
    }

    /**
     * type selects what is drawn: 0 a target from the twelve lists at pointNumber, 1 the main FP
     * with its circles, sector and grid, 2 a KNP-style icon, and 3 an extra FP at index
     * pointNumber of the extraFp lists. pointNumber is read only in the branch of its own type, so
     * it indexes different lists for different types.
     */
    private void addTargetMarker(LatLng latLng, String markerTitle, String markerSnippet, int type, int pointNumber) {
        float lineWidth = 2f;//Ширина линий для большого экрана больше
        // A screen counts as large when either side exceeds 1300 px; the FP and KNP icons are
        // chosen by the same test.
        if (screenWidth > 1300 || screenHeight > 1300)
            lineWidth = 3f;
        MarkerOptions markerOpt = new MarkerOptions();
        markerOpt.position(latLng);
        markerOpt.title(markerTitle);
        markerOpt.snippet(markerSnippet);
        if (type == 0) {
            // With ShowTrgNum on, the icon is drawn from the target's code and colour index and
            // scaled to 60 %, so 100 x 80 px becomes 60 x 48 px; when no bitmap comes back,
            // marker1 is used.
            if (showTrgNum) {
                int colorIndex = imgs.get(pointNumber);
                IconBitmapFactory iconFactory = new IconBitmapFactory(this, codes.get(pointNumber), colorIndex);
                Bitmap bitmap = iconFactory.createBitmap();
                if (bitmap != null) {
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.6), (int) (bitmap.getHeight() * 0.6), true);
                    BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(scaledBitmap);
                    markerOpt.icon(markerIcon);
                } else
                    markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker1));
            } else {
                int pictureIndex = imgs.get(pointNumber);
                switch (pictureIndex) {
                    case 1:
                        markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker1));
                        break;
                    case 2:
                        markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker2));
                        break;
                    case 3:
                        markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker3));
                        break;
                    case 4:
                        markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker4));
                        break;
                    case 5:
                        markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker5));
                        break;
                    case 6:
                        markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker6));
                        break;
                    case 7:
                        markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker7));
                        break;
                    default:
                        markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.redmarker));
                        break;
                }
                markerOpt.alpha(0.75f);
            }
        }
        // The size suffix and the wedge need both size fields to be non-blank: fs "300" and gs
        // "400" give the snippet "name  300x400". The wedge is drawn only when ShowTrgSize is on
        // and fpSector lies in 0 to angleDivisions - 1, because its bearing comes from the main
        // FP's sector.
        if (type == 0 && fs.get(pointNumber).trim().length() > 0 && gs.get(pointNumber).trim().length() > 0) {
            markerOpt.snippet(markerSnippet + "  " + fs.get(pointNumber) + "x" + gs.get(pointNumber));
            if (showTrgSize && fpSector < angleDivisions && fpSector >= 0)
                drawSectorWedge(pointNumber);
        } else
            markerOpt.snippet(markerSnippet);
        if (type == 1) {
            markerOpt.icon(BitmapDescriptorFactory.fromResource(screenWidth > 1300 || screenHeight > 1300 ? R.drawable.fp_marker2 : R.drawable.fp_marker));
            // Turns the FP icon toward its sector: 16 of 64 divisions gives (16 / 64) * 360 = 90
            // degrees.
            markerOpt.rotation((int) (((float) fpSector / angleDivisions) * 360));
            // CircleOptions.radius is in metres, so the two rings lie scaleA and scaleB metres
            // from the FP.
            map.addCircle(new CircleOptions().center(new LatLng(latLng.latitude, latLng.longitude)).radius(scaleA).strokeColor(0xC8_FF_00_00).strokeWidth(lineWidth));//Красный сектор
            map.addCircle(new CircleOptions().center(new LatLng(latLng.latitude, latLng.longitude)).radius(scaleB).strokeColor(0xC8_FF_00_FF).strokeWidth(lineWidth));
            dalLabel.setText(String.format("%d", scaleA));
            dalMinLabel.setText(String.format("%d", scaleB));
            MapMainActivity.drawSector(map, angleDivisions, scaleA, fpDov, fpSector, latLng, lineWidth, true);
            // halfSpan 20000 gives 40 grid lines each way at a 1 km step, or 20 at a 2 km step.
            drawSectorGrid(fpSector, 20000, fpXText, fpNzText, fpYText, fpHemi, coordSystem, mapGrid, mapPref, map);
        }
        if (type == 2) {
            markerOpt.icon(BitmapDescriptorFactory.fromResource(screenWidth > 1300 || screenHeight > 1300 ? R.drawable.knp_marker2 : R.drawable.knp_marker));
        }
        if (type == 3) {
            markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.fp_marker_add));
            // These two switches are read from the default shared preferences, not from the prefs
            // file that loadPrefs opened.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ShowRangeAllFP", false)) {
                map.addCircle(new CircleOptions().center(new LatLng(latLng.latitude, latLng.longitude)).radius(scaleA).strokeColor(0xA0_FF_00_00).strokeWidth(screenWidth > 1300 || screenHeight > 1300 ? 2f : 1.5f));//Красный сектор
                map.addCircle(new CircleOptions().center(new LatLng(latLng.latitude, latLng.longitude)).radius(scaleB).strokeColor(0xA0_FF_00_FF).strokeWidth(screenWidth > 1300 || screenHeight > 1300 ? 2f : 1.5f));
            }
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ShowSectorAllFP", false)) {
                // A sector is drawn only when the main FP's sector is below angleDivisions, the
                // extra FP's sector is within 0 to angleDivisions, and its FP_Dov is positive, so
                // the 1000 and -1 placeholders set by loadPrefs skip it.
                if (fpSector < angleDivisions && extraFpSectors.get(pointNumber) >= 0 && extraFpSectors.get(pointNumber) <= angleDivisions && extraFpDov.get(pointNumber) > 0) {//Покажем ПСТ в секторе
                    MapMainActivity.drawSector(map, angleDivisions, scaleA, extraFpDov.get(pointNumber), extraFpSectors.get(pointNumber), latLng, lineWidth, false);
                    markerOpt.rotation((int) (((float) extraFpSectors.get(pointNumber) / angleDivisions) * 360));
                }
            }
        }
        map.addMarker(markerOpt);
    }

    private void showClearDialog() {
        // Asks before deleting. Confirming removes the ticked rows, or, when none is ticked, every
        // target together with the main FP lists, and then saves and redraws. savePoints writes
        // only the new count, so higher-numbered stored records stay in the file, but loadPrefs
        // never reads past that count.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.AreYouSure));
        builder.setMessage(getResources().getString(R.string.lab_trg2) + " - " +
                getResources().getString(R.string.DataWillBeRemoved));
        builder.setIcon(R.drawable.my_error);
        builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            // User cancelled the dialog
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.Clear), new DialogInterface.OnClickListener() {
            // User confirmed to clear all lists
            @Override
            public void onClick(DialogInterface dialog, int id) {
                clearInputFields();
                // With rows ticked only those go; with none ticked the whole list goes.
                if (!deleteCheckedTargets())
                    clearAllLists();
                adapter.notifyDataSetChanged();
                // editing is cleared as well, so an entry that was loaded for correction is no
                // longer tied to the form.
                editing = false;
                savePoints();
                refreshDrawView();
                updateListHeader();
                // Only the Google and offline maps are refreshed here; MapBox markers of deleted
                // rows are removed one by one inside removeEntry, while a full clear sends nothing
                // to MapBox.
                if (mapService == 0)
                    redrawMapOverlays();
                else if (mapService == 4 && offlineMap != null)
                    offlineMap.refreshAll();
            }
        });
        builder.show();
    }

    // Сетка на карте вокруг огневой позиции
    private void drawSectorGrid(int fpDirection, int halfSpan, String xText, String nzText, String yText, int hemi, int krdSys, int grid, int mapPref, GoogleMap p_map) {
        // Only grids 1 and 2 (km) are drawn. The FP position is rounded to the nearest kilometre,
        // so x 5512634 gives 5513, and for the 2 km grid an odd kilometre value is lowered to an
        // even one, 5513 to 5512, which keeps the 2 km squares on even lines.
        if (grid == 0 || grid > 2) return;
        int gridStep = grid * 1000;
        // With halfSpan = 20000, count is 40 lines for a 1 km grid or 20 lines for a 2 km grid. depth =
        // count * gridStep is 40000 in both cases.
        int count = halfSpan * 2 / gridStep;
        final LatLng[][] points = new LatLng[count + 1][4];
        try {
            // The three strings are the stored FP coordinates; a blank or non-numeric one throws
            // NumberFormatException, which the catch below shows as a toast, and no grid is drawn.
            int x0 = Integer.parseInt(xText);
            int nz0 = Integer.parseInt(nzText);
            int y0 = Integer.parseInt(yText);
            x0 = (x0 + 500) / 1000;
            y0 = (y0 + 500) / 1000;
            //Привязка сетки: для квадратов 2000 на 2000 нужно четное число
            if (grid == 2) {
                if (x0 % 2 == 1) x0 -= 1;
                if (y0 % 2 == 1) y0 -= 1;
            }
            // Back to metres: in the example above x0 becomes 5513000, or 5512000 for the 2 km
            // grid.
            x0 = x0 * 1000;
            y0 = y0 * 1000;
            int depth = count * gridStep;
            int x;
            int y;

            // Directions above 53 or below 8 divisions (about 298 to 45 degrees on a 64 scale):
            // each i gives one line at fixed y running from x0 to x0 + depth and one at fixed x
            // across the full width, so the grid extends toward increasing x and spans y0 - 20000
            // to y0 + 20000 for halfSpan 20000. All four branches convert with the coordSystem
            // field.
            if (fpDirection > 53 || fpDirection < 8) {
                y = y0 - count / 2 * gridStep;
                for (int i = 0; i < points.length; i++) {
                    points[i][0] = coordinatesToLatLng(coordSystem, x0, nz0, y + i * gridStep, hemi);
                    points[i][1] = coordinatesToLatLng(coordSystem, x0 + depth, nz0, y + i * gridStep, hemi);
                    points[i][2] = coordinatesToLatLng(coordSystem, x0 + i * gridStep, nz0, y, hemi);
                    points[i][3] = coordinatesToLatLng(coordSystem, x0 + i * gridStep, nz0, y + depth, hemi);
                }
            }
            //поворот поля в зависимости от азимута
            if (fpDirection >= 8 && fpDirection < 23) {
                // 8 to 22 divisions: the grid is centred on x and runs from one step behind the FP
                // toward increasing y for depth metres.
                x = x0 + count / 2 * gridStep;
                y = y0 - gridStep;
                for (int i = 0; i < points.length; i++) {
                    points[i][0] = coordinatesToLatLng(coordSystem, x - i * gridStep, nz0, y, hemi);
                    points[i][1] = coordinatesToLatLng(coordSystem, x - i * gridStep, nz0, y + depth, hemi);
                    points[i][2] = coordinatesToLatLng(coordSystem, x, nz0, y + i * gridStep, hemi);
                    points[i][3] = coordinatesToLatLng(coordSystem, x - depth, nz0, y + i * gridStep, hemi);
                }
            }
            if (fpDirection >= 23 && fpDirection < 38) {
                // 23 to 37 divisions: the grid starts one step past the FP, runs toward decreasing
                // x and is centred across y.
                x = x0 + gridStep;
                y = y0 + count / 2 * gridStep;
                for (int i = 0; i < points.length; i++) {
                    points[i][0] = coordinatesToLatLng(coordSystem, x, nz0, y - i * gridStep, hemi);
                    points[i][1] = coordinatesToLatLng(coordSystem, x - count * gridStep, nz0, y - i * gridStep, hemi);
                    points[i][2] = coordinatesToLatLng(coordSystem, x - i * gridStep, nz0, y, hemi);
                    points[i][3] = coordinatesToLatLng(coordSystem, x - i * gridStep, nz0, y - depth, hemi);
                }
            }
            if (fpDirection >= 38 && fpDirection <= 53) {
                // 38 to 53 divisions: the grid starts one step past the FP, runs toward decreasing
                // y and is centred along x.
                x = x0 - count / 2 * gridStep;
                y = y0 + gridStep;
                for (int i = 0; i < points.length; i++) {
                    points[i][0] = coordinatesToLatLng(coordSystem, x + i * gridStep, nz0, y, hemi);
                    points[i][1] = coordinatesToLatLng(coordSystem, x + i * gridStep, nz0, y - depth, hemi);
                    points[i][2] = coordinatesToLatLng(coordSystem, x, nz0, y - i * gridStep, hemi);
                    points[i][3] = coordinatesToLatLng(coordSystem, x + depth, nz0, y - i * gridStep, hemi);
                }
            }

            // Lines are 2 px wide when either screen side exceeds 2000 px, otherwise 1 px.
            int pWidth = screenWidth > 2000 || screenHeight > 2000 ? 2 : 1;
            for (int i = 0; i <= count; i++) {
                // For mapPref values other than 0 and 3 the lines are light grey, with the first
                // set fainter than the second; on the terrain and normal maps both sets are dark.
                if (mapPref != 0 && mapPref != 3) {//Для спутниковой карты
                    p_map.addPolyline(new PolylineOptions().add(points[i][0], points[i][1]).width(pWidth).color(0x78_F0_F0_F0));
                    p_map.addPolyline(new PolylineOptions().add(points[i][2], points[i][3]).width(pWidth).color(0xA0_F0_F0_F0));
                } else {//Для стандартной карты
                    p_map.addPolyline(new PolylineOptions().add(points[i][0], points[i][1]).width(pWidth).color(0xA0_00_00_00));
                    p_map.addPolyline(new PolylineOptions().add(points[i][2], points[i][3]).width(pWidth).color(0xA0_00_00_00));
                }
            }

        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Draws a w by g rectangle centred on target i, with g along the main FP's bearing and w
     * across it: its corners lie half a diagonal away at the bearing plus or minus atan(w / g),
     * and at the opposite bearing plus or minus the same angle. For w 300, g 400 and sector 16 of
     * 64, l is 250 m, the angle is 36.87 degrees, and the corners fall at 53.13, 126.87, 233.13
     * and 306.87 degrees.
     */
    private void drawSectorWedge(int i) {
        // A blank size counts as 0, and if either size is 0 nothing is drawn.
        int w = fs.get(i).trim().length() > 0 ? Integer.parseInt(fs.get(i).trim()) : 0;
        int g = gs.get(i).trim().length() > 0 ? Integer.parseInt(gs.get(i).trim()) : 0;
        if (w != 0 && g != 0) {
            LatLng latLng = new LatLng(lats.get(i), lngs.get(i));
            int sumSquares = w * w + g * g;
            try {
                // The square root is cut to an int before halving, so l is whole metres rounded
                // down; SphericalUtil.computeOffset takes that distance in metres.
                int l = (int) Math.sqrt(sumSquares) / 2;
                double halfAngle = Math.atan((float) w / g) / (2 * Math.PI) * 360;

                double bearing1 = fpSector * 360f / angleDivisions - halfAngle;
                LatLng p1 = SphericalUtil.computeOffset(latLng, l, bearing1 < 0 ? bearing1 + 360 : bearing1);

                double bearing2 = fpSector * 360f / angleDivisions + halfAngle;
                LatLng p2 = SphericalUtil.computeOffset(latLng, l, bearing2 >= 360 ? bearing2 - 360 : bearing2);

                // Subtracting half a turn points the other way: for sector 16 of 64 the base is
                // -16 divisions, that is -90 degrees, and the wrap brings the corner bearing back
                // into 0 to 360.
                double bearing3 = (float) ((fpSector - angleDivisions / 2) * 360) / angleDivisions - halfAngle;
                LatLng p3 = SphericalUtil.computeOffset(latLng, l, bearing3 < 0 ? bearing3 + 360 : bearing3);

                double bearing4 = (float) ((fpSector - angleDivisions / 2) * 360) / angleDivisions + halfAngle;
                if (bearing4 > 360)
                    bearing4 -= 360;
                else if (bearing4 < 0)
                    bearing4 += 360;
                LatLng p4 = SphericalUtil.computeOffset(latLng, l, bearing4);

                // The polygon repeats p1 to close the outline; the fill is more transparent for
                // mapPref 1 and 2.
                map.addPolygon(new PolygonOptions().add(p1, p2, p3, p4, p1)
                        .strokeColor(Color.WHITE).strokeWidth(2)
                        .fillColor(mapPref == 1 || mapPref == 2 ? 0x40_DC_DC_DC : 0x64_DC_DC_DC)
                );
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    //Ф-ция вывода текущего места положения (крест)
    private void showCoordinates(LatLng crd) {
        // Fills the form with the tapped point in the current system and puts a curr_place marker
        // there, replacing the previous one. Systems 0 and 1 go through Ck42Point, with the WGS
        // flag set for 0.
        String systemName = coordSystem == 0 ? getResources().getString(R.string.WGS84) : "";
        if (coordSystem == 1)
            systemName = getResources().getString(R.string.SK42_short);
        if (coordSystem == 2)
            systemName = getResources().getString(R.string.UTM);
        if (coordSystem < 2) {
            boolean wgs = coordSystem != 1;
            // A negative longitude is shifted by 360 before conversion, so -10 becomes 350.
            double longitude = crd.longitude < 0 ? 360 + crd.longitude : crd.longitude;
            Ck42Point ck42 = new Ck42Point(crd.latitude, longitude, wgs, dX, dY);
            ck42.convert();
            coordLabel.setText(String.format("%s  X:%07d Y: %02d %06d",
                    systemName, ck42.x, ck42.zone, ck42.y % 1000000));
            xEdit.setText(String.format("%07d", ck42.x));
            nzEdit.setText(String.format("%02d", ck42.zone));
            yEdit.setText(String.format("%06d", ck42.y % 1000000));
            // Paints the three coordinate fields red; their scheme colour returns the next time
            // applyColorScheme runs.
            resetErrorColors();
            if (currentMarker != null) currentMarker.remove();
            MarkerOptions marker = new MarkerOptions();
            marker.position(crd);
            marker.title(String.format("%s%07d  %s %02d %06d",
                    getResources().getString(R.string.lab_X), ck42.x,
                    getResources().getString(R.string.lab_Y), ck42.zone, ck42.y % 1000000));
            marker.snippet(String.format("%s:%06f   %s:%06f", getResources().getString(R.string.Lat),
                    ck42.latitude, getResources().getString(R.string.Lng), ck42.longitude));
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.curr_place));
            marker.alpha(0.6f);
            currentMarker = map.addMarker(marker);
        }
        // UTM: northing and easting are rounded to the nearest metre in the labels but truncated
        // in the form fields, so 5512345.7 shows N:5512346 and fills 5512345. The marker is
        // replaced even when toUtm returns false, using whatever values the converter holds.
        if (coordSystem == 2) {
            OtnCorrector utmConverter = new OtnCorrector(crd.latitude, crd.longitude);
            if (utmConverter.toUtm()) {
                coordLabel.setText(String.format("UTM  N:%07d  E:%06d  %02d%s  ",
                        (int) (utmConverter.northing + 0.5), (int) (utmConverter.easting + 0.5),
                        utmConverter.zone, utmConverter.zoneLetter));
                xEdit.setText(String.format("%07d", (int) utmConverter.northing));
                nzEdit.setText(String.format("%02d", utmConverter.zone));
                yEdit.setText(String.format("%06d", (int) utmConverter.easting));
                hemiSpinner.setSelection(utmConverter.hemisphereIndex);
                resetErrorColors();
            }
            if (currentMarker != null) currentMarker.remove();
            MarkerOptions marker = new MarkerOptions();
            marker.position(crd);
            marker.title(String.format("UTM  N:%07d    E:%06d  %02d%s  ",
                    (int) (utmConverter.northing + 0.5), (int) (utmConverter.easting + 0.5),
                    utmConverter.zone, utmConverter.zoneLetter));
            marker.snippet(String.format("%s:%06f   %s:%06f", getResources().getString(R.string.Lat),
                    crd.latitude, getResources().getString(R.string.Lng), crd.longitude));
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.curr_place));
            marker.alpha(0.6f);
            currentMarker = map.addMarker(marker);
        }
    }

    //Ф-ция обновляет и масштабирует точки на плане
    private void refreshDrawView() {
        // Hands the plan view the target lists by reference and builds fresh point lists, with the
        // main FP first and all KNPs after it. The angle scale is recomputed from bduType with the
        // same 60/64 rule as loadPrefs. This must run after setupLocalizeSpinner, because it reads
        // the KNP lists.
        drawView.colorScheme = colorScheme;
        drawView.fpSector = fpSector;
        drawView.activity = this;
        drawView.xs = xs;
        drawView.ys = ys;
        drawView.codes = codes;
        drawView.scaleA = scaleA;
        drawView.scaleB = scaleB;
        drawView.fpDov = fpDov;
        drawXs = new ArrayList<>();
        drawYs = new ArrayList<>();
        drawLabels = new ArrayList<>();
        drawXs.clear();
        drawYs.clear();
        drawLabels.clear();
        for (int i = 0; i < fpNamesList.size(); i++) {
            drawLabels.add(fpNamesList.get(i));
            drawXs.add(fpXs.get(i));
            drawYs.add(fpYs.get(i));
        }
        for (int i = 0; i < knpNames.size(); i++) {
            drawLabels.add(knpNames.get(i));
            drawXs.add(knpXs.get(i));
            drawYs.add(knpYs.get(i));
        }
        drawView.pointXs = drawXs;
        drawView.pointYs = drawYs;
        drawView.pointLabels = drawLabels;
        drawView.frontXs = frXs;
        drawView.frontYs = frYs;
        drawView.angleDivisions = bduType == 1 ? 60 : 64;
        try {
            drawView.invalidate();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateEntry(int i, float Lat, float Lng) {
        // Overwrites entry i in all twelve lists from the form. The code has its spaces replaced
        // by underscores as for a new entry, while the name is only trimmed here.
        codes.set(i, numberEdit.getText().toString().trim().replace(" ", "_"));
        names.set(i, nameEdit.getText().toString().trim());
        xs.set(i, xEdit.getText().toString());
        nzs.set(i, nzEdit.getText().toString());
        ys.set(i, yEdit.getText().toString());
        fs.set(i, fEdit.getText().toString());
        gs.set(i, gEdit.getText().toString());
        hs.set(i, hEdit.getText().toString());
        hemis.set(i, hemiSpinner.getSelectedItemPosition());
        lats.set(i, Lat);
        lngs.set(i, Lng);
        imgs.set(i, imageSpinner.getSelectedItemPosition());
    }

    // Экспорт цели в XML и передача по радио
    private void exportTrgXml(int i) {
        // Serializes entry i into the file exptmp in the app's files folder, reads it back as text
        // after the stream is closed, and opens the recipient picker with that text. The targets
        // element is written only when the stored Points count is above 0. hemi is added only when
        // SysKrd is 2 (N for position 0, S otherwise), and blank optional fields are left out. An
        // IOException is only logged, and no picker opens.
        String name = names.get(i);
        String code = codes.get(i);
        String x = xs.get(i);
        String y = ys.get(i);
        String z = nzs.get(i);
        String h = hs.get(i);
        String width = fs.get(i);
        String depth = gs.get(i);
        int hemi = hemis.get(i).intValue();
        int img = imgs.get(i).intValue();
        String path = getFilesDir() + "/exptmp";
        try {
            XmlSerializer serializer = Xml.newSerializer();
            FileOutputStream stream = new FileOutputStream(path);
            serializer.setOutput(stream, "UTF-8");
            serializer.startDocument(null, Boolean.TRUE);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            if (prefs.getInt(getResources().getString(R.string.Points), 0) > 0) {
                serializer.startTag(null, "targets");
                serializer.startTag(null, "trg");
                serializer.attribute(null, "number", code);
                serializer.attribute(null, "name", name.replace(" ", "_"));
                serializer.attribute(null, "x", x);
                serializer.attribute(null, "y", y);
                if (!z.isEmpty())
                    serializer.attribute(null, "z", z);
                if (prefs.getInt("SysKrd", 0) == 2)
                    serializer.attribute(null, "hemi", hemi == 0 ? "N" : "S");
                if (!h.isEmpty())
                    serializer.attribute(null, "h", h);
                if (!width.isEmpty())
                    serializer.attribute(null, "width", width);
                if (!depth.isEmpty())
                    serializer.attribute(null, "depth", depth);
                if (img >= 0)
                    serializer.attribute(null, "img", "" + img);
                serializer.endTag(null, "trg");
                serializer.endTag(null, "targets");
            }
            serializer.endDocument();
            serializer.flush();
            stream.close();
            String xml = TargetStore.readFileText(path);
            new RecipientPickerDialog(instance, xml).showPicker();
        } catch (IOException e) {
            Log.e("AIDL,ExportTrgsToXml ", e.toString());
        }
    }

    public void BtDelClicked(View view) {
        // Empties the form, restores the scheme colours and leaves correction mode, so the next
        // Write appends a new entry.
        clearInputFields();
        applyColorScheme();
        stateText.setText("");
        editing = false;
    }

    public void resetErrorColors() {
        xEdit.setTextColor(Color.RED);
        yEdit.setTextColor(Color.RED);
        nzEdit.setTextColor(Color.RED);
    }

    //Показать выбранный в листе пункт на карте
    public void showLocation(LatLng loc) {
        // Switches to page 2 and centres the active map: MapBox and the offline map get the point
        // directly, while the Google map jumps to zoom 15 and then animates out to 12 over 2000
        // ms. A null loc, or a map that does not exist yet, leaves the camera where it is.
        flipper.setDisplayedChild(2);
        hintText.setText(getResources().getString(R.string.List_Plan));
        stateText.setText("");
        switch (mapService) {
            case 3:// for MapBox
                if (mapBoxFragment != null && loc != null) {
                    mapBoxFragment.moveCameraDelayed(loc.latitude, loc.longitude);
                    mapBoxFragment.setMapVisible(true);
                }
                break;
            case 4:// for offline
                if (offlineMap != null && loc != null)
                    offlineMap.centerMap(loc.latitude, loc.longitude);
                break;
            default:
                if (map != null && loc != null) {
                    lastLatLng = new LatLng(firstLat, firstLng);
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 15));
                    map.animateCamera(CameraUpdateFactory.zoomTo(12), 2000, null);
                }
                break;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (map == null)
            hintText.setText("ERROP : map loading");
        else {
            // Without either location permission the method returns here, before the map gets its
            // listeners, map type, overlays or KNP markers, so taps on the map then do nothing.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return;
            map.setMyLocationEnabled(true);
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            map.setOnMapClickListener(this);
            map.setOnMapLongClickListener(this);
            map.setBuildingsEnabled(true);
            map.setIndoorEnabled(true);
            UiSettings uiSettings = map.getUiSettings();
            uiSettings.setZoomControlsEnabled(true);
            uiSettings.setCompassEnabled(true);
            uiSettings.setMapToolbarEnabled(false);
            // Terrain is set first and is replaced only for mapPref 1, 2 and 3.
            if (mapPref == 1)
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            if (mapPref == 2)
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            if (mapPref == 3)
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            redrawMapOverlays();
            // When redrawMapOverlays found a point, the camera starts on it at zoom 15 and
            // animates to 12; otherwise it starts at (30, 30) at zoom 10 and animates out to 3.
            if (firstValidIndex >= 0) {
                lastLatLng = new LatLng(firstLat, firstLng);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 15));
                map.animateCamera(CameraUpdateFactory.zoomTo(12), 2000, null);
            } else {
                lastLatLng = new LatLng(30, 30);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 10));
                map.animateCamera(CameraUpdateFactory.zoomTo(3), 2000, null);
            }
        }
        // Runs after redrawMapOverlays, whose map.clear() would otherwise remove the KNP markers
        // again.
        addKnpMarkers();
    }

    /**
     * Required by OnMapsSdkInitializedCallback; the chosen renderer is not used.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
    }

    /**
     * A tap and a long press do the same thing: both fill the form with the touched point.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        showCoordinates(latLng);
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        showCoordinates(latLng);
    }

    // Функция локализации точки от опорного пункта
    final boolean saveRecord(EditText distEdit, EditText degsEdit, EditText minsEdit, EditText umEdit, EditText dovEdit) {

        // Turns a distance, direction and elevation measured from the KNP chosen in the spinner
        // into target coordinates and puts them in the form. It returns false, so the dialog stays
        // open, when the distance is blank, the KNP has no x or y, its zone is above 60, the
        // degrees reach angleDivisions, or the minutes are blank while the degrees are blank or 0.
        if (distEdit.getText().toString().trim().length() == 0) {
            stateText.setText(getResources().getString(R.string.SelectD));
            return false;
        }
        int dist, refPointX, refPointZ, refPointY, refPointH, packedAzimuth, dovValue, deflection, dirDeg, dirMin;
        dist = Integer.parseInt(distEdit.getText().toString().trim());
        // selectedLocalize is the spinner position, so the KNP index is one less.
        if (knpXs.get(selectedLocalize - 1).trim().length() == 0) return false;
        refPointX = Integer.parseInt(knpXs.get(selectedLocalize - 1).trim());
        if (knpYs.get(selectedLocalize - 1).trim().length() == 0) return false;
        refPointY = Integer.parseInt(knpYs.get(selectedLocalize - 1).trim());
        if (knpZs.get(selectedLocalize - 1).trim().length() == 0)
            refPointZ = 0;
        else {
            refPointZ = Integer.parseInt(knpZs.get(selectedLocalize - 1).trim());
            if (refPointZ > 60) return false;
        }
        // A blank KNP height is passed on as 9999999; a result height of 9999 or more later leaves
        // the height field blank.
        if (knpHs.get(selectedLocalize - 1).trim().length() == 0)
            refPointH = 9999999;
        else
            refPointH = Integer.parseInt(knpHs.get(selectedLocalize - 1).toString().trim());
        dovValue = dovEdit.getText().toString().trim().length() == 0 ? 0 : Integer.parseInt(dovEdit.getText().toString().trim());
        String umValue = umEdit.getText().toString().trim();
        if (umValue.isEmpty()) {
            umEdit.setText("0");
            umValue = "0";
        }
        deflection = 1;
        if (umValue.startsWith("-")) {
            deflection = -1;
            umValue = umValue.replace("-", "");
            if (umValue.isEmpty()) umValue = "0";
        }
        // A leading minus on the um value applies to both parts: um "-3" with dov "15" gives -(3 *
        // 100 + 15) = -315, and um "2" with dov "5" gives 205.
        deflection = Integer.parseInt(umValue) * 100 * deflection + dovValue * deflection;
        if (degsEdit.getText().toString().trim().length() == 0)//Дирекц угол градусы
            dirDeg = 0;
        else {
            dirDeg = Integer.parseInt(degsEdit.getText().toString().trim());
            if (dirDeg >= angleDivisions) {
                stateText.setText(getResources().getString(R.string.SelectAzimut));
                degsEdit.requestFocus();
                return false;
            }
        }
        if (minsEdit.getText().toString().trim().length() == 0) {//Дирекц угол минуты
            if (dirDeg == 0) {
                stateText.setText(getResources().getString(R.string.SelectAzimut));
                return false;
            }
            dirMin = 0;
        } else
            dirMin = Integer.parseInt(minsEdit.getText().toString().trim());
        // Direction is packed as degrees * 100 + minutes, so 12-45 becomes 1245.
        packedAzimuth = dirDeg * 100 + dirMin;
        ShellSolver cs = new ShellSolver(refPointX, refPointZ, refPointY, refPointH);
        cs.presetX = -1;
        cs.presetY = -1;
        cs.distance = dist;
        cs.azimuth = packedAzimuth;
        cs.elevation = deflection;
        cs.angleUnit = angleDivisions;
        cs.coordSystem = coordSystem;
        cs.hemisphere = knpHemis.get(selectedLocalize - 1);
        cs.solve();

        if (cs.isValid()) {
            // clearInputFields must come first because it resets the hemisphere spinner to 0,
            // which would undo the resultHemi selection made just after it.
            clearInputFields();
            // With a zone, x is printed with 8 digits for systems 0 and 1 and 7 for UTM, so
            // 5512345 becomes 05512345 or 5512345; without a zone, x and y are printed with 5
            // digits and the zone field is left blank.
            String xStr = refPointZ > 0 ? coordSystem < 2 ? String.format("%08d", cs.resultX) : String.format("%07d", cs.resultX) :
                    String.format("%05d", cs.resultX);
            String zStr = refPointZ > 0 ? String.format("%02d", cs.resultZone) : "";
            String yStr = refPointZ > 0 ? String.format("%06d", cs.resultY) : String.format("%05d", cs.resultY);
            String hStr = cs.resultHeight < 9999 ? String.format("%d", cs.resultHeight) : "";
            hemiSpinner.setSelection(cs.resultHemi);
            fillFields(0, xStr, zStr, yStr, hStr);
        }
        return true;
    }

    //Чистим поля ввода
    void clearInputFields() {
        // Also clears the state line and sets both spinners back to position 0. editing is left as
        // it is, so callers reset it where needed.
        nameEdit.setText("");
        xEdit.setText("");
        yEdit.setText("");
        nzEdit.setText("");
        hEdit.setText("");
        numberEdit.setText("");
        stateText.setText("");
        fEdit.setText("");
        gEdit.setText("");
        hemiSpinner.setSelection(0);
        imageSpinner.setSelection(0);
    }

    /** Deletes the ticked rows as the context menu deletes one; false when no row is ticked. */
    boolean deleteCheckedTargets() {
        // Walks backwards so that removing an entry does not shift the indexes still to be
        // visited. The bound is the shorter of the check-state list and the target lists, and a
        // state of 1 means ticked; the adapter reloads only when something was removed.
        boolean deleted = false;
        for (int i = Math.min(adapter.checkedStates.size(), names.size()) - 1; i >= 0; i--) {
            if (adapter.checkedStates.get(i).intValue() != 1) continue;
            removeEntry(i);
            deleted = true;
        }
        if (deleted) adapter.reload();
        return deleted;
    }

    /** Removes entry i from the twelve lists, and its marker from the MapBox map. */
    void removeEntry(int i) {
        // The MapBox marker is removed first, by the entry's code, because that code is gone once
        // the lists shrink.
        if (mapService == 3 && mapBoxFragment != null) mapBoxFragment.removeTarget(codes.get(i));
        names.remove(i);
        codes.remove(i);
        xs.remove(i);
        nzs.remove(i);
        ys.remove(i);
        hs.remove(i);
        fs.remove(i);
        gs.remove(i);
        lats.remove(i);
        lngs.remove(i);
        hemis.remove(i);
        imgs.remove(i);
    }

    // Clear Target All Lists
    void clearAllLists() {
        // Empties the twelve target lists and the main FP lists in memory only. The FP then
        // disappears from the plan and the map until loadPrefs runs again in onCreate, while the
        // KNP, extra FP and front-line data stay.
        names.clear();
        codes.clear();
        xs.clear();
        nzs.clear();
        ys.clear();
        hs.clear();
        fs.clear();
        gs.clear();
        lats.clear();
        lngs.clear();
        hemis.clear();
        imgs.clear();

        fpNamesList.clear();
        fpXs.clear();
        fpYs.clear();
        fpLngs.clear();
        fpLats.clear();
    }

    // call WGS84 to SK42 converter
    public void list_onClickinputWGS(View view) {
        // Opens the WGS converter in portrait layout when the screen is taller than wide; the
        // dialog is bound to the x, zone and y fields and the hemisphere spinner.
        WgsToKrdDialog dialog = new WgsToKrdDialog(instance, screenWidth < screenHeight, screenWidth);
        dialog.bindOutputs(xEdit, nzEdit, yEdit, hemiSpinner);
        dialog.showWgsDialog();
    }

    @Override
    public void onBackPressed() {
        // Finishes directly without calling super, so Back never pops the MapBox fragment that
        // onCreate added to the back stack.
        finish();
    }

    public void onClickWrite(View view) {
        // listView.getCount() includes the header row, so writing stops once 499 entries are
        // stored.
        if (listView.getCount() >= maxPoints)
            return;
        // Each check below stops at the first failure, with a message in the state line and a
        // flash of the offending field.
        if (numberEdit.getText().toString().trim().length() < 1) {
            stateText.setText(getResources().getString(R.string.SelectN));
            Utils.flashBackground(numberEdit,
                    colorScheme == 0 ? 0x78_E6_E6_E6 : 0);
            return;
        }
        // The duplicate-code check is skipped while correcting, because the entry being corrected
        // keeps its own code.
        if (!editing)
            for (int i = 0; i < codes.size(); i++) {
                if (codes.get(i).equals(numberEdit.getText().toString().trim())) {
                    numberEdit.requestFocus();
                    stateText.setText(getResources().getString(R.string.SelectNewN));
                    Utils.flashBackground(numberEdit,
                            colorScheme == 0 ? 0x78_E6_E6_E6 : 0);
                    return;
                }
            }
        if (xEdit.getText().toString().trim().length() < 1) {
            stateText.setText(getResources().getString(R.string.SelectX));
            Utils.flashBackground(xEdit,
                    colorScheme == 0 ? 0x78_E6_E6_E6 : 0);
            return;
        }
        if (xEdit.getText().toString().trim().equals("-")) {
            stateText.setText(getResources().getString(R.string.SelectX));
            Utils.flashBackground(xEdit,
                    colorScheme == 0 ? 0x78_E6_E6_E6 : 0);
            return;
        }
        int x = Integer.parseInt(xEdit.getText().toString().trim());
        // An x above 100000000 keeps its last eight digits and becomes negative, so 100012345 is
        // rewritten as -12345.
        if (x > 100000000) {
            x %= 100000000;
            x *= -1;
            xEdit.setText(String.format("%d", x));
        }
        if (yEdit.getText().toString().trim().length() < 1) {
            stateText.setText(getResources().getString(R.string.SelectY));
            Utils.flashBackground(yEdit,
                    colorScheme == 0 ? 0x78_E6_E6_E6 : 0);
            return;
        }
        //Проверяем зону
        int z = 0;
        // A zone must be 1 to 60, and 1 to 9 are rewritten with a leading zero, so 9 becomes 09. A
        // blank zone leaves z at 0; the entry is then stored with latitude and longitude 0, and
        // the map skips it.
        if (nzEdit.getText().toString().trim().length() > 0) {
            if ((Integer.parseInt(nzEdit.getText().toString().trim()) > 60 ||
                    (Integer.parseInt(nzEdit.getText().toString().trim()) == 0))) {
                stateText.setText(getResources().getString(R.string.SelectNZ));
                Utils.flashBackground(nzEdit,
                        colorScheme == 0 ? 0x78_E6_E6_E6 : 0);
                return;
            }
            z = Integer.parseInt(nzEdit.getText().toString().trim());
            if (z < 10 && z > 0) nzEdit.setText(String.format("%02d", z));//формат вывода зоны 09,08,07
        }
        int y = Integer.parseInt(yEdit.getText().toString().trim());
        float latitude = 0.0f, longitude = 0.0f;
        // x is parsed again because the block above may have rewritten the field.
        x = Integer.parseInt(xEdit.getText().toString().trim());

        // Both systems 0 and 1 pass through GaussKrugerInverse here, whereas coordinatesToLatLng
        // takes the converter's output directly for type 0.
        if (z > 0 && coordSystem < 2) {
            GaussKrugerConverter kk = new GaussKrugerConverter(x, z, y, coordSystem == 1, dX, dY);
            kk.convert();
            GaussKrugerInverse kw = new GaussKrugerInverse(kk.latitude, kk.longitude);
            kw.convert();
            latitude = (float) kw.latitude;
            longitude = (float) kw.longitude;
        }
        // In UTM, the first two values returned by NDK_Gate.utmToLatLng are taken as latitude and longitude.
        if (z > 0 && coordSystem == 2) {
            float[] utm = NDK_Gate.utmToLatLng(x, y, z, hemiSpinner.getSelectedItemPosition());
            latitude = utm[0];
            longitude = utm[1];
        }
        try {
            // Unticks every row after reloading. getChildAt(i + 1) skips the header and reaches
            // only rows that are currently laid out, and any exception is swallowed, so the save
            // goes on.
            adapter.reload();
            if (adapter.getCount() > 0) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    CheckBox checkBox = listView.getChildAt(i + 1).findViewById(R.id.PointL_checkBox);
                    checkBox.setChecked(false);
                }
            }
        } catch (Exception e) {
        }
        // The entry is found by the code now in the form. If that code was changed while
        // correcting, nothing matches, editing drops to false, and the entry is appended as a new
        // one.
        if (editing) {//Режим корректировки строки параметров
            int i;
            for (i = 0; i < codes.size(); i++) {
                if (codes.get(i).equals(numberEdit.getText().toString().trim())) {
                    updateEntry(i, latitude, longitude);
                    break;
                }
            }
            if (i >= codes.size())
                editing = false;
        }
        if (!editing) {//Режим добавления строки параметров
            // New entries have spaces in their code and name replaced by underscores.
            codes.add(numberEdit.getText().toString().trim().replace(" ", "_"));
            String nm = nameEdit.getText().toString().trim().replace(" ", "_");//Убрали пробелы
            names.add(nm);
            xs.add(xEdit.getText().toString());
            nzs.add(nzEdit.getText().toString());
            ys.add(yEdit.getText().toString());
            fs.add(fEdit.getText().toString());
            gs.add(gEdit.getText().toString());
            hs.add(hEdit.getText().toString());
            hemis.add(hemiSpinner.getSelectedItemPosition());
            lats.add(latitude);
            lngs.add(longitude);
            imgs.add(imageSpinner.getSelectedItemPosition());
        }
        adapter.notifyDataSetChanged();
        applyColorScheme();
        editing = false;
        savePoints();
        refreshDrawView();
        updateListHeader();
        // The Google map redraws everything, MapBox gets only this entry through addTarget, and
        // the offline map refreshes. addTarget reads the form fields, which is why the form is
        // cleared only after this call; it also runs after a correction, with the corrected
        // values.
        if (mapService == 0)
            redrawMapOverlays();
        else if (mapService == 3 && mapBoxFragment != null)
            mapBoxFragment.addTarget(nameEdit.getText().toString().trim(), numberEdit.getText().toString().trim(), latitude, longitude, imageSpinner.getSelectedItemPosition(), fEdit.getText().toString(), gEdit.getText().toString());
        else if (mapService == 4 && offlineMap != null)
            offlineMap.refreshAll();
        clearInputFields();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids follow onCreateContextMenu: 0 delete, 1 correct, 2 show on map, 3 cancel, 4
        // send by radio. Delete drops selectedPosition from all twelve lists and then saves and
        // redraws; Correct copies the entry into the form and sets editing, so the next Write
        // replaces it.
        if (item.getItemId() == 0) {
            int i = selectedPosition;
            removeEntry(i);
            adapter.notifyDataSetChanged();
            adapter.reload();
            savePoints();
            refreshDrawView();
            updateListHeader();
            if (mapService == 0)
                redrawMapOverlays();
            else if (mapService == 4 && offlineMap != null)
                offlineMap.refreshAll();
            stateText.setText("");
            editing = false;
        }
        if (item.getItemId() == 1) {
            int i = selectedPosition;
            nameEdit.setText(names.get(i));
            numberEdit.setText(codes.get(i));
            xEdit.setText(xs.get(i));
            yEdit.setText(ys.get(i));
            nzEdit.setText(nzs.get(i));
            hEdit.setText(hs.get(i));
            fEdit.setText(fs.get(i));
            gEdit.setText(gs.get(i));
            hemiSpinner.setSelection(hemis.get(i));
            imageSpinner.setSelection(imgs.get(i));
            editing = true;
        }
        if (item.getItemId() == 2) {//Показать объект на карте
            // An entry with 0 latitude or longitude is treated as having no position and is not
            // shown.
            if (selectedPosition >= 0 && lats != null && selectedPosition < lats.size() &&
                    lats.get(selectedPosition) != 0 && lngs.get(selectedPosition) != 0)
                showLocation(new LatLng(lats.get(selectedPosition), lngs.get(selectedPosition)));
        }
        if (item.getItemId() == 3) {
            selectedPosition = -1;
        }
        if (item.getItemId() == 4) {
            exportTrgXml(selectedPosition);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Full screen, no title, portrait orientation locked; the display size read below drives
        // every width set later.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        instance = this;
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Order matters inside: initLists creates the lists, loadPrefs fills them,
        // setupLocalizeSpinner builds the KNP lists, and only then are the adapter, the plan view
        // and the maps given those same list objects. An exception skips the rest of this block
        // and is only logged.
        try {
            // Initialize Arrays
            initLists();
            // Load Preferences
            loadPrefs();
            // Make layout with all elements
            setContentView(R.layout.main_trg);
            flipper = findViewById(R.id.trg0_flipper);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            flipper.addView(inflater.inflate(R.layout.scheme, null));
            flipper.addView(inflater.inflate(R.layout.list, null));
            mainLayout = findViewById(R.id.trg0_main_layout);
            mainLayout.setOnTouchListener(this);
            hintText = findViewById(R.id.trg0_hint);
            listLayout = findViewById(R.id.list_ML);
            stateText = findViewById(R.id.trg0_state);
            nameEdit = findViewById(R.id.trg0_name);
            xEdit = findViewById(R.id.trg0_X);
            yEdit = findViewById(R.id.trg0_Y);
            nzEdit = findViewById(R.id.trg0_NZ);
            hEdit = findViewById(R.id.trg0_H);
            numberEdit = findViewById(R.id.trg_N);
            fEdit = findViewById(R.id.trg_F);
            gEdit = findViewById(R.id.trg_G);
            // Each watcher gets the next field and a length: 7 for x, 2 for the zone and 6 for y.
            xEdit.addTextChangedListener(new Utils.AutoAdvanceWatcher(xEdit, nzEdit, 7));// Смена поля курсора от ввода значений
            nzEdit.addTextChangedListener(new Utils.AutoAdvanceWatcher(nzEdit, yEdit, 2));
            yEdit.addTextChangedListener(new Utils.AutoAdvanceWatcher(yEdit, hEdit, 6));

            localizeSpinner = findViewById(R.id.List_Localize);
            setupLocalizeSpinner();
            // Находим список для отображения данных
            listView = findViewById(R.id.trg_list);
            // The adapter holds the same list objects as this activity, so changes appear after
            // notifyDataSetChanged without any copying.
            adapter = new TargetListAdapter(this, names, codes, xs, nzs, ys, hs, fs, gs,
                    imgs, hemis, lats, lngs, colorScheme, maxPoints, coordSystem, showTrgNum);
            // The header is added before setAdapter, which older Android versions require for a
            // header to show; updateListHeader later reaches it at position 0.
            TextView headerView = new TextView(this);
            listView.addHeaderView(headerView);
            listView.setAdapter(adapter);
            adapter.colorScheme = colorScheme;
            adapter.coordSystem = coordSystem;
            updateListHeader();

            hemiSpinner = findViewById(R.id.trg0_hemi);
            ArrayAdapter<CharSequence> hemiSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.HemiS, android.R.layout.simple_spinner_item);
            hemiSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            hemiSpinner.setAdapter(hemiSpinnerAdapter);
            hemiSpinner.setSelection(0);
            // The hemisphere spinner matters only for UTM and is hidden for the other systems.
            if (coordSystem < 2)
                hemiSpinner.setVisibility(View.GONE);
            else
                hemiSpinner.setVisibility(View.VISIBLE);

            imageList = new ArrayList<>();
            imageList.clear();
            for (int i = 0; i < markerImages.length; i++)
                imageList.add(markerImages[i]);
            imageSpinner = findViewById(R.id.Sel_TrgImg);
            // Without ShowTrgNum the spinner lists the marker pictures; with it, it lists the
            // sectorColors.
            ImageSpinnerAdapter imageListAdapter = !prefs.getBoolean("ShowTrgNum", false) ?
                    new ImageSpinnerAdapter(this, R.layout.img_spinner_item, imageList) :
                    new ImageSpinnerAdapter(this, R.layout.img_spinner_item, sectorColors, true);
            imageSpinner.setAdapter(imageListAdapter);
            clearInputFields();
            drawView = findViewById(R.id.trg0_img);
            hintText.setText(getResources().getString(R.string.Plan_Map));
            editing = false;
            stateText.setText("");
            xToList = getIntent().getStringExtra("X_to_List");
            yToList = getIntent().getStringExtra("Y_to_List");
            // Coordinates passed in the intent fill the form only when both X_to_List and
            // Y_to_List are non-empty.
            if (xToList.length() > 0 && yToList.length() > 0) {
                xEdit.setText(xToList);
                yEdit.setText(yToList);
                nzEdit.setText(getIntent().getStringExtra("NZ_to_List"));
                hEdit.setText(getIntent().getStringExtra("H_to_List"));
                fEdit.setText(getIntent().getStringExtra("F_to_List"));
                gEdit.setText(getIntent().getStringExtra("G_to_List"));
                hemiSpinner.setSelection(getIntent().getIntExtra("Hemi_to_List", 0));
            }
            refreshDrawView();
            flipper.setDisplayedChild(1);

            //Map screen
            if (mapService == 3) {
                // The MapBox fragment gets the form fields to write taps into, the display flags,
                // the main and extra FP data, the KNPs, the front line and the target lists, and
                // is added to the back stack.
                flipper.addView(inflater.inflate(R.layout.content_mapbox_2, null));
                coordLabel = findViewById(R.id.mapMB2_lab);
                dalLabel = findViewById(R.id.mapMB2_Dal1);
                dalMinLabel = findViewById(R.id.mapMB2_DalMin);
                mapBoxFragment = new ProxyMapBox();
                mapBoxFragment.setPlanInputs(xEdit, nzEdit, yEdit, hemiSpinner);
                if (coordSystem == 1) mapBoxFragment.setGridOffsets(dX, dY);
                mapBoxFragment.configure(angleDivisions, coordSystem, MainActivity.largeScreen, coordLabel,
                        showTrgNum, showAllFp, showTrgSize, mapGrid, mapPref);
                mapBoxFragment.setPlanData(fpName,
                        fpLat != null ? (double) fpLat.floatValue() : 0.0, fpLng != null ? (double) fpLng.floatValue() : 0.0,
                        fpSector, fpDov, scaleA, scaleB, extraFpNames, extraFpLats, extraFpLngs, extraFpSectors, extraFpDov);
                mapBoxFragment.setKnpLists(knpNames, knpXs, knpYs, knpZs, knpHemis, knpLats, knpLngs);
                mapBoxFragment.setRouteCoords(frLats, frLngs);
                mapBoxFragment.setPointLists(names, codes, xs, nzs, ys, null, null, fs, gs, lats, lngs, hemis, imgs);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fr_MapBox2, mapBoxFragment)
                        .addToBackStack(null)
                        .commit();
            } else if (mapService == 4) {//Офлайн
                // osmdroid's base path is set to the OffLineMaps folder before any MapView work.
                // The atlas folder stays that default unless MapFolder differs from "0" and
                // SelectedAtlasFolder is set; markers and overlays are drawn only when a stored
                // Atlas file name loads.
                IConfigurationProvider mapConfig = Configuration.getInstance();
                String mainFolder = MainActivity.offlineMapsPath + "/OffLineMaps";
                mapConfig.setOsmdroidBasePath(new File(mainFolder));
                flipper.addView(inflater.inflate(R.layout.content_offline_atlas, null));
                ImageButton atlasBtDelete = findViewById(R.id.OffAtlasBtDelete);
                atlasBtDelete.setVisibility(View.INVISIBLE);
                CheckBox chkDist = findViewById(R.id.OffAtlasOnDist);
                chkDist.setVisibility(View.INVISIBLE);
                dalLabel = findViewById(R.id.OffAtlas_Dal1);
                dalMinLabel = findViewById(R.id.OffAtlas_DalMin);
                coordLabel = findViewById(R.id.OffAtlas_lab);
                offlineMap = new OfflineMapController(this, 0);
                offlineMap.setMapView((MapView) findViewById(R.id.OffAtlasMapView));
                offlineMap.setInfoView(coordLabel, coordSystem);
                String atlasPathBase = MainActivity.offlineMapsPath + "/OffLineMaps";
                String currentPath = PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("SelectedAtlasFolder", "");
                if (!PreferenceManager.getDefaultSharedPreferences(this).getString("MapFolder", "0").equals("0") && !currentPath.isEmpty())
                    atlasPathBase = currentPath;
                offlineMap.setAtlasFolder(atlasPathBase);
                String atlasFileName = PreferenceManager.getDefaultSharedPreferences(this)
                        .getString("Atlas", "");
                if (!atlasFileName.isEmpty() && offlineMap.loadAtlas(atlasPathBase + "/" + atlasFileName)) {
                    offlineMap.drawInitialMarkers();
                    offlineMap.openAtlasOverlays();
                    offlineMap.centerOnTarget();
                    offlineMap.refreshTapOverlay();
                }
                Spinner atlasSpinner = findViewById(R.id.OffAtlas_SelectMaps);
                offlineMap.setAtlasSpinner(atlasSpinner);
            } else {//Online
                flipper.addView(inflater.inflate(R.layout.map_2g, null));
                dalLabel = findViewById(R.id.trgG_Dal1);
                dalMinLabel = findViewById(R.id.trgG_DalMin);
                coordLabel = findViewById(R.id.mapG_trg_hint);
                // When Play services is not available, the map is never requested, so map stays
                // null and redrawMapOverlays returns early; a recoverable error shows Google's
                // dialog instead.
                int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                if (statusCode != ConnectionResult.SUCCESS) {
                    if (GooglePlayServicesUtil.isUserRecoverableError(statusCode)) {
                        GooglePlayServicesUtil.getErrorDialog(statusCode, this, 9757).show();
                    }
                } else {
                    ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map2_G)).getMapAsync(this);
                }
            }

            // These steps run for every map service, since each branch above set dalLabel,
            // dalMinLabel and coordLabel; the two small labels end up showing scaleA and scaleB.
            adapter.notifyDataSetChanged();
            applyColorScheme();
            coordLabel.setText(getResources().getString(R.string.Map));
            hintText.setTextSize(11);
            coordLabel.setWidth((int) (screenWidth * 0.93));
            dalLabel.setText("");
            dalMinLabel.setText("");
            dalLabel.setTextColor(Color.RED);
            dalLabel.setWidth((int) (screenWidth * 0.07));
            dalMinLabel.setTextColor(Color.rgb(255, 0, 255));
            dalMinLabel.setWidth((int) (screenWidth * 0.07));
            dalLabel.setText(String.format("%d", scaleA));
            dalMinLabel.setText(String.format("%d", scaleB));
        } catch (Exception e) {
            Log.e("MainTrg", e.toString());
        }
        //Определяем ориентацию
        portrait = screenWidth > screenHeight ? false : true;
        //Корректируем размеры
        ViewGroup.LayoutParams llp = xEdit.getLayoutParams();
        // portrait is true when the width does not exceed the height. In that case the fields
        // take the larger share of the width.
        if (portrait) {
            // x and y get 30 % of the width in portrait and 20 % in landscape, f, g and h 15 % and
            // 10 %; a 1080 px wide portrait screen gives 324 px and 162 px.
            llp.width = (int) (screenWidth * 0.3);
            yEdit.getLayoutParams().width = (int) (screenWidth * 0.3);
            fEdit.getLayoutParams().width = (int) (screenWidth * 0.15);
        } else {
            llp.width = (int) (screenWidth * 0.2);
            yEdit.getLayoutParams().width = (int) (screenWidth * 0.2);
            fEdit.getLayoutParams().width = (int) (screenWidth * 0.1);
        }
        gEdit.getLayoutParams().width = (int) (screenWidth * (portrait ? 0.15 : 0.1));
        hEdit.getLayoutParams().width = (int) (screenWidth * (portrait ? 0.15 : 0.1));

        //Адаптация размеров кнопок
        saveButton = findViewById(R.id.listSave);
        // The save, sort and clean buttons are squares of three quarters of
        // MainActivity.buttonHeight.
        saveButton.getLayoutParams().width = (int) (MainActivity.buttonHeight * 0.75);
        saveButton.getLayoutParams().height = (int) (MainActivity.buttonHeight * 0.75);
        sortButton = findViewById(R.id.trg_btSort);
        sortButton.getLayoutParams().width = (int) (MainActivity.buttonHeight * 0.75);
        sortButton.getLayoutParams().height = (int) (MainActivity.buttonHeight * 0.75);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortList();
            }
        });
        cleanButton = findViewById(R.id.trg_btClean);
        cleanButton.getLayoutParams().width = (int) (MainActivity.buttonHeight * 0.75);
        cleanButton.getLayoutParams().height = (int) (MainActivity.buttonHeight * 0.75);
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearDialog();
            }
        });
        mgrsButton = findViewById(R.id.trg0_MGRS);
        // The MGRS converter button is shown only for UTM.
        mgrsButton.setVisibility(coordSystem == 2 ? View.VISIBLE : View.GONE);
        mgrsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMgrsDialog();
            }
        });
        registerForContextMenu(listView);
        // Обработчик сообщения "Принял цель с другого аппарата"
        handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    // Appends the record stored under index msg.what to all twelve lists (what 3
                    // reads Name3, N3, X3 and so on) and redraws, without calling savePoints. For
                    // MapBox it returns after adding only the new marker; errors are logged, and
                    // the callback always returns false.
                    if (names != null) {
                        int what = msg.what;
                        names.add(prefs.getString(String.format("Name%d", what), ""));
                        codes.add(prefs.getString(String.format("N%d", what), ""));
                        xs.add(prefs.getString(String.format("X%d", what), ""));
                        nzs.add(prefs.getString(String.format("Z%d", what), ""));
                        ys.add(prefs.getString(String.format("Y%d", what), ""));
                        hs.add(prefs.getString(String.format("H%d", what), ""));
                        fs.add(prefs.getString(String.format("F%d", what), ""));
                        gs.add(prefs.getString(String.format("G%d", what), ""));
                        float receivedLat = prefs.getFloat(String.format("Lat%d", what), 0);
                        lats.add(receivedLat);
                        float receivedLng = prefs.getFloat(String.format("Lng%d", what), 0);
                        lngs.add(receivedLng);
                        hemis.add(prefs.getInt(String.format("Hemi%d", what), 0));
                        imgs.add(prefs.getInt(String.format("Img%d", what), 0));
                        adapter.notifyDataSetChanged();
                        editing = false;
                        refreshDrawView();
                        updateListHeader();
                        if (mapService == 0)
                            redrawMapOverlays();
                        else {
                            if (mapService == 3 && mapBoxFragment != null) {
                                mapBoxFragment.addTarget(names.get(names.size() - 1), codes.get(codes.size() - 1), receivedLat, receivedLng, imgs.get(imgs.size() - 1), fs.get(fs.size() - 1), gs.get(gs.size() - 1));
                                return false;
                            }
                            if (mapService == 4 && offlineMap != null)
                                offlineMap.refreshAll();
                        }
                    }
                } catch (Exception ex) {
                    Log.e("handleMessage", ex.toString());
                }
                return false;
            }
        };
        handler = new Handler(handlerCallback);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position counts the header row, so row p maps to list index p - 1, and
        // selectedPosition changes only when that index is within codes.
        if (codes != null) {
            // первая строка списка - заголовок
            if (codes.size() > info.position - 1)
                selectedPosition = info.position - 1;
        }
        // The menu is built only for data rows. Code and name are HTML-escaped before going into
        // the coloured title, and item 4 appears only when MainActivity.radioEnabled is set.
        if (v.getId() == R.id.trg_list && info.position > 0) { // the header row has no menu
            menu.setHeaderTitle(Html.fromHtml(String.format("<font color='#0000ff'>%s %s</font>",
                    TextUtils.htmlEncode(codes.get(selectedPosition)), TextUtils.htmlEncode(names.get(selectedPosition)))));
            menu.add(0, 0, 0, instance.getResources().getString(R.string.Delete));
            menu.add(0, 1, 0, instance.getResources().getString(R.string.Correct));
            menu.add(0, 2, 0, instance.getResources().getString(R.string.Show));
            menu.add(0, 3, 0, instance.getResources().getString(R.string.Cancel));
            if (MainActivity.radioEnabled)
                menu.add(0, 4, 0, instance.getResources().getString(R.string.SendByRadio));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Adds the Export and Import entries that onOptionsItemSelected handles.
        menu.add(0, R.id.trg_menu_export, 0, R.string.trg_Export);
        menu.add(0, R.id.trg_menu_import, 1, R.string.trg_Import);
        return true;
    }

    /** Export writes every target (with the FPs, KNPs, front line and focus points) to
     *  targets.xml in the app's files folder; import merges that file's targets into the list. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both actions use the same file path; the boolean passed to TargetStore picks export
        // (true) or import (false).
        String path = getFilesDir() + "/targets.xml";
        if (item.getItemId() == R.id.trg_menu_export)
            new TargetStore(this, true, 0, path).load();
        else if (item.getItemId() == R.id.trg_menu_import)
            new TargetStore(this, false, 0, path).load();
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    //Выбор пунктов дальномером
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the prompt. After a KNP is picked the spinner is set back to 0, so picking
        // the same KNP again fires once more, since a Spinner reports nothing when the already
        // selected item is chosen.
        Spinner spinner = (Spinner) parent;
        if (spinner.getId() == R.id.List_Localize && position > 0) {
            selectedLocalize = position;
            localizeSpinner.setSelection(0);
            showMeasureDialog(position); // вызов диалога ввода данных дальномера
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A swipe is judged only by the x of the down and up events: leftward shows the next page,
        // rightward the previous one, and an equal x changes nothing. The hint is reset on every
        // event, the MapBox fragment is visible only on page 2, and returning true consumes the
        // touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            touchStartX = event.getX();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float touchEndX = event.getX();
            if (touchStartX > touchEndX) {//Swipe left
                flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_out));
                flipper.showNext();
            } else {
                if (touchStartX < touchEndX) {//Swipe right
                    flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_in));
                    flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_out));
                    flipper.showPrevious();
                }
            }
        }
        if (flipper.getDisplayedChild() == 0) {
            hintText.setText(getResources().getString(R.string.Map_List));
            if (mapService == 3 && mapBoxFragment != null) mapBoxFragment.setMapVisible(false);
        }
        if (flipper.getDisplayedChild() == 1) {
            hintText.setText(getResources().getString(R.string.Plan_Map));
            stateText.setText("");
            if (mapService == 3 && mapBoxFragment != null) mapBoxFragment.setMapVisible(false);
        }
        if (flipper.getDisplayedChild() == 2) {
            hintText.setText(getResources().getString(R.string.List_Plan));
            stateText.setText("");
            if (mapService == 3 && mapBoxFragment != null) mapBoxFragment.setMapVisible(true);
        }
        return true;
    }

    void showMgrsDialog() {
        // Sized from MainActivity's screen fields rather than this activity's; the dialog is bound
        // to the x, y and zone fields and the hemisphere spinner.
        MgrsConvertDialog dialog = new MgrsConvertDialog(this, MainActivity.screenWidth < MainActivity.screenHeight, MainActivity.screenWidth);
        dialog.bindOutputs(xEdit, yEdit, nzEdit, hemiSpinner);
        dialog.showConverter();
    }

    void initLists() {
        // Lists for drawing FP on map
        fpNamesList = new ArrayList<>();
        // Creates every list except the KNP lists (made by setupLocalizeSpinner) and the extra FP
        // lists (made by loadPrefs); it must run before loadPrefs, which appends to them.
        fpXs = new ArrayList<>();
        fpYs = new ArrayList<>();
        fpLngs = new ArrayList<>();
        fpLats = new ArrayList<>();
        fpNamesList.clear();
        fpXs.clear();
        fpYs.clear();
        fpLngs.clear();
        fpLats.clear();

        names = new ArrayList<>();
        xs = new ArrayList<>();
        nzs = new ArrayList<>();
        ys = new ArrayList<>();
        hs = new ArrayList<>();
        fs = new ArrayList<>();
        gs = new ArrayList<>();
        codes = new ArrayList<>();
        lngs = new ArrayList<>();
        lats = new ArrayList<>();
        names.clear();
        xs.clear();
        nzs.clear();
        ys.clear();
        hs.clear();
        fs.clear();
        gs.clear();
        codes.clear();
        lngs.clear();
        lats.clear();
        hemis = new ArrayList<>();
        hemis.clear();
        fpSectors = new ArrayList<>();
        fpSectors.clear();
        imgs = new ArrayList<>();
        imgs.clear();
        // front route
        frLats = new ArrayList<>();
        frLngs = new ArrayList<>();
        frXs = new ArrayList<>();
        frYs = new ArrayList<>();
        frLats.clear();
        frLngs.clear();
        frXs.clear();
        frYs.clear();
    }

    //Ф-ция запускает диалоговое окно для локализации точки от опорного пункта
    void showMeasureDialog(final int refPointIndex) {
        // Builds the measurement form in code: direction degrees and minutes (two digits each),
        // the signed um value and dov (two digits each), and a five-digit distance, each field
        // handing focus to the next. Label columns take 40 % of the width in portrait and 20 % in
        // landscape, and the title names the KNP at selectedLocalize - 1.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.meas_from) + ": " + knpNames.get(selectedLocalize - 1));

        LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        //Определяем размеры экрана
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        int height = size.y;
        //Направление
        LinearLayout directionRow = new LinearLayout(this);
        directionRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView degText = new TextView(this);
        degText.setText(getResources().getString(R.string.direction));
        degText.setWidth((int) (width < height ? width * 0.4 : width * 0.2));
        degText.setGravity(Gravity.CENTER);
        TextView lineText = new TextView(this);
        lineText.setText(" - ");
        dirDegEdit = new EditText(this);
        dirDegEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        dirDegEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        dirDegEdit.setBackgroundColor(0xff_f5_ff_ff);
        dirDegEdit.setWidth((int) (width * 0.15));
        dirDegEdit.setGravity(Gravity.CENTER);
        dirMinEdit = new EditText(this);
        dirMinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        dirMinEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        dirMinEdit.setBackgroundColor(0xff_f5_ff_ff);
        dirMinEdit.setWidth((int) (width * 0.15));
        dirMinEdit.setGravity(Gravity.CENTER);
        directionRow.addView(degText);
        directionRow.addView(dirDegEdit);
        directionRow.addView(lineText);
        directionRow.addView(dirMinEdit);

        //Угол места
        LinearLayout elevationRow = new LinearLayout(this);
        elevationRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView lineText2 = new TextView(this);
        lineText2.setText(" - ");
        TextView umText = new TextView(this);
        umText.setText(getResources().getString(R.string.lab_UM));
        umText.setWidth((int) (width < height ? width * 0.4 : width * 0.2));
        umText.setGravity(Gravity.CENTER);
        umEdit = new EditText(this);
        umEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        umEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        umEdit.setBackgroundColor(0xff_f5_ff_ff);
        umEdit.setWidth((int) (width * 0.15));
        umEdit.setGravity(Gravity.CENTER);
        dovEdit = new EditText(this);
        dovEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        dovEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        dovEdit.setBackgroundColor(0xff_f5_ff_ff);
        dovEdit.setWidth((int) (width * 0.15));
        dovEdit.setGravity(Gravity.CENTER);
        elevationRow.addView(umText);
        elevationRow.addView(umEdit);
        elevationRow.addView(lineText2);
        elevationRow.addView(dovEdit);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, 3, 0, 0);
        elevationRow.setLayoutParams(rowParams);

        //Дистанция
        LinearLayout distanceRow = new LinearLayout(this);
        distanceRow.setOrientation(LinearLayout.HORIZONTAL);
        distanceRow.setLayoutParams(rowParams);
        TextView distTxt = new TextView(this);
        distTxt.setText(getResources().getString(R.string.distanse));
        distTxt.setWidth((int) (width < height ? width * 0.4 : width * 0.2));
        distTxt.setGravity(Gravity.CENTER);
        distanceEdit = new EditText(this);
        distanceEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        distanceEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        distanceEdit.setBackgroundColor(0xff_f5_ff_ff);
        distanceEdit.setWidth((int) (width * 0.25));
        distanceEdit.setGravity(Gravity.CENTER);
        distanceRow.addView(distTxt);
        distanceRow.addView(distanceEdit);

        //Кнопка определения дальности по оптике
        ImageView sightBtn = new ImageView(this);
        distanceRow.addView(sightBtn);
        sightBtn.setBackground(getResources().getDrawable(R.drawable.dark_button));
        sightBtn.setImageBitmap(Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.mipmap.sight), 70, 70, true));// Размер иконки
        LinearLayout.LayoutParams sightParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        sightParams.setMargins(50, 10, 0, 0);
        sightBtn.setLayoutParams(sightParams);
        sightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The optic range dialog is given distanceEdit and the angle scale, so its result
                // can land in the distance field.
                new RangeByOpticDialog(instance, MainActivity.screenWidth, MainActivity.screenHeight, distanceEdit, angleDivisions).showRangeDialog();
            }
        });

        dialogLayout.addView(directionRow);
        dialogLayout.addView(elevationRow);
        dialogLayout.addView(distanceRow);
        dialogLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(dialogLayout);
        dirDegEdit.addTextChangedListener(new FieldAdvanceWatcher(dirDegEdit, dirMinEdit));// Смена поля курсора от ввода значений
        dirMinEdit.addTextChangedListener(new FieldAdvanceWatcher(dirMinEdit, umEdit));
        umEdit.addTextChangedListener(new FieldAdvanceWatcher(umEdit, dovEdit));
        dovEdit.addTextChangedListener(new FieldAdvanceWatcher(dovEdit, distanceEdit));
        dialogLayout.getLayoutParams().width = (int) (width * 0.9);

        // Set up the buttons
        builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // The empty handler only gives the positive button its label; its real listener is set
        // once the dialog is shown.
        builder.setPositiveButton(getResources().getString(R.string.Calculate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

        //Диалог закрывается только при успешном расчете
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            // getButton returns the button only after show(), and setting its own listener stops
            // AlertDialog from dismissing automatically, so a false result from saveRecord keeps
            // the dialog open.
            @Override
            public void onClick(View v) {
                if (saveRecord(distanceEdit, dirDegEdit, dirMinEdit, umEdit, dovEdit)) {
                    dialog.dismiss();
                }
            }
        });
    }

    void loadPrefs() {
        // Reads everything from the Pref_FileName preferences into the lists made by initLists.
        // The main FP is loaded only when FP_X is non-empty; it becomes the single FP entry,
        // labelled FP_1, and fpSector is -1 when FP_ON is blank.
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        bduType = prefs.getInt(getResources().getString(R.string.PrefBDU), 0);
        angleDivisions = bduType == 1 ? 60 : 64;
        showTrgNum = prefs.getBoolean("ShowTrgNum", false);
        mapService = prefs.getInt("MapService", 0);
        mapGrid = prefs.getInt("MapGrid", 0);
        coordSystem = prefs.getInt("SysKrd", 1);
        mapPref = prefs.getInt(getResources().getString(R.string.MapPref), 0);
        colorScheme = prefs.getInt(getResources().getString(R.string.PrefColor), 0);
        fpHeightText = fpYText = fpNzText = fpXText = "";
        if (prefs.getString("FP_X", "").length() > 0) {
            fpXText = prefs.getString("FP_X", "");
            fpNzText = prefs.getString("FP_NZ", "");
            fpYText = prefs.getString("FP_Y", "");
            fpHeightText = prefs.getString("FP_H", "");
            fpXs.add(prefs.getString("FP_X", ""));
            fpYs.add(prefs.getString("FP_Y", ""));
            fpNamesList.add(getResources().getString(R.string.FP_1));
            fpLats.add(fpLat = prefs.getFloat("Lat_FP", 0));
            fpLngs.add(fpLng = prefs.getFloat("Lng_FP", 0));
            fpSector = -1;
            if (prefs.getString("FP_ON", "").length() > 0) {
                fpSector = Integer.parseInt(prefs.getString("FP_ON", ""));
            }
            fpHemi = prefs.getInt("FP_Hemi", 0);
            fpName = prefs.getString("FP_NAME", "");
        }
        pointsCount = prefs.getInt(getResources().getString(R.string.Points), 0);
        // Targets are read from index 0 up to the stored Points count, capped at maxPoints.
        for (int i = 0; i < pointsCount && i < maxPoints; i++) {
            names.add(prefs.getString(String.format("Name%d", i), ""));
            codes.add(prefs.getString(String.format("N%d", i), ""));
            xs.add(prefs.getString(String.format("X%d", i), ""));
            nzs.add(prefs.getString(String.format("Z%d", i), ""));
            ys.add(prefs.getString(String.format("Y%d", i), ""));
            hs.add(prefs.getString(String.format("H%d", i), ""));
            fs.add(prefs.getString(String.format("F%d", i), ""));
            gs.add(prefs.getString(String.format("G%d", i), ""));
            lats.add(prefs.getFloat(String.format("Lat%d", i), 0));
            lngs.add(prefs.getFloat(String.format("Lng%d", i), 0));
            hemis.add(prefs.getInt(String.format("Hemi%d", i), 0));
            imgs.add(prefs.getInt(String.format("Img%d", i), 0));
        }
        String fpDovText = prefs.getString("FP_DOV", "");
        if (fpDovText.trim().length() > 0)//Задана дальность видимости FP
            fpDov = Integer.parseInt(fpDovText);
        showTrgSize = prefs.getBoolean("ShowTrgSize", false);
        showAllFp = prefs.getBoolean("bShowAllFP", false);
        extraFpNames = new ArrayList<>();
        extraFpLats = new ArrayList<>();
        extraFpLngs = new ArrayList<>();
        extraFpSectors = new ArrayList<>();
        extraFpDov = new ArrayList<>();
        extraFpNames.clear();
        extraFpLats.clear();
        extraFpLngs.clear();
        // A stored FP whose X and Y both equal the main FP's is skipped, since the main FP is
        // already drawn as type 1.
        if (showAllFp) {
            int fpCount = prefs.getInt("Keep_FP", 0);
            for (int i = 0; i < fpCount; i++) {
                if (!fpXText.equals(prefs.getString(String.format("FP_X%d", i), "")) ||
                        !fpYText.equals(prefs.getString(String.format("FP_Y%d", i), ""))) {
                    extraFpNames.add(prefs.getString(String.format("FP_Name%d", i), ""));
                    extraFpLats.add(prefs.getFloat(String.format("FP_Lat%d", i), 0));
                    extraFpLngs.add(prefs.getFloat(String.format("FP_Lng%d", i), 0));
                    String storedText = prefs.getString(String.format("FP_ON%d", i), "");// Направление нацеливания
                    if (!storedText.isEmpty())
                        extraFpSectors.add(Integer.parseInt(storedText));
                    else
                        extraFpSectors.add(1000);
                    storedText = prefs.getString(String.format("FP_Dov%d", i), "");// Дальность видимости
                    if (!storedText.isEmpty())
                        extraFpDov.add(Integer.parseInt(storedText));
                    else
                        extraFpDov.add(-1);
                }
            }
        }
        dX = prefs.getInt("dX", 0);
        dY = prefs.getInt("dY", 0);
        // FrLine gives the number of front-line points; each index reads a latitude, a longitude
        // and the x and y text.
        int n = prefs.getInt("FrLine", 0);// число точек линии фронта
        for (int i = 0; i < n; i++) {
            frLats.add(prefs.getFloat(String.format("FL_Lat%d", i), 0));
            frLngs.add(prefs.getFloat(String.format("FL_Lng%d", i), 0));
            frXs.add(prefs.getString(String.format("FL_X%d", i), ""));
            frYs.add(prefs.getString(String.format("FL_Y%d", i), ""));
        }
    }

    //Перерисовка всего на карте, вызывается при сохранении изменений
    void redrawMapOverlays() {
        // The counters are reset before the null check, so firstValidIndex is -1 whenever no
        // Google map exists. map.clear() removes every overlay, KNP markers included, before the
        // route, the targets, the main FP and the extra FPs are drawn again.
        targetCount = 0;
        firstValidIndex = -1;
        firstLng = 0;
        firstLat = 0;
        if (map == null) return; // no Google map yet (or no Play services): onMapReady draws it all
        map.clear();
        //Отрисовка маршрута
        if (frLats.size() > 1) {
            // The route is drawn only when at least two points are stored. Points with 0 latitude
            // or longitude are dropped and the array is cut to the kept count, so 5 stored points
            // with one at 0 give a 4-point line.
            LatLng[] tempPoints = new LatLng[frLats.size()];
            int keptCount = 0;
            for (int b = 0; b < frLats.size(); b++) {
                if (frLats.get(b) != 0 && frLngs.get(b) != 0) {
                    tempPoints[keptCount] = new LatLng(frLats.get(b), frLngs.get(b));
                    keptCount++;
                }
            }
            tempPoints = java.util.Arrays.copyOf(tempPoints, keptCount); // only the kept points, no empty slots
            map.addPolyline(mapPref == 1 || mapPref == 2 ?
                    new PolylineOptions().add(tempPoints).width(6).color(0x8C_FA_FA_FA) :
                    new PolylineOptions().add(tempPoints).width(6).color(0x64_14_14_14));
        }
        for (int i = 0; i < names.size(); i++) {
            // An entry with 0 latitude or longitude has no position (blank zone or failed
            // conversion) and gets no marker.
            if (lats.get(i) == 0 || lngs.get(i) == 0)
                continue;
            targetCount++;
            // Elsewhere only firstValidIndex >= 0 is tested (in onMapReady()), together with firstLat and
            // firstLng. The index itself can come from any of the three lists.
            if (firstValidIndex == -1) {
                firstValidIndex = i;
                firstLat = lats.get(i);
                firstLng = lngs.get(i);
            }
            addTargetMarker(new LatLng(lats.get(i), lngs.get(i)), codes.get(i), names.get(i), 0, i);
        }
        // Draw FP markers on map
        for (int i = 0; i < fpNamesList.size(); i++) {
            if (fpLats.get(i) == 0 || fpLngs.get(i) == 0) continue;
            targetCount++;
            if (firstValidIndex == -1) {
                firstValidIndex = i;
                firstLat = fpLats.get(i);
                firstLng = fpLngs.get(i);
            }
            int fpMarkerType;
            String fpSnippet;
            // The main FP is recognised by its FP_1 label and drawn as type 1; any other name gets
            // type 2.
            if (fpNamesList.get(i).equals(getResources().getString(R.string.FP_1))) {
                fpMarkerType = 1;
                fpSnippet = fpName;
            } else {
                fpMarkerType = 2;
                fpSnippet = "";
            }
            addTargetMarker(new LatLng(fpLats.get(i), fpLngs.get(i)), fpNamesList.get(i), fpSnippet, fpMarkerType, i);
        }
        if (showAllFp) {
            for (int r = 0; r < extraFpNames.size(); r++) {
                if (extraFpLats.get(r) == 0 || extraFpLngs.get(r) == 0)
                    continue;
                targetCount++;
                if (firstValidIndex == -1) {
                    firstValidIndex = r;
                    firstLat = extraFpLats.get(r);
                    firstLng = extraFpLngs.get(r);
                }
                // The loop index r is passed as pointNumber, so type 3 reads its sector and dov
                // from the same index of the extraFp lists.
                addTargetMarker(new LatLng(extraFpLats.get(r), extraFpLngs.get(r)), extraFpNames.get(r), "", 3, r);
            }
        }
    }

    void fillFields(int type, String x, String z, String y, String h) {
        // type is ignored; the four strings go straight into the form, and the hemisphere spinner
        // is left to the caller.
        xEdit.setText(x);
        nzEdit.setText(z);
        yEdit.setText(y);
        hEdit.setText(h);
    }

    void setupLocalizeSpinner() {
        // Reads up to maxKnp KNPs, counted by Keep_KNP, into fresh lists, puts a prompt at
        // position 0 followed by their names, and leaves the spinner disabled when no KNP is
        // stored.
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        knpMarkers = new ArrayList<>();
        knpNames = new ArrayList<>();
        knpXs = new ArrayList<>();
        knpYs = new ArrayList<>();
        knpHs = new ArrayList<>();
        knpZs = new ArrayList<>();
        knpLngs = new ArrayList<>();
        knpLats = new ArrayList<>();
        knpHemis = new ArrayList<>();

        knpMarkers.clear();
        knpNames.clear();
        knpXs.clear();
        knpYs.clear();
        knpHs.clear();
        knpZs.clear();
        knpLngs.clear();
        knpLats.clear();
        knpHemis.clear();

        localizeSpinner.setEnabled(false);
        // Add KNP to Lists
        knpCount = prefs.getInt("Keep_KNP", 0);
        for (int i = 0; i < knpCount && i < maxKnp; i++) {
            knpNames.add(prefs.getString(String.format("KNP_NAME%d", i), ""));
            knpXs.add(prefs.getString(String.format("KNP_X%d", i), ""));
            knpZs.add(prefs.getString(String.format("KNP_Z%d", i), ""));
            knpYs.add(prefs.getString(String.format("KNP_Y%d", i), ""));
            knpHs.add(prefs.getString(String.format("KNP_H%d", i), ""));
            knpLats.add(prefs.getFloat(String.format("Lat_KNP%d", i), 0));
            knpLngs.add(prefs.getFloat(String.format("Lng_KNP%d", i), 0));
            knpHemis.add(prefs.getInt(String.format("KNP_Hemi%d", i), 0));
        }
        ArrayList<String> spinnerItems = new ArrayList<String>();
        spinnerItems.clear();
        spinnerItems.add(getResources().getString(R.string.meas));
        for (int i = 0; i < knpNames.size(); i++) {
            spinnerItems.add(knpNames.get(i));
        }
        ArrayAdapter<String> knpSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, spinnerItems);
        localizeSpinner.setAdapter(knpSpinnerAdapter);
        localizeSpinner.setOnItemSelectedListener(this);
        // Disable if list is empty
        if (spinnerItems.size() > 1) {
            localizeSpinner.setEnabled(true);
        }
    }

    // Сохраняем точки в настройки
    void savePoints() {
        // Writes every entry under index-numbered keys, then the count under R.string.Points.
        // commit() is synchronous and is called after each key, so each value reaches the file as
        // it is written; entries beyond the new count stay in the file but are ignored by
        // loadPrefs.
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            for (int i = 0; i < names.size(); i++) {
                editor.putString(String.format("Name%d", i), names.get(i));
                editor.commit();
                editor.putString(String.format("N%d", i), codes.get(i));
                editor.commit();
                editor.putString(String.format("X%d", i), xs.get(i));
                editor.commit();
                editor.putString(String.format("Z%d", i), nzs.get(i));
                editor.commit();
                editor.putString(String.format("Y%d", i), ys.get(i));
                editor.commit();
                editor.putString(String.format("H%d", i), hs.get(i));
                editor.commit();
                editor.putString(String.format("F%d", i), fs.get(i));
                editor.commit();
                editor.putString(String.format("G%d", i), gs.get(i));
                editor.commit();
                editor.putFloat(String.format("Lat%d", i), lats.get(i));
                editor.commit();
                editor.putFloat(String.format("Lng%d", i), lngs.get(i));
                editor.commit();
                editor.putInt(String.format("Hemi%d", i), hemis.get(i));
                editor.commit();
                editor.putInt(String.format("Img%d", i), imgs.get(i));
                editor.commit();
            }
        }
        // The count is written last, so no record is counted before its fields are stored.
        editor.putInt(getResources().getString(R.string.Points), names.size());
        editor.commit();
    }
}
