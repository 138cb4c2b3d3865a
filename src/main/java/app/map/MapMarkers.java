/*
 * Draws points from parallel lists on a GoogleMap, with optional size rectangles, a range overlay
 * for one target, a kilometre grid, a track line and a tapped-position marker with grid
 * coordinates. Lists, track and target must be set before onMapReady, which loads preferences,
 * wires views and listeners, then runs redrawOverlays: addMarker per point, then redrawTarget.
 * Overlays are kept in maps keyed by title for later removal, and circleDivisions converts sector
 * numbers to degrees. With the distance checkbox on, camera moves refresh a distance and azimuth
 * readout in the host's views.
 */
package app.map;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import caltaro.anote.MainTrgFire;

import app.adapter.Ck42Point;
import app.adapter.GaussKrugerInverse;
import app.adapter.IconBitmapFactory;
import app.adapter.GaussKrugerConverter;
import app.adapter.OtnCorrector;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import trbw.note152.R;

/**
 * One instance is the listener for map clicks, long clicks, info-window clicks and camera moves.
 * onMapReady registers it with the map, and initViews registers it as the click listener of the
 * distance checkbox.
 */
public class MapMarkers implements
        View.OnTouchListener,
        GoogleMap.OnMapClickListener,
        View.OnClickListener,
        GoogleMap.OnMapLongClickListener,
        OnMapReadyCallback,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraMoveListener{


    /**
     * offsetX and offsetY come from the "dX" and "dY" preferences and are passed to every
     * Ck42Point and GaussKrugerConverter built here, so they shift both the displayed coordinates
     * and the grid.
     */
    public int offsetY=0;
    Context context;
    public GoogleMap map;
    /**
     * Only mode 4 is tested. With it, the context is cast to MainTrgFire and the host's views and
     * lists are used; in other modes host stays null.
     */
    int mode;
    MainTrgFire host;
    /**
     * Holds the single tapped-position marker, which showCurrentPosition removes and replaces on
     * each tap.
     */
    Marker currentMarker;

    Marker rangeMarker;
    /**
     * Counts points with both coordinates nonzero. redrawOverlays resets it to 0 before counting;
     * addAllMarkers adds to the current value.
     */
    int markerCount=0;
    /**
     * The first point with both coordinates nonzero; onMapReady centres the camera and the grid on
     * it, and it is set only while still null.
     */
    LatLng firstPoint=null;
    LatLng defaultCenter;
    float defaultZoom;
    /**
     * These lists are read by the same index: titles.size() drives the loops, so every other list
     * must be at least as long as titles.
     */
    public ArrayList<String> titles;
    public ArrayList<String> secondaryLabels;
    public ArrayList<Float> latitudes;
    public ArrayList<Float> longitudes;
    public ArrayList<String> sizesX,sizesY;

    public ArrayList<String> pointXTexts;
    public ArrayList<String> pointZoneTexts;
    public ArrayList<String> pointYTexts;
    public ArrayList<Integer> pointHemispheres;
    public ArrayList<Integer> markerTypes;

    public CheckBox distCheckBox;
    public int offsetX=0;
    ImageView locationIcon;
    TextView dataText, infoText;
    /**
     * Distance readouts are measured from this point; it is null while the distance checkbox is
     * off.
     */
    LatLng referencePoint;
    /**
     * True while updateDistanceInfo runs, so onCameraMove posts no further update during that
     * time.
     */
    boolean updating = false;
    ArrayList<Float> trackLat,trackLon;

    /**
     * Marker maps use the trimmed title as key. The polygon, line and circle maps use the title,
     * the title plus a suffix, or the title plus "Dmax"/"Dmin", so overlays can be removed later
     * by entry.
     */
    private HashMap<String, Marker> trgMarkers;
    private HashMap<String, Marker> fpMarkers;
    private HashMap<String, Marker> knpMarkers;
    private HashMap<String, Polygon> circles;
    private HashMap<String, Polyline> lines;
    private HashMap<String, Circle > ranges;
    int gridType;
    int mapType;
    /**
     * Number of units in a full circle, 60 or 64, set by loadPreferences.
     */
    int circleDivisions;
    /**
     * Sector number in circleDivisions units; for example 32 of 64 is 180 degrees. It turns size
     * rectangles, the range lines and the type 1 and 3 marker icons.
     */
    int sectorIndex;
    int coordSystem;
    /**
     * Added directly in degrees to the sector direction in drawRangeLines, unlike sectorIndex.
     */
    int sectorHalfWidth;
    boolean showTargetNumbers=false,showTargetSize;
    int maxRange;
    int minRange;
    String targetName ;

    double targetLat, targetLon;
    int markerStyle;

    /**
     * Hides the info window of the current tapped-position marker, if there is one.
     */
    Runnable pendingClear = new Runnable() {
        @Override
        public void run() {
            if (currentMarker != null){
                currentMarker.hideInfoWindow();
            }
        }
    };

    /**
     * Creates the overlay maps here, so the later null checks on them pass from the start.
     */
    public MapMarkers(Context cntxt, int m){
        mode=m;
        context=cntxt;
        defaultCenter= new LatLng(55,38);
        defaultZoom = 5f;
        referencePoint=null;
        // The cast assumes that in mode 4 the context is a MainTrgFire; any other context throws
        // ClassCastException here.
        if (mode == 4) {
            host = (MainTrgFire) cntxt;
        }

        trgMarkers = new HashMap<String, Marker>();
        fpMarkers = new HashMap<String, Marker>();
        knpMarkers = new HashMap<String, Marker>();
        circles = new HashMap<String, Polygon>();
        lines = new HashMap<String, Polyline>();
        ranges = new HashMap<String, Circle>();
    }

    /**
     * Adds a type 0 marker for each point with both coordinates nonzero and records firstPoint,
     * without the track, target or counter reset that redrawOverlays does.
     */
    public void addAllMarkers(){

        for (int arrayIter=0;arrayIter<titles.size();arrayIter++)
        {
            // A latitude or longitude of exactly 0 marks the point as unset, so it gets no marker
            // and cannot become firstPoint.
            if ((latitudes.get(arrayIter)!=0)&&(longitudes.get(arrayIter)!=0)){
                markerCount++;
                if (firstPoint==null) {
                    firstPoint = new LatLng(latitudes.get(arrayIter),
                            longitudes.get(arrayIter));
                }
                addMarker(new LatLng(latitudes.get(arrayIter),
                                longitudes.get(arrayIter)),
                        titles.get(arrayIter),
                        secondaryLabels.get(arrayIter),
                        0,
                        arrayIter);
            }
        }

    }

    /**
     * Changes only overlays drawn afterwards; markers and sectors already on the map keep their
     * old direction.
     */
    public void setHeading(int sectorIndex){
        this.sectorIndex=sectorIndex;
    }

    /**
     * In mode 4 this hides two host buttons, shows the distance checkbox with this object as its
     * listener, and looks up the views that showCurrentPosition and updateDistanceInfo write to.
     * In other modes those views stay null.
     */
    private void initViews(){
        if (mode==4) {
            ((ImageButton) host.findViewById(R.id.GoogleMapBtDelete)).setVisibility(View.INVISIBLE);
            ((CheckBox) host.findViewById(R.id.GoogleMap_KeepLine)).setVisibility(View.INVISIBLE);
            distCheckBox = (CheckBox) host.findViewById(R.id.OnDistGoogle);
            distCheckBox.setOnClickListener(this);
            distCheckBox.setVisibility(View.VISIBLE);
            distCheckBox.setText(context.getResources().getString(R.string.OtklRazr));
            distCheckBox.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/libertine_it.ttf"));
            infoText = (TextView) host.findViewById(R.id.map_lab);
            locationIcon = (ImageView) host.findViewById(R.id.GoogleMap_TrgLoc);
            dataText = (TextView) host.findViewById(R.id.GoogleMap_CurrData);
        }
    }

    /**
     * Draws a dX by dY metre rectangle centred on point, with its dY side along the sectorIndex
     * direction. Its four corners lie at half the diagonal from the centre, at bearings of plus
     * and minus angle around the direction and around the opposite direction. For dX=50 and dY=30,
     * angle=atan(50/30)=59.04 degrees, and the side across the direction is 2*29*sin(59.04), about
     * 50 m.
     */
    private void drawSector(String title, int dX, int dY, LatLng point){
        // A zero side skips the rectangle, so no polygon is stored for this title.
        if (dX==0||dY==0) return;
        try {
            double fi1a, fi2a, fi3a, fi4a, angle;

            // Integer maths: sqrt(50*50+30*30)=58.31 becomes 58, and 58/2 gives dF=29 metres.
            int dF = (int) (Math.sqrt(dX * dX + dY * dY)) / 2;
            angle = Math.atan((float) dX / (float) dY) / (2 * Math.PI) * 360;
            // The first two angles sit at ±angle around sectorIndex/circleDivisions of a full circle.
            // With sector 16 of 64 that is 90, giving 30.96 and 149.04.
            fi1a = (float) sectorIndex * (360) / circleDivisions - angle;
            if (fi1a < 0) fi1a += 360;
            LatLng pointA = SphericalUtil.computeOffset(point, dF, fi1a);
            fi2a = (float) sectorIndex * (360) / circleDivisions + angle;
            if (fi2a >= 360) fi2a -= 360;
            LatLng pointB = SphericalUtil.computeOffset(point, dF, fi2a);
            // Taking circleDivisions/2 units off the sector turns it half a circle. With 16 of 64 this
            // is -90, so fi3a = -149.04 + 360 = 210.96 and fi4a = -30.96 + 360 = 329.04.
            fi3a = (float) ((sectorIndex-circleDivisions/2) * 360) / circleDivisions - angle;
            if (fi3a < 0) fi3a += 360;
            LatLng pointC = SphericalUtil.computeOffset(point, dF, fi3a);
            fi4a = (float) ((sectorIndex-circleDivisions/2) * 360) / circleDivisions + angle;
            if (fi4a > 360) fi4a -= 360;
            else if (fi4a < 0) fi4a += 360;
            LatLng pointD = SphericalUtil.computeOffset(point, dF, fi4a);
            // mapType 1 or 2 gets a lighter fill (alpha 64) than other map types (alpha 100).
            if (mapType==1||mapType==2) {
                circles.put(title,
                        map.addPolygon(new PolygonOptions()
                                .add(pointA, pointB, pointC, pointD, pointA)
                                .strokeColor(Color.WHITE)
                                .strokeWidth(2)
                                .fillColor(Color.argb(64, 220, 220, 220))));
            }else {
                circles.put(title,
                        map.addPolygon(new PolygonOptions()
                                .add(pointA, pointB, pointC, pointD, pointA)
                                .strokeColor(Color.WHITE)
                                .strokeWidth(2)
                                .fillColor(Color.argb(100, 220, 220, 220))));
            }
        }catch (Exception e){
            // Any failure while computing or adding the polygon appears as a short toast, and
            // nothing is stored for the title.
            Toast.makeText(context.getApplicationContext(), e.toString() ,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws three lines from point, each 1.4 times rng metres long: a blue one along the sector
     * direction and yellow ones at halfWidth degrees either side. For sector 16 of 64, halfWidth
     * 30 and rng 10000, the lines run 14000 m at 90, 120 and 60 degrees.
     */
    public void drawRangeLines(String title, GoogleMap googleMap, int unitsPerCircle, int rng, int halfWidth, int sector, LatLng point, float strokeWeight, boolean odd){
        // odd=false draws fainter lines (alpha 120 instead of 200) at 90 percent of strokeWeight;
        // the only call shown passes true.
        int lineAlpha=200;
        if (!odd){
            lineAlpha=120;
            strokeWeight=(float)(strokeWeight*0.9);
        }
        // Double division keeps the fraction: sector 16 of unitsPerCircle 64 gives 90.
        double sectorAngle=(double)sector / unitsPerCircle * 360;
        LatLng pointOn = SphericalUtil.computeOffset(point, 1.4f*rng, sectorAngle);
        Polyline lineOn = googleMap.addPolyline(new PolylineOptions()
                .add(point, pointOn)
                .width(strokeWeight)
                .color(Color.argb(lineAlpha, 0, 0, 255)));
        // The keys are title plus "on", "rightline" or "leftline". A second call with the same
        // title replaces the stored entry, and redrawTarget removes the stored lines.
        lines.put(title + "on", lineOn);

        // A single wrap keeps the angle in [0,360) only while halfWidth stays within ±360.
        double angle=sectorAngle+halfWidth;
        if (angle>=360) angle=angle-360;
        if (angle<0) angle+=360;
        LatLng pointR = SphericalUtil.computeOffset(point, 1.4f*rng, angle);
        Polyline lineR = googleMap.addPolyline(new PolylineOptions()
                .add(point, pointR)
                .width(strokeWeight)
                .color(Color.argb(lineAlpha,255, 255, 0)));
        lines.put(title + "rightline", lineR);

        angle=sectorAngle-halfWidth;
        if (angle>=360) angle=angle-360;
        if (angle<0) angle+=360;
        LatLng pointL = SphericalUtil.computeOffset(point, 1.4f*rng, angle);
        Polyline lineL = googleMap.addPolyline(new PolylineOptions()
                .add(point, pointL)
                .width(strokeWeight)
                .color(Color.argb(lineAlpha,255, 255, 0)));
        lines.put(title + "leftline", lineL);
    }

    /**
     * markerType picks the drawing: 0 is a list point, read from the lists at index, 1 is the
     * target with range circles and lines, 2 and 3 use their own icons, and 3 can also get range
     * circles. For types 1 to 3 index is not read.
     */
    private void addMarker(LatLng point, String title, String description, int markerType, int index){
        float weight;
        // Lines and circles are drawn 3 px wide when the host screen has a side over 1300 px and 2
        // px otherwise; the mode check keeps the cast from running on other contexts.
        if (mode==4&&(((MainTrgFire)context).screenWidth>1300||((MainTrgFire)context).screenHeight>1300)) {
            weight=3.0f;
        }else weight=2.0f;

        MarkerOptions marker = new MarkerOptions();
        marker.position(point);
        marker.title(title);
        if (markerType==0){
            // The snippet shows the description followed by the two sizes, for example "Name
            // 50x30", only when both size strings are non-empty; only then can a rectangle be
            // drawn.
            if (!sizesX.get(index).isEmpty() && !sizesY.get(index).isEmpty()){
                marker.snippet(description + "  " + sizesX.get(index) + "x" + sizesY.get(index));
                // The sector is drawn only when sectorIndex lies in [0, circleDivisions).
                if (showTargetSize && sectorIndex<circleDivisions && sectorIndex>=0) {
                    drawSector(title,
                            Integer.parseInt(sizesX.get(index)),
                            Integer.parseInt(sizesY.get(index)),
                            point);
                }
            } else{
                marker.snippet(description);
            }
            if (!showTargetNumbers) marker.alpha(0.45f);
        }else{
            marker.snippet(description);
        }

        if (markerType==0) {
            if (showTargetNumbers) {
                // With numbers shown, the icon is drawn from the title and its type and scaled to
                // 60 percent, for example 100x50 to 60x30 px; if no bitmap is made, the marker1
                // drawable is used.
                IconBitmapFactory iconFactory = new IconBitmapFactory(context, titles.get(index), markerTypes.get(index));
                Bitmap bBmp = iconFactory.createBitmap();
                if (bBmp != null) {
                    marker.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bBmp,(int)(bBmp.getWidth() * 0.6),(int)(bBmp.getHeight() * 0.6), true)));
                } else {
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker1));
                }
            }else {
                // Type values 1 to 7 pick the matching drawable, and any other value gets
                // redmarker; these icons are drawn at alpha 0.75.
                switch (markerTypes.get(index)) {
                    case 1:
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker1));
                        break;
                    case 2:
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker2));
                        break;
                    case 3:
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker3));
                        break;
                    case 4:
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker4));
                        break;
                    case 5:
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker5));
                        break;
                    case 6:
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker6));
                        break;
                    case 7:
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker7));
                        break;
                    default:
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.redmarker));
                }
                marker.alpha(0.75f);
            }
            try {
                Marker xMarker = map.addMarker(marker);
                // Only the first marker for a trimmed title is recorded. A later point with the
                // same title is still drawn, but clearMarkers cannot reach it through the map.
                if (trgMarkers!=null && !trgMarkers.containsKey(title.trim())) {
                    trgMarkers.put(title.trim(), xMarker);
                }
            } catch (Exception e) {
                Log.e("add Marker Tag",e.toString());
            }
        }

        if (markerType==1){
            // The icon turns with the sector: 16 of 64 gives (int)(0.25*360)=90 degrees.
            marker.rotation((int)((float)sectorIndex/circleDivisions*360));
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.fp_marker));

            // Circle radius is in metres, so maxRange 10000 draws a 10 km ring; the inner minRange
            // ring is added only when minRange is positive.
            Circle circle = map.addCircle(new CircleOptions()
                    .center(new LatLng(point.latitude,
                            point.longitude))
                    .radius(maxRange)
                    .strokeColor(Color.argb(200, 255, 0, 0))
                    .strokeWidth(weight));
            ranges.put(title + "Dmax", circle);
            if (minRange>0) {
                circle = map.addCircle(new CircleOptions()
                        .center(new LatLng(point.latitude,
                                point.longitude))
                        .radius(minRange)
                        .strokeColor(Color.argb(200, 255, 0, 255))
                        .strokeWidth(weight));
                ranges.put(title + "Dmin", circle);
            }
            // The range lines use maxRange as length, so they run 1.4 times past the outer ring.
            drawRangeLines(title, map, circleDivisions, maxRange, sectorHalfWidth, sectorIndex, point, weight,true);
            // rangeMarker keeps only the latest type 1 result. redrawTarget calls remove() on it before
            // adding the next one.
            rangeMarker = map.addMarker(marker);
        }

        // A type 2 marker gets the knp icon and is stored only under a trimmed title not yet in
        // knpMarkers.
        if (markerType==2){
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.knp_marker));
            Marker xMarker = map.addMarker(marker);
            if (knpMarkers!=null && !knpMarkers.containsKey(title.trim())) {
                knpMarkers.put(title.trim(), xMarker);
            }
        }
        if (markerType==3){
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.fp_marker_add));
            // Range rings for type 3 markers appear only when the ShowRangeAllFP preference is on,
            // and they are fainter and 2 px wide. They share the "Dmax"/"Dmin" keys with the type
            // 1 rings, so the same title replaces the stored entry.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean showAll= preferences.getBoolean("ShowRangeAllFP",false);
            if (showAll) {
                Circle circle = map.addCircle(new CircleOptions()
                        .center(new LatLng(point.latitude,
                                point.longitude))
                        .radius(maxRange)
                        .strokeColor(Color.argb(120, 255, 0, 0))
                        .strokeWidth(2));
                ranges.put(title + "Dmax", circle);
                if (minRange > 0) {
                    circle = map.addCircle(new CircleOptions()
                            .center(new LatLng(point.latitude,
                                    point.longitude))
                            .radius(minRange)
                            .strokeColor(Color.argb(120, 255, 0, 255))
                            .strokeWidth(2));
                    ranges.put(title + "Dmin", circle);
                }
            }
            marker.rotation((int)((float)sectorIndex/circleDivisions*360));
            Marker xMarker = map.addMarker(marker);
            if (fpMarkers!=null && !fpMarkers.containsKey(title.trim())) {
                fpMarkers.put(title.trim(), xMarker);
            }
        }

    }
    /**
     * Draws a square grid of 1 km (gridType 1) or 2 km (gridType 2) cells, 2*range metres wide,
     * around cPoint. cPoint is converted to grid X and Y, rounded onto a grid line, and each
     * line's two ends are converted back with convertPoint. The sector parameter is not read.
     */
    private void drawGrid(int sector, int range, LatLng cPoint, int coordSystem, int gridType, int mapType, GoogleMap googleMap){
        String xX = "", xY = "", xZone = "";
        // For systems 0 and 1 negative longitudes are moved into 0..360 before conversion, and the
        // boolean passed to Ck42Point is true for system 0 and false for system 1.
        if (coordSystem < 2) {
            double lng = cPoint.longitude;
            if (lng < 0) lng += 360;
            Ck42Point table;
            if (coordSystem==1) {
                table = new Ck42Point(cPoint.latitude, lng, false, offsetX,offsetY);
            }else{
                table = new Ck42Point(cPoint.latitude, lng, true, offsetX,offsetY);
            }
            table.convert();
            // X is zero-padded to seven digits and only the last six digits of y are kept, for
            // example y=7412345 gives "412345".
            xX = String.format("%07d", table.x);
            xY = String.format("%06d", table.y % 1000000);
            xZone = "" + table.zone;
        }
        int zoneIndex = 0;
        // This test reads the field coordSystem, not the parameter. zoneIndex stays 0 unless toUtm
        // succeeds, and on failure the strings keep their earlier values.
        if (this.coordSystem == 2){
            OtnCorrector otn = new OtnCorrector(cPoint.latitude, cPoint.longitude);
            if (otn.toUtm()) {
                xX = String.format("%07d", (int)(otn.northing+0.5));
                xY = String.format("%06d", (int)(otn.easting+0.5) % 1000000);
                xZone = "" + otn.zone;
                zoneIndex = otn.hemisphereIndex;
            }
        }
        // Only gridType 1 and 2 draw a grid; 0 and larger values draw nothing.
        if (gridType!=0&&gridType<=2) {
            int step = gridType * 1000;
            // With range 20000: gridType 1 gives step 1000 and 40 cells, 41 lines each way;
            // gridType 2 gives step 2000 and 20 cells.
            int divider = range * 2 / step;
            LatLng[][] points = new LatLng[divider+1][4];

            try {
                int iX, iY, iZone;
                iX = Integer.parseInt(xX);
                iZone = Integer.parseInt(xZone);
                iY = Integer.parseInt(xY);
                // round to whole kilometres; a 2 km grid starts on an even kilometre
                if ((iX + 500) / 1000 % gridType == 1) iX = ((iX + 500) / 1000 - 1) * 1000;
                else iX = (iX + 500) / 1000 * 1000;
                // For gridType 2, iY=412700 gives (412700+500)/1000=413, which is odd, so iY
                // becomes 412000; with gridType 1 every value just rounds, here to 413000.
                if ((iY + 500) / 1000 % gridType == 1) iY = ((iY + 500) / 1000 - 1) * 1000;
                else iY = (iY + 500) / 1000 * 1000;

                // X spans iX-range to iX+range. Y starts divider/2 steps below iY, so 20 cells of
                // 1000 from iY=413000 give 403000 to 423000.
                int xStart = iX - range;
                int yStart = iY - divider / 2 * step;
                // Row x holds the ends of line x at fixed Y (entries 0 and 1) and of line x at
                // fixed X (entries 2 and 3). Each line is a straight polyline between just these
                // two converted ends.
                for (int x = 0; x <= divider; x++) {
                    points[x][0] = convertPoint(coordSystem, xStart, iZone, yStart + x * step, zoneIndex);
                    points[x][1] = convertPoint(coordSystem, xStart + divider * step, iZone, yStart + x * step, zoneIndex);
                    points[x][2] = convertPoint(coordSystem, xStart + x * step, iZone, yStart, zoneIndex);
                    points[x][3] = convertPoint(coordSystem, xStart + x * step, iZone, yStart + divider * step, zoneIndex);
                }
                for (int x = 0; x <= divider; x++) {
                    // Map types 0 and 3 get dark lines; the others get light lines.
                    if (mapType == 0 || mapType == 3) {
                        googleMap.addPolyline(new PolylineOptions()
                                .add(points[x][0], points[x][1])
                                .width(1)
                                .color(Color.argb(160, 0, 0, 0)));
                        googleMap.addPolyline(new PolylineOptions()
                                .add(points[x][2], points[x][3])
                                .width(1)
                                .color(Color.argb(160, 0, 0, 0)));
                    } else {
                        googleMap.addPolyline(new PolylineOptions()
                                .add(points[x][0], points[x][1])
                                .width(1)
                                .color(Color.argb(120, 240, 240, 240)));
                        googleMap.addPolyline(new PolylineOptions()
                                .add(points[x][2], points[x][3])
                                .width(1)
                                .color(Color.argb(160, 240, 240, 240)));
                    }
                }

            } catch (Exception e) {
                // A parse failure, for example when no conversion filled the strings, or a
                // conversion failure shows a long toast, and no grid lines are drawn.
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Returns LatLng(0,0) when zoneNumber is not positive, when coordSystem is not 0, 1 or 2, or when
     * toLatLng fails.
     */
    private LatLng convertPoint(int coordSystem,
                                int gridX, int zoneNumber, int gridY,
                                int hemiIndex){
        // Coordinates are narrowed to float before the LatLng is built, and the default of 0,0
        // remains unless a branch sets them.
        float lat = 0, lng = 0;
        if ((zoneNumber > 0) && (coordSystem < 2)){
            boolean baltic = coordSystem == 1;
            GaussKrugerConverter gkConverter = new GaussKrugerConverter(gridX, zoneNumber, gridY, baltic, offsetX,offsetY);
            gkConverter.convert();
            // System 0 takes the GaussKrugerConverter result as it is; system 1 passes that result
            // through GaussKrugerInverse as a second step.
            if (coordSystem == 0) {
                lat = (float) gkConverter.latitude;
                lng = (float) gkConverter.longitude;
            }else {
                GaussKrugerInverse inverse = new GaussKrugerInverse(gkConverter.latitude, gkConverter.longitude);
                inverse.convert();
                lat = (float) inverse.latitude;
                lng = (float) inverse.longitude;
            }
        }
        if ((zoneNumber>0)&&(coordSystem == 2)){
            // System 2 converts from grid values back through OtnCorrector, using hemiIndex to
            // pick the hemisphere, and keeps 0,0 if toLatLng returns false.
            OtnCorrector otnc=new OtnCorrector(gridX,gridY,zoneNumber,hemiIndex);
            if (otnc.toLatLng()) {
                lat=(float)otnc.latitude;
                lng=(float)otnc.longitude;
            }
        }
        return new LatLng(lat,lng);
    }
    /**
     * map must be assigned before loadPreferences, which calls map.setMapType. loadPreferences must also
     * run before redrawOverlays, which reads mapType, circleDivisions and showTargetNumbers.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        loadPreferences();
        initViews();

        // MarkerStyle is stored as a string, so it is parsed here; markerStyle is not read again
        // in this class.
        String sMarker = PreferenceManager.getDefaultSharedPreferences(context).getString("MarkerStyle","0");
        markerStyle = Integer.parseInt(sMarker);


        int hasFineLocPermission = androidx.core.content.ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int hasCoarseLocPermission = androidx.core.content.ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // Either fine or coarse location permission enables the my-location layer; without both,
        // the layer stays off.
        if ((hasFineLocPermission == PackageManager.PERMISSION_GRANTED) || (hasCoarseLocPermission == PackageManager.PERMISSION_GRANTED)) {
            googleMap.setMyLocationEnabled(true);
        }

        googleMap.setBuildingsEnabled(true);
        googleMap.setIndoorEnabled(true);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnCameraMoveListener(this);

        // The camera first jumps to defaultCenter at zoom 5; the later moves below replace this
        // once overlays are drawn.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultCenter, defaultZoom));
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(defaultZoom), 2000, null);

        UiSettings uiSettings;
        uiSettings = googleMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setMapToolbarEnabled(false);

        // Markers, the track and the target are drawn before the camera moves, so firstPoint is
        // already set when it is checked below.
        redrawOverlays();

        // With a first point, the camera goes to it at zoom 15, animates to zoom 12, and a grid
        // reaching 20000 m on each side is drawn around it.
        if (firstPoint!=null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(firstPoint, 15));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(12), 200, null);
            drawGrid(this.sectorIndex,
                    20000,
                    firstPoint,
                    this.coordSystem,
                    this.gridType,
                    this.mapType,
                    map);
        }
        else {
            // Without any point, the camera shows 30,30 and animates out to zoom 3.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30,30), 10));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(3), 1000, null);
        }

    }

    /**
     * Draws the track polyline first, then a type 0 marker for each point with nonzero
     * coordinates, then the target overlay. It adds overlays without removing earlier ones, so
     * calling it twice draws everything twice.
     */
    void redrawOverlays() {
        markerCount=0;
        // A track needs at least two stored entries; each entry with a zero latitude or longitude
        // is left out.
        if (trackLat!=null && trackLat.size()>1){
            LatLng[] path=new LatLng[trackLat.size()];
            int actual=0;
            for (int iter=0;iter<trackLat.size();iter++){
                if ((trackLat.get(iter)!=0) && (trackLon.get(iter)!=0)){
                    path[actual++]=new LatLng(trackLat.get(iter),trackLon.get(iter));
                }
            }
            // Trims the array to the points kept, for example 5 entries with one zero give a
            // 4-point line. Light lines are used on map types 1 and 2 and dark ones otherwise.
            path=java.util.Arrays.copyOf(path, actual);
            if (mapType==1 || mapType==2)
            map.addPolyline(new PolylineOptions().add(path).width(6).color(Color.argb(140,250,250,250)));
            else
            map.addPolyline(new PolylineOptions().add(path).width(6).color(Color.argb(100,20,20,20)));
        }

        for (int arrayIter=0;arrayIter<titles.size();arrayIter++)
        {
            if ((latitudes.get(arrayIter)!=0)&&(longitudes.get(arrayIter)!=0)){
                markerCount++;
                if (firstPoint==null) {
                    firstPoint = new LatLng(latitudes.get(arrayIter),
                            longitudes.get(arrayIter));
                }
                addMarker(new LatLng(latitudes.get(arrayIter),
                                longitudes.get(arrayIter)),
                        titles.get(arrayIter),
                        secondaryLabels.get(arrayIter),
                        0,
                        arrayIter);
            }
        }
        // The target is drawn last, over the list markers.
        redrawTarget();
    }

    /**
     * Stores the target and its sector, half width and ranges; nothing is drawn until redrawTarget
     * or redrawOverlays runs.
     */
    public void setTarget(String name, int sector, int sectorHalfWidth, int maxRng, int minRng, double latitude, double longitude){
        sectorIndex=sector;
        this.sectorHalfWidth=sectorHalfWidth;
        maxRange=maxRng;
        minRange=minRng;
        targetName =name;
        targetLat=latitude;
        targetLon=longitude;
    }

    public void setSectorHalfWidth(int halfWidth){
        sectorHalfWidth=halfWidth;
    }

    /**
     * Updates run only while referencePoint is set, that is, while the distance checkbox is checked.
     * The updating flag skips posts while one is running. Handler() binds to the calling thread's
     * Looper, so the work runs after this callback returns.
     */
    @Override
    public void onCameraMove() {
        if (referencePoint!=null && map!=null && !updating) {
            // The update is posted to the calling thread's Looper, not run within this callback.
            Handler handler = new Handler();
            handler.post(new Runnable(){
                public void run() {
                    updateDistanceInfo();
                }
            });
        }
    }

    /**
     * Info-window clicks are received but ignored.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {

    }

    @Override
    public void onMapClick(LatLng location) {
        // Short and long clicks both place the tapped-position marker.
        showCurrentPosition(location);
    }

    @Override
    public void onMapLongClick(LatLng p1) {
        showCurrentPosition(p1);
    }

    @Override
    public void onClick(View view) {
        // Checking needs the map and non-empty titles, latitudes and longitudes; if any is
        // missing, the checkbox stays checked but referencePoint stays null, so no readout
        // appears.
        int vId = view.getId();
        if (vId == R.id.OnDistGoogle) {
            if (distCheckBox.isChecked()) {
                if (map != null) {
                    if (titles != null && !titles.isEmpty() &&
                            (latitudes != null && !latitudes.isEmpty()) &&
                            (longitudes != null && !longitudes.isEmpty())) {
                        // The reference point is the first target in the list, even if its
                        // coordinates are zero. Unchecking clears referencePoint, which stops
                        // camera-move updates.
                        LatLng point = referencePoint = new LatLng(latitudes.get(0), longitudes.get(0));
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 17));
                        locationIcon.setVisibility(View.VISIBLE);
                        dataText.setVisibility(View.VISIBLE);
                        dataText.setText(context.getResources().getString(R.string.OtklRazr));
                    }
                }
            } else {
                locationIcon.setVisibility(View.INVISIBLE);
                dataText.setVisibility(View.INVISIBLE);
                referencePoint = null;
            }
        }
    }
    /**
     * Measures from referencePoint to the camera centre, then builds an HTML readout of distance,
     * azimuth in circleDivisions hundredths, and north-south and east-west offsets. It also fills
     * host fields on pages 1 and 3. Any exception leaves the text unchanged, and updating is reset
     * afterwards in every case.
     */
    private void updateDistanceInfo() {
        updating = true;
        try {
            List<LatLng> distancePoints = new ArrayList<>();
            distancePoints.add(referencePoint);
            LatLng cameraCenter = map.getCameraPosition().target;
            distancePoints.add(cameraCenter);
            // For two points computeLength is the great-circle distance in metres between them.
            double d = SphericalUtil.computeLength(distancePoints);
            double az = SphericalUtil.computeHeading(distancePoints.get(distancePoints.size() - 2), distancePoints.get(distancePoints.size() - 1));
            // computeHeading gives -180 to 180 degrees; adding 360 to negatives gives 0 to 360,
            // for example -45 becomes 315.
            if (az < 0) az += 360;

            // For az=135: 64 units give 64*135*100/360=2400, shown as "24-00"; 60 units give 2250,
            // shown as "22-50".
            int azHundredths=(int)(circleDivisions * az * 100 / 360);
            double az_rad = az / 360 * 2 * Math.PI;
            // North is cosine and east is sine of the azimuth: 1000 m at 135 degrees gives ns=-707
            // (south 707) and ew=707 (east 707).
            double ns = Math.cos(az_rad) * d;
            double ew = Math.sin(az_rad) * d;
            // Distance is cut to whole metres, for example 1234.9 m shows as 1234.
            String string = String.format("<font color='yellow'>D:</font> %d%s,   <font color='yellow'>Az:</font> %02d-%02d", (int)d, context.getResources().getString(R.string.meter),azHundredths / 100,azHundredths % 100) + "<br>";
            if (ns >= 0)
                string += String.format("<font color='yellow'>%s:</font>", context.getResources().getString(R.string.N)) + "   " + (int) ns + context.getResources().getString(R.string.meter) + "    ";
            else
                string += String.format("<font color='yellow'>%s:</font>", context.getResources().getString(R.string.S)) + "   " + (int) -ns + context.getResources().getString(R.string.meter) + "    ";
            if (ew >= 0)
                string += String.format("<font color='yellow'>%s:</font>", context.getResources().getString(R.string.E)) + "   " + (int) ew + context.getResources().getString(R.string.meter) + "    ";
            else
                string += String.format("<font color='yellow'>%s:</font>", context.getResources().getString(R.string.W)) + "   " + (int) -ew + context.getResources().getString(R.string.meter);
            // On page 3 the sign spinner gets 0 for north and 1 for south, and eastWestSpinner gets
            // 1 for east and 0 for west. The text fields get whole metres.
            if (host.currentPage==3){
                if (ns>=0){
                    host.northSouthSpinner.setSelection(0);
                    host.northSouthEdit.setText(""+(int)ns);
                }else{
                    host.northSouthSpinner.setSelection(1);
                    host.northSouthEdit.setText(""+(int)-ns);
                }
                if (ew>=0){
                    host.eastWestSpinner.setSelection(1);
                    host.eastWestEdit.setText(""+(int)ew);
                }else{
                    host.eastWestSpinner.setSelection(0);
                    host.eastWestEdit.setText(""+(int)-ew);
                }


            }
            // Page 1 gets the camera centre in grid coordinates: system 1 through Ck42Point and
            // system 2 through OtnCorrector. System 0 adds no line and leaves the fields as they
            // are.
            if (host.currentPage==1) {
                cameraCenter = map.getCameraPosition().target;
                double lng=cameraCenter.longitude;
                if (lng<0){
                    lng=360+lng;
                }
                // The false flag matches system 1 as used in drawGrid and showCurrentPosition.
                if (coordSystem==1) {
                    Ck42Point table = new Ck42Point(cameraCenter.latitude, lng,false, offsetX,offsetY);
                    table.convert();
                    String krdStr = "X:" + String.format("%07d", table.x) + " Y: " + String.format("%02d", table.zone) + " " + String.format("%06d", table.y % 1000000);
                    string += "<br>" + krdStr;
                    host.burstXEdit.setText(String.format("%07d", table.x));
                    // burstYEdit gets the last six digits of y, as the display string shows them.
                    host.burstYEdit.setText(String.format("%06d", table.y % 1000000));
                    host.burstNzEdit.setText(String.format("%02d", table.zone));
                }
                if (coordSystem==2){
                    OtnCorrector otnc = new OtnCorrector(cameraCenter.latitude, lng);
                    if (otnc.toUtm()){
                        String krdStr = "N:" + String.format("%07d", (int)(otnc.northing+0.5))+
                                "  E:" + String.format("%06d", (int)(otnc.easting+0.5))+
                                "  " + String.format("%02d", otnc.zone) +
                                otnc.zoneLetter;
                        string += "<br>" + krdStr;
                        host.burstXEdit.setText(String.format("%07d", (int)(otnc.northing+0.5)));
                        // Unlike Y in system 1, easting is not cut to six digits here; the values
                        // are rounded to whole metres.
                        host.burstYEdit.setText(String.format("%06d", (int)(otnc.easting+0.5)));
                        host.burstNzEdit.setText(String.format("%02d", otnc.zone));
                        host.burstHemiSpinner.setSelection(otnc.hemisphereIndex);
                    }
                }
            }
            // Html.fromHtml turns the font tags into coloured spans in dataText.
            dataText.setText(Html.fromHtml(string), TextView.BufferType.SPANNABLE);
        }catch (Exception e){
        }
        updating = false;
    }
    /**
     * Converts the tapped point, replaces the tapped-position marker, and writes the coordinates
     * into infoText unless the distance checkbox is checked. For system 2 it also opens the
     * marker's info window; for systems 0 and 1 it does not.
     */
    private void showCurrentPosition(LatLng point){
        String coS=context.getResources().getString(R.string.SK42_short);
        if (coordSystem==2) {
            coS=context.getResources().getString(R.string.UTM);
        }
        // Systems 0 and 1 go through Ck42Point; the title shows X to seven digits, the zone to
        // two, and the last six digits of y.
        if (coordSystem < 2) {
            double lng = point.longitude;
            // A longitude of -10 becomes 350 before conversion.
            if (lng < 0) lng += 360;
            Ck42Point table;
            if (coordSystem==1) {
                table = new Ck42Point(point.latitude, lng, false, offsetX,offsetY);
            }else{
                table = new Ck42Point(point.latitude, lng, true, offsetX,offsetY);
            }
            table.convert();
            // The previous position marker gets remove() before its replacement is created.
            if (currentMarker!=null) currentMarker.remove();
            MarkerOptions marker = new MarkerOptions()
                    .position(point)
                    .title(
                            String.format(
                                    "%s%07d  %s %02d %06d",
                                    context.getResources().getString(R.string.lab_X),
                                    table.x,
                                    context.getResources().getString(R.string.lab_Y),
                                    table.zone,
                                    table.y % 1000000))
                    .snippet(
                            String.format(
                                    "%s:%06f   %s:%06f",
                                    context.getResources().getString(R.string.Lat),
                                    table.latitude,
                                    context.getResources().getString(R.string.Lng),
                                    table.longitude));
            Bitmap currPlace = BitmapFactory.decodeResource(context.getResources(), R.drawable.curr_place);
            if (currPlace != null) {
                // The icon is enlarged by a quarter, for example 40x40 to 50x50 px; if decoding
                // fails, the default icon is used.
                marker.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(currPlace, (int) (currPlace.getWidth() * 1.25), (int) (currPlace.getHeight() * 1.25), true)));
            }
            marker.alpha(0.6f);
            currentMarker = map.addMarker(marker);
            // While distance mode is on, infoText keeps its previous text.
            if (!distCheckBox.isChecked())
                infoText.setText(coS + " X:" + String.format("%07d", table.x) + " Y: " + String.format("%02d", table.zone) + " " + String.format("%06d", table.y % 1000000) + System.getProperty("line.separator") +
                        String.format("%s:%06f   %s:%06f",
                                context.getResources().getString(R.string.Lat), table.latitude, context.getResources().getString(R.string.Lng), table.longitude));
        }
        // UTM values are rounded to whole metres. The marker is replaced even when toUtm fails,
        // and only the infoText update depends on its result.
        if (coordSystem==2) {
            OtnCorrector otnc = new OtnCorrector(point.latitude, point.longitude);
            if (otnc.toUtm() && !distCheckBox.isChecked()) {

                infoText.setText(String.format("UTM  N:%07d  E:%06d  %02d%s",
                        (int)(otnc.northing+0.5), (int)(otnc.easting+0.5), otnc.zone, otnc.zoneLetter) + System.getProperty("line.separator") +
                        String.format("%s:%06f   %s:%06f",
                                context.getResources().getString(R.string.Lat), point.latitude, context.getResources().getString(R.string.Lng), point.longitude));
            }
            if (currentMarker!=null) currentMarker.remove();
            MarkerOptions marker = new MarkerOptions()
                    .position(point)
                    .title(String.format("UTM  N:%07d    E:%06d  %02d%s  ", (int)(otnc.northing+0.5), (int)(otnc.easting+0.5), otnc.zone, otnc.zoneLetter))
                    .snippet(
                            String.format(
                                    "%s:%06f   %s:%06f",
                                    context.getResources().getString(R.string.Lat),
                                    point.latitude,
                                    context.getResources().getString(R.string.Lng),
                                    point.longitude));
            Bitmap currPlace = BitmapFactory.decodeResource(context.getResources(), R.drawable.curr_place);
            if (currPlace != null) {
                marker.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(currPlace, (int) (currPlace.getWidth() * 1.25), (int) (currPlace.getHeight() * 1.25), true)));
            }
            marker.alpha(0.6f);
            currentMarker = map.addMarker(marker);
            // The info window opens at once in UTM mode, but not while distance mode is on.
            if (!distCheckBox.isChecked())
                currentMarker.showInfoWindow();
        }
    }
    /**
     * Does nothing before onMapReady has set map. As in addMarker, only the first marker per
     * trimmed title is kept for clearKnpMarkers.
     */
    public void addKnpMarker(String title, float lat, float lon){
        if (map!=null) {
            MarkerOptions marker = new MarkerOptions();
            marker.position(new LatLng(lat, lon));
            marker.title(title);
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.knp_marker));
            Marker xMarker = map.addMarker(marker);
            if (knpMarkers!=null && !knpMarkers.containsKey(title.trim())) {
                knpMarkers.put(title.trim(), xMarker);
            }
        }
    }
    /**
     * The map is emptied after remove(), so markers drawn again under the same titles are recorded
     * anew.
     */
    public void clearKnpMarkers(){
        if (knpMarkers != null && !knpMarkers.isEmpty()) {
            for (Map.Entry<String, Marker> entry : knpMarkers.entrySet()) {
                entry.getValue().remove();
            }
            knpMarkers.clear();
        }
    }
    /**
     * Removes the list markers and their size rectangles; the knp, type 3, range and line overlays
     * and the track stay on the map.
     */
    public void clearMarkers(){
        if (trgMarkers != null && !trgMarkers.isEmpty()) {
            for (Map.Entry<String, Marker> entry : trgMarkers.entrySet()) {
                entry.getValue().remove();
            }
            trgMarkers.clear();
        }
        if (circles != null && !circles.isEmpty()) {
            for (Map.Entry<String, Polygon> entry : circles.entrySet()) {
                entry.getValue().remove();
            }
            circles.clear();
        }
    }

    /**
     * The previous type 1 marker is removed first, even when no target is set.
     */
    public void redrawTarget() {
        if (rangeMarker!=null) rangeMarker.remove();
        // A zero target latitude or longitude counts as no target: the old lines and rings stay
        // and nothing new is drawn.
        if (targetLat!=0 && targetLon!=0){
            if (lines != null && !lines.isEmpty()) {
                for (Map.Entry<String, Polyline> entry : lines.entrySet()) {
                    entry.getValue().remove();
                }
            }
            if (ranges != null && !ranges.isEmpty()) {
                for (Map.Entry<String, Circle> entry : ranges.entrySet()) {
                    entry.getValue().remove();
                }
            }
            // Index 0 is passed, but addMarker does not read the lists for type 1.
            addMarker(new LatLng(targetLat,targetLon), targetName, "", 1, 0);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch to the view's other handling.
        return false;
    }

    /**
     * Stores the lists themselves; the track is drawn on the next redrawOverlays.
     */
    public void setTrack(ArrayList<Float> lat, ArrayList<Float> lon) {
        trackLat=lat;
        trackLon=lon;
    }

    /**
     * Must be called only after map is set, because of map.setMapType. MapType is read from the default
     * preferences and the rest from the named file.
     */
    public void loadPreferences() {
        // MapType 0 gives the normal map and any other value the hybrid map. A non-numeric value
        // throws NumberFormatException.
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        String mapTypeText = sPref.getString("MapType","0");
        mapType=Integer.parseInt(mapTypeText);
        if (mapType==0){
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }else {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        // The other settings come from the private file named by the Pref_FileName resource.
        // Defaults are coordinate system 1, zero offsets, numbers hidden, sizes shown and no grid.
        sPref = context.getSharedPreferences(context.getResources().getString(R.string.Pref_FileName), Context.MODE_PRIVATE);

        coordSystem = sPref.getInt("SysKrd",1);
        offsetX = sPref.getInt("dX", 0);
        offsetY = sPref.getInt("dY", 0);
        showTargetNumbers = sPref.getBoolean("ShowTrgNum", false);
        showTargetSize = sPref.getBoolean("ShowTrgSize", true) ;
        gridType = sPref.getInt("MapGrid", 0);
        int bdu = sPref.getInt(context.getResources().getString(R.string.PrefBDU),0);
        // circleDivisions is the number of units in a full circle and is used in every sector-to-degree
        // conversion. 15 of 60 and 16 of 64 both give 90 degrees.
        if (bdu==1) circleDivisions=60;
        else circleDivisions=64;
    }

    /**
     * Changes only overlays drawn afterwards; call redrawTarget to redraw the rings and lines.
     */
    public void setRange(int range, int minRange) {
        this.maxRange=range;
        this.minRange=minRange;
    }

    /**
     * In mode 4 this takes the host's lists by reference, so later changes to them show up on the
     * next redraw. It must run before onMapReady, which reads titles; in other modes nothing is
     * assigned.
     */
    public void loadFromHost() {
        if (mode==4) {
            secondaryLabels = host.fireNames;
            titles = host.fireNumberList;
            latitudes = host.fireLatitudes;
            longitudes = host.fireLongitudes;
            sizesX = host.fireFrontList;
            sizesY = host.fireDepthList;
            this.pointXTexts = host.fireXList;
            this.pointZoneTexts = host.fireNzList;
            pointYTexts = host.fireYList;
            pointHemispheres = host.fireHemiList;
            markerTypes = host.fireImgList;
        }
    }
}
