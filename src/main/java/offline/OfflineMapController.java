/*
 * Connects an osmdroid MapView, fed by a local .mbtiles atlas, to one of several host activities
 * picked by activityType (0, 1, 2 or 4). The constructor copies the host's parallel point lists
 * and settings. Map setup then runs setMapView, setAtlasSpinner and an atlas choice, which calls
 * loadAtlas, then drawInitialMarkers, then refreshTapOverlay. Those calls draw range circles,
 * direction sectors, position, KNP and point markers, the route and a coordinate grid. Map taps
 * are converted to CK-42 or UTM per coordSystem and written back into the host's edit fields.
 * beginTargetSelect adds a listener that recomputes distance and bearing from a chosen point to
 * the map center on every scroll or zoom.
 */
package offline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;

import org.osmdroid.views.overlay.CopyrightOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import app.adapter.Ck42Point;
import app.adapter.GaussKrugerConverter;
import app.adapter.GaussKrugerInverse;
import app.adapter.IconBitmapFactory;
import app.adapter.OtnCorrector;

import caltaro.anote.MainTrgFire;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

import trbw.common.GeodesicInverse;
import trbw.common.KnpActivity;
import trbw.common.MainTrg;
import trbw.common.MapMainActivity;
import trbw.note152.R;

/**
 * Serves as the atlas spinner's selection listener and as the click listener for position markers,
 * which carry a SectorInfo as their related object.
 */
public class OfflineMapController implements AdapterView.OnItemSelectedListener, Marker.OnMarkerClickListener {

    /**
     * Set by every constructor call; restoreSpinnerListener attaches this object, so the most
     * recently built controller receives spinner selections.
     */
    static OfflineMapController instance;
    /**
     * Static and shared with the inner PointBubble and CoordTapOverlay classes through
     * getAppContext; the constructor also casts it to the host activity type.
     */
    private static Context appContext;

    /**
     * Obtained in setupMapOverlays, which loadAtlas calls; until then centerOnTarget,
     * beginTargetSelect and centerMap skip their map moves.
     */
    MapController mapController;
    int rangeLimit = 20000;
    /**
     * Grid offsets handed to Ck42Point and GaussKrugerConverter on every CK-42 conversion in both
     * directions.
     */
    int gridOffsetX = 0;
    int gridOffsetY = 0;
    /**
     * drawCoordGrid uses zoneMode*1000 metres as the line step and draws nothing for 0 or values
     * above 2.
     */
    int zoneMode; //1 -1000х1000; 2 -2000х2000
    /**
     * Must be supplied through setMapView before any drawing method runs; almost every method
     * dereferences it without a check.
     */
    MapView mapView = null;
    /**
     * updateInfoPanel returns at once while this view is null or invisible; beginTargetSelect and
     * hideTargetInfo toggle its visibility.
     */
    public TextView infoText;
    /**
     * Replaced by refreshTapOverlay, which removes the old instance first so only one tap handler
     * stays in the overlay list.
     */
    CoordTapOverlay tapOverlay;
    TilesOverlay tilesOverlay;
    Spinner atlasSpinner;
    /**
     * Assigned only in the type 4 constructor branch; hideTargetInfo and beginTargetSelect show,
     * hide and wire it.
     */
    public Button offAtlasButton;

    /**
     * Static, so one folder is shared by all instances; listAtlasFiles returns null while it is
     * null or empty.
     */
    public static String atlasFolder;
    /**
     * Bare file names, not paths; a spinner position indexes this list, and onItemSelected joins
     * the chosen name to atlasFolder.
     */
    ArrayList<String> atlasNames;
    /**
     * Set by loadAtlas to the name of the opened file; setAtlasSpinner preselects the spinner
     * entry with this name.
     */
    String selectedAtlasFile;

    /**
     * The point lists below are parallel and share one index per point. They hold the host's own
     * list objects, so entries added by the host are seen on the next redraw.
     */
    ArrayList<String> pointNames = null;
    ArrayList<String> atlasNameList;
    ArrayList<String> pointLabels = null;
    ArrayList<String> pointXTexts = null;
    ArrayList<String> pointZoneTexts = null;
    ArrayList<String> pointYTexts = null;
    ArrayList<String> pointHeights = null;
    /**
     * Front and depth sizes as text; parseCoordinates turns them into sizeXValues and sizeYValues
     * at the same index.
     */
    ArrayList<String> sizeXTexts = null;
    ArrayList<String> sizeYTexts = null;
    ArrayList<Float> pointLats = null;
    ArrayList<Float> pointLngs = null;
    ArrayList<Integer> pointHemispheres = null;
    /**
     * Numeric sizes in metres: a value of 0 in either list means the point gets neither a sector
     * polygon nor a size line in its bubble.
     */
    ArrayList<Integer> sizeXValues = null;
    ArrayList<Integer> sizeYValues = null;
    /**
     * Icon index per point: 1 to 7 select marker1 to marker7, any other value gives the scaled red
     * marker unless useCustomMarkers is set.
     */
    ArrayList<Integer>pointIcons=null;
    private int trackColor = Color.argb(240,200,100,100);
    /**
     * Base line width; the constructor raises it to 6 on large screens, and circles and sectors
     * use half of it.
     */
    private float strokeWidth=4.5f;
    /**
     * Route vertices drawn as a dashed polyline once there are at least two; routeLngs must match
     * routeLats in length.
     */
    ArrayList<Float> routeLats = null;
    ArrayList<Float> routeLngs = null;

    /**
     * Markers created by redrawKnpMarkers, kept so the next redraw can remove them from the map
     * first.
     */
    ArrayList<Marker> knpMarkerList;

    ArrayList<String> fpNames = null;   //ОП
    /**
     * Index 0 is the main firing position: drawInitialMarkers draws its circles, sector and
     * rotated marker when both coordinates are non-zero.
     */
    ArrayList<Float> fpLats = null;
    ArrayList<Float> fpLngs = null;

    /**
     * KNP lists refilled from SharedPreferences by loadKnpFromPrefs or loadKnpByName; a latitude
     * or longitude of 0 marks an entry that is not drawn.
     */
    ArrayList<String> knpNames = null;
    ArrayList<String> knpXStrings = null;
    ArrayList<String> knpYStrings = null;
    ArrayList<String> knpHeights = null;
    ArrayList<String> knpZStrings = null;
    ArrayList<Float> knpLngs = null;
    ArrayList<Float> knpLats = null;
    ArrayList<Integer> knpHemis = null;

    /**
     * Further positions drawn when showFpRanges is set; extraAzimuths is in circle units and
     * extraWidths is the sector half-angle in degrees.
     */
    ArrayList<String> extraNames;
    ArrayList<Float> extraLats;
    ArrayList<Float> extraLngs;
    ArrayList<Integer> extraAzimuths; //DOV
    ArrayList<Integer> extraWidths;
    /**
     * Sector half-angle in degrees used for the main position; drawAngleSector draws the two edge
     * lines only for values 0 to 159.
     */
    public int sectorWidth=0;
    /**
     * One polyline per measured segment, so it always has one element less than trackPoints once a
     * second point is added.
     */
    ArrayList<Polyline> trackLines;
    /**
     * Created by clearTrack; handleTap appends to it for host type 2 when distance measuring is
     * on, so clearTrack must run before the first tap.
     */
    List<LatLng> trackPoints; //Полилиния
    /**
     * setAtlasSpinner posts this 550 ms after setting the adapter and the initial selection, so
     * the listener is attached only once the spinner is filled.
     */
    final Runnable restoreSpinnerListener = new Runnable() {
        @Override
        public void run() {
            atlasSpinner.setOnItemSelectedListener(instance);
        }
    };
    /**
     * True while updateInfoPanel runs; the map listener posts no new update while it is set, so
     * scroll bursts do not stack updates.
     */
    boolean infoUpdating = false;

    /**
     * Given by setInfoView; handleTap writes the tap coordinates or the track distance into it,
     * and the track methods clear or refresh it.
     */
    private TextView distanceText;
    //Информационное окно
    double targetBaseDistance;
    /**
     * Heading from targetMarker to the chosen point in hundredths of a circle unit, or -1 when
     * there was no targetMarker.
     */
    int targetAzimuth;

    /**
     * Non-null while a flashed sector is on the map; flashSector ignores new requests until the
     * delayed removal clears it.
     */
    Polygon flashPolygon;
    /**
     * The single marker at the last tap; handleTap and the track-clearing methods remove it before
     * it is replaced.
     */
    Marker locationMarker;

    /**
     * Reference point of the info panel: updateInfoPanel measures from here to the map center.
     * hideTargetInfo sets it to null.
     */
    GeoPoint targetPoint;
    /**
     * Chosen by beginTargetSelect: 3 makes updateInfoPanel write north/south and east/west offsets
     * into fireActivity, and 1 writes the center's grid coordinates there.
     */
    public int targetMode;
    /**
     * The firing position marker placed by setTarget; its position is the origin for the dD and
     * direction change lines.
     */
    Marker targetMarker;
    /**
     * Keyed by point index; drawFpMarkers removes every marker in it before building a new map.
     */
    Map<Integer, Marker> markerMap; //Карта маркеров пунктов
    //Маркеры отрисовки площадок работы целей
    Map<Integer, Polygon> sectorPolygons;


    /**
     * Only one route line is kept: drawRoute removes the previous one before adding the new
     * polyline.
     */
    Polyline routeLine;

    /**
     * Circle radii in metres around firing positions; a value of 0 or less skips that circle.
     * Sector lines are drawn 1.4 times maxRangeRadius long.
     */
    int maxRangeRadius = 0;
    int minRangeRadius = 0;
    /**
     * Host type from the constructor: 0, 1, 2 or 4. It decides which host fields handleTap fills
     * and whether taps build a measured track.
     */
    int sourceType;
    MainTrg trgActivity;
    int screenWidth;
    int screenHeight;
    int coordSystem;
    boolean showSectors;
    boolean useCustomMarkers;
    boolean showFpRanges;
    /**
     * Direction of the main position in circle units. Dividing by circleUnits and multiplying by
     * 360 gives degrees: 15 of 60 units is 90°.
     */
    int headingUnits;
    int circleUnits;
    int markerSize;
    /**
     * Firing position grid values as text plus the hemisphere; applyPendingTarget parses them, and
     * pendingHemi is also used for every grid line conversion.
     */
    String pendingName;
    String pendingX;
    String pendingZone;
    String pendingY;
    int pendingHemi;
    KnpActivity knpActivity;
    int sourceFlag;
    MapMainActivity mapActivity;
    MainTrgFire fireActivity;
    /**
     * The first valid point seen by the drawing methods. It anchors centerOnTarget and the
     * coordinate grid, and the constructor resets it to null.
     */
    GeoPoint centerPoint;
    int lastSelectedIndex;

    /**
     * Copies references from the host chosen by activityType; any failure, such as a wrong host
     * type or non-numeric size text, is logged and the remaining fields keep their defaults.
     */
    public OfflineMapController(Context context, int activityType){
        appContext=context;
        sourceType=activityType;
        instance=this;
        try{
            // Target search host: fixed circle radii and all point, position, extra and route
            // lists are taken from it before the size texts are parsed.
            if(activityType==0){
                //Поиск цели
                trgActivity=(MainTrg) context;
                screenWidth=trgActivity.screenWidth;
                screenHeight=trgActivity.screenHeight;
                gridOffsetX=trgActivity.dX;
                gridOffsetY=trgActivity.dY;
                zoneMode=trgActivity.mapGrid;
                maxRangeRadius=17410; //Радиус СН ЦУС
                minRangeRadius=13400;
                sectorWidth=trgActivity.fpDov;

                coordSystem=trgActivity.coordSystem;
                showSectors=trgActivity.showTrgSize;
                useCustomMarkers =trgActivity.showTrgNum;
                showFpRanges=trgActivity.showAllFp;
                headingUnits=trgActivity.fpSector;
                circleUnits =trgActivity.angleDivisions;
                markerSize=trgActivity.mapZoom;

                pointNames=trgActivity.names;
                pointLabels=trgActivity.codes;
                pointXTexts=trgActivity.xs;
                pointZoneTexts =trgActivity.nzs;
                pointYTexts=trgActivity.ys;
                pointHeights=trgActivity.hs;
                pointLats=trgActivity.lats;
                pointLngs=trgActivity.lngs;
                pointHemispheres=trgActivity.hemis;
                pointIcons=trgActivity.imgs;
                sizeXTexts=trgActivity.fs;
                sizeYTexts=trgActivity.gs;
                sizeXValues=new ArrayList<Integer>();
                sizeYValues=new ArrayList<Integer>();
                fpNames=trgActivity.fpNamesList;
                fpLats=trgActivity.fpLats;
                fpLngs=trgActivity.fpLngs;

                pendingName =trgActivity.fpName;
                pendingX=trgActivity.fpXText;
                pendingZone=trgActivity.fpNzText;
                pendingY=trgActivity.fpYText;
                pendingHemi=trgActivity.fpHemi;
                extraNames=trgActivity.extraFpNames;
                extraLats=trgActivity.extraFpLats;
                extraLngs=trgActivity.extraFpLngs;
                extraAzimuths=trgActivity.extraFpSectors;
                extraWidths=trgActivity.extraFpDov;
                routeLats=trgActivity.frLats;
                routeLngs=trgActivity.frLngs;
                // Sizes arrive as text and are parsed into sizeXValues and sizeYValues. A
                // non-numeric entry throws and is caught below.
                parseCoordinates();
            }
            // KNP planning host: filled like type 0, with its own field names, and its size texts
            // parsed at the end.
            if(sourceType==1){
                knpActivity=(KnpActivity) context;
                screenWidth=knpActivity.screenWidth;
                screenHeight=knpActivity.screenHeight;
                gridOffsetX=knpActivity.offsetX;
                gridOffsetY=knpActivity.offsetY;
                zoneMode=knpActivity.mapGrid;
                // sourceFlag takes the host's visible target count here and its marker count in
                // the type 2 branch.
                sourceFlag=knpActivity.visibleTargetCount;
                maxRangeRadius=17410; //Радиус СН ЦУС
                minRangeRadius=13400;
                sectorWidth=knpActivity.fpDov;

                coordSystem=knpActivity.coordSystem;
                showSectors=knpActivity.showTargetSize;
                useCustomMarkers =knpActivity.showTargetNumbers;
                showFpRanges=knpActivity.showAllFp;
                headingUnits=knpActivity.currentHeading;
                circleUnits =knpActivity.sectorDivisions;
                markerSize=knpActivity.pendingCount;

                pointNames=knpActivity.pointNames;
                pointLabels=knpActivity.pointLabels;
                pointXTexts=knpActivity.pointXs;
                pointZoneTexts =knpActivity.pointZs;
                pointYTexts=knpActivity.pointYs;
                pointHeights=knpActivity.pointSizeXs;
                pointLats=knpActivity.pointLats;
                pointLngs=knpActivity.pointLngs;
                pointHemispheres=knpActivity.pointHemis;
                pointIcons=knpActivity.pointImgs;
                sizeXTexts=knpActivity.pointSizesX;
                sizeYTexts=knpActivity.pointSizesY;
                fpNames=knpActivity.fpLabels;
                fpLats=knpActivity.fpLats;
                fpLngs=knpActivity.fpLngs;

                pendingName =knpActivity.fpName;
                pendingX=knpActivity.fpX;
                pendingZone=knpActivity.fpNz;
                pendingY=knpActivity.fpY;
                pendingHemi=knpActivity.fpHemi;
                extraNames=knpActivity.keptFpNames;
                extraLats=knpActivity.keptFpLats;
                extraLngs=knpActivity.keptFpLngs;
                extraAzimuths=knpActivity.keptFpSectors;
                extraWidths=knpActivity.keptFpDov;
                routeLats=knpActivity.flLats;
                routeLngs=knpActivity.flLngs;
                parseCoordinates();
            }
            // Map host: the only type whose taps can build a measured track, and whose tap marker
            // gets a PointBubble.
            if(sourceType==2){
                mapActivity=(MapMainActivity) context;
                screenWidth=mapActivity.screenWidth;
                screenHeight=mapActivity.screenHeight;
                gridOffsetX=mapActivity.dX;
                gridOffsetY=mapActivity.dY;
                zoneMode=mapActivity.mapGrid;
                sourceFlag=mapActivity.markerCount;
                maxRangeRadius=17410; //Радиус СН ЦУС
                minRangeRadius=13400;
                sectorWidth=mapActivity.fpDov;

                coordSystem=mapActivity.coordSystem;
                showSectors=mapActivity.showTrgSize;
                useCustomMarkers =mapActivity.showTrgNum;
                showFpRanges=mapActivity.showAllFp;
                headingUnits=mapActivity.fpOn;
                circleUnits =mapActivity.rangeDiv;
                markerSize=mapActivity.spareInt;

                pointNames=mapActivity.markerNames;
                pointLabels=mapActivity.markerCodes;
                pointXTexts=mapActivity.markerXStrs;
                pointZoneTexts =mapActivity.markerZStrs;
                pointYTexts=mapActivity.markerYStrs;
                // This type hands over numeric sizes directly, so parseCoordinates is not called
                // and sizeXTexts stays null.
                sizeXValues=mapActivity.markerWidths;
                sizeYValues=mapActivity.markerDepths;

                pointLats=mapActivity.markerLats;
                pointLngs=mapActivity.markerLngs;
                pointHemispheres=mapActivity.markerHemis;
                pointIcons=mapActivity.markerImgs;
                fpNames=mapActivity.fpNames;
                fpLats=mapActivity.fpLats;
                fpLngs=mapActivity.fpLngs;
                pendingName =mapActivity.fpName;
                pendingX=mapActivity.fpX;
                pendingZone=mapActivity.fpNz;
                pendingY=mapActivity.fpY;
                pendingHemi=mapActivity.fpHemi;
                extraNames=mapActivity.fpKeepNames;
                extraLats=mapActivity.fpKeepLats;
                extraLngs=mapActivity.fpKeepLngs;
                extraAzimuths=mapActivity.fpKeepOn;
                extraWidths=mapActivity.fpKeepDov;
                routeLats=mapActivity.routeLats;
                routeLngs=mapActivity.routeLngs;
            }
            // Fire host: its radii come from the host instead of fixed values, and fpLats, fpLngs
            // and the extra lists stay null, so drawInitialMarkers skips those parts.
            if(sourceType==4){
                fireActivity=(MainTrgFire) context;
                screenWidth=fireActivity.screenWidth;
                screenHeight=fireActivity.screenHeight;
                headingUnits=fireActivity.mainDirection;
                circleUnits =fireActivity.azimuthScale;
                maxRangeRadius=fireActivity.defaultX; //Радиус СН ЦУС
                minRangeRadius=fireActivity.defaultY;
                sectorWidth=fireActivity.fpDov;

                zoneMode=fireActivity.mapGrid;

                coordSystem=fireActivity.coordSystem;
                showSectors=fireActivity.showTrgSizes;
                useCustomMarkers =fireActivity.showTrgNumbers;

                pointNames=fireActivity.fireNames;
                pointLabels=fireActivity.fireNumberList;
                pointXTexts=fireActivity.fireXList;
                pointZoneTexts =fireActivity.fireNzList;
                pointYTexts=fireActivity.fireYList;
                pointLats=fireActivity.fireLatitudes;
                pointLngs=fireActivity.fireLongitudes;
                pointHemispheres=fireActivity.fireHemiList;
                pointIcons=fireActivity.fireImgList;
                sizeXTexts=fireActivity.fireFrontList;
                sizeYTexts=fireActivity.fireDepthList;

                gridOffsetX=fireActivity.dX;
                gridOffsetY=fireActivity.dY;
                sourceFlag =1; //не показывать все

                // With showFpRanges false, neither the extra position circles nor their markers
                // are drawn for this host.
                showFpRanges=false;
                pendingName =fireActivity.fpName;
                pendingX=fireActivity.fpXString;
                pendingZone=fireActivity.fpNzString;
                pendingY=fireActivity.fpYString;
                pendingHemi=fireActivity.fpHemiIndex;
                routeLats=fireActivity.frLineLats;
                routeLngs=fireActivity.frLineLngs;
                // The info button is looked up in the fire host's layout and starts hidden;
                // beginTargetSelect makes it visible.
                offAtlasButton=(Button)fireActivity.findViewById(R.id.OffAtlas_WGS);
                offAtlasButton.setVisibility(View.INVISIBLE);

                parseCoordinates();
            }
            // Cleared so that the drawing methods pick the first valid point they meet as the new
            // center.
            centerPoint=null;
            lastSelectedIndex=-1;
            // When either screen side exceeds 1400 px, lines thicken from 4.5 to 6, so circles and
            // sectors go from 2.25 to 3.
            if(screenWidth>1400||screenHeight>1400) {
                strokeWidth = 6f;
            }
        }
        catch(Exception e){
            Log.e("OfflineProxyConstructor", e.toString());
        }
    }
    //Вызов диалога для просмотра плана работы целей по Атласу
    private void openPlanDialog(){
        // Portrait when the fire host's screen is narrower than it is tall; the dialog also gets
        // the screen width and the map view.
        boolean portrait = fireActivity.screenWidth < fireActivity.screenHeight;
        RouteDialog dialog = new RouteDialog(appContext,portrait,fireActivity.screenWidth);
        dialog.attachMap(mapView,mapController);
        dialog.open();
    }
    /**
     * Measures from targetPoint to the current map center and renders the result as HTML in
     * infoText. Depending on targetMode it also copies the offsets or center coordinates into
     * fireActivity.
     */
    private void updateInfoPanel()
    {
        // Returning while the panel is hidden keeps the still-attached map listener from doing
        // work after hideTargetInfo.
        if(infoText==null||infoText.getVisibility()==View.INVISIBLE)return;
        infoUpdating=true;
        try {
            List<LatLng> vertices = new ArrayList<LatLng>(); //Построить полилинию измерения
        vertices.add(new LatLng(targetPoint.getLatitude(),targetPoint.getLongitude()));
            vertices.add(new LatLng(mapView.getMapCenter().getLatitude(),mapView.getMapCenter().getLongitude()));
            // A two-point list, so the length is the great-circle distance in metres between the
            // target and the map center.
            double distance = SphericalUtil.computeLength(vertices);
            double azimuth = SphericalUtil.computeHeading (vertices.get(vertices.size()-2),vertices.get(vertices.size()-1));
            // computeHeading returns -180 to 180 degrees; negative values are shifted into 0 to
            // 360.
            if(azimuth<0)azimuth=360+azimuth;
            // Hundredths of a circle unit: 90° with 60 units gives 1500, shown as "15-00" through
            // on/100 and on%100.
            int on=(int)((azimuth)*circleUnits*100/360);
            double azimuthRad=azimuth/360*2*Math.PI;
            // North component d·cos(az) and east component d·sin(az): 1000 m at 90° gives about 0
            // m north and 1000 m east.
            double dX=distance*Math.cos(azimuthRad);
            double dY=distance*Math.sin(azimuthRad);
            String interData=String.format("<font color='red'>%s:</font><br>",appContext.getResources().getString(R.string.FromTarget))+String.format("<font color='yellow'>D:</font> %d%s,   <font color='yellow'>Az:</font> %02d-%02d", (int)distance, appContext.getResources().getString(R.string.meter),on/100,on%100) + "<br>";
            // The sign picks the N or S label and the magnitude is printed; the east/west part
            // below works the same way.
            if (dX >= 0) {
                interData += String.format("<font color='yellow'>%s:</font>", appContext.getResources().getString(R.string.N)) + "   " + (int) (dX) + appContext.getResources().getString(R.string.meter) + "    ";
            } else {
                interData += String.format("<font color='yellow'>%s:</font>", appContext.getResources().getString(R.string.S)) + "   " + (int) (-1 * dX) + appContext.getResources().getString(R.string.meter) + "    ";
            }
            if (dY >= 0) {
                interData += String.format("<font color='yellow'>%s:</font>", appContext.getResources().getString(R.string.E)) + "   " + (int) (dY) + appContext.getResources().getString(R.string.meter) + "    ";
            } else {
                interData += String.format("<font color='yellow'>%s:</font>", appContext.getResources().getString(R.string.W)) + "   " + (int) (-1 * dY) + appContext.getResources().getString(R.string.meter);
            }
            // With a firing position marker, adds the distance change from targetBaseDistance and
            // a direction text built by MainTrgFire.describeDirection. Example: base 5000 m and
            // now 5120 m shows dD:120.
            if(targetMarker!=null){
                vertices = new ArrayList<LatLng>(); //Построить полилинию изменения
                vertices.add(new LatLng(targetMarker.getPosition().getLatitude(), targetMarker.getPosition().getLongitude()));
                vertices.add(new LatLng(mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude()));
                int change= (int) (SphericalUtil.computeLength (vertices)-targetBaseDistance);
                azimuth = SphericalUtil.computeHeading (vertices.get(vertices.size()-2),vertices.get(vertices.size()-1));
                if(azimuth<0)azimuth=360+azimuth;
                on=(int)((azimuth)*circleUnits*100/360);
                String changeAz=MainTrgFire.describeDirection (appContext,circleUnits,on,targetAzimuth);
                interData+=String.format("<br><font color='red'>%s:</font><br>",appContext.getResources().getString(R.string.Trg_data))+String.format("<font color='yellow'>dD:%d%s, %s</font>", change, appContext.getResources().getString(R.string.meter),changeAz);
            }
            // Modes 3 and 1 write into fireActivity, which is assigned only for source type 4. In
            // mode 3, northSouthSpinner index 0 means north and 1 south; eastWestSpinner 1 means east
            // and 0 west.
            if(targetMode==3){
                if (dX >= 0) {
                    fireActivity.northSouthSpinner.setSelection(0);
                    fireActivity.northSouthEdit.setText(""+(int) (dX));
                } else {
                    fireActivity.northSouthSpinner.setSelection(1);
                    fireActivity.northSouthEdit.setText(""+(int) (-1 * dX));
                }
                if (dY >= 0) {
                    fireActivity.eastWestSpinner.setSelection(1);
                    fireActivity.eastWestEdit.setText(""+(int) (dY));
                } else {
                    fireActivity.eastWestSpinner.setSelection(0);
                    fireActivity.eastWestEdit.setText(""+(int) (-1 * dY));
                }
            }
            // Center coordinates are shown and written into the fire host's burst fields, in CK-42
            // or UTM according to coordSystem.
            if(targetMode==1){
                double dLng=mapView.getMapCenter().getLongitude();
                // Negative longitudes are moved into 0 to 360 before conversion, as in
                // drawCoordGrid and handleTap.
                if(dLng<0)dLng=360D+dLng;
                if(coordSystem==1){
                    Ck42Point points=new Ck42Point(mapView.getMapCenter().getLatitude(),dLng,false,gridOffsetX,gridOffsetY);
                    points.convert();
                    // y%1000000 keeps the low six digits of y, so the zone appears only in its own
                    // field.
                    interData+="<br>"+String.format("X:%07d Y: %02d %06d",points.x,points.zone,points.y%1000000);

                    fireActivity.burstXEdit.setText(String.format("%07d",points.x));
                    fireActivity.burstYEdit.setText(String.format("%06d",points.y%1000000));
                    fireActivity.burstNzEdit.setText(String.format("%02d",points.zone));
                }
                if(coordSystem==2){
                    OtnCorrector utm = new OtnCorrector(mapView.getMapCenter().getLatitude(), dLng);
                        if (utm.toUtm()){
                            // Adding 0.5 before the int cast rounds northing and easting to whole
                            // metres.
                            interData+="<br>"+String.format("N:%07d  E:%06d  %02d%s",(int)(utm.northing+0.5),(int)(utm.easting+0.5),utm.zone,utm.zoneLetter);
                            fireActivity.burstXEdit.setText(String.format("%07d",(int)(utm.northing+0.5)));
                            fireActivity.burstYEdit.setText(String.format("%06d",(int)(utm.easting+0.5)));
                            fireActivity.burstNzEdit.setText(String.format("%02d",utm.zone));
                            fireActivity.burstHemiSpinner.setSelection(utm.hemisphereIndex);
                         }
                }

            }
            //WGS
            interData+="<br>"+String.format("<font color='red'>WGS:</font><br><font color='yellow'>Lat:</font>%06f<br><font color='yellow'>Lng:</font>%06f", mapView.getMapCenter().getLatitude(),mapView.getMapCenter().getLongitude());
            // Any exception above skips this line and leaves the old text; infoUpdating is reset
            // after the catch, so a failed update does not block later ones.
            infoText.setText(Html.fromHtml(interData), TextView.BufferType.SPANNABLE);
        } catch(Exception e){
        }
        infoUpdating=false;
    }

    /**
     * Draws a blue line from point1 toward azimuth, given in circle units, with a length of
     * maxRangeRadius*1.4: 24374 m for 17410. sectorAngle is in degrees, and only values 0..159 add
     * the two yellow edge lines at azimuth ± that angle.
     */
    private void drawAngleSector(int azimuth,GeoPoint point1, float strokeWidth, boolean isMain,int sectorAngle){
        // The main sector is drawn more opaque, 220, than the other positions' sectors, 180.
        int alpha=180;
        if(isMain)alpha=220; // Прозрачность
        LatLng sPoint=new LatLng(point1.getLatitude(),point1.getLongitude());
        // The azimuth in circle units is turned into degrees, so 15 of 60 units is 90°, and the
        // end point lies 1.4 times maxRangeRadius away.
        LatLng ePoint=SphericalUtil.computeOffset(sPoint,maxRangeRadius*1.4f ,(double)azimuth/ circleUnits *360);
        Polyline pl=new Polyline();
        pl.setColor(Color.argb(alpha,0,0,255));
        pl.setWidth(strokeWidth);
        pl.addPoint(point1);
        pl.addPoint(new GeoPoint(ePoint.latitude,ePoint.longitude));
        pl.setOnClickListener(null);
        mapView.getOverlays().add(pl);
        mapView.getOverlayManager().add(pl);
        //Углы сектора
        if(sectorAngle>=0&&sectorAngle<=159) {
            // The edge bearing is wrapped into 0 to 360: 350° plus 30° gives 20°.
            double leftAngle =((double)azimuth / circleUnits*360) +sectorAngle;
            if(leftAngle>=360)leftAngle=leftAngle-360;
            if(leftAngle<0)leftAngle+=360;
            ePoint=SphericalUtil.computeOffset(sPoint,maxRangeRadius*1.4f, leftAngle);
            pl=new Polyline();
            pl.setColor(Color.argb(alpha,255,255,0));
            pl.setWidth(strokeWidth);
            pl.addPoint(point1);
            pl.addPoint(new GeoPoint(ePoint.latitude,ePoint.longitude));
            pl.setOnClickListener(null);
            mapView.getOverlayManager().add(pl);
            // The right edge subtracts the half-angle and wraps the same way: 10° minus 30° gives
            // 340°.
            double rightAngle =(double)azimuth / circleUnits*360 -sectorAngle;
            if(rightAngle>=360)rightAngle=rightAngle-360;
            if(rightAngle<0)rightAngle+=360;
            ePoint=SphericalUtil.computeOffset(sPoint,maxRangeRadius*1.4f, rightAngle);
            pl=new Polyline();
            pl.setColor(Color.argb(alpha,255,255,0));
            pl.setWidth(strokeWidth);
            pl.addPoint(point1);
            pl.addPoint(new GeoPoint(ePoint.latitude,ePoint.longitude));
            pl.setOnClickListener(null);
            mapView.getOverlays().add(pl);
        }
    }
    //нарисовать одну площадку в соответствии с аргументом
    private void drawSectorAt(int i){
        int sectorX=sizeXValues.get(i);
        int sectorY=sizeYValues.get(i);
        // A zero size in either direction means no area, so nothing is drawn.
        if(sectorX==0||sectorY==0)return;
        LatLng startPoint=new LatLng(pointLats.get(i),pointLngs.get(i));
        double hyp=sectorX*sectorX+sectorY*sectorY;
        try{
            // r is half the diagonal, since every corner lies that far from the center. For 300 x
            // 400 m, sqrt(250000) = 500 and r = 250.
            int r=(int)Math.sqrt(hyp)/2;
            // psi is the angle in degrees between the diagonal and the heading: atan(300/400) is
            // about 36.87°.
            double psi=Math.atan((float)sectorX/sectorY)/(2*Math.PI)*360;
            // Corners lie at heading ± psi and at the reverse heading ± psi. For heading 0° they
            // are at about 323°, 37°, 143° and 217°, so the points go round the rectangle and the
            // front is 2·250·sin 36.87° = 300 m across.
            double azimuth=(float)(headingUnits)*360/circleUnits-psi;
            if(azimuth<0)azimuth+=360;
            LatLng corner1=SphericalUtil.computeOffset(startPoint, r,azimuth);
            azimuth=(float)(headingUnits )*360/circleUnits+psi;
            if(azimuth>=360)azimuth=azimuth-360;
            LatLng corner2=SphericalUtil.computeOffset(startPoint, r,azimuth);
            azimuth=(float)((headingUnits -circleUnits/2)*360)/circleUnits -psi;
            if(azimuth<0)azimuth+=360;
            LatLng corner3=SphericalUtil.computeOffset(startPoint, r,azimuth);
            azimuth=(float)((headingUnits -circleUnits/2)*360)/circleUnits+psi;
            if(azimuth>360){azimuth=azimuth-360;}
            else if(azimuth<0){azimuth+=360;}
            LatLng corner4=SphericalUtil.computeOffset(startPoint, r,azimuth);
            Polygon polygon = new Polygon(mapView);
            polygon.setStrokeWidth(strokeWidth*0.75f);
            polygon.setStrokeColor(Color.argb(200, 200, 40, 40));
            polygon.setFillColor(Color.argb(180,240, 240, 240));
            polygon.addPoint(new GeoPoint(corner1.latitude, corner1.longitude));
            polygon.addPoint(new GeoPoint(corner2.latitude, corner2.longitude));
            polygon.addPoint(new GeoPoint(corner3.latitude, corner3.longitude));
            polygon.addPoint(new GeoPoint(corner4.latitude, corner4.longitude));
            polygon.setInfoWindow(null);
            polygon.setOnClickListener(null);
            mapView.getOverlays().add(polygon);
            // Stored by index so the next drawFpMarkers call can remove it from the map.
            if(sectorPolygons!=null)sectorPolygons.put(i, polygon);
        }
        catch(Exception e){
            Log.e("MapBox DrawTrgFG", e.toString());
        }
    }

    /**
     * Rebuilds the KNP markers from the knp lists, removing the previous set first; empty or null
     * names leave the map with no KNP markers.
     */
    private void redrawKnpMarkers() {
        if(knpMarkerList!=null) //Удалить все старые маркеры
        {
            for (Marker marker : knpMarkerList) {
                marker.remove(mapView);
            }
        }
        knpMarkerList=new ArrayList<Marker>(); //Создать массив указателей на маркеры
        if(knpNames==null||knpNames.size()<=0)return;
        for (int i = 0; i < knpNames.size(); i++) {
            // Entries with a zero latitude or longitude count as unset and get no marker.
            if(knpLats.get(i)==0f||knpLngs.get(i)==0f)continue;
            if(centerPoint==null){
                centerPoint=new GeoPoint(knpLats.get(0),knpLngs.get(0));
            }
            Bitmap pointIcon;
            // Larger screens get the larger icon resource, and both sizes are then scaled to 85%.
            if(screenWidth>1300||screenHeight>1300) {
                pointIcon=BitmapFactory.decodeResource(appContext.getResources(), R.drawable.knp_marker2);
            }
            else pointIcon=BitmapFactory.decodeResource(appContext.getResources(), R.drawable.knp_marker);
            if(pointIcon!=null){
                pointIcon=Bitmap.createScaledBitmap(pointIcon, (int) (pointIcon.getWidth() * 0.85), (int) (pointIcon.getHeight() * 0.85), true);
            }
            Marker newMarker= new Marker(mapView);
            newMarker.setIcon(new BitmapDrawable(appContext.getResources(),pointIcon));
            newMarker.setPosition(new GeoPoint(knpLats.get(i),knpLngs.get(i)));
            newMarker.setTitle(knpNames.get(i));
            String auxText="";
            // The snippet follows coordSystem: CK-42 X/Y/zone with altitude, or UTM with
            // hemisphere and altitude; any other value leaves it empty.
            if(coordSystem==1)auxText=String.format("X:%s Y: %s %s  %s:%s ", knpXStrings.get(i),knpYStrings.get(i),knpZStrings.get(i),appContext.getResources().getString(R.string.Alt),knpHeights.get(i));
            if(coordSystem==2)auxText=String.format("UTM N:%s E: %s %s %s  %s:%s ",knpXStrings.get(i),knpYStrings.get(i),knpZStrings.get(i),knpHemis.get(i),appContext.getResources().getString(R.string.Alt),knpHeights.get(i));
            newMarker.setSnippet(auxText);
            newMarker.setAnchor(0.5f,0.5f);
            newMarker.setPanToView(false);
            mapView.getOverlays().add(newMarker);
            knpMarkerList.add(newMarker);
        }
    }
    /**
     * Returns "D:<km>, <DU><hi>-<lo>" for trackPoints, or "" when there are fewer than two
     * points. The distance is shown in kilometres with three decimals: 1534 m shows as D:1.534km.
     */
    String formatTrackDistance(List<LatLng>data){  //Точки находятся в WGS84
        if( trackPoints!=null&& trackPoints.size()>1) {
            // The first track point goes to CK-42 with zero offsets, and GeodesicInverse gets
            // those grid values as both ends of its problem.
            Ck42Point pointE = new Ck42Point(this.  trackPoints.get(0).latitude, this.  trackPoints.get(0).longitude, false, 0, 0);
            pointE.convert();
            GeodesicInverse convergenceSolver = new GeodesicInverse(pointE.x, pointE.zone, pointE.y, pointE.zone);
            convergenceSolver.withConvergence= true;
            convergenceSolver.solve();
            double radToDeg;
            // 180/π turns radians into degrees. convergenceDeg stays 0 when the solve fails, and
            // the azimuth is then used as it is.
            radToDeg = 180d / Math.PI;
            double convergenceDeg = 0D;
            if (convergenceSolver.solved) {
                convergenceDeg = convergenceSolver.convergence * radToDeg;
            }
            double distance = SphericalUtil.computeLength(  trackPoints);
            double Azimuth = SphericalUtil.computeHeading (this.  trackPoints.get(this.  trackPoints.size() - 2), this.  trackPoints.get(this.  trackPoints.size() - 1)) - convergenceDeg;
            if (Azimuth < 0) Azimuth += 360;
            // Example: a corrected azimuth of 45° with 60 units gives 750, shown as "07-50".
            int on = (int) (( Azimuth) *   circleUnits * 100  / 360);
            String taskData = String.format("D:%.3fkm, %s%02d-%02d", ((float) distance) / 1000f, appContext.getResources().getString(R.string.DU), on / 100, on % 100);
            return taskData;
        }
        else return "";
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * A zero latitude or longitude means the position is unset and nothing is drawn. Otherwise it
     * draws the range circles, the sector and a marker rotated to headingUnits, and becomes
     * centerPoint.
     */
    public void setTarget(float lat_l, float lng_l, String name){
        if(lat_l==0F||lng_l==0F)return;
        centerPoint=new GeoPoint(lat_l,lng_l);
        if(maxRangeRadius>0){
            drawRangeCircle(lat_l,lng_l,maxRangeRadius,Color.argb(200, 255, 0, 0),strokeWidth/2,0);
        }
        if(minRangeRadius>0){
            drawRangeCircle(lat_l,lng_l,minRangeRadius,Color.argb(200, 255, 0, 255),strokeWidth/2,0);
        }
        drawAngleSector(headingUnits,new GeoPoint(lat_l,lng_l),strokeWidth/2,true,sectorWidth);
        //Нарисовать ору
        if(targetMarker!=null){
            // Only one firing position marker is kept: the previous one is removed before the new
            // one is added.
            mapView.getOverlays().remove(targetMarker);
        }
        Bitmap pointIcon=BitmapFactory.decodeResource(appContext.getResources(), R.drawable.fp_marker);
        // The icon is scaled to 85% only when both screen sides are under 1000 px.
        if(screenWidth<1000&&screenHeight<1000){
            if(pointIcon!=null) {
                pointIcon = Bitmap.createScaledBitmap(pointIcon, (int) (pointIcon.getWidth() * 0.85), (int) (pointIcon.getHeight() * 0.85), true);
            }
        }
        targetMarker= new Marker(mapView);
        targetMarker.setIcon(new BitmapDrawable(appContext.getResources(),pointIcon));
        targetMarker.setPosition(new GeoPoint(lat_l,lng_l));
        targetMarker.setTitle(name);
        targetMarker.setAnchor(0.5f,0.5f);
        targetMarker.setPanToView(false);
        // headingUnits is turned into degrees (15 of 60 units gives 90°) and negated before it is
        // applied to the marker.
        float rotation=((float) headingUnits /circleUnits) *360;
        rotation=-rotation;
        targetMarker.setRotation(rotation);
        mapView.getOverlays().add(targetMarker);
        mapView.invalidate();
    }
    /**
     * Loads every saved KNP entry: the count is stored under "Keep_KNP", and each field has its
     * own indexed key. Missing keys give empty strings or 0, which redrawKnpMarkers then skips.
     */
    void loadKnpFromPrefs(){
        initKnpLists();
        //Read Preferences
        SharedPreferences sPref = appContext.getSharedPreferences(appContext.getResources().getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
        knpNames.clear();
        knpXStrings.clear();
        knpYStrings.clear();
        knpHeights.clear();
        knpZStrings.clear();
        knpLngs.clear();
        knpLats.clear();
        knpHemis.clear();

        int numberKept=sPref.getInt("Keep_KNP",0);
        for(int i=0;i<numberKept;i++){
            knpNames.add(sPref.getString(String.format("KNP_NAME%d",i),""));
            knpXStrings.add(sPref.getString(String.format("KNP_X%d",i),""));
            knpZStrings.add(sPref.getString(String.format("KNP_Z%d",i),""));
            knpYStrings.add(sPref.getString(String.format("KNP_Y%d",i),""));
            knpHeights.add(sPref.getString(String.format("KNP_H%d",i),""));
            knpLats.add(sPref.getFloat(String.format("Lat_KNP%d",i),0f));
            knpLngs.add(sPref.getFloat(String.format("Lng_KNP%d",i),0f));
            knpHemis.add(sPref.getInt(String.format("KNP_Hemi%d",i),0));
        }
    }
    /**
     * Sets the static folder scanned by listAtlasFiles; it must be set before setAtlasSpinner to
     * get a non-empty list.
     */
    public  void  setAtlasFolder(String s){
        atlasFolder=s;
    }
    /**
     * Replaces the knp list references with new empty lists, so earlier list objects are no longer
     * updated.
     */
    private void initKnpLists(){
        knpNames = new ArrayList<String>();
        knpXStrings = new ArrayList<String>();
        knpYStrings= new ArrayList<String>();
        knpHeights= new ArrayList<String>();
        knpZStrings= new ArrayList<String>();
        knpLngs = new ArrayList<Float>();
        knpLats = new ArrayList<Float>();
        knpHemis= new ArrayList<Integer>();
    }
    /**
     * Draws the firing position from the pending grid values through convertToPoint and setTarget,
     * using the current coordSystem and grid offsets.
     */
    public  void applyPendingTarget(){
        try {
            // pendingZone is passed as the zone and pendingY as the third value. A parse or
            // conversion failure is dropped, and no target is drawn.
            if (pendingName == null || pendingX == null || pendingY == null || pendingZone  == null || pendingZone.isEmpty())
                return; //Сразу выходим
            GeoPoint coordinates=convertToPoint( coordSystem,Integer.parseInt(pendingX),Integer.parseInt(pendingZone),Integer.parseInt(pendingY ),pendingHemi);
            setTarget((float) coordinates.getLatitude(),(float)coordinates.getLongitude(),pendingName );
        } catch (Exception e) {
        }

    }
    /**
     * With a known centerPoint, zooms to 12 and centers there. Otherwise it stores 45, 30 as
     * centerPoint and zooms to 16 without moving the map.
     */
    public void centerOnTarget(){
        if(mapController!=null){
            if(centerPoint!=null) {
                mapController.setZoom(12);
                mapController.setCenter(centerPoint);
            }
            else {
                centerPoint=new GeoPoint(45,30);
                mapController.setZoom(16);
            }
        }
        // Runs even when mapController is null, so mapView must already be set.
        mapView.invalidate();
    }

    //Скрыть блок с информацией оп местоположении метки
    public void hideTargetInfo(){
        infoText.setVisibility(View.INVISIBLE);
        offAtlasButton.setVisibility(View.INVISIBLE);
        targetPoint=null;
        infoUpdating=false;
    }

    /**
     * Starts measuring from (Lt, Lg): it records the distance and azimuth from the firing position
     * marker, centers the map at zoom 17 and attaches the scroll and zoom listener that refreshes
     * the panel.
     */
    public void beginTargetSelect(double Lt,double Lg,int mode){
        if (mapController==null)return;
        targetBaseDistance=0;
        targetAzimuth=-1;
        targetPoint=new GeoPoint(Lt,Lg);
        targetMode=mode;
        if(targetMarker!=null){
            List<LatLng> vertices = new ArrayList<LatLng>(); //Построить полилинию измерения
            vertices.add(new LatLng(targetMarker.getPosition().getLatitude(),targetMarker.getPosition().getLongitude()));
            vertices.add(new LatLng(targetPoint.getLatitude(),targetPoint.getLongitude()));
            targetBaseDistance = SphericalUtil.computeLength (vertices);
            double  azimuth = SphericalUtil.computeHeading (vertices.get(vertices.size()-2),vertices.get(vertices.size()-1));
            if(azimuth<0)azimuth=360+azimuth;
            // Stored in hundredths of a circle unit, the same scale updateInfoPanel uses when it
            // passes both values to describeDirection.
            targetAzimuth=(int)((azimuth)*circleUnits*100/360);
        }
        infoText.setVisibility(View.VISIBLE);
        infoText.setText(appContext.getResources().getString(R.string.OtklRazr));
        mapController.setZoom(17);
        mapController.setCenter(new GeoPoint(Lt,Lg));
        // Each scroll or zoom posts one panel update unless an update is running; onScroll returns
        // true and onZoom false.
        mapView.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent e) {
                if(!infoUpdating)
                    new Handler().post(new Runnable(){
                        @Override
                        public void run()
                        {
                            updateInfoPanel();
                        }
                    });
                return true;
            }
            @Override
            public boolean onZoom(ZoomEvent e) {
                if(!infoUpdating)
                    new Handler().post(new Runnable(){
                        @Override
                        public void run()
                        {
                            updateInfoPanel();
                        }
                    });
                return false;
            }
        });
        // The button opens the plan dialog, which reads fireActivity, so this step needs the type
        // 4 host.
        offAtlasButton.setVisibility(View.VISIBLE);
        offAtlasButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlanDialog();
            }
        });
    }

    /**
     * Keeps only the first saved entry whose name equals fPointName; with no match the lists stay
     * empty and the redraw removes all KNP markers. A null or empty name returns before anything
     * changes.
     */
    public void loadKnpByName(String fPointName){
        if(fPointName==null||fPointName.isEmpty())return;
        initKnpLists();
        SharedPreferences sPref = appContext.getSharedPreferences(appContext.getResources().getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
        int numberKept=sPref.getInt("Keep_KNP",0);
        for(int i=0;i<numberKept;i++){
            String currentName=sPref.getString(String.format("KNP_NAME%d",i),"");
            if(!fPointName.equals(currentName))continue;
            knpNames.add(sPref.getString(String.format("KNP_NAME%d",i),""));
            knpXStrings.add(sPref.getString(String.format("KNP_X%d",i),""));
            knpZStrings.add(sPref.getString(String.format("KNP_Z%d",i),""));
            knpYStrings.add(sPref.getString(String.format("KNP_Y%d",i),""));
            knpHeights.add(sPref.getString(String.format("KNP_H%d",i),""));
            knpLats.add(sPref.getFloat(String.format("Lat_KNP%d",i),0f));
            knpLngs.add(sPref.getFloat(String.format("Lng_KNP%d",i),0f));
            knpHemis.add(sPref.getInt(String.format("KNP_Hemi%d",i),0));
            break;
        }
        redrawKnpMarkers();
    }

    /**
     * Besides the text view, it overwrites coordSystem, which every later conversion and label
     * depends on.
     */
    public void setInfoView(TextView infotext,int cd){
        distanceText =infotext;
        coordSystem=cd;
    }

    /**
     * Turns off network tile fetching, so tiles come only from the loaded archive.
     */
    public  void setMapView(MapView mapview){
        mapView=mapview;
        mapView.setUseDataConnection(false);
    }
    public void redrawRoute(){
        if(routeLats!=null&& routeLats.size()>=2){
            drawRoute();
        }
    }
    /**
     * Parses the size texts again and redraws the point markers; it needs sizeXTexts, which the
     * type 2 host does not set.
     */
    public void refreshAll(){
        parseCoordinates();
        drawFpMarkers(pointNames,atlasNameList,pointLats,pointLngs,markerSize);
    }
    /**
     * Puts a fresh tap overlay at the end of the overlay list; onItemSelected calls this after the
     * other overlays have been added.
     */
    public  void refreshTapOverlay(){
        if(tapOverlay!=null&&mapView!=null)mapView.getOverlays().remove(tapOverlay);
        if(mapView!=null) {
            mapView.getOverlays().add(tapOverlay = new CoordTapOverlay(appContext));
        }
    }
    /**
     * Hides the spinner when there is at most one atlas; otherwise it fills the spinner, selects
     * the loaded atlas and attaches the listener 550 ms later.
     */
    public void setAtlasSpinner(Spinner as){
        this.atlasSpinner=as;
        atlasNames=listAtlasFiles();
        if(atlasNames==null||atlasNames.size()<=1)
            atlasSpinner.setVisibility(View.GONE);
        else{
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(appContext,android.R.layout.simple_spinner_dropdown_item, atlasNames);
            atlasSpinner.setAdapter(spinnerArrayAdapter);
            for(int i=0;i<atlasNames.size();i++){
                if(atlasNames.get(i).equals(selectedAtlasFile)){
                    atlasSpinner.setSelection(i);break;
                }
            }
            new Handler().postDelayed(restoreSpinnerListener, 550);
        }
    }

    /**
     * Drawing order: main position circles, extra position circles, main sector and marker, extra
     * sectors and markers, KNP markers, route, point markers, then the grid around centerPoint.
     * Later overlays lie on top.
     */
    public void drawInitialMarkers(){
        // The main position's circles are drawn only while centerPoint is still unset, which also
        // makes that position the center.
        if (fpLats!=null&&fpLats!=null&&fpLats.size()>0&&fpLats.get(0)!=0F&&fpLngs.get(0)!=0F&& centerPoint==null) {
            centerPoint = new GeoPoint(fpLats.get(0), fpLngs.get(0));
            if (maxRangeRadius > 0)
                drawRangeCircle(fpLats.get(0), fpLngs.get(0), maxRangeRadius, Color.argb(200, 255, 0, 0),strokeWidth/2,0);
            if (minRangeRadius > 0)
                drawRangeCircle(fpLats.get(0), fpLngs.get(0), minRangeRadius, Color.argb(200, 255, 0, 255),strokeWidth/2,0);
        }
        // The extra positions' circles also need the "ShowRangeAllFP" default preference, which is
        // off when missing.
        if(showFpRanges&&PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("ShowRangeAllFP", false)&&extraNames!=null) { //Нарисовать площадки ОП
            for (int i = 0; i < extraNames.size(); i++) {
                if (extraLats.get(i) == 0F || extraLngs.get(i) == 0F) continue;
                if ( centerPoint==null) {
                    centerPoint = new GeoPoint(extraLats.get(i), extraLngs.get(i));
                }
                if(maxRangeRadius>0) {drawRangeCircle(extraLats.get(i),extraLngs.get(i),maxRangeRadius,Color.argb(120, 255, 0, 0),strokeWidth/2, 0);}
                if(minRangeRadius>0) {drawRangeCircle(extraLats.get(i),extraLngs.get(i),minRangeRadius,Color.argb(120, 255, 0, 255),strokeWidth/2, 0);}
            }
        }
        if(fpLats  !=null&&fpLats!=null&&fpLats.size()>0&&fpLats.get(0)!=0F&&fpLngs.get(0)!=0F){
            drawAngleSector(headingUnits,new GeoPoint(fpLats.get(0),fpLngs.get(0)),strokeWidth/2, true,sectorWidth); //Нарисовать место ОП)
           //Иконка задачи
            Bitmap pointIcon=BitmapFactory.decodeResource(appContext.getResources(), R.drawable.fp_marker);
            // Icons are scaled to 85% only when both screen sides are under 1000 px, as in
            // setTarget.
            if(screenWidth<1000&&screenHeight<1000&&pointIcon!=null)pointIcon=Bitmap.createScaledBitmap(pointIcon, (int) (pointIcon.getWidth() * 0.85), (int) (pointIcon.getHeight() * 0.85), true);
            Marker OPmarker = new Marker(mapView);
            OPmarker.setIcon(new BitmapDrawable(appContext.getResources(), pointIcon));
            OPmarker.setPosition(new GeoPoint(fpLats.get(0), fpLngs.get(0)));
            OPmarker.setTitle(pendingName);
            OPmarker.setSnippet("OH:" + headingUnits + "-00");
            OPmarker.setAnchor(0.5f, 0.5f);
            OPmarker.setPanToView(false);
            float Rotation = ((float) headingUnits / circleUnits) * 360;
            OPmarker.setRotation(-Rotation);
            // onMarkerClick() below casts the marker's getRelatedObject() to SectorInfo, so every marker handled by this
            // controller must carry one or null.
            OPmarker.setRelatedObject(new SectorInfo(new LatLng(fpLats.get(0), fpLngs.get(0)), headingUnits,maxRangeRadius, sectorWidth));
            OPmarker.setOnMarkerClickListener(this);
            mapView.getOverlays().add(OPmarker);
        }
        // Extra position markers are drawn whenever showFpRanges is set; their sectors also need
        // the "ShowSectorAllFP" preference, read on each pass.
        if(showFpRanges&&extraNames!=null) { //Нарисовать площадки указанных точек РГ
            for (int i = 0; i < extraNames.size(); i++) {
                if (extraLats.get(i) == 0F || extraLngs.get(i) == 0F) continue;
                if(PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("ShowSectorAllFP", false))
                    drawAngleSector(extraAzimuths.get(i),new GeoPoint(extraLats.get(i),extraLngs.get(i)),strokeWidth/2,false,extraWidths.get(i));
                 //Маркер
                Bitmap pointIcon=BitmapFactory.decodeResource(appContext.getResources(), R.drawable.fp_marker_add);
                if(screenWidth<1000&&screenHeight<1000&&pointIcon!=null)pointIcon=Bitmap.createScaledBitmap(pointIcon, (int) (pointIcon.getWidth() * 0.85), (int) (pointIcon.getHeight() * 0.85), true);
                Marker marker = new Marker(mapView);
                marker.setIcon(new BitmapDrawable(appContext.getResources(), pointIcon));
                marker.setPosition(new GeoPoint(extraLats.get(i), extraLngs.get(i)));
                marker.setTitle(extraNames.get(i));
                marker.setSnippet("OH:" + String.valueOf(extraAzimuths.get(i)) + "-00");
                marker.setAnchor(0.5f, 0.5f);
                marker.setPanToView(false);
                float Rotation = ((float) extraAzimuths.get(i) / circleUnits) * 360;
                marker.setRotation(-Rotation);
                marker.setRelatedObject(new SectorInfo(new LatLng(extraLats.get(i), extraLngs.get(i)), extraAzimuths.get(i),maxRangeRadius, extraWidths.get(i)));
                marker.setOnMarkerClickListener(this);
                mapView.getOverlays().add(marker);
            }
        }
        //Нарисовать точки, добавленные в План работы КНП
        reloadKnpPoints();
        if(routeLats !=null&& routeLats.size()>=2){
            drawRoute();
        }
        drawFpMarkers(pointNames,pointLabels,pointLats,pointLngs,markerSize);
        // The grid covers 20000 m on each side of centerPoint and is skipped while no point has
        // been found.
        if(centerPoint!=null)
            drawCoordGrid(20000,centerPoint,coordSystem,zoneMode);
        mapView.invalidate();
    }
    /**
     * Adds a location overlay that draws the accuracy circle and starts location updates.
     */
    public void openAtlasOverlays() {
        GpsMyLocationProvider gpsLocationProvider = new GpsMyLocationProvider(appContext);
        gpsLocationProvider.setLocationUpdateMinDistance(2F);
        gpsLocationProvider.setLocationUpdateMinTime(2000);
        MyLocationNewOverlay locationOverlay = new MyLocationNewOverlay(mapView);
        locationOverlay.setDrawAccuracyEnabled(true);
        locationOverlay.enableMyLocation();
        mapView.getOverlays().add(locationOverlay);
    }
    //Начертить координатную сетку
    public void drawCoordGrid(int range, GeoPoint point, int coordSystem, int zoneMode) {
        int strokeColor = Color.argb(200, 20, 20, 20);
        int step;
        if (zoneMode==0||zoneMode>2) return;
        else {step=zoneMode*1000;}
        // Lines per direction: range 20000 with a 1000 m step gives 41, and with a 2000 m step
        // gives 21.
        int number =range*2/(step)+1;
        GeoPoint [][] net = new GeoPoint[number][4];
        int cornerX;
        int cornerY; //Данные на крайнюю точку
        int cornerZone; // Переменные разбора линии
        double dLng,Lat;
        //Определить зону точки в пределах 20 километров
        try{
            dLng = point.getLongitude();
            Lat = point.getLatitude();
            if (dLng < 0) dLng = 360D + dLng;
            if (this.coordSystem == 1) {
                Ck42Point pointS = new Ck42Point(Lat, dLng, false,gridOffsetX,gridOffsetY);
                // A convert result other than 1, or a failed UTM conversion, ends the method with
                // no grid drawn.
                if (pointS.convert() == 1) {
                    cornerX=pointS.x;
                    cornerZone=pointS.zone;
                    cornerY=pointS.y;
                } else return;
            }
            else {
                OtnCorrector utm = new OtnCorrector(Lat, dLng);
                if (utm.toUtm()) {
                    cornerX=(int)(utm.northing+0.5);
                    cornerZone=utm.zone;
                    cornerY=(int)(utm.easting+0.5);
                }
                else return;
            }
            // Adding 500 before dividing by 1000 rounds to the nearest kilometre: 5423780 becomes
            // 5424.
            cornerX+=500;
            int sx=cornerX/1000;//Отбросить последние 3 шага
            cornerY+=500;
            int sy=cornerY/1000;
            // For a 2 km grid, odd kilometre values are lowered by one, so lines fall on even
            // kilometres: 5425 becomes 5424.
            if(zoneMode==2){//При шаге в 2 километра отбрасываем еще один
                if ((sx%2)==1) sx--;
                if ((sy%2)==1)sy--;
            }
            // Both starts lie range metres below the rounded value: 5424 km gives 5404000. For y,
            // ((number-1)/2)*step is 20*1000 or 10*2000, both 20000.
            sx=sx*1000-range;// Округленное до шага начало линии сетки /
            sy=sy*1000-((number-1)/2)*step ;
            for (int j=0;j<number;j++){ //Создать массив ломанных линий
                // The second argument is the zone and the third the easting, in the order
                // convertToPoint expects. pendingHemi holds the source's fpHemi value and is
                // passed as the hemisphere. Slots 0 and 1 hold the easting fixed and run x across
                // the span; slots 2 and 3 hold x fixed instead.
                net[j][0]=convertToPoint(coordSystem,sx,cornerZone,sy+j*step,pendingHemi); // Преобразовать линии по x
                net[j][1]=convertToPoint(coordSystem,sx+step*(number-1),cornerZone,sy+j*step,pendingHemi);
                net[j][2]=convertToPoint(coordSystem,sx+j*step,cornerZone,sy,pendingHemi); // Преобразовать линии по y
                net[j][3]=convertToPoint(coordSystem,sx+j*step,cornerZone, sy+step*(number-1),pendingHemi);
            }
            // Each index adds one line with the easting fixed and one with x fixed, so the grid
            // has 2·number polylines.
            for (int i=0; i<number;i++){
                ArrayList<GeoPoint> vertices1= new ArrayList<GeoPoint>();
                vertices1.add(net[i][0]);
                vertices1.add(net[i][1]);
                Polyline gridLine = new Polyline();
                gridLine.setPoints(vertices1);
                gridLine.setColor(strokeColor);
                gridLine.setWidth(1.5f);
                mapView.getOverlayManager().add(gridLine);
                ArrayList<GeoPoint> vertices2= new ArrayList<GeoPoint>();
                vertices2.add(net[i][2]);
                vertices2.add(net[i][3]);
                gridLine = new Polyline();
                gridLine.setPoints(vertices2);
                gridLine.setColor(strokeColor);
                gridLine.setWidth(1.5f);
                mapView.getOverlayManager().add(gridLine);
            }
        }
        catch(Exception e){
            Log.e("OffLineMap Net", e.toString());
        }
    }
    //Построить массив значений пунктов из принятой строки
    public void parseCoordinates() {
        // Rebuilds the numeric size lists from sizeXTexts and sizeYTexts, index for index. Null or
        // empty text becomes 0, which later means no sector and no size text. Non-numeric text
        // throws NumberFormatException. sizeYTexts must be at least as long as sizeXTexts.
        sizeXValues=new ArrayList<Integer>();
        sizeYValues=new ArrayList<Integer>();
        Integer value;
        for (int i=0;i<sizeXTexts.size();i++) {
            if (sizeXTexts.get(i) == null || sizeXTexts.get (i).isEmpty())
                value = 0;
            else {
                value = Integer.parseInt(sizeXTexts.get(i));
            }
            sizeXValues.add(value);
            if (sizeYTexts.get(i) == null || sizeYTexts.get (i).isEmpty())
                value = 0;
            else {
                value = Integer.parseInt(sizeYTexts.get(i));
            }
            sizeYValues.add(value);
        }
    }
    /**
     * Removes every measured segment from the map and starts new empty point and segment lists;
     * the track methods and handleTap need these lists to exist.
     */
    public void clearTrack(){
        //Очистить линию маршрута
        if(trackLines!=null&& !trackLines.isEmpty()) {
            //Delete all route lines
            for (Polyline track : trackLines){
                mapView.getOverlayManager().remove(track);
            }
            trackLines.removeAll(trackLines);
        }
        trackPoints = new ArrayList<LatLng>();
        trackLines = new ArrayList<Polyline>();
    }
    /**
     * Reads mapActivity, so it serves the type 2 host. Track points are always cleared, but while
     * keepLineBox is checked the drawn segments and the distance text stay.
     */
    public void clearTrackAndInfo(){
        if(!trackPoints.isEmpty())trackPoints.removeAll(trackPoints);
        if (!mapActivity.keepLineBox.isChecked() && !trackLines.isEmpty()) {
            for (Polyline track : trackLines){
                mapView.getOverlayManager().remove(track);
            }
            trackLines.removeAll(trackLines);
        }
        if(locationMarker!=null)locationMarker.remove(mapView);
        if(!mapActivity.keepLineBox.isChecked())distanceText.setText("");
    }
    /**
     * Drops the last measured point and the last segment. The distance is then recomputed, and it
     * becomes empty once fewer than two points are left.
     */
    public  void removeLastPoint(){

        if(!trackPoints.isEmpty()){
            trackPoints.remove(trackPoints.size() - 1);
        }
        if(!trackLines.isEmpty()){
            mapView.getOverlayManager().remove(trackLines.get(trackLines.size() - 1));
            trackLines.remove(trackLines.size() - 1);
        }
        if(distanceText!=null)distanceText.setText(formatTrackDistance(trackPoints));
        if(locationMarker!=null)locationMarker.remove(mapView);
    }
    //между точками и координатами WGS
    public GeoPoint convertToPoint(int coordSystem,int gridX,int zoneNumber,int gridY,int hemi) {
        // Turns grid values into a point. coordSystem 1 runs GaussKrugerConverter, then
        // GaussKrugerInverse, using the grid offsets. Any other value goes to OtnCorrector, which
        // gets gridX, gridY, zoneNumber and hemi in that order. A failed UTM conversion returns
        // 0,0, and setTarget treats that as unset.
        GeoPoint geoPoint;
        if (coordSystem == 1) {
            GaussKrugerConverter myCK42 = new GaussKrugerConverter(gridX, zoneNumber, gridY, true,gridOffsetX,gridOffsetY);
            myCK42.convert();
            GaussKrugerInverse myWGS = new GaussKrugerInverse(myCK42.latitude, myCK42.longitude);
            myWGS.convert();
            final float Lat = (float) myWGS.latitude;
            final float lng = (float) myWGS.longitude;
            geoPoint = new GeoPoint(Lat, lng);
        }
        else{
            OtnCorrector pointSX=new OtnCorrector(gridX,gridY,zoneNumber,hemi);
            float Lt=0f, Lg=0f;
            if(pointSX.toLatLng()){
                Lt=(float)(pointSX.latitude);
                Lg=(float)(pointSX.longitude);
            }
            geoPoint = new GeoPoint(Lt, Lg);
        }
        return geoPoint;
    }
    //Построить полигон радиуса h1 вокруг START
    public void drawRangeCircle(float lat,float lng, double h1,int strokeColor,float width,int areaColor){
        Polygon polygon = new Polygon(mapView);
        List<GeoPoint> points = new ArrayList<GeoPoint>();
        for (float i=0;i<360;i++) {
            GeoPoint point = new GeoPoint(lat,lng).destinationPoint(h1,i);
            points.add(point);
        }
        polygon.setPoints(points);
        polygon.setStrokeColor(strokeColor);
        polygon.setStrokeWidth(width);
        // The fill is set only for a non-negative int: callers pass 0, which is fully transparent,
        // while any color with alpha of 128 or more is negative and leaves the fill unset.
        if(areaColor>=0)polygon.setFillColor(areaColor);
        polygon.setInfoWindow(null);
        polygon.setOnClickListener(null);
        mapView.getOverlays().add(polygon);
    }
    //Нарисовать полилинию маршрута
    public void drawRoute(){
        if(routeLine!=null)mapView.getOverlayManager().remove(routeLine);
        routeLine = new Polyline();
        routeLine.setColor(Color.argb(180, 20, 20, 20));
        routeLine.setWidth(strokeWidth);
        routeLine.getOutlinePaint().setStyle(Paint.Style.STROKE);
        routeLine.getOutlinePaint().setPathEffect(new DashPathEffect(new float[]{30,30},1));
        for(int i = 0; i< routeLats.size(); i++){
            routeLine.addPoint(new GeoPoint(routeLats.get(i),routeLngs.get(i)));
        }
        mapView.getOverlays().add(routeLine);
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int which, long id) {
        if (atlasNames!=null&&which<atlasNames.size()) {
            loadAtlas(atlasFolder + "/" + atlasNames.get(which));
            drawInitialMarkers();
            refreshTapOverlay();
            SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(appContext);
            SharedPreferences.Editor edIt = mPref.edit();
            edIt.putString("Atlas", atlasNames.get(which));
            edIt.commit();
        }
    }

    //Загрузить модифицированные маркеры
    public void drawFpMarkers(ArrayList<String> fPoints, ArrayList<String> codes,ArrayList<Float> lats, ArrayList<Float> lngs,int mode)
    {
        // Removes the previous point markers and sector polygons, then adds a marker for each
        // point. sizeXValues, sizeYValues, pointLabels and pointIcons are read with the same
        // index and must be at least as long as fPoints.
        if(markerMap!=null){
            java.util.Iterator<Integer> iterator =markerMap.keySet().iterator();
            while(iterator.hasNext()){
                markerMap.get(iterator.next()).remove(mapView);
            }
        }
        if(sectorPolygons!=null) {
            java.util.Iterator<Integer> iterator =sectorPolygons.keySet().iterator();
            while(iterator.hasNext()){
                mapView.getOverlayManager().remove(sectorPolygons.get(iterator.next()));
            }
        }
        if (fPoints==null||fPoints.isEmpty()||lats==null||lats.isEmpty()||lngs==null||lngs.isEmpty())
            return;
        markerMap= new HashMap<Integer, Marker>();
        sectorPolygons=new HashMap<Integer, Polygon>();
        for(int i=0;i<fPoints.size();i++)
            if(sizeXValues.get(i)>0&&sizeYValues.get(i)>0&&showSectors&&headingUnits<circleUnits&&headingUnits>=0){ //Площадь
                drawSectorAt(i);
            }
        //Имя точки
        for(int i=0;i<fPoints.size();i++){
            // Without an earlier center, the first point becomes centerPoint.
            if(centerPoint==null){
                centerPoint=new GeoPoint(lats.get(i),lngs.get(i));
            }
            String markerCaption = appContext.getResources().getString(R.string.lab_N)+pointLabels.get(i)+"  " + fPoints .get(i);
            String desc;
            // The bubble description is, for example, "300 x 400"; null makes PointBubble hide the
            // description line.
            if(sizeXValues.get(i)>0&&sizeYValues.get(i)>0)desc=sizeXValues.get(i)+" x "+sizeYValues.get(i);
            else desc =null;
            Bitmap bitmap;
            if(!useCustomMarkers) {
                //Загрузить массив иконок
                switch (pointIcons.get(i)) {
                    case 1:
                        bitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.marker1);
                        break;
                    case 2:
                        bitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.marker2);
                        break;
                    case 3:
                        bitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.marker3);
                        break;
                    case 4:
                        bitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.marker4);
                        break;
                    case 5:
                        bitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.marker5);
                        break;
                    case 6:
                        bitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.marker6);
                        break;
                    case 7:
                        bitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.marker7);
                        break;
                    default:
                        bitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.redmarker);
                        if (bitmap != null)
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * .9), (int) (bitmap.getHeight() * .9), true);
                        break;
                }
            }
            else {
                //Уникальные номерные маркеры для всех типов наименований
                IconBitmapFactory factory=new IconBitmapFactory(appContext, pointLabels.get(i), pointIcons.get(i));
                bitmap=factory.createBitmap();
                bitmap=Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.8), (int) (bitmap.getHeight() * 0.8), true);
            }
            Marker marker = new Marker(mapView);
            marker.setIcon(new BitmapDrawable(appContext.getResources(), bitmap));
            marker.setPosition(new GeoPoint(lats.get(i),lngs.get(i)));
            PointBubble bubble=new PointBubble(i,mapView);
            bubble.setTexts(markerCaption,desc);
            marker.setInfoWindow(bubble);
            // Обработчик нажатий на Markers
            marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker1, MapView view) {
                    if(!marker1.getInfoWindow().isOpen()){
                        marker1.showInfoWindow();
                    }
                    return true;
                }
            });
            markerMap.put(i, marker);
            mapView.getOverlays().add(marker);
        }
    }

    //Инфоокно для маркеров точек
     class PointBubble extends MarkerInfoWindow implements View.OnClickListener, View.OnLongClickListener
    {
        /**
         * Grid values for the -1 case, filled by setCoords or setCoordsWithHemi from handleTap.
         */
        int coordX,coordY,coordZone;
        int hemisphere;
        /**
         * Saved in onOpen and put back in onClose, because clicks replace the background with a
         * grey gradient.
         */
        Drawable originalBackground=null; // Закругленный фон

        private String  title, description;
        //Координаты и информация точки
        final int maxWidth=20;
        /**
         * Set to this bubble in onOpen; dismissAction closes it through this field.
         */
        PointBubble activeBubble;
        int pointIndex;
        PointBubble(int pointNumber,MapView mapView){
            super(R.layout.bonuspack_bubble,mapView);
            pointIndex = pointNumber;
            this.description="";
            title="";
        }

        @Override
        public void onOpen(Object o) {
            TextView primaryText=(TextView)mView.findViewById(R.id.bubble_title);
            TextView descText=(TextView)mView.findViewById(R.id.bubble_description);
            primaryText.setOnClickListener(this);
            descText.setOnClickListener(this);
            primaryText.setOnLongClickListener(this);
            descText.setOnLongClickListener(this);
            if (title != null) {
                primaryText.setText(title);
                primaryText.setTypeface(null, Typeface.BOLD);
            }
            if (description != null) {
                descText.setText(description);
            }
            else descText.setVisibility(View.GONE);
            activeBubble=this;
            originalBackground=getView().getBackground();
        }
         /**
          * Sends X, Y (low six digits), NZ and NOT_PLAN_TRG as extras; HS, the hemisphere index,
          * is added only for UTM.
          */
         void openFireWithCoords(){
             Intent intent=new Intent(getAppContext(),MainTrgFire.class);
             intent.putExtra("NOT_PLAN_TRG",true);
             intent.putExtra("X",String.format("%d",coordX));
             intent.putExtra("Y",String.format("%d",coordY %1000000));
             intent.putExtra("NZ",String.format("%d",coordZone));
             if(coordSystem==2){
                 intent.putExtra("HS",hemisphere);
             }
             getAppContext().startActivity(intent);
        }
        @Override // onClicked the Popup Window
        public void onClick(View view) {
            // Click and long click both grey the background and post dismissAction. onClose() puts the
            // saved background back.
            getView().setBackground(getAppContext().getResources().getDrawable(R.drawable.gradient_grey));
            new Handler().post(dismissAction);
        }

        @Override
        public boolean onLongClick(View view) {
            getView().setBackground(getAppContext().getResources().getDrawable(R.drawable.gradient_grey));
            new Handler().post(dismissAction);
            // Returns false, so the long click is not marked as handled.
            return false;
        }

        /**
         * Opens the activity that matches pointIndex, then closes the bubble 20 ms later on a new
         * Handler.
         */
        Runnable dismissAction=new Runnable() {
            @Override
            public void run() {
               if(pointIndex >= 0){ //Открыть активити выбранной точки в ИУ
                   openTrgActivity(pointIndex);
               }
               else if(pointIndex ==-1){
                   openFireWithCoords();
               }

                new Handler().postDelayed(new Runnable() {@Override public void run() {activeBubble.close(); }},20L);
            }
        } ;
        void openTrgActivity(int pointId) {
            Log.e("Open Activity", "Point Id " + pointId);
            Intent intent = new Intent(getAppContext(), MainTrgFire.class);
            // The target is passed by its trimmed label, taken from pointLabels at this bubble's
            // index.
            intent.putExtra("TRG", pointLabels.get(pointId).trim());
            getAppContext().startActivity(intent);
        }
        @Override //Перед гашением
        public void onClose() {
            if (originalBackground != null)
                getView().setBackground(originalBackground);
        }

        void setTexts(String title, String desc){
            this.title=title;
            this.description=desc;
        }
        void setCoords(int x,int y,int zoneNumber){
            this.coordX=x;
            this.coordY=y;
            this.coordZone=zoneNumber;
        }
        void setCoordsWithHemi(int x,int y,int zoneNumber,int hemi ){
            this.coordX=x;
            this.coordY=y;
            this.coordZone=zoneNumber;
            this.hemisphere=hemi;
        }
    }


    /**
     * Draws the grid again around the known center; without a center it does nothing.
     */
    public  void drawCenterGrid(){
        if(centerPoint!=null){
            drawCoordGrid(20000,centerPoint,coordSystem,zoneMode);
        }
    }

    /**
     * Sector data kept on position markers for onMarkerClick: position, azimuth in circle units,
     * radius in metres and half-angle in degrees.
     */
    class  SectorInfo{
        public LatLng point;
        public int   azimuth;
        public int radius;
        public int sectorWidth;
        public  SectorInfo(LatLng p, int a, int radius,int sectorWidth){
            this.point=p;
            azimuth =a;
            this.radius=radius;
            this.sectorWidth=sectorWidth;
        }
    }
    /**
     * Handles taps on position markers: flashes the stored sector if there is one, calls showInfoWindow, and
     * returns true.
     */
    @Override
    public boolean onMarkerClick(Marker marker, MapView view){
        //Нарисовать старую площадку
        SectorInfo info = (SectorInfo)marker.getRelatedObject();
        if (info != null)
            flashSector(info.point,info.radius,info.sectorWidth,info.azimuth);
        marker.showInfoWindow();
        return true;
    }
    /**
     * Shows a pie-shaped sector from point for 2.5 s; a request while one is shown, a zero width
     * or a radius under 10 m draws nothing.
     */
    private void flashSector(LatLng point,int radius,int width,int azimuth){
        if(flashPolygon!=null)return;
        if(width==0||radius<10)return;
        flashPolygon=new  Polygon(mapView);
        flashPolygon.addPoint(new GeoPoint(point.latitude,point.longitude));
        // The arc starts width degrees before the azimuth. With 15 of 60 units (90°) and width 30,
        // it starts at 60°.
        double minAzimuth=(double)azimuth/circleUnits*360 -width;
        if(minAzimuth>=360)minAzimuth-=360;
        if(minAzimuth<0)minAzimuth+=360;
        // width+1 arc points spaced 2° apart cover 2·width degrees: for width 30, 31 points from
        // 60° to 120°.
        int sectionNumber =(width*2)/2+1;
        for(int i=0;i<sectionNumber;i++){
            LatLng arcPoint = SphericalUtil.computeOffset(point,radius,minAzimuth+2*i); // *2 номер шага x 2 градуса
            flashPolygon.addPoint(new GeoPoint(arcPoint.latitude,arcPoint.longitude));
        }
        flashPolygon.setStrokeWidth(strokeWidth*0.75f);
        flashPolygon.setStrokeColor(Color.argb(140, 200, 40, 40));
        flashPolygon.setFillColor(Color.argb(80,240, 240, 240));
        flashPolygon.setInfoWindow(null);
        flashPolygon.setOnClickListener(null);
        mapView.getOverlays().add(flashPolygon);
        // Removal runs on the main looper; clearing flashPolygon there lets the next tap flash
        // again.
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    public void run() {
                        mapView.getOverlayManager().remove(flashPolygon);
                        flashPolygon =null;
                    }
                }, 2500);
}
    /**
     * Returns the names of visible non-directory files ending in .mbtiles in any case. It returns
     * null when the folder is unset, missing or unreadable, and a list of the names found so far
     * if the scan throws.
     */
    public ArrayList<String> listAtlasFiles() {
        ArrayList<String> mbtiles;
        if(atlasFolder==null||atlasFolder.isEmpty())return null;
        else mbtiles = new ArrayList<>();
        try {
            //Вибира всіх наявних каталогів і файлів с расширением Mbtiles
            File f = new File(atlasFolder);
            if (!f.exists()) return null;
            File file[] = f.listFiles();
            if (file==null)return null;
            for (int i=0;i< file.length;i++)
            {
                if (!file[i].isDirectory())
                {
                    if((!file[i].isHidden())&&(file[i].getName().toLowerCase().endsWith(".mbtiles")))
                        mbtiles.add(file[i].getName());
                }
            }
        }
        catch (Exception ew) {
            Log.e("Task Err.",ew.toString());
        }
        return mbtiles;
    }
    /**
     * Moves the map only when both the controller and the view exist; the zoom is not changed.
     */
    public void centerMap(double lat,double lng){

        if(mapController!=null&&mapView!=null){
            mapController.setCenter(new GeoPoint(lat,lng));
            mapView.invalidate();
        }
    }

    public boolean loadAtlas(String path) {
        // The extension is taken after the last dot, in lower case. A missing file returns false
        // before any overlay is added. Every other path with an extension adds the tiles, map and
        // location overlays again and returns true.
        String pCut = path;
        String Ext;
        pCut = pCut.toLowerCase();
        if(!pCut.contains(".")) return false;
        Ext = pCut.substring(pCut.lastIndexOf(".") + 1);
        if (Ext.length() == 0) {return false;}
        // The tile provider is replaced only for a registered extension containing "mbtiles".
        // Otherwise the current provider stays, but the overlays are still added and true is
        // returned.
        if (ArchiveFileFactory.isFileExtensionRegistered(Ext))
            if (Ext.contains("mbtiles")) {
                try {
                    mapView.setUseDataConnection(false);
                    File file = new File(path);
                    if (!file.exists()) {
                        Log.e("OFFLINE","no Archive");
                        return false;
                    }
                    // The provider reads tiles from the single chosen archive file.
                    OfflineTileProvider mbTileProvider=new OfflineTileProvider(new SimpleRegisterReceiver(appContext),new File[]{file});
                    mapView.setTileProvider(mbTileProvider);
                    mapView.invalidate();
                    selectedAtlasFile = file.getName();
                } catch (Exception ex) {
                    Log.e("OFFLINE Err", ex.toString());
                }
            }
        refreshTilesOverlay();
        setupMapOverlays();
        openAtlasOverlays();
        return true;
    }
    public void refreshTilesOverlay(){
        // The previous grid overlay is removed before adding the one from getTilesOverlay(), so the list holds
        // it once.
        if(tilesOverlay!=null&&mapView!=null)
            mapView.getOverlays().remove(tilesOverlay);
        tilesOverlay =mapView.getOverlayManager().getTilesOverlay();
        tilesOverlay.setLoadingBackgroundColor(android.R.color.black);
        tilesOverlay.setLoadingLineColor(Color.argb(255, 20, 200, 0));
        mapView.getOverlays().add(tilesOverlay);
        // These calls act on the same tiles overlay as above, so the loading line ends up in the
        // brighter green.
        mapView.getOverlayManager().getTilesOverlay().setLoadingBackgroundColor(android.R.color.black);
        mapView.getOverlayManager().getTilesOverlay().setLoadingLineColor(Color.argb(255, 0, 255, 0));
    }
    public  void setupMapOverlays(){
        CompassOverlay  compassOverlay = new CompassOverlay(appContext, new InternalCompassOrientationProvider(appContext),mapView);
        compassOverlay.enableCompass();
        mapView.getOverlays().add(compassOverlay);

        MyLocationNewOverlay myLocationOverlay = new MyLocationNewOverlay(mapView);
        myLocationOverlay.enableMyLocation();
        mapView.getOverlays().add(myLocationOverlay);

        DisplayMetrics metrics =appContext.getResources().getDisplayMetrics();
        ScaleBarOverlay scaleBarOverlay = new ScaleBarOverlay(mapView);
        scaleBarOverlay.setCentred(true);
        // The scale bar is centered and placed half the screen width from the left edge, 10 px
        // from the top.
        scaleBarOverlay.setScaleBarOffset(metrics.widthPixels / 2, 10);
        mapView.getOverlays().add(scaleBarOverlay);

        CopyrightOverlay copyrightOverlay = new CopyrightOverlay(appContext);
        mapView.getOverlays().add(copyrightOverlay);

        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        mapController = (MapController) mapView.getController();

        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        mapView.setClickable(true);
    }

    /**
     * Reloads all saved KNP entries and redraws their markers, replacing any filter applied by
     * loadKnpByName.
     */
    public void reloadKnpPoints(){
        loadKnpFromPrefs();
        redrawKnpMarkers();
    }
    static Context getAppContext(){return appContext;}
    /**
     * Sends single taps, double taps and long presses to handleTap, and returns false so other
     * overlays still receive these events.
     */
    class CoordTapOverlay extends Overlay {

        public CoordTapOverlay(Context context) {
            super(context);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e, MapView mapView) {
            handleTap(e);
            return false;
        }

        @Override
        public boolean onLongPress(MotionEvent event, MapView mapView) {
            handleTap(event);
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event, MapView map) {
            handleTap(event);
            return false;
        }

        /**
         * Converts the tap pixel to a map point and closes all open bubbles. It then formats the
         * point in the coordSystem grid, fills the host's edit fields for types 0 and 1, places
         * the tap marker and, for type 2, may extend the measured track.
         */
        void handleTap(MotionEvent e){
            GeoPoint geoPoint = (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
            InfoWindow.closeAllInfoWindowsOn(mapView);
            String nameCoord;
            if(coordSystem==2) nameCoord="UTM";
            else nameCoord="CK-42";
            String coordName = "";
            String Wgs = "";
            String dataMessage = "";
            Ck42Point pointS=null;
            OtnCorrector utm=null;
            double dLng = geoPoint.getLongitude();
            if (dLng < 0) dLng = 360D + dLng;
            if (coordSystem == 1) { //Если СК-42
                pointS = new Ck42Point(geoPoint.getLatitude(), dLng,false,gridOffsetX,gridOffsetY);
                pointS.convert();
                // The grid text has x with seven digits, a two-digit zone and the low six digits
                // of y.
                coordName = String.format("%s X:%07d Y: %02d %06d", nameCoord, pointS.x, pointS.zone,pointS.y%1000000);
                Wgs=String.format("%s:%06f   %s:%06f",getAppContext().getResources().getString(R.string.Lat) ,pointS.latitude , getAppContext().getResources().getString(R.string.Lng) ,pointS.longitude);
                dataMessage =  String.format("%s  X:%07d Y: %02d %06d", nameCoord, pointS.x, pointS.zone, pointS.y%1000000) + System.getProperty("line.separator") + String.format("%s:%06f   %s:%06f", getAppContext().getResources().getString(R.string.Lat), pointS.latitude, getAppContext().getResources().getString(R.string.Lng), pointS.longitude);
                if(sourceType==0){//Инициализации точки в плане работ целей
                    trgActivity.resetErrorColors();
                    trgActivity.xEdit.setText(String.format("%07d", pointS.x));
                    trgActivity.nzEdit.setText(String.format("%02d", pointS.zone));
                    trgActivity.yEdit.setText(String.format("%06d", pointS.y%1000000));
                }
                // The KNP host gets the same values in both its KNP and line fields before
                // setTextRed is called.
                if(sourceType==1) { // В план работы целей КНП
                    knpActivity.knpXEdit.setText(String.format("%07d", pointS.x));
                    knpActivity.knpNzEdit.setText(String.format("%02d", pointS.zone));
                    knpActivity.knpYEdit.setText(String.format("%06d", pointS.y%1000000));
                    knpActivity.flXEdit.setText(String.format("%07d", pointS.x));
                    knpActivity.flNzEdit.setText(String.format("%02d", pointS.zone));
                    knpActivity.flYEdit.setText(String.format("%06d", pointS.y%1000000));
                    knpActivity.setTextRed();
                }
            }
            if(coordSystem==2){
                utm = new OtnCorrector(geoPoint.getLatitude(), dLng);
                if (utm.toUtm()) {
                    coordName = String.format("UTM  N:%07d  E:%06d  %02d%s", (int) (utm.northing + 0.5), (int) (utm.easting + 0.5), utm.zone, utm.zoneLetter);
                    Wgs=String.format("%s:%06f   %s:%06f",getAppContext().getResources().getString(R.string.Lat) ,geoPoint.getLatitude() , getAppContext().getResources().getString(R.string.Lng) ,geoPoint.getLongitude() );
                    dataMessage  = String.format("UTM  N:%07d  E:%06d  %02d%s", (int) (utm.northing + 0.5), (int) (utm.easting + 0.5), utm.zone, utm.zoneLetter)  + System.getProperty("line.separator") + String.format("%s:%06f   %s:%06f",getAppContext().getResources().getString(R.string.Lat) ,geoPoint.getLatitude() , getAppContext().getResources().getString(R.string.Lng) ,geoPoint.getLongitude());
                    if(sourceType==0){
                        trgActivity.resetErrorColors();
                        // The host fields get the truncated northing and easting, while the
                        // displayed texts round by adding 0.5.
                        trgActivity.xEdit.setText(String.format("%07d", (int) (utm.northing )));
                        trgActivity.nzEdit.setText(String.format("%02d", utm.zone));
                        trgActivity.yEdit.setText(String.format("%06d", (int) (utm.easting )));
                        trgActivity.hemiSpinner.setSelection(utm.hemisphereIndex);
                        trgActivity.resetErrorColors();
                    }
                    if(sourceType==1){
                        knpActivity.setTextRed();
                        knpActivity.knpXEdit.setText(String.format("%07d", (int) (utm.northing)));
                        knpActivity.knpNzEdit.setText(String.format("%02d", utm.zone));
                        knpActivity.knpYEdit.setText(String.format("%06d", (int) (utm.easting)));
                        knpActivity.knpHemiSpinner.setSelection(utm.hemisphereIndex);
                        knpActivity.flXEdit.setText(String.format("%07d", (int) (utm.northing)));
                        knpActivity.flNzEdit.setText(String.format("%02d", utm.zone));
                        knpActivity.flYEdit.setText(String.format("%06d", (int) (utm.easting)));
                        knpActivity.flHemiSpinner.setSelection(utm.hemisphereIndex);
                    }
                }
            }
            // Only one tap marker exists at a time; the previous one is removed first.
            if(locationMarker!=null)locationMarker.remove(mapView);
            //Загрузить из ресурса маркер
            final  Bitmap bitmap0 = BitmapFactory.decodeResource(getAppContext().getResources(), R.drawable.curr_place);
            Bitmap bitmap;
            // The type 2 host gets the tap icon enlarged to 120%.
            if(bitmap0!=null&&sourceType==2)bitmap=Bitmap.createScaledBitmap(bitmap0, (int) (bitmap0.getWidth() * 1.2), (int) (bitmap0.getHeight() * 1.2), true);
            else bitmap=bitmap0;
            locationMarker = new Marker(mapView);
            locationMarker .setIcon(new BitmapDrawable(getAppContext().getResources(), bitmap));
            locationMarker .setPosition(geoPoint);
            locationMarker.setPanToView(false);
            // For type 2 the tap marker gets a PointBubble with index -1, so clicking the bubble
            // opens MainTrgFire with these coordinates.
            if(sourceType==2){
                PointBubble bubble=new PointBubble(-1,mapView);
                bubble.setTexts(coordName,Wgs);
                // The CK-42 y is cut to its low six digits, and the zone goes into the third slot,
                // which openFireWithCoords sends as "NZ".
                if(coordSystem==1&&pointS!=null)bubble.setCoords(pointS.x,pointS.y%1000000, pointS.zone);
                if(coordSystem==2&&utm!=null)bubble.setCoordsWithHemi((int)(utm.northing+0.5),(int)(utm.easting+0.5),utm.zone,utm.hemisphereIndex);
                locationMarker.setInfoWindow(bubble);
                locationMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker1, MapView view) {
                        if(!marker1.getInfoWindow().isOpen()){
                            marker1.showInfoWindow();
                        }
                        return true;
                    }
                });
            }
            else{
                // Other hosts use the marker's standard title and snippet with the grid and WGS
                // texts.
                locationMarker .setTitle(coordName);
                locationMarker .setSnippet(Wgs);
            }
            mapView.getOverlays().add(locationMarker);
            // Each tap adds a track point. From the second point on, a segment joins the previous
            // point to this one, and the shown text becomes the track distance and azimuth.
            if (sourceType==2 && mapActivity.onDistBox.isChecked()) { //Нарисовать линию на карте
                trackPoints.add(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()));
                if (trackPoints.size() > 1) {
                    dataMessage = formatTrackDistance(trackPoints);
                    GeoPoint st = new GeoPoint(trackPoints.get(trackPoints.size() - 2).latitude, trackPoints.get(trackPoints.size() - 2).longitude);
                    Polyline trackSegment = new Polyline();
                    trackSegment.addPoint(st);
                    trackSegment.addPoint(geoPoint);
                    trackSegment.setColor(trackColor);
                    trackSegment.setWidth(strokeWidth);
                    mapView.getOverlayManager().add(trackSegment);
                    mapView.invalidate();
                    trackLines.add(trackSegment);
                }
            }
            // Shows the tap's coordinate text or, while measuring, the track text; it is skipped
            // when no view was given.
            if(distanceText!=null)distanceText.setText(dataMessage );
            }
    }
}
