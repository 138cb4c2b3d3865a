/*
 * Runs a screen for entering KNP points (name, grid X, zone, Y, H and hemisphere) and front-line
 * points, with a map page drawn by Google Maps, an offline osmdroid atlas (MapService 4) or a
 * ProxyMapBox fragment (MapService 3). onCreate first fills parallel ArrayLists from
 * SharedPreferences, then inflates the pages into a ViewFlipper that horizontal swipes switch
 * between. KNP_Save and FL_Save check the form, turn grid coordinates into latitude and longitude
 * with the Gauss-Kruger classes or NDK_Gate, then append or overwrite a row in every parallel list
 * at the same index. They then persist through saveState and redraw on whichever map back-end is
 * active. Taps on the Google map go through showCoordinates, which converts the tapped point back
 * to grid values and fills both forms, so a tap followed by Save stores the tapped spot.
 */
package trbw.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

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
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;

import app.adapter.Ck42Point;
import app.adapter.GaussKrugerConverter;
import app.adapter.GaussKrugerInverse;
import app.adapter.IconBitmapFactory;
import app.adapter.OtnCorrector;

import com.google.maps.android.SphericalUtil;

import note.mapboxproxy.ProxyMapBox;

import org.osmdroid.config.Configuration;

import ndk_gate.NDK_Gate;

import caltaro.anote.MainActivity;

import offline.OfflineMapController;

import org.osmdroid.views.MapView;

import trbw.note152.R;

/**
 * Acts as its own swipe handler for the main layout, its own Google map tap and long-tap listener,
 * and the target of getMapAsync. The SDK-initialised callback does nothing.
 */
public class KnpActivity extends FragmentActivity implements
        View.OnTouchListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener,
        OnMapReadyCallback,
        OnMapsSdkInitializedCallback {


    public boolean showTargetNumbers; // показывать метки с номером цели
    public boolean showTargetSize; // показывать метки с габаритами
    public boolean showAllFp; // показывать все пункты разведки из списка
    /**
     * Selects the conversion path everywhere in this class: values below 2 use
     * GaussKrugerConverter, and 1 also runs GaussKrugerInverse to reach WGS84. 2 uses UTM through
     * NDK_Gate, OtnCorrector and the hemisphere spinners.
     */
    public int coordSystem; // система координат: 0-WGS84, 1-СК42  2- UTM
    /**
     * Held in sector units, not degrees. Drawing code turns it into degrees as heading * 360 /
     * sectorDivisions, so 16 of 64 is 90 degrees. loadPreferences leaves it at -1 when FP_ON is
     * empty, and the box and sector drawing only run for values from 0 to sectorDivisions - 1.
     */
    public int currentHeading; //азимут направления разведки
    /**
     * Set by loadPreferences to 60 when the BDU preference equals 1 and to 64 otherwise. The value
     * divides the full circle in every heading-to-angle conversion below.
     */
    public int sectorDivisions; // сектора для отрисовки сектора обнаружения цели
    public int mapMode; //тип карты: спутник, дорожная, смешанная, зарисовка мест  (0..3)
    /**
     * Map back-end choice read from "MapService": 3 builds the MapBox proxy, 4 the offline atlas,
     * and any other value the Google map. The Google marker and polyline updates in the save and
     * clear handlers check for exactly 0.
     */
    int mapService;
    /**
     * Grid spacing in kilometres for drawGridLines. Only 1 and 2 draw anything; 0 or anything
     * above 2 turns the grid off.
     */
    public int mapGrid;
    int colorScheme;
    /**
     * Read from the preference named by R.string.PrefBDU. Its only use here is choosing 60 or 64
     * sectors.
     */
    int prefBdu;

    /**
     * Width value handed to MapMainActivity.drawSector for the stored reconnaissance point. It is
     * 0 when "FP_DOV" is empty.
     */
    public int fpDov = 0;
    /**
     * Set after onCreate's main block to screenWidth <= screenHeight. It chooses 30% or 20% of the
     * screen width for the X and Y edit fields.
     */
    boolean portrait;


    /**
     * Caps the front-line list in three places: FL_Save refuses to add beyond it, loadPreferences
     * stops reading at it, and FrontLineAdapter receives it.
     */
    final int maxFrontLineCount = 50; // 50 точек ПЛ
    /**
     * Radius in metres of the red circle drawn around a reconnaissance point, also shown in
     * dalText. The magenta radius below is drawn the same way and shown in dalMinText.
     */
    public final int rangeRedMeters = 17410;
    public final int rangeMagentaMeters = 13400;
    /**
     * Google Maps markers kept in step with the knp lists by index, so entry i belongs to
     * knpNames.get(i). They are filled by restoreKnpMarkers and KNP_Save, and removed or replaced
     * by KNP_Clear and KNP_Save only when mapService is 0.
     */
    ArrayList<Marker> knpMarkers = null;
    /**
     * Parallel lists of other saved reconnaissance points, filled only when showAllFp is set.
     * Entry i of names, lats, lngs, sectors and dov describes one point. A missing sector is
     * stored as 1000 and a missing width as -1, and both fail the range checks in addMapMarker, so
     * no sector is drawn for them.
     */
    public ArrayList<String> keptFpNames; //хранимые точки разведки (добавленные пользователем в список)
    public ArrayList<Float> keptFpLats;
    public ArrayList<Float> keptFpLngs;
    public ArrayList<Integer> keptFpSectors;
    public ArrayList<Integer> keptFpDov;
    /**
     * Count read from "Keep_FP". It can exceed the kept lists' size because loadPreferences skips
     * the entry equal to the current point.
     */
    int keptFpCount;

    /**
     * Display size in pixels from onCreate. The 1300 and 2000 pixel thresholds below pick icon
     * variants and line widths from it.
     */
    public int screenWidth, screenHeight;
    /**
     * Grid offsets from the "dX" and "dY" preferences, passed to GaussKrugerConverter and
     * Ck42Point and, for СК42 only, to the MapBox proxy.
     */
    public int offsetX=0, offsetY=0;
    SharedPreferences prefs = null;
    /**
     * Stored reconnaissance point as the text the user saved. All three are empty strings when
     * "FP_X" is empty, and drawGridLines parses them as integers.
     */
    public String fpX, fpNz, fpY; // коорд пункта разведки
    String fpCache;
    public String fpName;
    /**
     * Boxed so they stay null when no point is stored. The MapBox setup in onCreate substitutes
     * 0.0 in that case.
     */
    Float fpLat, fpLng;
    public int fpHemi;
    int pointCount;//кол-во ориентиров

    /**
     * Target lists indexed together by target number and filled from the "Name%d", "N%d", "X%d"
     * and related keys. pointSizesX and pointSizesY hold size text that may be empty; addMapMarker
     * and drawTargetBox treat empty text as "no size".
     */
    public ArrayList<String> pointNames=null, pointLabels=null, pointXs=null,
            pointZs=null, pointYs=null, pointSizeXs=null, pointSizesX=null, pointSizesY=null;
    public ArrayList<Float> pointLats=null, pointLngs=null;
    public ArrayList<Integer> pointHemis=null;
    public ArrayList<Integer> pointImgs=null;
    /**
     * Lists for the stored reconnaissance point. loadPreferences adds at most one entry, labelled
     * with R.string.FP_1.
     */
    ArrayList<String> fpXs=null, fpYs=null;
    public ArrayList<String> fpLabels=null;
    public ArrayList<Float> fpLats=null, fpLngs=null;

    ArrayList<Integer> pointSizes=null;
    ArrayList<String> knpNames=null;
    ArrayList<String> knpXs=null;
    ArrayList<String> knpYs=null;
    ArrayList<String> knpZs=null;
    ArrayList<String> knpHs=null;
    ArrayList<Integer> knpHemis=null;
    ArrayList<Float> knpLats=null;
    ArrayList<Float> knpLngs=null;
    /**
     * Count read from "Keep_KNP" by loadKnpList. restoreKnpMarkers uses it as the number of
     * markers to build.
     */
    int knpCount;
    /**
     * The adapter receives the knp list objects themselves. Every change in this class edits those
     * objects in place so the adapter and the MapBox proxy see it.
     */
    CoordListAdapter knpAdapter=null;
    ArrayList<String> flXs=null;
    ArrayList<String> flZs=null;
    ArrayList<String> flYs=null;
    public ArrayList<Float> flLats=null;
    public ArrayList<Float> flLngs=null;
    ArrayList<Integer> flHemis=null;
    /**
     * Index of the first drawable point found by redrawAllMarkers, or -1 when none has a non-zero
     * position. firstLat and firstLng hold that point's position for the opening camera move.
     */
    int firstPointIndex;
    float firstLat, firstLng;
    /**
     * The single tap marker made by showCoordinates. It is removed before each new tap marker and
     * before a save redraws the Google map, so at most one exists.
     */
    Marker currentMarker;
    FrontLineAdapter flAdapter=null;
    /**
     * X position at ACTION_DOWN. onTouch compares it with the X at ACTION_UP to decide the swipe
     * direction.
     */
    float touchDownX;
    ListView knpList, flList;
    ViewFlipper flipper;
    public TextView hintText;
    TextView dalText, dalMinText, trg0StateText, stateText;
    public TextView coordText;
    LinearLayout mainLayout;
    LinearLayout knpSwitchLayout;
    LinearLayout knpButtonsLayout;
    LinearLayout frontLineLayout;
    Button knpClearButton, knpCalcButton, knpCorrButton, flClearButton, flCorrButton, flSaveButton;
    EditText knpNameEdit;
    public EditText knpXEdit, knpNzEdit, knpYEdit;
    EditText knpHEdit;
    public Spinner knpHemiSpinner;
    public EditText flXEdit, flNzEdit, flYEdit;
    public Spinner flHemiSpinner;
    /**
     * Set by onClickCorrect or FL_Correct, and cleared by the matching save and clear handlers.
     * While set, a save overwrites a row instead of appending one.
     */
    boolean knpEditing, frontLineEditing;
    int knpEditIndex; // row loaded by onClickCorrect, written back by KNP_Save
    public int pendingCount;
    private GoogleMap googleMap;
    /**
     * The front-line polyline on the Google map, kept so redrawPolyline can remove it before
     * drawing a new one.
     */
    Polyline polylineOverlay;
    LatLng lastLatLng;

    /**
     * Number of points given a marker by redrawAllMarkers. Points whose latitude or longitude is 0
     * are not counted.
     */
    public int visibleTargetCount;

    /**
     * Only one of these is built, in onCreate, according to mapService. Each stays null for the
     * other back-ends, which is why most uses test for null first.
     */
    ProxyMapBox mapBoxFragment = null;
    OfflineMapController offlineMapFragment = null;

    /**
     * Draws a target's footprint as a four-cornered polygon around its centre, rotated to
     * currentHeading. Sizes are read as metres from pointSizesX and pointSizesY. Note that the
     * parseInt calls sit outside the try block, so non-numeric size text throws to the caller.
     */
    private void drawTargetBox(int index) {
        int sx = 0, sy = 0;
        if (pointSizesX.get(index).trim().length() > 0)
            sx = Integer.parseInt(pointSizesX.get(index).trim());
        if (pointSizesY.get(index).trim().length() > 0)
            sy = Integer.parseInt(pointSizesY.get(index).trim());
        // An empty or zero size on either side means no box. Because of this check, sy can never
        // be 0 in the division below.
        if (sx==0 || sy ==0) return;
        LatLng boxCenter = new LatLng(pointLats.get(index), pointLngs.get(index));
        int diagonalSquared = sx * sx + sy * sy;
        try {
            // The cast applies before the division, so this is integer half of the truncated
            // diagonal. For sx=30, sy=45: diagonalSquared=2925, sqrt gives 54.08, cast gives 54, halved gives
            // 27 m from centre to each corner.
            int halfDiagonal = (int) Math.sqrt(diagonalSquared) / 2;
            // Angle from the box axis to a corner, converted from radians to degrees by /(2π)*360.
            // The float cast keeps sx/sy from integer division. For sx=30, sy=45, atan(0.667) is
            // 0.588 rad, which gives 33.69 degrees.
            double halfAngle = Math.atan((float) sx / sy) / (2 * Math.PI) * 360;
            // Corners 1 and 2 straddle the heading direction. With 64 sectors and heading 16, the
            // heading is 90 degrees, so the corners lie at 56.31 and 123.69 degrees; values below
            // 0 or at 360 and above are wrapped back into range.
            double ang1 = this.currentHeading * 360f / this.sectorDivisions - halfAngle;
            if (ang1<0) ang1 += 360;
            LatLng llCorner1 = SphericalUtil.computeOffset(boxCenter,halfDiagonal,ang1);

            double ang2 = this.currentHeading * 360f / this.sectorDivisions + halfAngle ;
            if (ang2 >= 360) ang2 -= 360;
            LatLng llCorner2 = SphericalUtil.computeOffset(boxCenter,halfDiagonal,ang2);

            // Corners 3 and 4 straddle the opposite direction, heading minus half the sectors.
            // sectorDivisions/2 is integer division, 32 for 64 sectors. Continuing the example,
            // (16-32)*360/64 is -90, which gives -123.69 (wrapped to 236.31) and -56.31 (wrapped
            // to 303.69), so the corners go round in order: 56, 124, 236, 304.
            double ang3 = (float) ((this.currentHeading - this.sectorDivisions / 2) * 360) / this.sectorDivisions - halfAngle;
            if (ang3<0) ang3 +=360;
            LatLng llCorner3 = SphericalUtil.computeOffset(boxCenter,halfDiagonal,ang3);

            double ang4 = (float) ((this.currentHeading - this.sectorDivisions / 2) * 360) / this.sectorDivisions + halfAngle;
            if (ang4 > 360) ang4 -= 360; else if (ang4<0) ang4 += 360;
            LatLng llCorner4 = SphericalUtil.computeOffset(boxCenter,halfDiagonal,ang4);

            PolygonOptions rectOptions;
            // mapMode 1 and 2 are the satellite and hybrid types that onMapReady sets. They get a
            // fill alpha of 64; the other types get 100.
            if (this.mapMode == 1 || this.mapMode == 2) {
                rectOptions = new PolygonOptions()
                        .add( llCorner1, llCorner2, llCorner3, llCorner4, llCorner1)
                        .strokeColor(Color.WHITE).strokeWidth(2).fillColor(Color.argb(64, 220, 220, 220));
                this.googleMap.addPolygon(rectOptions);
            } else {
                rectOptions = new PolygonOptions()
                        .add( llCorner1, llCorner2, llCorner3, llCorner4, llCorner1)
                        .strokeColor(Color.WHITE).strokeWidth(2).fillColor(Color.argb(100, 220, 220, 220));
                this.googleMap.addPolygon(rectOptions);
            }

        } catch (Exception e) {
            // Failures inside the try, such as a null googleMap, are shown as a short toast rather
            // than stopping the marker loop in redrawAllMarkers.
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts a tapped map position into the current coordinate system, then writes it into both
     * the KNP form and the front-line form. It also moves the single tap marker there. The three
     * label assignments leave the label empty for coordSystem values outside 0 to 2.
     */
    private void showCoordinates(LatLng ll){
            String systemLabel = (this.coordSystem == 0) ? getResources().getString(R.string.WGS84) : "";
            systemLabel = (this.coordSystem == 1) ? getResources().getString(R.string.SK42_short) : systemLabel;
            systemLabel = (this.coordSystem == 2) ? getResources().getString(R.string.UTM) : systemLabel;

            if (this.coordSystem<2){
                // Ck42Point gets a WGS84 flag that is true for coordSystem 0 and false for 1.
                // Longitude is moved into 0 to 360, so -10.5 is passed as 349.5.
                boolean wgs = (this.coordSystem != 1);
                double lng360 = ll.longitude; if (lng360 < 0) lng360 += 360.0;
                Ck42Point ck42Point = new Ck42Point(ll.latitude, lng360, wgs, offsetX, offsetY);
                ck42Point.convert();
                // The Y shown and written is ck42Point.y % 1000000, with the zone printed on its
                // own. So a y of 4512345 appears as zone 04 and 512345.
                coordText.setText(String.format("%s  X:%07d Y: %02d %06d" , systemLabel, ck42Point.x , ck42Point.zone, ck42Point.y % 1000000));

                knpXEdit.setText(String.format("%07d" , ck42Point.x));
                knpNzEdit.setText(String.format("%02d" , ck42Point.zone));
                knpYEdit.setText(String.format("%06d" , ck42Point.y % 1000000));

                flXEdit.setText(String.format("%07d" , ck42Point.x));
                flNzEdit.setText(String.format("%02d" , ck42Point.zone));
                flYEdit.setText(String.format("%06d" , ck42Point.y % 1000000));

                // Marks the filled fields red to show they came from a tap. The next
                // applyColorScheme call sets them back.
                setTextRed();

                if (this.currentMarker != null){
                    currentMarker.remove();
                }
                MarkerOptions tMarkerOptions = new MarkerOptions();
                tMarkerOptions.position(ll);
                tMarkerOptions.title(String.format( "%s%07d  %s %02d %06d",
                        getResources().getString(R.string.lab_X), ck42Point.x,
                        getResources().getString(R.string.lab_Y), ck42Point.zone, ck42Point.y % 1000000));
                // The snippet shows the latitude and longitude as Ck42Point holds them after
                // convert(). The UTM branch below uses the tapped position itself.
                tMarkerOptions.snippet(String.format( "%s:%06f   %s:%06f",
                        getResources().getString(R.string.Lat), ck42Point.latitude,
                        getResources().getString(R.string.Lng), ck42Point.longitude));
                tMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.curr_place));
                tMarkerOptions.alpha(0.60f);
                this.currentMarker = googleMap.addMarker(tMarkerOptions);
            }

            if (this.coordSystem == 2) {
                // The form fields are filled only when toUtm() returns true. The marker below is
                // added whether or not it succeeded.
                OtnCorrector oc = new OtnCorrector(ll.latitude, ll.longitude);
                boolean res = oc.toUtm();
                if (res){
                    // The label and marker title round with +0.5 before the int cast, but the form
                    // fields truncate. A northing of 5400123.7 is shown as 5400124 and written to
                    // the fields as 5400123.
                    coordText.setText(String.format("UTM  N:%07d  E:%06d  %02d%s  " ,
                            (int)(oc.northing + 0.5), (int)(oc.easting + 0.5), oc.zone, oc.zoneLetter));
                    knpXEdit.setText(String.format("%07d" , (int)(oc.northing)));
                    knpNzEdit.setText(String.format("%02d" , oc.zone));
                    knpYEdit.setText(String.format("%06d" , (int)(oc.easting)));
                    // Only UTM sets the hemisphere spinners; in the Gauss-Kruger branch above they
                    // are hidden and left unchanged.
                    knpHemiSpinner.setSelection(oc.hemisphereIndex);

                    flXEdit.setText(String.format("%07d" , (int)(oc.northing)));
                    flNzEdit.setText(String.format("%02d" , oc.zone));
                    flYEdit.setText(String.format("%06d" , (int)(oc.easting)));
                    flHemiSpinner.setSelection(oc.hemisphereIndex);

                    setTextRed();
                }

                if (this.currentMarker != null){
                    currentMarker.remove();
                }
                MarkerOptions tMarkerOptions = new MarkerOptions();
                tMarkerOptions.position(ll);
                tMarkerOptions.title(String.format("UTM  N:%07d    E:%06d  %02d%s  " ,
                        (int)(oc.northing + 0.5), (int)(oc.easting + 0.5), oc.zone, oc.zoneLetter));
                tMarkerOptions.snippet(String.format( "%s:%06f   %s:%06f",
                        getResources().getString(R.string.Lat), ll.latitude,
                        getResources().getString(R.string.Lng), ll.longitude));
                tMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.curr_place));
                tMarkerOptions.alpha(0.60f);
                this.currentMarker = googleMap.addMarker(tMarkerOptions);
            }
    }

    /**
     * The red stays until applyColorScheme runs. Scheme 0 sets blue text and scheme 1 black; other
     * scheme values leave the fields red.
     */
    public void setTextRed(){
        knpXEdit.setTextColor(Color.RED);
        knpYEdit.setTextColor(Color.RED);
        knpNzEdit.setTextColor(Color.RED);
        flXEdit.setTextColor(Color.RED);
        flYEdit.setTextColor(Color.RED);
        flNzEdit.setTextColor(Color.RED);
    }

    /**
     * Returns true without adding any items, so the options menu is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Restores the form colours after tap-filled red text or an edit. Scheme 0 tints the panels
     * and fields and uses blue text. Scheme 1 makes the panels transparent and uses black text,
     * leaving the field backgrounds as they are. Any scheme turns the status line red.
     */
    private void applyColorScheme(){
        if (this.colorScheme ==0){
            knpSwitchLayout.setBackgroundColor(Color.argb(120, 180,180,120));
            knpNameEdit.setBackgroundColor(Color.argb(120, 230,230,230));
            knpXEdit.setBackgroundColor(Color.argb(120, 230,230,230));
            knpNzEdit.setBackgroundColor(Color.argb(120, 230,230,230));
            knpYEdit.setBackgroundColor(Color.argb(120, 230,230,230));
            knpHEdit.setBackgroundColor(Color.argb(120, 230,230,230));
            knpNameEdit.setTextColor(Color.BLUE);
            knpXEdit.setTextColor(Color.BLUE);
            knpNzEdit.setTextColor(Color.BLUE);
            knpYEdit.setTextColor(Color.BLUE);
            knpHEdit.setTextColor(Color.BLUE);

            frontLineLayout.setBackgroundColor(Color.argb(120, 180,180,120));
            flXEdit.setTextColor(Color.BLUE);
            flNzEdit.setTextColor(Color.BLUE);
            flYEdit.setTextColor(Color.BLUE);
            flXEdit.setBackgroundColor(Color.argb(120, 230,230,230));
            flNzEdit.setBackgroundColor(Color.argb(120, 230,230,230));
            flYEdit.setBackgroundColor(Color.argb(120, 230,230,230));
        }
        if (this.colorScheme ==1){
            knpSwitchLayout.setBackgroundColor(Color.TRANSPARENT);
            knpNameEdit.setTextColor(Color.BLACK);
            knpXEdit.setTextColor(Color.BLACK);
            knpNzEdit.setTextColor(Color.BLACK);
            knpYEdit.setTextColor(Color.BLACK);
            knpHEdit.setTextColor(Color.BLACK);

            frontLineLayout.setBackgroundColor(Color.TRANSPARENT);
            flXEdit.setTextColor(Color.BLACK);
            flNzEdit.setTextColor(Color.BLACK);
            flYEdit.setTextColor(Color.BLACK);
        }
        stateText.setTextColor(Color.RED);
    }

    /**
     * Builds one Google marker per stored KNP and appends it to knpMarkers, so each call adds a
     * further set. Positions come straight from the "Lat_KNP%d" and "Lng_KNP%d" preferences and
     * titles are 1-based numbers. onMapReady calls it once on each of its paths, after
     * redrawAllMarkers has cleared the map.
     */
    private void restoreKnpMarkers() {  //Восстановить все маркеры КНП
        for (int i = 0; i < knpCount; i++) {
            LatLng knpLatLng = new LatLng(this.prefs.getFloat(String.format("Lat_KNP%d",i),0),
                    this.prefs.getFloat(String.format("Lng_KNP%d",i),0));
            MarkerOptions knpMarkerOptions = new MarkerOptions();
            knpMarkerOptions.position(knpLatLng);
            knpMarkerOptions.title(String.format("%d", i + 1));
            knpMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.knp_marker));
            knpMarkerOptions.snippet(knpNames.get(i));
            knpMarkerOptions.alpha(0.75f);
            Marker knpMarker = googleMap.addMarker(knpMarkerOptions);
            knpMarkers.add(knpMarker);
        }
    }

    /**
     * Loads the first checked KNP into the form and switches to edit mode. KNP_Save then updates
     * that row (knpEditIndex) instead of appending.
     */
    public void onClickCorrect(View view) { // Корректировать
        // checkedStates is CoordListAdapter's per-row flag, where 1 means checked. Only the first
        // checked row is loaded. With nothing checked, the form and edit mode stay as they are.
        for(int i=0;i<knpList.getCount();i++) {
            if (knpAdapter.checkedStates.get(i)==1) {
                knpNameEdit.setText(knpNames.get(i));
                knpXEdit.setText(knpXs.get(i));
                knpYEdit.setText(knpYs.get(i));
                knpNzEdit.setText(knpZs.get(i));
                knpHEdit.setText(knpHs.get(i));
                knpHemiSpinner.setSelection(knpHemis.get(i));
                knpEditIndex = i;
                knpEditing=true;
                applyColorScheme();
                break;
            }
        }
    }

    /**
     * Unlike the KNP form, no row index is stored. FL_Save finds the row again as the first
     * checked one, so the checks must stay set until the save.
     */
    public void FL_Correct(View view) { // Корректировать
        for(int i=0;i<flList.getCount();i++) {
            if (flAdapter.checkedStates.get(i)==1) {
                flXEdit.setText(flXs.get(i));
                flYEdit.setText(flYs.get(i));
                flNzEdit.setText(flZs.get(i));
                flHemiSpinner.setSelection(flHemis.get(i));
                frontLineEditing =true;
                applyColorScheme();
                break;
            }
        }
    }

    /**
     * Also clears the status line. The hemisphere spinner goes back to its first entry.
     */
    void clearKnpInputs(){
        knpNameEdit.setText("");
        knpXEdit.setText("");
        knpYEdit.setText("");
        knpNzEdit.setText("");
        knpHEdit.setText("");
        stateText.setText("");
        knpHemiSpinner.setSelection(0);
    }
    void clearFlInputs(){
        flXEdit.setText("");
        flYEdit.setText("");
        flNzEdit.setText("");
        flHemiSpinner.setSelection(0);
    }
    /**
     * Deletes every checked KNP row from all parallel lists and from the active map, then persists
     * the shortened list. An empty list returns at once without touching the form.
     */
    public void KNP_Clear(View view) {   // Удалить
        int n = knpList.getCount();
        if (n<1) return;
        boolean knpDeleted = false;
        // Walks from the end so each removal only shifts rows already visited. With rows 1 and 3
        // checked among 0 to 4, row 3 goes first and row 1 keeps its index.
        for(int i=knpList.getCount()-1;i>=0;i--){
            if (knpAdapter.checkedStates.get(i)==1) {
                // MapBox removes by name, so it must run before knpNames.remove(i) drops that
                // name.
                if (this.mapService==3 && this.mapBoxFragment!= null)
                    this.mapBoxFragment.removeKnp(knpNames.get(i));
                knpNames.remove(i);
                knpXs.remove(i);
                knpZs.remove(i);
                knpYs.remove(i);
                knpHs.remove(i);
                knpLats.remove(i);
                knpLngs.remove(i);
                knpHemis.remove(i);
                // The size check guards against knpMarkers being shorter than the lists, which
                // happens when onMapReady has not yet run.
                if (this.mapService==0 && knpMarkers!=null && knpMarkers.size()>i)
                {
                    knpMarkers.get(i).remove();
                    knpMarkers.remove(i);
                }
                knpDeleted = true;
            }
        }
        if (knpDeleted) {
            knpAdapter.notifyDataSetChanged(); //обновить-нарисовать
            knpAdapter.resetChecks();
            //обновить все checkBox
            for (int i=0;i<knpList.getChildCount();i++){
                CheckBox cb = (CheckBox) knpList.getChildAt(i).findViewById(R.id.knpL_checkBox);
                if (cb.isChecked()) cb.setChecked(false);
            }
            // saveState rewrites rows 0 to count-1 and "Keep_KNP". Keys for higher indices from
            // earlier saves stay in the file but are beyond the count that loadKnpList reads.
            saveState();
        }
        clearKnpInputs();
        applyColorScheme();
        stateText.setText("");
        // Edit mode is cancelled because deletions can shift the row that knpEditIndex points at.
        knpEditing=false;
        if (this.mapService==4 && this.offlineMapFragment!=null){
            // The offline reload runs 250 ms later through a Handler on the calling thread's
            // looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    KnpActivity.this.offlineMapFragment.reloadKnpPoints();
                }
            }, 250);
        }
    }

    /**
     * Same deletion pattern as KNP_Clear, for the front-line lists. No per-point markers exist
     * here, so the route is redrawn as a whole afterwards.
     */
    public void FL_Clear(View view) {   // Удалить
        int n = flList.getCount();
        if (n<1) return; // ничего не удаляем если список пуст
        boolean deleted = false;
        for(int i=flList.getCount()-1;i>=0;i--){
            if (flAdapter.checkedStates.get(i)==1) {
                flXs.remove(i);
                flZs.remove(i);
                flYs.remove(i);
                flLats.remove(i);
                flLngs.remove(i);
                flHemis.remove(i);
                deleted = true;
            }
        }
        if (deleted) {
            flAdapter.notifyDataSetChanged(); //обновить-нарисовать
            flAdapter.resetChecks();
            //обновить все checkBox
            for (int i=0;i<flList.getChildCount();i++){
                CheckBox cb = (CheckBox) flList.getChildAt(i).findViewById(R.id.FL_checkBox);
                if (cb.isChecked()) cb.setChecked(false);
            }
            saveState();
        }
        clearFlInputs();
        applyColorScheme();
        stateText.setText("");
        frontLineEditing =false;

        // перерисовка линии после удаления
        if (this.mapService == 0) {
            // The tap marker is removed first so the redrawn route is not covered by a stale tap
            // position.
            if (currentMarker != null) {
                currentMarker.remove();
            }
            redrawPolyline();
        } else if (this.mapService == 4 && this.offlineMapFragment != null) {
            this.offlineMapFragment.redrawRoute();
        } else if (this.mapService == 3 && this.mapBoxFragment != null) {
            this.mapBoxFragment.setRouteCoords(this.flLats, this.flLngs);
            this.mapBoxFragment.drawRoute();
        }
    }

    /**
     * Creates empty lists for the reconnaissance point, KNPs, targets and front line. It must run
     * before loadPreferences, which appends to them. The clear() calls on newly created lists
     * change nothing.
     */
    void initLists(){
        fpLabels=new ArrayList<>();
        fpXs=new ArrayList<>();
        fpYs=new ArrayList<>();
        fpLngs=new ArrayList<>();
        fpLats=new ArrayList<>();
        fpLabels.clear();
        fpXs.clear();
        fpYs.clear();
        fpLngs.clear();
        fpLats.clear();

        knpMarkers=new ArrayList<>();
        knpNames=new ArrayList<>();
        knpXs=new ArrayList<>();
        knpYs=new ArrayList<>();
        knpHs=new ArrayList<>();
        knpZs=new ArrayList<>();
        knpLngs=new ArrayList<>();
        knpLats=new ArrayList<>();
        knpHemis=new ArrayList<>();
        knpMarkers.clear();
        knpNames.clear();
        knpXs.clear();
        knpYs.clear();
        knpHs.clear();
        knpZs.clear();
        knpLngs.clear();
        knpLats.clear();
        knpHemis.clear();

        pointNames=new ArrayList<>();
        pointXs=new ArrayList<>();
        pointZs=new ArrayList<>();
        pointYs=new ArrayList<>();
        pointSizeXs=new ArrayList<>();
        pointSizesX=new ArrayList<>();
        pointSizesY=new ArrayList<>();
        pointLabels=new ArrayList<>();
        pointLngs=new ArrayList<>();
        pointLats=new ArrayList<>();
        pointNames.clear();
        pointXs.clear();
        pointZs.clear();
        pointYs.clear();
        pointSizeXs.clear();
        pointSizesX.clear();
        pointSizesY.clear();
        pointLabels.clear();
        pointLngs.clear();
        pointLats.clear();
        pointHemis=new ArrayList<>();
        pointHemis.clear();

        pointSizes=new ArrayList<>();
        pointSizes.clear();
        pointImgs=new ArrayList<>();
        pointImgs.clear();

        flXs=new ArrayList<>();
        flZs=new ArrayList<>();
        flYs=new ArrayList<>();
        flLats=new ArrayList<>();
        flLngs=new ArrayList<>();
        flHemis=new ArrayList<>();
        flXs.clear();
        flZs.clear();
        flYs.clear();
        flLats.clear();
        flLngs.clear();
        flHemis.clear();
    }

    /**
     * Sets each of the three buttons in a row to 32% of the screen width, 96% in total. On a 1080
     * px wide screen each button is 345 px.
     */
    void initButtons(){
        knpButtonsLayout = (LinearLayout) findViewById(R.id.knp_L1);
        knpClearButton = (Button) findViewById(R.id.knp_BtClear);
        knpCorrButton = (Button) findViewById(R.id.bt_knpCorr);
        knpCalcButton = (Button) findViewById(R.id.knp_BtCalculate);
        knpClearButton.getLayoutParams().width =(int)(0.32 * this.screenWidth);
        knpCorrButton.getLayoutParams().width =(int)(0.32 * this.screenWidth);
        knpCalcButton.getLayoutParams().width =(int)(0.32 * this.screenWidth);
        knpClearButton.invalidate();
        knpCorrButton.invalidate();
        knpCalcButton.invalidate();
        knpButtonsLayout.invalidate();

        flClearButton = (Button) findViewById(R.id.fl_BtClear);
        flCorrButton = (Button) findViewById(R.id.fl_btCorr);
        flSaveButton = (Button) findViewById(R.id.fl_BtSave);
        flClearButton.getLayoutParams().width =(int)(0.32 * this.screenWidth);
        flCorrButton.getLayoutParams().width =(int)(0.32 * this.screenWidth);
        flSaveButton.getLayoutParams().width =(int)(0.32 * this.screenWidth);

    }

    /**
     * Map-ready callback from getMapAsync(this). If neither fine nor coarse location is granted,
     * it draws only the KNP markers (KNP_Save keeps knpMarkers in step with the list) and returns.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap gmap ){
        // googleMap stays null until this runs, and redrawPolyline returns early while it is null.
        googleMap = gmap;
        if (googleMap == null ){
            hintText.setText("ERROP : map loading");
            return;
        }
        // With neither fine nor coarse location granted, the listeners, map type, redraw and
        // camera move below are all skipped.
        if ((androidx.core.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) && (androidx.core.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED)) {
            restoreKnpMarkers();
            return;
        }
        googleMap.setMyLocationEnabled(true);
        // Terrain is the default. The mapMode checks below replace it for 1 (satellite), 2
        // (hybrid) and 3 (normal), so mapMode 0 stays on terrain.
        googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLongClickListener(this);

        googleMap.setBuildingsEnabled(true);
        googleMap.setIndoorEnabled(true);

        UiSettings mapUiSettings = googleMap.getUiSettings();
        mapUiSettings.setZoomControlsEnabled(true);
        mapUiSettings.setCompassEnabled(true);
        mapUiSettings.setMapToolbarEnabled(false);

        // тип карты
        if (mapMode == 1) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
        if (mapMode == 2) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        if (mapMode == 3) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        // redrawAllMarkers calls googleMap.clear(), which also wipes any KNP markers. That is why
        // restoreKnpMarkers comes last.
        redrawAllMarkers();
        // With a drawable point, the camera jumps to it at zoom 15 and animates out to 12 over
        // 2000 ms. Without one, it starts at a fixed (30, 30) at zoom 10 and zooms out to 3.
        if (this.firstPointIndex>=0){
            lastLatLng = new LatLng(firstLat, firstLng);

            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 15));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(12),2000,null);
        } else {
            lastLatLng = new LatLng(30.0, 30.0);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 10));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(3),2000,null);
        }
        restoreKnpMarkers();
    }

    /**
     * Checks the KNP form, converts it to latitude and longitude, appends a row or overwrites the
     * row loaded by onClickCorrect, persists, and updates the active map. The checks run in a
     * fixed order, and the first one that fails writes its message to stateText, flashes the field
     * and returns before anything is stored.
     */
    public void KNP_Save(View view) { //  Сохранить
        // The 200-row cap matches the limit loadKnpList reads and the limit given to
        // CoordListAdapter.
        if (knpList.getCount()>=200) return; //если уже 200 есть то не добавляем
        if (knpNameEdit.getText().toString().trim().length()<1){
            stateText.setText(getResources().getString(R.string.SelectName));
            // Passes the field's normal background for the scheme, the grey used by
            // applyColorScheme for scheme 0 and transparent otherwise, to Utils.flashBackground.
            Utils.flashBackground(knpNameEdit, this.colorScheme ==0? Color.argb(120, 230,230,230) : Color.TRANSPARENT);
            return;
        }
        // The R.string.FP_1 label marks the stored reconnaissance point in redrawAllMarkers, so a
        // KNP may not use it.
        if (knpNameEdit.getText().toString().trim().equals(getResources().getString(R.string.FP_1))){
            stateText.setText(getResources().getString(R.string.SelectNewNameOP));
            Utils.flashBackground(knpNameEdit, this.colorScheme ==0? Color.argb(120, 230,230,230) : Color.TRANSPARENT);
            return;
        }
        // Duplicate names are refused only when adding. In edit mode the loaded row may keep its
        // own name.
        if (!knpEditing){
            for (int i = 0; i < knpNames.size(); i++) {
                if (knpNames.get(i).equals(knpNameEdit.getText().toString().trim())){
                    stateText.setText(getResources().getString(R.string.SelectNewNameOP));
                    Utils.flashBackground(knpNameEdit, this.colorScheme ==0? Color.argb(120, 230,230,230) : Color.TRANSPARENT);
                    return;
                }
            }
        }
        if (knpXEdit.getText().toString().trim().length()<1){
            stateText.setText(getResources().getString(R.string.SelectX));
            Utils.flashBackground(knpXEdit, this.colorScheme ==0? Color.argb(120, 230,230,230) : Color.TRANSPARENT);
            return;
        }
        // A lone "-" is refused here because Integer.parseInt below would throw on it.
        if (knpXEdit.getText().toString().trim().equals("-")){
            stateText.setText(getResources().getString(R.string.SelectX));
            Utils.flashBackground(knpXEdit, this.colorScheme ==0? Color.argb(120, 230,230,230) : Color.TRANSPARENT);
            return;
        }
        // A value above 100000000 is turned into a negative X of its last eight digits. For
        // example, 100012345 is rewritten as -12345 before the conversion below reads the field
        // again.
        if (Integer.parseInt(knpXEdit.getText().toString().trim())>100000000){
            int intX = Integer.parseInt(knpXEdit.getText().toString().trim());
            double negatedX = intX % 100000000;
            negatedX *=-1;
            knpXEdit.setText(String.format("%d",(int)negatedX));
        }
        if (knpYEdit.getText().toString().trim().length()<1){
            stateText.setText(getResources().getString(R.string.SelectY));
            Utils.flashBackground(knpYEdit, this.colorScheme ==0? Color.argb(120, 230,230,230) : Color.TRANSPARENT);
            return;
        }
        int zoneNumber = 0;
        if (knpNzEdit.getText().toString().trim().length()>0){
            // Zone must be 1..60. An empty zone is allowed, but then zoneNumber stays 0 and no conversion
            // runs.
            if (Integer.parseInt(knpNzEdit.getText().toString().trim())>60 || Integer.parseInt(knpNzEdit.getText().toString().trim())==0){
                stateText.setText(getResources().getString(R.string.SelectNZ));
                Utils.flashBackground(knpNzEdit, this.colorScheme ==0? Color.argb(120, 230,230,230) : Color.TRANSPARENT);
                return;
            }
            zoneNumber = Integer.parseInt(knpNzEdit.getText().toString().trim());
            // Single-digit zones are rewritten with a leading zero, so "7" becomes "07" before the
            // text is stored.
            if (zoneNumber<10 && zoneNumber>0){knpNzEdit.setText(String.format("%02d" , zoneNumber));}
        }
        int gridY = Integer.parseInt(knpYEdit.getText().toString().trim());
        int gridX = Integer.parseInt(knpXEdit.getText().toString().trim());
        float fLat = 0; float fLng = 0;
        // When no conversion runs, fLat and fLng stay 0. redrawAllMarkers and redrawPolyline treat
        // a 0 latitude or longitude as "no position" for their own lists.
        if (zoneNumber > 0 && this.coordSystem < 2) {
            GaussKrugerConverter gk = new GaussKrugerConverter(gridX, zoneNumber, gridY, this.coordSystem == 1, this.offsetX, this.offsetY);
            gk.convert();
            if (this.coordSystem == 0) {    //WGS84
                fLat = (float) gk.latitude;
                fLng = (float) gk.longitude;
            } else {
                //переводим из CK42 => WGS84
                GaussKrugerInverse toWGS84 = new GaussKrugerInverse(gk.latitude, gk.longitude);
                toWGS84.convert();
                fLat = (float) toWGS84.latitude;
                fLng = (float) toWGS84.longitude;
            }
        }
        if (zoneNumber > 0 && this.coordSystem == 2){ //UTM
            // NDK_Gate returns latitude at index 0 and longitude at index 1. The hemisphere is
            // passed as the spinner's item position.
            float[] res = NDK_Gate.utmToLatLng(gridX,  gridY, zoneNumber, knpHemiSpinner.getSelectedItemPosition());
            fLat = res[0];
            fLng = res[1];
        }
        // 1-based number of the saved row, used as the Google marker title and, minus one, as its
        // index.
        int knpNo = 0;
        if (!knpEditing){
            // Spaces become underscores only on add. Edit mode writes the trimmed form text as it
            // is.
            String knpName = knpNameEdit.getText().toString().trim().replace(" ", "_");
            // Every parallel list gets its entry in the same call, so indices stay aligned for
            // CoordListAdapter, saveState and KNP_Clear.
            knpNames.add(knpName);
            knpXs.add(knpXEdit.getText().toString());
            knpZs.add(knpNzEdit.getText().toString());
            knpYs.add(knpYEdit.getText().toString());
            knpHs.add(knpHEdit.getText().toString());
            knpHemis.add(knpHemiSpinner.getSelectedItemPosition());
            knpLats.add(fLat);
            knpLngs.add(fLng);
            knpNo = knpNames.size();
        }
        if (knpEditing) {
            // The row that Correct loaded is updated, also when its name was changed in the form.
            for (int i = 0; i < knpNames.size(); i++) {
                if (i == knpEditIndex) {
                    knpNames.set(i, knpNameEdit.getText().toString().trim());
                    knpXs.set(i, knpXEdit.getText().toString());
                    knpZs.set(i, knpNzEdit.getText().toString());
                    knpYs.set(i, knpYEdit.getText().toString());
                    knpHs.set(i, knpHEdit.getText().toString());
                    knpHemis.set(i, knpHemiSpinner.getSelectedItemPosition());
                    knpLats.set(i, fLat);
                    knpLngs.set(i, fLng);
                    knpNo = i+1;
                    // Only the old marker is removed here. The replacement is created below and
                    // stored at the same index with set().
                    if (this.mapService==0 && knpMarkers.size()>i) knpMarkers.get(i).remove();
                }
            }
        }
        // Remembers the mode before it is cleared, because the marker code below needs to know
        // whether to append or replace.
        boolean wasEditing = knpEditing;
        knpEditing=false;
        knpAdapter.resetChecks();
        knpAdapter.notifyDataSetChanged(); //обновить-отрисовать
        //обновить все checkBox
        for (int i=0;i<knpList.getChildCount();i++){
            CheckBox cb = (CheckBox) knpList.getChildAt(i).findViewById(R.id.knpL_checkBox);
            if (cb.isChecked()) cb.setChecked(false);
        }

        applyColorScheme();
        // The number after the message is the list count after the save.
        stateText.setText(getResources().getString(R.string.DataSaved) + String.format("  (%d)", knpList.getCount()));
        saveState();

        // On the Google map the tap marker is removed, since the saved point is now shown by its
        // own marker.
        if (this.mapService == 0 && googleMap != null) {
            if (this.currentMarker != null) {
                this.currentMarker.remove();
            }
            LatLng currLatLng = new LatLng(fLat, fLng);
            MarkerOptions knpMarkerOptions = new MarkerOptions();
            knpMarkerOptions.position(currLatLng);
            knpMarkerOptions.title(String.format("%d", knpNo));
            knpMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.knp_marker));
            knpMarkerOptions.snippet(String.format("%s", knpNames.get(knpNo - 1)));
            knpMarkerOptions.alpha(0.80f);
            Marker knpMarker = googleMap.addMarker(knpMarkerOptions);
            if (!wasEditing)
                knpMarkers.add(knpMarker);
            else
                knpMarkers.set(knpNo - 1, knpMarker);
        } else {
            if (this.mapService == 3 && this.mapBoxFragment!=null) {
                // MapBox gets the trimmed name straight from the form, which is why clearKnpInputs
                // has to come after this branch.
                this.mapBoxFragment.addKnp(knpNameEdit.getText().toString().trim(), fLat, fLng);
            }else if (this.mapService == 4 && this.offlineMapFragment!=null) {
                // The offline controller reloads all KNP points 250 ms later rather than adding
                // just this one.
                new Handler().postDelayed(new Runnable() {@Override public void run() {
                        KnpActivity.this.offlineMapFragment.reloadKnpPoints();
                }}, 250);
            }
        }
        clearKnpInputs();
    }

    /**
     * Front-line version of KNP_Save. It runs the same coordinate checks, negative-X rewrite and
     * zone padding without the name checks, and the row limit is maxFrontLineCount.
     */
    public void FL_Save(View view) {
        if (flList.getCount()>=this.maxFrontLineCount) return;
        if (flXEdit.getText().toString().trim().length()<1){
            stateText.setText(getResources().getString(R.string.SelectX));
            Utils.flashBackground(flXEdit, this.colorScheme ==0? Color.argb(120, 230,230,230) : Color.TRANSPARENT);
            return;
        }
        if (flXEdit.getText().toString().trim().equals("-")){
            stateText.setText(getResources().getString(R.string.SelectX));
            Utils.flashBackground(flXEdit, this.colorScheme ==0? Color.argb(120, 230,230,230) : Color.TRANSPARENT);
            return;
        }
        if (Integer.parseInt(flXEdit.getText().toString().trim())>100000000){
            int intX = Integer.parseInt(flXEdit.getText().toString().trim());
            double negatedX = intX % 100000000;
            negatedX *=-1;
            flXEdit.setText(String.format("%d",(int)negatedX));
        }
        if (flYEdit.getText().toString().trim().length()<1){
            stateText.setText(getResources().getString(R.string.SelectY));
            Utils.flashBackground(flYEdit, this.colorScheme ==0? Color.argb(120, 230,230,230) : Color.TRANSPARENT);
            return;
        }
        int zoneNumber = 0;
        if (flNzEdit.getText().toString().trim().length()>0){
            if (Integer.parseInt(flNzEdit.getText().toString().trim())>60 ||
                    Integer.parseInt(flNzEdit.getText().toString().trim())==0){
                stateText.setText(getResources().getString(R.string.SelectNZ));
                Utils.flashBackground(flNzEdit, this.colorScheme ==0? Color.argb(120, 230,230,230) : Color.TRANSPARENT);
                return;
            }
            zoneNumber = Integer.parseInt(flNzEdit.getText().toString().trim());
            if (zoneNumber<10 && zoneNumber>0){
                flNzEdit.setText(String.format("%02d" , zoneNumber));
            }
        }
        int gridY = Integer.parseInt(flYEdit.getText().toString().trim());
        int gridX = Integer.parseInt(flXEdit.getText().toString().trim());
        float fLat = 0; float fLng = 0;
        if (zoneNumber > 0 && this.coordSystem < 2) {
            GaussKrugerConverter gk = new GaussKrugerConverter(gridX,zoneNumber, gridY, this.coordSystem ==1, this.offsetX, this.offsetY);
            gk.convert();
            if (this.coordSystem == 0) {
                fLat = (float)gk.latitude;
                fLng = (float)gk.longitude;
            }
            else{
                //переводим из CK42 => WGS84
                GaussKrugerInverse toWGS84 = new GaussKrugerInverse(gk.latitude, gk.longitude);
                toWGS84.convert();
                fLat = (float)toWGS84.latitude;
                fLng = (float)toWGS84.longitude;
            }
        }
        if (zoneNumber > 0 && this.coordSystem == 2){
            float[] res = NDK_Gate.utmToLatLng(gridX,  gridY, zoneNumber, flHemiSpinner.getSelectedItemPosition());
            fLat = res[0];
            fLng = res[1];
        }
        // Appends to all six front-line lists at one index, which saveState and the route drawing
        // read together.
        if (!frontLineEditing) {
            flXs.add(flXEdit.getText().toString());
            flZs.add(flNzEdit.getText().toString());
            flYs.add(flYEdit.getText().toString());
            flHemis.add(flHemiSpinner.getSelectedItemPosition());
            flLats.add(fLat);
            flLngs.add(fLng);
        }
        // In edit mode the first checked row is overwritten. The loop bound is getCount(), not visible rows
        // only.
        if (frontLineEditing) {
            // If edit mode is on but no row is still checked, nothing is overwritten or appended,
            // and the form is cleared anyway.
            for (int i = 0; i < flList.getCount(); i++) {
                if (flAdapter.checkedStates.get(i)==1) {
                    flXs.set(i, flXEdit.getText().toString() );
                    flZs.set(i, flNzEdit.getText().toString());
                    flYs.set(i,flYEdit.getText().toString());
                    flHemis.set(i, flHemiSpinner.getSelectedItemPosition());
                    flLats.set(i, fLat);
                    flLngs.set(i, fLng);
                    break;
                }
            }
        }
        clearFlInputs();
        applyColorScheme();
        frontLineEditing =false;
        flAdapter.resetChecks();
        flAdapter.notifyDataSetChanged(); //обновить-нарисовать
        //обновить все checkBox
        for (int i=0;i<flList.getChildCount();i++){
            CheckBox cb = (CheckBox) flList.getChildAt(i).findViewById(R.id.FL_checkBox);
            if (cb.isChecked()) cb.setChecked(false);
        }
        saveState();

        // The whole route is rebuilt on each save: the Google polyline, MapBox's route
        // coordinates, or the offline controller's route.
        if (this.mapService == 0) {
            if (currentMarker != null) {
                currentMarker.remove();
            }
            redrawPolyline();
        }else {
            if (this.mapService == 3 && this.mapBoxFragment!=null) {
                this.mapBoxFragment.setRouteCoords(this.flLats, this.flLngs);
                this.mapBoxFragment.drawRoute();
            } else if (this.mapService == 4 && this.offlineMapFragment != null) {
                this.offlineMapFragment.redrawRoute();
            }
        }
    }

    /**
     * Reads display settings, the stored reconnaissance point, targets, kept points, grid offsets
     * and front-line points from the private preferences file. Its list appends need initLists to
     * have run first. A non-numeric "FP_ON" or "FP_DOV" makes parseInt throw, which ends
     * onCreate's try block.
     */
    void loadPreferences(){
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
        this.prefBdu = prefs.getInt(getResources().getString(R.string.PrefBDU), 0);

        // Besides its own comment, this value sets the heading units used throughout the drawing
        // code.
        this.sectorDivisions = (this.prefBdu == 1) ? 60 : 64; //сектора для отрисовки на карте
        this.showTargetNumbers = prefs.getBoolean("ShowTrgNum", false);
        this.mapService = prefs.getInt("MapService", 0); //0 - google map
        this.mapGrid = prefs.getInt("MapGrid", 0); // сетка
        this.coordSystem = prefs.getInt("SysKrd", 1); // 0 - WGS84, 1-СК42, 2 - UTM
        this.mapMode = prefs.getInt(getResources().getString(R.string.MapPref), 0); //тип карты
        this.colorScheme = prefs.getInt(getResources().getString(R.string.PrefColor), 0);

        fpCache= fpY = fpNz = fpX = "";

        // The point is loaded only when "FP_X" is not empty. Otherwise fpLat and fpLng stay null
        // and fpX, fpNz and fpY stay empty.
        if (prefs.getString("FP_X","").length()>0){ //если есть пункт разведки (одна точка)
            fpX = prefs.getString("FP_X","");
            fpNz = prefs.getString("FP_NZ","");
            fpY = prefs.getString("FP_Y","");
            fpXs.add(prefs.getString("FP_X",""));
            fpYs.add(prefs.getString("FP_Y",""));
            fpLabels.add(getResources().getString(R.string.FP_1));
            fpLats.add(prefs.getFloat("Lat_FP",0.0f));
            fpLngs.add(prefs.getFloat("Lng_FP",0.0f));
            fpLat = prefs.getFloat("Lat_FP",0.0f);
            fpLng = prefs.getFloat("Lng_FP",0.0f);
            // -1 marks "no heading". The drawTargetBox and sector checks need 0 or more, so
            // nothing directional is drawn for it.
            this.currentHeading = -1;
            if (prefs.getString("FP_ON","").length()>0) {
                this.currentHeading = Integer.parseInt(prefs.getString("FP_ON", ""));
            }
            this.fpHemi = prefs.getInt("FP_Hemi", 0); //для utm
            this.fpName = prefs.getString("FP_NAME","");
        }

        // One entry per target is added to each of the eleven target lists, keyed by target index.
        // Missing keys give empty strings and zeros.
        this.pointCount = prefs.getInt(getResources().getString(R.string.Points),0);
        for (int i=0;i<this.pointCount;i++)
        {
            this.pointNames.add(prefs.getString(String.format("Name%d",i),""));
            this.pointLabels.add(prefs.getString(String.format("N%d",i),""));
            this.pointXs.add(prefs.getString(String.format("X%d",i),""));
            this.pointZs.add(prefs.getString(String.format("Z%d",i),""));
            this.pointYs.add(prefs.getString(String.format("Y%d",i),""));
            this.pointSizesX.add(prefs.getString(String.format("F%d",i),""));
            this.pointSizesY.add(prefs.getString(String.format("G%d",i),""));
            this.pointLats.add(prefs.getFloat(String.format("Lat%d",i),0));
            this.pointLngs.add(prefs.getFloat(String.format("Lng%d",i),0));
            this.pointHemis.add(prefs.getInt(String.format("Hemi%d",i),0)); //для utm
            this.pointImgs.add(prefs.getInt(String.format("Img%d",i),0)); //0- default marker (red)
        }
        this.fpDov =  0;
        String fpDovText = prefs.getString("FP_DOV","");
        if (fpDovText.trim().length()>0)
            this.fpDov = Integer.parseInt(fpDovText);
        this.showTargetSize = prefs.getBoolean("ShowTrgSize", false); //показывать габариты
        this.showAllFp = prefs.getBoolean("bShowAllFP", false); //показывать все пункты разведки

        this.keptFpNames = new ArrayList<String>();
        this.keptFpLats = new ArrayList<Float>();
        this.keptFpLngs = new ArrayList<Float>();
        this.keptFpSectors = new ArrayList<Integer>();
        this.keptFpDov = new ArrayList<Integer>();
        this.keptFpNames.clear(); this.keptFpLats.clear(); this.keptFpLngs.clear();
        // Kept points load only when showing all points is switched on; otherwise the kept lists
        // stay empty.
        if (this.showAllFp) {
            this.keptFpCount = prefs.getInt("Keep_FP", 0);
            for (int i = 0; i < keptFpCount; i++) {
                // текущий пункт разведки уже отображается отдельно
                if (this.fpX.equals(prefs.getString(String.format("FP_X%d", i), "")) &&
                        this.fpY.equals(prefs.getString(String.format("FP_Y%d", i), "")))
                    continue;
                // Entry i of the kept lists need not be stored entry i, because the point matching
                // the current one is skipped above.
                this.keptFpNames.add(prefs.getString(String.format("FP_Name%d", i), ""));
                this.keptFpLats.add(prefs.getFloat(String.format("FP_Lat%d", i), 0.0f));
                this.keptFpLngs.add(prefs.getFloat(String.format("FP_Lng%d", i), 0.0f));
                String on = prefs.getString(String.format("FP_ON%d", i), "");
                // 1000 is larger than either sector count, so addMapMarker's check skips the
                // sector for a point without a stored sector.
                if (!on.isEmpty()) this.keptFpSectors.add(Integer.parseInt(on));
                else this.keptFpSectors.add(1000);
                String dov = prefs.getString(String.format("FP_Dov%d", i), "");
                if (!dov.isEmpty()) this.keptFpDov.add(Integer.parseInt(dov));
                else this.keptFpDov.add(-1);
            }
        }
        // Read after the other settings but before any conversion. The first converter use comes
        // after onCreate has found the views.
        this.offsetX = prefs.getInt("dX",0);
        this.offsetY = prefs.getInt("dY",0);

        // Stops at the stored "FrLine" count or at maxFrontLineCount, whichever comes first.
        for (int i=0;i<prefs.getInt("FrLine", 0) && i < this.maxFrontLineCount;i++) {
            flXs.add(prefs.getString(String.format("FL_X%d", i), ""));
            flZs.add(prefs.getString(String.format("FL_Z%d", i), ""));
            flYs.add(prefs.getString(String.format("FL_Y%d", i), ""));
            flLats.add(prefs.getFloat(String.format("FL_Lat%d", i), 0.0f));
            flLngs.add(prefs.getFloat(String.format("FL_Lng%d", i), 0.0f));
            flHemis.add(prefs.getInt(String.format("FL_Hemi%d", i), 0));
        }
    }

    /**
     * Rebuilds the Google map from scratch. It clears everything, redraws the route, and then adds
     * markers for targets (kind 0), the stored point (kind 1) and kept points (kind 3). It also
     * finds the first drawable point for the camera and counts visibleTargetCount. Positions with
     * a 0 latitude or longitude are skipped in each loop.
     */
    void redrawAllMarkers() {
        this.visibleTargetCount = 0;
        firstPointIndex = -1;
        firstLat = 0; firstLng = 0;
        googleMap.clear();
        redrawPolyline();
        for (int i = 0; i < pointNames.size(); i++)
        {
            if (pointLats.get(i) == 0 || pointLngs.get(i) == 0) continue; //ошибка загрузки цели
            this.visibleTargetCount++;
            // firstPointIndex only records that a point was found; onMapReady uses firstLat and
            // firstLng, so the index itself may refer to any of the three lists.
            if (firstPointIndex == -1) {
                firstPointIndex = i;
                firstLat = pointLats.get(i); firstLng = pointLngs.get(i);
            }
            LatLng position = new LatLng(pointLats.get(i), pointLngs.get(i));
            addMapMarker(position, pointLabels.get(i), pointNames.get(i), 0, i); //add Target
        }
        for (int i = 0; i < fpLabels.size(); i++)
        {
            if (fpLats.get(i) == 0 || fpLngs.get(i) == 0) continue; //ошибка загрузки точки
            this.visibleTargetCount++;
            if (firstPointIndex == -1) {
                firstPointIndex = i;
                firstLat = fpLats.get(i); firstLng = fpLngs.get(i);
            }
            LatLng fpPosition = new LatLng(fpLats.get(i), fpLngs.get(i));
            String snippet = "";
            int markerType = 2;
            // loadPreferences adds only FP_1-labelled entries, so kind 1 (with fpName as snippet
            // and the range circles, sector and grid) is what this loop draws.
            if (fpLabels.get(i).equals( getResources().getString(R.string.FP_1))) {
                markerType = 1; snippet = this.fpName;
            }
            addMapMarker(fpPosition, fpLabels.get(i), snippet, markerType, 0);
        }
        if (this.showAllFp) { //показать остальные пункты разведки из списка
            for(int i=0;i<this.keptFpNames.size();i++){
                if (this.keptFpLats.get(i) == 0 || this.keptFpLngs.get(i) == 0) continue; //ошибка загрузки точки
                this.visibleTargetCount++;
                if (this.firstPointIndex == -1){
                    this.firstPointIndex = i;
                    this.firstLat = this.keptFpLats.get(i);
                    this.firstLng = this.keptFpLngs.get(i);
                }
                LatLng keptFpLatLng = new LatLng(this.keptFpLats.get(i),this.keptFpLngs.get(i));
                addMapMarker(keptFpLatLng, this.keptFpNames.get(i), "", 3, i);
            }
        }
    }

    /**
     * Replaces the knp lists and knpMarkers with new lists read from "KNP_NAME%d" and the related
     * keys, up to 200 rows. onCreate calls it before CoordListAdapter and the MapBox proxy receive
     * these list objects, so later code must edit them in place rather than replace them.
     */
    void loadKnpList() {
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
        knpMarkers=new ArrayList<>();
        knpNames=new ArrayList<>();
        knpXs=new ArrayList<>();
        knpYs=new ArrayList<>();
        knpHs=new ArrayList<>();
        knpZs=new ArrayList<>();
        knpLngs=new ArrayList<>();
        knpLats=new ArrayList<>();
        knpHemis=new ArrayList<>();
        knpMarkers.clear();
        knpNames.clear();
        knpXs.clear();
        knpYs.clear();
        knpHs.clear();
        knpZs.clear();
        knpLngs.clear();
        knpLats.clear();
        knpHemis.clear();
        // Stored as read. The loop below may stop at 200 even if this count is larger.
        knpCount =  prefs.getInt("Keep_KNP",0);
        for(int i=0;i<knpCount && i<200;i++){
            knpNames.add(prefs.getString(String.format("KNP_NAME%d",i),""));
            knpXs.add(prefs.getString(String.format("KNP_X%d",i),""));
            knpZs.add(prefs.getString(String.format("KNP_Z%d",i),""));
            knpYs.add(prefs.getString(String.format("KNP_Y%d",i),""));
            knpHs.add(prefs.getString(String.format("KNP_H%d",i),""));
            knpLats.add(prefs.getFloat(String.format("Lat_KNP%d",i),0));
            knpLngs.add(prefs.getFloat(String.format("Lng_KNP%d",i),0));
            knpHemis.add(prefs.getInt(String.format("KNP_Hemi%d",i),0));
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing directly skips the fragment back stack. Otherwise the MapBox fragment, added
        // with addToBackStack, would be popped first.
        finish();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Locks the screen to portrait and measures the display before any layout, because the
        // sizes drive widths in initButtons and below.
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.lab_trg1));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        this.screenWidth = size.x;
        this.screenHeight = size.y;
        try {
            // Data must be in place before the adapters and the MapBox proxy are built from these
            // lists further down.
            this.initLists();
            this.loadPreferences();
            this.loadKnpList();
            /* 0 - view trg_main */
            setContentView(R.layout.main_trg);

            flipper = (ViewFlipper) findViewById(R.id.trg0_flipper);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            /* 1 - knpContent  */
            View knpContent = inflater.inflate(R.layout.activity_knp, null);
            flipper.addView(knpContent);

            mainLayout = (LinearLayout) findViewById(R.id.trg0_main_layout);
            mainLayout.setOnTouchListener(this);

            hintText = (TextView) findViewById(R.id.trg0_hint);
            hintText.setText("");
            trg0StateText = (TextView) findViewById(R.id.trg0_state);
            trg0StateText.setText("");
            stateText = (TextView) findViewById(R.id.knp_state);
            stateText.setText("");

            knpSwitchLayout = (LinearLayout) findViewById(R.id.knp_sw);
            knpNameEdit = (EditText) findViewById(R.id.knp_name);
            knpXEdit = (EditText) findViewById(R.id.knp_X1);
            knpNzEdit = (EditText) findViewById(R.id.knp_NZ1);
            knpYEdit = (EditText) findViewById(R.id.knp_Y1);
            knpHEdit = (EditText) findViewById(R.id.knp_H1);

            // Each watcher gets a field, the field after it and a length: 7 digits for X, 2 for
            // the zone, and 6 for Y.
            knpXEdit.addTextChangedListener(new Utils.AutoAdvanceWatcher(knpXEdit, knpNzEdit, 7));
            knpNzEdit.addTextChangedListener(new Utils.AutoAdvanceWatcher(knpNzEdit, knpYEdit, 2));
            knpYEdit.addTextChangedListener(new Utils.AutoAdvanceWatcher(knpYEdit, knpHEdit, 6));

            // The same adapter later serves flHemiSpinner too.
            final ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.HemiS, android.R.layout.simple_spinner_item);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            knpHemiSpinner = (Spinner) findViewById(R.id.knp_hemi1);
            knpHemiSpinner.setAdapter(spinnerAdapter);
            knpHemiSpinner.setSelection(0);

            knpList = (ListView) findViewById(R.id.knp_list);
            knpAdapter = new CoordListAdapter(this, knpNames, knpXs, knpZs, knpYs, knpHs, knpHemis, this.colorScheme, 200, this.coordSystem);
            knpList.setAdapter(knpAdapter);
            knpAdapter.colorScheme = this.colorScheme;
            knpAdapter.notifyDataSetChanged();
            // The hemisphere spinners are shown only for UTM, because only the UTM conversions
            // read them.
            if (this.coordSystem < 2) knpHemiSpinner.setVisibility(View.GONE);
            else knpHemiSpinner.setVisibility(View.VISIBLE);

            /* 2 - map content */
            if (this.mapService != 3) {
                if (this.mapService != 4) { // google map
                    View mapContent = inflater.inflate(R.layout.map_2g, null);
                    flipper.addView(mapContent);
                    dalText = (TextView) findViewById(R.id.trgG_Dal1);
                    dalMinText = (TextView) findViewById(R.id.trgG_DalMin);
                    coordText = (TextView) findViewById(R.id.mapG_trg_hint);

                    // Without usable Play services no map callback is registered, so onMapReady() never
                    // runs and nothing is drawn on the map page.
                    int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                    // A recoverable Play services problem shows the library's error dialog. An
                    // unrecoverable one shows nothing.
                    if (playServicesStatus != ConnectionResult.SUCCESS) {
                        if (GooglePlayServicesUtil.isUserRecoverableError(playServicesStatus)) {
                            Dialog diag = GooglePlayServicesUtil.getErrorDialog(playServicesStatus, this, 9757);
                            diag.show();
                        }
                    } else {
                        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map2_G);
                        mapFragment.getMapAsync(this);
                    }
                } else { // OsmDroid
                    // osmdroid's base path is set before the atlas page is inflated and the
                    // controller is built.
                    Configuration.getInstance().setOsmdroidBasePath(new File(MainActivity.offlineMapsPath+"/OffLineMaps"));
                    View mapContent = inflater.inflate(R.layout.content_offline_atlas, null);
                    flipper.addView(mapContent);
                    ((ImageButton) findViewById(R.id.OffAtlasBtDelete)).setVisibility(View.INVISIBLE);
                    ((CheckBox) findViewById(R.id.OffAtlasOnDist)).setVisibility(View.INVISIBLE);

                    dalText = (TextView) findViewById(R.id.OffAtlas_Dal1);
                    dalMinText = (TextView) findViewById(R.id.OffAtlas_DalMin);
                    coordText = (TextView) findViewById(R.id.OffAtlas_lab);

                    this.offlineMapFragment = new OfflineMapController(this, 1);
                    this.offlineMapFragment.setMapView((MapView) findViewById(R.id.OffAtlasMapView));
                    this.offlineMapFragment.setInfoView(coordText, this.coordSystem);
                    String currentFolder = MainActivity.offlineMapsPath +"/OffLineMaps";
                    String savedFolder = PreferenceManager.getDefaultSharedPreferences(this).getString("SelectedAtlasFolder", "");
                    String mapFolder = PreferenceManager.getDefaultSharedPreferences(this).getString("MapFolder", "0");
                    // The saved atlas folder is used only when "MapFolder" is not "0" and a folder
                    // was saved; otherwise the default folder is used.
                    if (!mapFolder.equals("0") && !savedFolder.isEmpty()) currentFolder = savedFolder;
                    this.offlineMapFragment.setAtlasFolder(currentFolder);

                    String curr_atlas = PreferenceManager.getDefaultSharedPreferences(this).getString("Atlas", "");
                    if (!curr_atlas.isEmpty()){
                        // The drawing and centring calls run only when loadAtlas returns true. The
                        // atlas spinner is attached in either case.
                        boolean res = this.offlineMapFragment.loadAtlas(currentFolder + "/" + curr_atlas);
                        if (res) {
                            this.offlineMapFragment.drawInitialMarkers();
                            this.offlineMapFragment.openAtlasOverlays();
                            this.offlineMapFragment.centerOnTarget();
                            this.offlineMapFragment.refreshTapOverlay();
                        }
                    }
                    this.offlineMapFragment.setAtlasSpinner((Spinner) findViewById(R.id.OffAtlas_SelectMaps));
                }
            } else { //MapBox
                View mapboxContent = inflater.inflate(R.layout.content_mapbox_2, null);
                flipper.addView(mapboxContent);
                coordText = (TextView) findViewById(R.id.mapMB2_lab);

                dalText = (TextView) findViewById(R.id.mapMB2_Dal1);
                dalMinText = (TextView) findViewById(R.id.mapMB2_DalMin);
                this.mapBoxFragment = new ProxyMapBox();
                // The proxy gets the KNP form fields themselves. Grid offsets are passed only for
                // СК42.
                this.mapBoxFragment.setPlanInputs(knpXEdit, knpNzEdit, knpYEdit, knpHemiSpinner);
                if (this.coordSystem == 1)
                    this.mapBoxFragment.setGridOffsets(this.offsetX, this.offsetY);
                this.mapBoxFragment.configure(this.sectorDivisions, this.coordSystem, MainActivity.largeScreen, coordText, this.showTargetNumbers,
                        this.showAllFp, this.showTargetSize, this.mapGrid, this.mapMode);
                // Null point coordinates, when no point is stored, are sent as 0.0.
                this.mapBoxFragment.setPlanData(fpName, (fpLat != null ? (double) fpLat.floatValue() : 0.0),
                        (fpLng != null ? (double) fpLng.floatValue() : 0.0), currentHeading, fpDov, rangeRedMeters, rangeMagentaMeters,
                        this.keptFpNames, this.keptFpLats, this.keptFpLngs, this.keptFpSectors, this.keptFpDov);
                this.mapBoxFragment.setKnpLists(knpNames, knpXs, knpYs, knpZs, knpHemis, knpLats, knpLngs);
                this.mapBoxFragment.setRouteCoords(this.flLats, this.flLngs);
                this.mapBoxFragment.setPointLists(this.pointNames, this.pointLabels, this.pointXs, this.pointZs, this.pointYs,
                                null, null, this.pointSizesX, this.pointSizesY, this.pointLats, this.pointLngs, this.pointHemis, this.pointImgs);
                // The fragment goes into the map page's container and onto the back stack, which
                // is why onBackPressed finishes directly.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fr_MapBox2, mapBoxFragment).addToBackStack(null).commit();
            }

            /* 3 - frontline list content */
            View listContent = inflater.inflate(R.layout.frontline_list, null);
            flipper.addView(listContent);
            // Starts on child 0. onTouch sets the hint text for children 0 to 2.
            flipper.setDisplayedChild(0); //меняет вид на указанный

            frontLineLayout = (LinearLayout) findViewById(R.id.fl_sw);
            flXEdit = (EditText) findViewById(R.id.fl_X1);
            flNzEdit = (EditText) findViewById(R.id.fl_NZ1);
            flYEdit = (EditText) findViewById(R.id.fl_Y1);
            flHemiSpinner = (Spinner)findViewById(R.id.fl_hemi1);
            flHemiSpinner.setAdapter(spinnerAdapter);
            flHemiSpinner.setSelection(0);
            if (coordSystem < 2) flHemiSpinner.setVisibility(View.GONE);
            else flHemiSpinner.setVisibility(View.VISIBLE);

            flXEdit.addTextChangedListener(new Utils.AutoAdvanceWatcher(flXEdit, flNzEdit, 7));
            flNzEdit.addTextChangedListener(new Utils.AutoAdvanceWatcher(flNzEdit, flYEdit, 2));
            flAdapter = new FrontLineAdapter(this, flXs, flZs, flYs, flHemis, this.colorScheme, maxFrontLineCount, this.coordSystem);
            flList = (ListView) findViewById(R.id.fl_list);
            flList.setAdapter(flAdapter);
            flAdapter.colorScheme = this.colorScheme;
            flAdapter.notifyDataSetChanged();
            if (this.mapService == 3) {
                // Needs flXEdit and the other front-line fields, so it can only run after the
                // front-line page has been inflated above.
                this.mapBoxFragment.setFieldInputs(flXEdit, flNzEdit, flYEdit);
            }

            dalText.setText("");
            dalMinText.setText("");
            // Width shares: 93% for the coordinate label and 7% for each range label.
            coordText.setWidth((int) (0.93 * this.screenWidth));
            coordText.setText("");
            hintText.setTextSize(11);
            dalText.setTextColor(Color.RED);
            dalText.setWidth((int) (0.07 * this.screenWidth));
            dalMinText.setTextColor(Color.rgb(255, 0, 255)); //MAGENTA
            dalMinText.setWidth((int) (0.07 * this.screenWidth));

            dalText.setText(String.format("%d", this.rangeRedMeters));
            dalMinText.setText(String.format("%d", this.rangeMagentaMeters));

            this.initButtons();
            clearKnpInputs();
            knpEditing = false;
            hintText.setText(getResources().getString(R.string.FrontLine) + "      " + getResources().getString(R.string.Map));
            applyColorScheme();
            knpEditing=false;
            frontLineEditing=false;

        } catch (Exception e) {
            // Any failure in the setup above, including preference parsing, is shown as a long
            // toast. The code after the catch still runs.
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
        this.portrait = screenWidth <= screenHeight;
        // Portrait gives the X and Y fields 30% of the width each; landscape gives them 20%.
        knpXEdit.getLayoutParams().width = (int) (this.screenWidth * (this.portrait ? 0.3 : 0.2));
        knpYEdit.getLayoutParams().width = (int) (this.screenWidth * (this.portrait ? 0.3 : 0.2));
        flXEdit.getLayoutParams().width = (int) (this.screenWidth * (this.portrait ? 0.3 : 0.2));
        flYEdit.getLayoutParams().width = (int) (this.screenWidth * (this.portrait ? 0.3 : 0.2));

        // Large screens get the shared button height and text size from MainActivity for the
        // labels, buttons and edit fields on both forms.
        if (MainActivity.largeScreen) {
            ((TextView) findViewById(R.id.knp_lab)).setTextSize(MainActivity.textSize-2);
            ((Button) findViewById(R.id.fl_BtClear)).getLayoutParams().height = MainActivity.buttonHeight;
            ((Button) findViewById(R.id.fl_BtClear)).setTextSize(MainActivity.textSize);
            ((Button) findViewById(R.id.fl_BtSave)).getLayoutParams().height = MainActivity.buttonHeight;
            ((Button) findViewById(R.id.fl_BtSave)).setTextSize(MainActivity.textSize);
            ((Button) findViewById(R.id.fl_btCorr)).getLayoutParams().height = MainActivity.buttonHeight;
            ((Button) findViewById(R.id.fl_btCorr)).setTextSize(MainActivity.textSize);

            ((Button) findViewById(R.id.knp_BtClear)).getLayoutParams().height = MainActivity.buttonHeight;
            ((Button) findViewById(R.id.knp_BtClear)).setTextSize(MainActivity.textSize);
            ((Button) findViewById(R.id.knp_BtCalculate)).getLayoutParams().height = MainActivity.buttonHeight;
            ((Button) findViewById(R.id.knp_BtCalculate)).setTextSize(MainActivity.textSize);
            ((Button) findViewById(R.id.bt_knpCorr)).getLayoutParams().height = MainActivity.buttonHeight;
            ((Button) findViewById(R.id.bt_knpCorr)).setTextSize(MainActivity.textSize);

            ((TextView) findViewById(R.id.knp_state)).setTextSize(MainActivity.textSize - 2);
            knpNameEdit.getLayoutParams().height = MainActivity.buttonHeight;
            knpNameEdit.setTextSize(MainActivity.textSize);
            knpXEdit.getLayoutParams().height = MainActivity.buttonHeight;
            knpXEdit.setTextSize(MainActivity.textSize);
            knpYEdit.getLayoutParams().height = MainActivity.buttonHeight;
            knpYEdit.setTextSize(MainActivity.textSize);
            knpNzEdit.getLayoutParams().height = MainActivity.buttonHeight;
            knpNzEdit.setTextSize(MainActivity.textSize);
            knpHEdit.getLayoutParams().height = MainActivity.buttonHeight;
            knpHEdit.setTextSize(MainActivity.textSize);

            ((TextView) findViewById(R.id.frl_lab)).setTextSize(MainActivity.textSize -2);
            flXEdit.getLayoutParams().height = MainActivity.buttonHeight;
            flXEdit.setTextSize(MainActivity.textSize);
            flYEdit.getLayoutParams().height = MainActivity.buttonHeight;
            flYEdit.setTextSize(MainActivity.textSize);
            flNzEdit.getLayoutParams().height = MainActivity.buttonHeight;
            flNzEdit.setTextSize(MainActivity.textSize);
        }

        // Coordinates passed in as extras are written into the KNP form 700 ms after creation and
        // marked red. Each extra is applied only if present, and the delay starts only when
        // "X_gps" is not empty.
        if (this.getIntent().getStringExtra("X_gps")!=null
                && !this.getIntent().getStringExtra("X_gps").isEmpty()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getIntent().getStringExtra("X_gps")!=null){
                        knpXEdit.setText(getIntent().getStringExtra("X_gps"));
                        knpXEdit.setTextColor(Color.RED);
                    }
                    if (getIntent().getStringExtra("NZ_gps")!=null){
                        knpNzEdit.setText(getIntent().getStringExtra("NZ_gps"));
                        knpNzEdit.setTextColor(Color.RED);
                    }
                    if (getIntent().getStringExtra("Y_gps")!=null){
                        knpYEdit.setText(getIntent().getStringExtra("Y_gps"));
                        knpYEdit.setTextColor(Color.RED);
                    }
                    if (getIntent().getStringExtra("H_gps")!=null){
                        knpHEdit.setText(getIntent().getStringExtra("H_gps"));
                        knpHEdit.setTextColor(Color.RED);
                    }
                }
            }, 700);
        }
    }

    /**
     * Writes every KNP row and its count, then every front-line row and its count, to the private
     * preferences file under the keys that loadKnpList and loadPreferences read.
     */
    void saveState() //Сохранить все изменения
    {
        SharedPreferences statePrefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName),
                Context.MODE_PRIVATE);
        this.prefs = statePrefs;
        // Each put is committed on its own, so every key is written synchronously before the next
        // put.
        if (statePrefs == null) return;
        SharedPreferences.Editor stateEditor = statePrefs.edit();

        // The KNP loop runs to knpList.getCount(), so it relies on the adapter's count matching
        // the length of the knp lists.
        for (int i = 0; i < knpList.getCount(); i++) { //Сохранение списка КНП
            stateEditor.putString(String.format("KNP_NAME%d", i), knpNames.get(i));
            stateEditor.commit();
            stateEditor.putString(String.format("KNP_X%d", i), knpXs.get(i));
            stateEditor.commit();
            stateEditor.putString(String.format("KNP_Z%d", i), knpZs.get(i));
            stateEditor.commit();
            stateEditor.putString(String.format("KNP_Y%d", i), knpYs.get(i));
            stateEditor.commit();
            stateEditor.putString(String.format("KNP_H%d", i), knpHs.get(i));
            stateEditor.commit();
            stateEditor.putInt(String.format("KNP_Hemi%d", i), knpHemis.get(i));
            stateEditor.commit();
            stateEditor.putFloat(String.format("Lat_KNP%d", i), knpLats.get(i));
            stateEditor.commit();
            stateEditor.putFloat(String.format("Lng_KNP%d", i), knpLngs.get(i));
            stateEditor.commit();
        }
        stateEditor.putInt("Keep_KNP", knpList.getCount());
        stateEditor.commit();

        for (int i = 0; i < flXs.size(); i++) { //Сохранение списка ПЛ
            stateEditor.putString(String.format("FL_X%d", i), flXs.get(i));
            stateEditor.commit();
            stateEditor.putString(String.format("FL_Z%d", i), flZs.get(i));
            stateEditor.commit();
            stateEditor.putString(String.format("FL_Y%d", i), flYs.get(i));
            stateEditor.commit();
            stateEditor.putInt(String.format("FL_Hemi%d", i), flHemis.get(i));
            stateEditor.commit();
            stateEditor.putFloat(String.format("FL_Lat%d", i), flLats.get(i));
            stateEditor.commit();
            stateEditor.putFloat(String.format("FL_Lng%d", i), flLngs.get(i));
            stateEditor.commit();
        }
        // Readers stop at this count, so keys for higher indices from longer lists saved earlier
        // are never read.
        stateEditor.putInt("FrLine", flXs.size());
        stateEditor.commit();

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any difference between the down and up X values counts as a swipe, with no minimum
        // distance. Equal values change nothing.
        int action = event.getAction();
        switch (action) {

            case MotionEvent.ACTION_DOWN: // нажатие
                touchDownX = event.getX();
                break;

            case MotionEvent.ACTION_UP: // отпускание
                float currentX = event.getX();

                // закончили движение справа налево
                if (touchDownX > currentX) {

                    flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_in));
                    flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_out));

                    flipper.showNext();
                }

                // закончили движение слева направо
                else if (touchDownX < currentX) {

                    flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_in));
                    flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_out));

                    flipper.showPrevious();
                }
                break;
        }

        // The hint and MapBox visibility are refreshed on every touch event, not only after a
        // swipe. The MapBox map is made visible only while child 1 is displayed.
        if (flipper.getDisplayedChild() == 0) {
            hintText.setText(getResources().getString(R.string.FrontLine) + "      " + getResources().getString(R.string.Map));
            if (this.mapService==3 && this.mapBoxFragment!=null) this.mapBoxFragment.setMapVisible(false);
        }
        if (flipper.getDisplayedChild() == 1) {
            hintText.setText(getResources().getString(R.string.OCP) + "      " + getResources().getString(R.string.FrontLine));
            if (this.mapService==3 && this.mapBoxFragment!=null) this.mapBoxFragment.setMapVisible(true);
        }
        if (flipper.getDisplayedChild() == 2){
            hintText.setText(getResources().getString(R.string.Map) + "      " + getResources().getString(R.string.OCP));
            if (this.mapService==3 && this.mapBoxFragment!=null) this.mapBoxFragment.setMapVisible(false);
        }
        stateText.setText("");
        // Returning true consumes every touch on the main layout, so the ACTION_UP that ends a
        // swipe also arrives here.
        return true;
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
    }
    @Override
    public void onMapClick(LatLng tappedLatLng) {
        // A short tap and a long tap both do the same thing: fill the forms from the tapped
        // position.
        showCoordinates(tappedLatLng);
    }
    @Override
    public void onMapLongClick(LatLng tappedLatLng) {
        showCoordinates(tappedLatLng);
    }

    /**
     * listIndex indexes the target lists for type 0 and the kept-point lists for type 3. Types 1 and 2
     * ignore it.
     */
    private void addMapMarker(LatLng markerPosition,
                              String markerLabel,
                              String markerSnippet,
                              int markerKind, //0 - цель, 1 - пункт разведки, 2 - КНП, 3 - другой пункт разведки
                              int listIndex){
        // The initial 1.0 is always replaced: 2.0 when both screen dimensions are 1300 px or less,
        // otherwise 3.0.
        float lineWidth = 1.0f;
        if (this.screenWidth <= 1300 && this.screenHeight <= 1300)
            lineWidth = 2.0f;
        else
            lineWidth = 3.0f;

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(markerPosition);
        markerOptions.title(markerLabel);
        markerOptions.snippet(markerSnippet);

        if (markerKind == 0) {//цель
            // Numbered icons come from IconBitmapFactory and are scaled to 60%, so a 100 x 80
            // bitmap becomes 60 x 48. The fixed icons below pick marker1 to marker7 by image
            // index, with red for any other index.
            if (this.showTargetNumbers) {
                IconBitmapFactory factory = new IconBitmapFactory(KnpActivity.this,
                        this.pointLabels.get(listIndex), this.pointImgs.get(listIndex));
                Bitmap iconBitmap = factory.createBitmap();
                if (iconBitmap !=null) {
                    Bitmap result = Bitmap.createScaledBitmap(iconBitmap, (int) (iconBitmap.getWidth() * 0.6), (int) (iconBitmap.getHeight() * 0.6), true);
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(result));
                } else
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker1)); //image error
            }else{
                int imgIndex = this.pointImgs.get(listIndex);
                switch(imgIndex){
                    case 1:
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker1));
                        break;
                    case 2:
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker2));
                        break;
                    case 3:
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker3));
                        break;
                    case 4:
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker4));
                        break;
                    case 5:
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker5));
                        break;
                    case 6:
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker6));
                        break;
                    case 7:
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker7));
                        break;
                    default:
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.redmarker));  // default for imgIndex==0 (red)
                }
                markerOptions.alpha(0.75f);
            }
        }

        // When both sizes are present, the snippet gets "  30x45" appended. The box is drawn only
        // with showTargetSize on and a heading from 0 to sectorDivisions - 1. The single &
        // evaluates both comparisons, which are plain booleans.
        if (markerKind == 0 &&
                this.pointSizesX.get(listIndex).trim().length()>0 &&
                this.pointSizesY.get(listIndex).trim().length()>0){
            markerOptions.snippet(markerSnippet + "  " + this.pointSizesX.get(listIndex)
                    + "x" + this.pointSizesY.get(listIndex));
            if (this.showTargetSize &&
                    (this.currentHeading < this.sectorDivisions) & (this.currentHeading >= 0)) // рисуем габариты
                this.drawTargetBox(listIndex);
        }else{
            markerOptions.snippet(markerSnippet);
        }

        if (markerKind == 1) { // пункт разведки
            if (this.screenWidth <= 1300 && this.screenHeight <= 1300)
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.fp_marker));
            else
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.fp_marker2));
            // Rotates the marker by the heading in degrees: 16 of 64 sectors gives a rotation of
            // 90.
            markerOptions.rotation((int)((float)this.currentHeading/this.sectorDivisions * 360)); //rotation

            // Both range circles are centred on the point, with radii in metres from the two range
            // fields, and the matching labels are refreshed after them.
            googleMap.addCircle(new CircleOptions()
                    .center(new LatLng(markerPosition.latitude, markerPosition.longitude))
                    .radius(rangeRedMeters)
                    .strokeColor(Color.argb(200, 255, 0, 0))
                    .strokeWidth(lineWidth));

            googleMap.addCircle(new CircleOptions()
                    .center(new LatLng(markerPosition.latitude, markerPosition.longitude))
                    .radius(rangeMagentaMeters)
                    .strokeColor(Color.argb(200, 255, 0, 255))
                    .strokeWidth(lineWidth));
            dalText.setText(String.format("%d", this.rangeRedMeters));
            dalMinText.setText(String.format("%d", this.rangeMagentaMeters));
            MapMainActivity.drawSector(googleMap, this.sectorDivisions, rangeRedMeters, this.fpDov, this.currentHeading, markerPosition, lineWidth, true);
            // The grid always spans 20000 m either side. drawGridLines returns at once unless
            // mapGrid is 1 or 2.
            drawGridLines(this.currentHeading, 20000, this.fpX, this.fpNz, this.fpY, this.fpHemi, this.coordSystem,
                    this.mapGrid, this.mapMode, googleMap);
        }
        if (markerKind == 2) { // knp marker
            if (this.screenWidth <= 1300 && this.screenHeight <= 1300)
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.knp_marker));
            else
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.knp_marker2));
        }

        if (markerKind == 3) { // other_fp marker
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.fp_marker_add));
            // This reads the default shared preferences, not the private file in the prefs field,
            // which this local variable hides.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("ShowRangeAllFP",false)) {
                float width = (this.screenWidth <= 1300 && this.screenHeight <= 1300) ? 1.5f : 2f;
                googleMap.addCircle(new CircleOptions()
                        .center(new LatLng(markerPosition.latitude, markerPosition.longitude))
                        .radius(this.rangeRedMeters)
                        .strokeColor(Color.argb(160, 255, 0, 0))
                        .strokeWidth(width));
                googleMap.addCircle(new CircleOptions()
                        .center(new LatLng(markerPosition.latitude, markerPosition.longitude))
                        .radius(this.rangeMagentaMeters)
                        .strokeColor(Color.argb(160, 255, 0, 255))
                        .strokeWidth(width));
            }
            if (prefs.getBoolean("ShowSectorAllFP",false)){
                // The kept point's sector must lie from 0 to sectorDivisions and its width must be
                // positive; the defaults 1000 and -1 fail these tests. The marker is rotated only
                // when the sector is drawn; with 32 of 64 sectors that is 180 degrees.
                if (this.currentHeading < this.sectorDivisions &&
                        this.keptFpSectors.get(listIndex) >= 0 &&
                        this.keptFpSectors.get(listIndex) <= this.sectorDivisions &&
                        this.keptFpDov.get(listIndex) > 0) {
                    MapMainActivity.drawSector(googleMap, this.sectorDivisions, rangeRedMeters, this.keptFpDov.get(listIndex),
                            this.keptFpSectors.get(listIndex), markerPosition, lineWidth, false);
                    int rot = (int) ((float) this.keptFpSectors.get(listIndex) / this.sectorDivisions * 360);
                    markerOptions.rotation(rot); //rotation
                }
            }
        }
        googleMap.addMarker(markerOptions);
    }

    /**
     * Draws two crossing families of grid lines around the stored point, spaced mapGrid km apart.
     * Each family has steps + 1 lines, and every end point is converted from grid coordinates with
     * calcLatLng. Parsing failures, such as an empty zone, are caught and shown as a toast.
     */
    private void drawGridLines(int gridHeading,
                               int halfSpan, String fpX, String fpNz, String fpY, int fpHemi,
                               int coordSystem, int mapGrid, int mapMode, GoogleMap map)
    {
        if (mapGrid == 0 || mapGrid > 2) return;
        int distStepMeters = mapGrid * 1000;
        // Lines cover twice halfSpan. With 20000 and a 1 km grid that is 40 steps and 41 lines;
        // with a 2 km grid, 20 steps and 21 lines.
        int steps = halfSpan * 2 / distStepMeters;
        int amount = steps + 1;
        LatLng[][] gridLatLng = new LatLng[amount][4];

        try {
            int parsedX = Integer.parseInt(fpX);
            int nz = Integer.parseInt(fpNz);
            int parsedY = Integer.parseInt(fpY);
            // округление до километра
            int kx = (parsedX + 500) / 1000;
            int ky = (parsedY + 500) / 1000;
            if (mapGrid == 2) {
                if (kx % 2 == 1) kx--;
                if (ky % 2 == 1) ky--;
            }
            int baseX = kx * 1000;
            int baseY = ky * 1000;

            // The heading picks one of four layouts by band: above 53 or below 8 (which includes
            // -1), 8 to 22, 23 to 37, and 38 to 53. Each band fills indices 0 and 1 with one
            // family's end points and indices 2 and 3 with the other's.
            if (gridHeading > 53 || gridHeading < 8) {
                // In this band, with 40 steps of 1000 m, the lines of constant Y run from baseY -
                // 20000 to baseY + 20000. Each line reaches from baseX to baseX + 40000; the lines
                // of constant X cover the same square.
                int startY = baseY - steps / 2 * distStepMeters;
                for (int i = 0; i < amount; i++) {
                    int lineY = startY + i * distStepMeters;
                    int span = steps * distStepMeters;
                    gridLatLng[i][0] = calcLatLng(this.coordSystem, baseX, nz, lineY, fpHemi);
                    gridLatLng[i][1] = calcLatLng(this.coordSystem, baseX + span, nz, lineY, fpHemi);
                    int lineX = baseX + i * distStepMeters;
                    gridLatLng[i][2] = calcLatLng(this.coordSystem, lineX, nz, startY, fpHemi);
                    gridLatLng[i][3] = calcLatLng(this.coordSystem, lineX, nz, startY + span, fpHemi);
                }
            }
            if (gridHeading >= 8 && gridHeading < 23) {
                int startX = baseX + steps / 2 * distStepMeters;
                int startY = baseY - distStepMeters;
                for (int i = 0; i < amount; i++) {
                    int lineX = startX - i * distStepMeters;
                    int span = steps * distStepMeters;
                    gridLatLng[i][0] = calcLatLng(this.coordSystem, lineX, nz, startY, fpHemi);
                    gridLatLng[i][1] = calcLatLng(this.coordSystem, lineX, nz, startY + span, fpHemi);
                    int lineY = startY + i * distStepMeters;
                    gridLatLng[i][2] = calcLatLng(this.coordSystem, startX, nz, lineY, fpHemi);
                    gridLatLng[i][3] = calcLatLng(this.coordSystem, startX - span, nz, lineY, fpHemi);
                }
            }
            if (gridHeading >= 23 && gridHeading < 38) {
                int startX = baseX + distStepMeters;
                int startY = baseY + steps / 2 * distStepMeters;
                for (int i = 0; i < amount; i++) {
                    int off = i * distStepMeters;
                    gridLatLng[i][0] = calcLatLng(this.coordSystem, startX, nz, startY - off, fpHemi);
                    gridLatLng[i][1] = calcLatLng(this.coordSystem, startX - steps * distStepMeters, nz, startY - off, fpHemi);
                    int lineX = startX - off;
                    gridLatLng[i][2] = calcLatLng(this.coordSystem, lineX, nz, startY, fpHemi);
                    gridLatLng[i][3] = calcLatLng(this.coordSystem, lineX, nz, startY - steps * distStepMeters, fpHemi);
                }
            }
            if (gridHeading >= 38 && gridHeading <= 53) {
                int startX = baseX - steps / 2 * distStepMeters;
                int startY = baseY + distStepMeters;
                for (int i = 0; i < amount; i++) {
                    int lineX = startX + i * distStepMeters;
                    int span = steps * distStepMeters;
                    gridLatLng[i][0] = calcLatLng(this.coordSystem, lineX, nz, startY, fpHemi);
                    gridLatLng[i][1] = calcLatLng(this.coordSystem, lineX, nz, startY - span, fpHemi);
                    int lineY = startY - i * distStepMeters;
                    gridLatLng[i][2] = calcLatLng(this.coordSystem, startX, nz, lineY, fpHemi);
                    gridLatLng[i][3] = calcLatLng(this.coordSystem, startX + span, nz, lineY, fpHemi);
                }
            }

            // Lines are 1 px wide when both screen dimensions are 2000 px or less, otherwise 2 px.
            // Map types 0 and 3 get dark lines; the others get light ones.
            int width = (this.screenWidth <= 2000 && this.screenHeight <= 2000) ? 1 : 2;
            for (int i = 0; i <= steps; i++) {
                if ((mapMode == 0) || (mapMode == 3)) {
                    map.addPolyline(new PolylineOptions()
                            .add(gridLatLng[i][0], gridLatLng[i][1])
                            .width(width)
                            .color(Color.argb(160, 0, 0, 0)));

                    map.addPolyline(new PolylineOptions()
                            .add(gridLatLng[i][2], gridLatLng[i][3])
                            .width(width)
                            .color(Color.argb(160, 0, 0, 0)));
                } else {
                    map.addPolyline(new PolylineOptions()
                            .add(gridLatLng[i][0], gridLatLng[i][1])
                            .width(width)
                            .color(Color.argb(120, 240, 240, 240)));

                    map.addPolyline(new PolylineOptions()
                            .add(gridLatLng[i][2], gridLatLng[i][3])
                            .width(width)
                            .color(Color.argb(160, 240, 240, 240)));
                }
            }
        }catch (Exception e){
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Converts one grid point to latitude and longitude the same way KNP_Save does for
     * Gauss-Kruger. For UTM it uses OtnCorrector instead of NDK_Gate. It returns (0, 0) when the
     * zone is 0 or less, or when the UTM conversion fails.
     */
    private LatLng calcLatLng(int coordSystem, int gridX, int zoneNumber, int gridY, int hemiIndex)
    {
        float lat = 0, lng = 0;
        if (zoneNumber > 0 && coordSystem < 2) {
            GaussKrugerConverter gk = new GaussKrugerConverter(gridX, zoneNumber, gridY, coordSystem == 1, this.offsetX, this.offsetY);
            gk.convert();
            if (coordSystem == 0)   // WGS84
            {
                lat = (float)gk.latitude;
                lng = (float)gk.longitude;
            }else{  //CK42
                //переводим из CK42 => WGS84
                GaussKrugerInverse toWGS84 = new GaussKrugerInverse(gk.latitude, gk.longitude);
                toWGS84.convert();
                lat = (float)toWGS84.latitude;
                lng = (float)toWGS84.longitude;
            }
        }
        if (zoneNumber > 0 && coordSystem == 2){ //UTM
            OtnCorrector oc = new OtnCorrector(gridX,  gridY, zoneNumber , hemiIndex);
            boolean ok  = oc.toLatLng();
            if (ok){
                lat = (float) oc.latitude;
                lng = (float) oc.longitude;
            }
        }
        return new LatLng(lat, lng);
    }

    /**
     * Redraws the front-line route on the Google map as one polyline. Points with a 0 latitude or
     * longitude are skipped, and the array is trimmed to the kept count. With fewer than two
     * stored points the old line is removed and none is drawn, so deleting down to one point
     * clears the route.
     */
    private void redrawPolyline() {
        if (googleMap == null) return; // no Google map (Play services absent or not ready): nothing to draw on
        if (polylineOverlay!=null) {
            polylineOverlay.remove();
        }
        if (flLats.size() > 1) {
            int offset = 0;
            LatLng[] filled = new LatLng[flLats.size()];
            for (int i = 0; i < flLats.size(); i++)
            {
                if (flLats.get(i) == 0 || flLngs.get(i) == 0) {
                    continue;
                } //ошибка загрузки точки
                filled[offset] = new LatLng(flLats.get(i), flLngs.get(i));
                offset++;
            }
            filled = java.util.Arrays.copyOf(filled, offset); // only the kept points, no empty slots
            // Satellite and hybrid (mapMode 1 and 2) get a light line; the other map types get a
            // dark one. Both lines are 6 px wide.
            if (this.mapMode == 1 || this.mapMode == 2)
                polylineOverlay = googleMap.addPolyline(new PolylineOptions()
                        .add(filled).width(6).color(Color.argb(140, 250, 250, 250)));
            else
                polylineOverlay = googleMap.addPolyline(new PolylineOptions()
                        .add(filled).width(6).color(Color.argb(100, 20, 20, 20)));
        }
    }
}
