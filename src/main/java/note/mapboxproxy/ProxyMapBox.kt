package note.mapboxproxy

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.Html
import android.transition.ChangeBounds
import android.transition.Transition
import android.transition.TransitionManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.google.maps.android.SphericalUtil
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.extension.localization.localizeLabels
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.style
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.PolygonAnnotation
import com.mapbox.maps.plugin.annotation.generated.PolygonAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolygonAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotation
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPolygonAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPolylineAnnotationManager
import com.mapbox.maps.plugin.attribution.attribution
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.gestures.GesturesPlugin
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.OnMapLongClickListener
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import com.mapbox.maps.plugin.gestures.addOnMapLongClickListener
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorBearingChangedListener
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorPositionChangedListener
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import ndk_gate.NDK_Gate

import caltaro.anote.MainActivity
import caltaro.anote.MainTrgFire

import app.adapter.Ck42Point
import app.adapter.GaussKrugerConverter
import app.adapter.GaussKrugerInverse
import util.MarkerIconWithTxt
import app.adapter.OtnCorrector

import trbw.note152.R

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

import java.util.concurrent.atomic.AtomicBoolean

/**
 * The fragment is itself the listener for map clicks, long clicks, move gestures and every button
 * and balloon click, so onClick tells the sources apart by view id, and the move callbacks serve
 * both the balloon and the mode 4 info panel.
 */
class ProxyMapBox : Fragment(), OnMapClickListener, OnMapLongClickListener, View.OnClickListener, OnMoveListener {
    private val logTag = "ProxyMapBox"
    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Starting value only; setupControls replaces it with 9% of the shorter screen side, for
     * example 720 x 1024 gives 64 px, and the button icons are scaled to about two thirds of that.
     */
    private var buttonSize = 40
    /**
     * Semi-transparent magenta and red mark the minimum and maximum range circles of fire points,
     * blue the direction line, yellow the sector lines, and the near-black colour the ruler, route
     * and default grid lines.
     */
    private val magentaColor = Color.argb(200, 255, 0, 255)
    private val redColor = Color.argb(200, 255, 0, 0)
    private val blueColor = Color.rgb(0, 0, 255)
    private val yellowColor = Color.rgb(255, 255, 0)
    private val darkColor = Color.rgb(20, 20, 20)

    lateinit var rootView: View
    lateinit var hostFragment: ProxyMapBox

    /**
     * Numeric trg sizes, parallel by index to pointNames; drawTargets passes entry i to
     * addTrgMarker and removeTarget drops the entry at the matching index.
     */
    private var sizeYValues: ArrayList<Int>? = null
    private var sizeXValues: ArrayList<Int>? = null
    /**
     * Passed unchanged into every Ck42Point and GaussKrugerConverter built here; set only through
     * setGridOffsets and zero until then.
     */
    private var gridOffsetX = 0
    private var gridOffsetY = 0

    var balloonLabel: TextView? = null
        private set
    var balloonText: TextView? = null
        private set
    var balloonLayout: LinearLayout? = null
        private set
    var balloonContainer: ConstraintLayout? = null
        private set
    /**
     * Filled from balloonContainer by clone on each marker click, then reused by onMove and
     * onMoveEnd, which only rewrite the balloon's top and left margins before applying it again.
     */
    var constraintSet: ConstraintSet? = null
        private set
    /**
     * Map coordinate the open balloon is pinned to; while null the move callbacks leave the
     * balloon alone. Marker clicks set it, and showCoordinates and a balloon click on an unhandled
     * marker type clear it.
     */
    private var touchPoint: Point? = null
    private var keepLineBox: CheckBox? = null

    var mapView: MapView? = null
        private set

    /**
     * Parallel knp lists from setKnpLists; drawKnpPoints reads names, lats and lngs at the same
     * index, so those three must be equally long.
     */
    var knpNames: ArrayList<String>? = null
        private set
    private var knpXTexts: ArrayList<String>? = null
    private var knpYTexts: ArrayList<String>? = null
    private var knpZoneTexts: ArrayList<String>? = null
    private var knpHemispheres: ArrayList<Int>? = null
    private var knpLats: ArrayList<Float>? = null
    private var knpLngs: ArrayList<Float>? = null

    /**
     * Route vertices, read pairwise by drawRoute for as many entries as routeLats holds.
     */
    var routeLats: ArrayList<Float>? = null
        private set
    private var routeLngs: ArrayList<Float>? = null

    /**
     * Parallel trg lists from setPointLists; entry i of each describes the same trg, and
     * pointNumbers supplies the key used in the annotation maps.
     */
    var pointNames: ArrayList<String>? = null
        private set
    private var pointNumbers: ArrayList<String>? = null
    private var pointXs: ArrayList<String>? = null
    private var pointYs: ArrayList<String>? = null
    private var pointZs: ArrayList<String>? = null
    private var pointHemiNS: ArrayList<Int>? = null
    private var pointLats: ArrayList<Float>? = null
    private var pointLngs: ArrayList<Float>? = null

    private var sizeXTexts: ArrayList<String>? = null
    private var sizeYTexts: ArrayList<String>? = null

    /**
     * The single tap marker: showCoordinates deletes the previous one before creating the next,
     * and addKnp and addTarget delete it too before adding their own marker.
     */
    private var currentPointOptions: PointAnnotationOptions? = null
    private var currentPointAnnotation: PointAnnotation? = null
    private var mapboxMap: MapboxMap? = null
    private var annotationPlugin: AnnotationPlugin? = null
    private var pointManager: PointAnnotationManager? = null
    private var polylineManager: PolylineAnnotationManager? = null
    private var polygonManager: PolygonAnnotationManager? = null
    private var gesturesPlugin: GesturesPlugin? = null
    private var measureLine: PolylineAnnotation? = null
    private var routeLine: PolylineAnnotation? = null
    /**
     * trg markers and their size rectangles, keyed by trg number so addTarget and removeTarget can
     * find and delete the annotations of one trg.
     */
    private var trgPointAnnotations: MutableMap<String, PointAnnotation> = HashMap()
    private var trgPolygons: MutableMap<String, PolygonAnnotation> = HashMap()
    /**
     * Fire point lines keyed by a prefix plus the plan number: "Dmax" and "Dmin" for the range
     * circles, "OnLine", "SectorLeftLine" and "SectorRightLine" for the direction and sector
     * lines; clearAnnotations deletes all of them together with planAnnotations.
     */
    private var rangeLines: MutableMap<String, PolylineAnnotation> = HashMap()
    private var sectorLines: MutableMap<String, PolylineAnnotation> = HashMap()
    private var planAnnotations: MutableMap<String, PointAnnotation> = HashMap()
    /**
     * Parallel lists of planned points, drawn by drawPlannedPoints with the shared rangeMax and
     * rangeMin.
     */
    var plannedNames: ArrayList<String>? = null
        private set
    private var plannedLats: ArrayList<Float>? = null
    private var plannedLngs: ArrayList<Float>? = null
    private var plannedAzimuths: ArrayList<Int>? = null
    private var plannedSectorOffsets: ArrayList<Int>? = null
    private var trgImages: ArrayList<Int>? = null
    private var knpAnnotations: MutableMap<String, PointAnnotation> = HashMap()

    private var messageLayout: RelativeLayout? = null
    private var messageDeleteButton: ImageButton? = null

    private var locationImage: ImageView? = null
    private var infoView: TextView? = null

    /**
     * Follow-location switch toggled by the GPS button and read by both indicator listeners below.
     */
    private val gpsActive = AtomicBoolean(false)

    // While following the device location, the camera takes over the indicator bearing
    private val bearingListener = OnIndicatorBearingChangedListener {
        if (gpsActive.get()) {
            mapView?.getMapboxMap()?.setCamera(CameraOptions.Builder().bearing(it).build())
        }
    }

    // While following the device location, the camera and the gesture focal point follow the indicator
    private val positionListener = OnIndicatorPositionChangedListener {
        if (gpsActive.get()) {
            mapView?.getMapboxMap()?.setCamera(CameraOptions.Builder().center(it).build())
            // Moving the gesture focal point onto the puck's pixel keeps pinch zoom and rotation
            // centred on the device position.
            mapView?.gestures?.focalPoint = mapView?.getMapboxMap()?.pixelForCoordinate(it)
        }
    }

    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    fun clearViewCache() {
        viewCache.clear()
    }

    private var rulerButton: ImageButton? = null
    private var askButton: ImageButton? = null
    private var gpsButton: ImageButton? = null
    private var changeMapButton: ImageButton? = null
    /**
     * 0 until attachTrgFire sets it to 4; mode 4 turns map moves into info panel updates, makes
     * the keep-line box toggle the info panel, and stops trg balloons from opening MainTrgFire.
     */
    var mode = 0
        private set
    /**
     * Longitude 38, latitude 55, since Point.fromLngLat takes longitude first; moveCamera shows it
     * at defaultZoom when the view is created.
     */
    private var defaultCenter: Point = Point.fromLngLat(38.0, 55.0)
    /**
     * Centre of the grid; the first of drawKnpPoints, drawTargets or drawPlannedPoints to run with
     * data sets it from its first entry, and later calls keep it.
     */
    var firstPoint: Point? = null
    private var defaultZoom = 4.0
    private var fallbackZoom = 4.0
    lateinit var cameraOptions: CameraOptions
    var currentPointName: String? = null
        private set
    var currentLat = 0.0
        private set
    var currentLng = 0.0
        private set
    var trgAzimuth: Int? = null
        private set
    var sectorOffset: Int? = null
        private set
    /**
     * Plan ranges in metres as passed to CirclePoints.circle and computeOffset; replotCurrent and
     * drawPlannedPoints pass these same two values for every fire point.
     */
    var rangeMin: Int? = 0
        private set
    var rangeMax: Int? = 0
        private set

    /**
     * Last balloon pixel and its distance from the current one, used by onMove to skip
     * repositioning for shifts under 7 px.
     */
    private var lastScreenPoint: ScreenCoordinate? = null
    private var touchDistance = 0
    private var xInput: EditText? = null
    private var yInput: EditText? = null
    private var nzInput: EditText? = null
    private var hemisphereInput: Spinner? = null
    private var fieldXInput: EditText? = null
    private var fieldYInput: EditText? = null
    private var fieldNzInput: EditText? = null

    lateinit var hint: TextView
    var lockedFlag = false
        private set
    private var drawSectors = false
    private var showGrid = false
    private var useTextMarker = false
    /**
     * 2 selects UTM through OtnCorrector; any other value uses Ck42Point, and showCoordinates
     * passes coordSystem != 1 as Ck42Point's third argument.
     */
    var coordSystem = 1
        private set
    /**
     * Number of units in a full circle for azimuths: a stored azimuth a means a * 360 /
     * angleDivisions degrees, and displayed azimuths are in hundredths of a unit, split as
     * "units-hundredths". With 60, azimuth 15 is 90 degrees and shows as 15-00.
     */
    private var angleDivisions = 60
    /**
     * Passed to drawGrid as the step in kilometres, so only 1 and 2 draw a grid.
     */
    var layerMode = 1
        private set
    /**
     * 2 picks the satellite-streets style in configure; from 2 up grid lines are thinner and
     * fainter, and above 1 trg rectangles are filled white instead of black.
     */
    var mapType = 0
        private set
    /**
     * The change-map button cycles this among three style URIs; onViewCreated loads whatever it
     * holds at that time.
     */
    private var mapStyleUri = "mapbox://styles/mapbox/outdoors-v11"

    private var trgFireActivity: MainTrgFire? = null

    /**
     * Debounce for taps and marker clicks: set at their start, and while set showCoordinates
     * returns at once and marker clicks are consumed without effect. It is cleared delayMs after
     * each, and also at the end of every drag.
     */
    val busy = AtomicBoolean(false)
    val delayMs = 200L

    /**
     * Only non-null in mode 4 after the keep-line box is checked; updateInfo measures from it to
     * the camera centre.
     */
    private var targetPoint: Point? = null
    private var selectedIndex = -1
    /**
     * True while updateInfo runs, so onMove does not queue another update meanwhile.
     */
    private var updating = false
    /**
     * Ruler vertices in tap order; cleared when the ruler is switched on, trimmed by the delete
     * button.
     */
    private var measurePoints = ArrayList<Point>()

    /**
     * Removes the fire point markers, range circles and sector lines only; trg markers, knp
     * markers, the route, the grid and the tap marker stay.
     */
    fun clearAnnotations() {
        planAnnotations.forEach { (_, value) -> pointManager?.delete(value) }
        planAnnotations.clear()
        rangeLines.forEach { (_, value) -> polylineManager?.delete(value) }
        rangeLines.clear()
        sectorLines.forEach { (_, value) -> polylineManager?.delete(value) }
        sectorLines.clear()

        mapView?.invalidate()
    }

    /**
     * Redraws just the current plan point from the stored name, position, azimuth, sector and
     * ranges; with no name it only clears. Fire points drawn earlier by drawPlannedPoints are
     * cleared as well.
     */
    fun replotCurrent() {
        clearAnnotations()
        if (currentPointName != null) {
            val point = Point.fromLngLat(currentLng, currentLat)
            // Layer 5 marks the current point, which addFirePoint draws at opacity 0.95 instead of
            // 0.7.
            addFirePoint(
                point,
                currentPointName,
                5,
                trgAzimuth,
                sectorOffset,
                rangeMax,
                rangeMin
            )
        }
    }

    /**
     * Turns on the location puck with a size that grows linearly with zoom, 0.6 at zoom 0 and 1.0
     * at zoom 20, so 0.8 at zoom 10, and registers the two follow listeners that onDestroy
     * removes.
     */
    private fun initLocation() {
        val locationComponent = mapView?.location
        locationComponent?.updateSettings {
            enabled = true
            pulsingEnabled = true
            locationPuck = LocationPuck2D(
                bearingImage = AppCompatResources.getDrawable(hostFragment.requireContext(), R.mipmap.gps_white),
                shadowImage = AppCompatResources.getDrawable(hostFragment.requireContext(), R.drawable.mapbox_user_icon_shadow),
                scaleExpression = Expression.interpolate {
                    linear()
                    zoom()
                    stop {
                        literal(0.0)
                        literal(0.6)
                    }
                    stop {
                        literal(20.0)
                        literal(1.0)
                    }
                }.toJson()
            )
        }
        locationComponent?.addOnIndicatorPositionChangedListener(positionListener)
        locationComponent?.addOnIndicatorBearingChangedListener(bearingListener)
    }

    /**
     * Deletes every trg marker and rectangle from the map but leaves the map entries in place.
     */
    fun clearTargets() {
        trgPointAnnotations.forEach { (_, value) ->
            pointManager?.delete(value)
        }
        trgPolygons.forEach { (_, value) ->
            polygonManager?.delete(value)
        }
    }

    /**
     * Sums the great-circle length of every segment, then writes to hint the total in kilometres
     * and the heading of the last segment only. Fewer than two points just removes the old line.
     * Example with 60 divisions: two points 1500 m apart heading due east give "1.500km, Az:
     * 15-00".
     */
    fun drawMeasureLine(hint: TextView, pnts: ArrayList<Point>) {
        measureLine?.let { polylineManager?.delete(it) }
        if (pnts.size > 1) {
            var dist = 0.0
            var lastPnt: LatLng? = null
            var pnt: LatLng? = null
            for (i in 1 until pnts.size) {
                val curLat = pnts[i - 1].latitude()
                val curLng = pnts[i - 1].longitude()
                pnt = LatLng(curLat, curLng)
                val thisLat = pnts[i].latitude()
                val thisLng = pnts[i].longitude()
                lastPnt = LatLng(thisLat, thisLng)
                dist += SphericalUtil.computeDistanceBetween(pnt, lastPnt)
            }
            // After the loop pnt and lastPnt hold the last segment's ends; size > 1 guarantees the
            // loop ran, so neither is null here.
            var bearingAngle = SphericalUtil.computeHeading(pnt!!, lastPnt!!)
            if (bearingAngle < 0) bearingAngle += 360
            // computeHeading returns -180..180, shifted to 0..360 above; 90 degrees with 60
            // divisions gives 60 * 100 * 0.25 = 1500.
            val curAz = (angleDivisions * 100.0 * (bearingAngle / 360.0)).toInt()
            hint.text = String.format("%.3fkm, Az: %02d-%02d", dist.toFloat() / 1000, curAz / 100, curAz % 100)
            val polyMarkerOptions = PolylineAnnotationOptions()
                .withPoints(pnts.toList())
                .withLineWidth(2.25)
                .withLineColor(darkColor)
                .withLineOpacity(0.7)
                .withLineJoin(LineJoin.ROUND)
            measureLine = polylineManager?.create(polyMarkerOptions)
        }
    }

    // Draws a square kilometre grid of the given half size around p, in SK-42 or (system 2) UTM
    fun drawGrid(distance: Int, p: Point, system: Int, stepKm: Int, colorMode: Int) {
        // Only steps of 1 or 2 km draw. lines is the number of intervals across the full width:
        // distance 20000 gives 40 at 1 km and 20 at 2 km, so 41 or 21 lines each way, all spanning
        // 2 * distance.
        if (stepKm != 0 && stepKm <= 2) {
            val step = stepKm * 1000
            val lines = distance * 2 / step
            val lineColor = if (colorMode == 2) Color.WHITE else darkColor
            var rings = arrayOf<Array<Point>>()
            try {
                if (system == 2) {
                    val z = OtnCorrector(p.latitude(), p.longitude())
                    // If toUtm() reports failure nothing is added to rings, and the first rings[0]
                    // read in the drawing loop throws into the catch below, so nothing is drawn.
                    if (z.toUtm()) {
                        // Rounds to the nearest whole kilometre, e.g. northing 6123600 gives 6124.
                        var north = (z.northing.toInt() + 500) / 1000
                        var east = (z.easting.toInt() + 500) / 1000
                        // With a 2 km step the centre is moved down to an even kilometre so the
                        // lines fall on even values, e.g. 6125 becomes 6124.
                        if (stepKm == 2) {
                            if (north % 2 == 1) north--
                            if (east % 2 == 1) east--
                        }
                        // The square starts distance metres south of the rounded centre and lines
                        // / 2 steps west of it; both come to distance because lines * step equals
                        // 2 * distance.
                        val startN = north * 1000 - distance
                        val startE = east * 1000 - lines / 2 * step
                        // Each i yields one line of constant easting, from xy to xy1 running full
                        // metres north, and one line of constant northing, from xy2 to xy3 running
                        // full metres east. UTM_LatLng results are read as latitude at index 0 and
                        // longitude at index 1.
                        for (i in 0..lines) {
                            val offset = i * step
                            val rowE = (startE + offset).toDouble()
                            val full = lines * step
                            val xy = NDK_Gate.UTM_LatLng(startN.toDouble(), rowE, z.zone, z.hemisphereIndex)
                            val xy1 = NDK_Gate.UTM_LatLng((startN + full).toDouble(), rowE, z.zone, z.hemisphereIndex)
                            val colN = (startN + offset).toDouble()
                            val xy2 = NDK_Gate.UTM_LatLng(colN, startE.toDouble(), z.zone, z.hemisphereIndex)
                            val xy3 = NDK_Gate.UTM_LatLng(colN, (startE + full).toDouble(), z.zone, z.hemisphereIndex)
                            val points = arrayOf(
                                Point.fromLngLat(xy[1].toDouble(), xy[0].toDouble()),
                                Point.fromLngLat(xy1[1].toDouble(), xy1[0].toDouble()),
                                Point.fromLngLat(xy2[1].toDouble(), xy2[0].toDouble()),
                                Point.fromLngLat(xy3[1].toDouble(), xy3[0].toDouble())
                            )
                            rings += points
                        }
                    }
                } else {
                    // Negative longitudes are moved into 0..360 before the SK-42 conversion. The
                    // same shift is made before every Ck42Point and OtnCorrector call in this
                    // class.
                    val lng = if (p.longitude() < 0.0) p.longitude() + 360 else p.longitude()
                    val ck42Point = Ck42Point(p.latitude(), lng, false, gridOffsetX, gridOffsetY)
                    ck42Point.convert()
                    // x is rounded to whole kilometres as in the UTM branch; y keeps only its last
                    // six digits before rounding, and the zone goes to the converters separately
                    // as ck42Point.zone.
                    var x = (ck42Point.x + 500) / 1000
                    var y = (ck42Point.y % 1000000 + 500) / 1000
                    if (stepKm == 2) {
                        if (x % 2 == 1) x--
                        if (y % 2 == 1) y--
                    }
                    // x1 is distance metres below the centre in x and y1 lines / 2 steps below it
                    // in y, giving the same 2 * distance square as the UTM branch.
                    val x1 = x * 1000 - distance
                    val y1 = y * 1000 - lines / 2 * step
                    for (i in 0..lines) {
                        val offset = i * step
                        val rowY = y1 + offset
                        val full = lines * step
                        // Each corner goes through GaussKrugerConverter and then
                        // GaussKrugerInverse, whose latitude and longitude become the map point;
                        // l1 to l2 is a line of constant y across x, l3 to l4 one of constant x
                        // across y.
                        val gkf = GaussKrugerConverter(x1, ck42Point.zone, rowY, true, gridOffsetX, gridOffsetY)
                        gkf.convert()
                        val l1 = GaussKrugerInverse(gkf.latitude, gkf.longitude)
                        l1.convert()
                        val gkf2 = GaussKrugerConverter(x1 + full, ck42Point.zone, rowY, true, gridOffsetX, gridOffsetY)
                        gkf2.convert()
                        val l2 = GaussKrugerInverse(gkf2.latitude, gkf2.longitude)
                        l2.convert()
                        val colX = x1 + offset
                        val gkf3 = GaussKrugerConverter(colX, ck42Point.zone, y1, true, gridOffsetX, gridOffsetY)
                        gkf3.convert()
                        val l3 = GaussKrugerInverse(gkf3.latitude, gkf3.longitude)
                        l3.convert()
                        val gkf4 = GaussKrugerConverter(colX, ck42Point.zone, y1 + full, true, gridOffsetX, gridOffsetY)
                        gkf4.convert()
                        val l4 = GaussKrugerInverse(gkf4.latitude, gkf4.longitude)
                        l4.convert()
                        val points = arrayOf(
                            Point.fromLngLat(l1.longitude, l1.latitude),
                            Point.fromLngLat(l2.longitude, l2.latitude),
                            Point.fromLngLat(l3.longitude, l3.latitude),
                            Point.fromLngLat(l4.longitude, l4.latitude)
                        )
                        rings += points
                    }
                }

                // Grid style: from mapType 2 up lines are 0.4 wide at opacity 0.6, otherwise 0.5
                // wide at 0.75; colorMode 2 makes them white.
                val opacity: Double
                val divLineWidth: Double
                if (mapType >= 2) {
                    opacity = 0.6
                    divLineWidth = 0.4
                } else {
                    opacity = 0.75
                    divLineWidth = 0.5
                }
                // Two separate two-point polylines per index; none is stored in a field, so
                // clearAnnotations and the other removal methods never delete grid lines.
                for (i in 0..lines) {
                    val points = ArrayList<Point>()
                    points.add(rings[i][0])
                    points.add(rings[i][1])
                    val polyMarkerOptions = PolylineAnnotationOptions()
                        .withPoints(points.toList())
                        .withLineWidth(divLineWidth)
                        .withLineColor(lineColor)
                        .withLineOpacity(opacity)
                    polylineManager?.create(polyMarkerOptions)

                    val points2 = ArrayList<Point>()
                    points2.add(rings[i][2])
                    points2.add(rings[i][3])
                    val polyMarkerOptions2 = PolylineAnnotationOptions()
                        .withPoints(points2.toList())
                        .withLineWidth(divLineWidth)
                        .withLineColor(lineColor)
                        .withLineOpacity(opacity)
                    polylineManager?.create(polyMarkerOptions2)
                }
            } catch (e: Exception) {
            }
        }
    }

    // Draws the target area as a rectangle of sizeF x sizeG metres turned by the target azimuth
    private fun drawSector(
        centerPoint: Point,
        sizeF: Int?,
        sizeG: Int?,
        mapType: Int,
        trgNum: String
    ) {
        // Exactly zero in either size skips the rectangle; a null size reaches the !! below and
        // ends in the logged catch.
        if ((sizeF != null && sizeF == 0) || (sizeG != null && sizeG == 0))
            return
        val center = LatLng(centerPoint.latitude(), centerPoint.longitude())
        try {
            // Corners lie at half the diagonal from the centre, e.g. 300 x 400 gives sqrt(250000)
            // = 500, so 250 m.
            val sectorDis = sqrt((sizeF!! * sizeF + sizeG!! * sizeG).toDouble()).toInt() / 2
            // Half the angle between the diagonals, in degrees: atan(300 / 400) is about 36.87.
            val a = atan((sizeF.toFloat() / sizeG).toDouble()) / (PI * 2)
            val angle = a * 360
            // Corners sit at azimuth ± angle and at the opposite direction ± angle. With 60
            // divisions, azimuth 15 (90 degrees) and the 300 x 400 example: 53.13, 126.87, 233.13
            // and 306.87 degrees, in that order around the centre, so sizeF spans across the
            // azimuth and sizeG along it.
            var ang1 = trgAzimuth!!.toDouble() * 360 / angleDivisions - angle
            if (ang1 < 0) ang1 += 360
            val point1 = SphericalUtil.computeOffset(center, sectorDis.toDouble(), ang1)
            var ang2 = 360 * trgAzimuth!!.toDouble() / angleDivisions + angle
            if (ang2 >= 360) ang2 -= 360
            val point2 = SphericalUtil.computeOffset(center, sectorDis.toDouble(), ang2)
            // angleDivisions / 2 is integer division, so half a circle is 30 units with 60
            // divisions; (15 - 30) * 360 / 60 = -90, and -90 - 36.87 wraps to 233.13.
            var ang3 = ((trgAzimuth!! - angleDivisions / 2) * 360).toDouble() / angleDivisions - angle
            if (ang3 < 0) ang3 += 360
            val point3 = SphericalUtil.computeOffset(center, sectorDis.toDouble(), ang3)
            var ang4 = ((trgAzimuth!! - angleDivisions / 2) * 360).toDouble() / angleDivisions + angle
            if (ang4 > 360) ang4 -= 360 else if (ang4 < 0) ang4 += 360
            val point4 = SphericalUtil.computeOffset(center, sectorDis.toDouble(), ang4)
            // White fill is used for map types above 1.
            val clr = if (mapType > 1) Color.WHITE else Color.BLACK
            val points = ArrayList<Point>()
            points.add(Point.fromLngLat(point1.longitude, point1.latitude))
            points.add(Point.fromLngLat(point2.longitude, point2.latitude))
            points.add(Point.fromLngLat(point3.longitude, point3.latitude))
            points.add(Point.fromLngLat(point4.longitude, point4.latitude))

            val polygonOptions: PolygonAnnotationOptions = PolygonAnnotationOptions()
                .withFillColor(clr)
                .withFillOpacity(0.2)
                .withFillOutlineColor(Color.RED)

            val polygonAnnotation: PolygonAnnotation? = polygonManager?.create(
                polygonOptions
                    .withPoints(listOf(points.toList()))
            )
            // Stored under the trg number so addTarget and removeTarget can delete it; a null
            // result from create throws on !! and is logged.
            trgPolygons[trgNum] = polygonAnnotation!!
        } catch (e: Exception) {
            Log.e("MapBox DrawTrgFG", e.toString())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.content_mapbox_v10, container, false)
        return rootView
    }

    /**
     * Order matters here: the annotation managers must exist before showData queues drawing, and
     * moveCamera and initLocation need mapView. setupControls is posted to a later main-loop turn,
     * and showCoordinates casts the ruler button's tag to Boolean, a tag first set there.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // hostFragment is this same fragment; the methods below use it for the context, the
        // resources and as the balloon's click listener.
        hostFragment = this
        mapView = rootView.findViewById(R.id.proxy_mapView10)
        balloonLayout = rootView.findViewById(R.id.cntMapBox_Ballon)
        balloonLabel = rootView.findViewById(R.id.cntMapBox_Label)
        balloonText = rootView.findViewById(R.id.cntMapBox_txt)

        constraintSet = ConstraintSet()
        balloonContainer = rootView.findViewById(R.id.proxy_CntBallon)
        balloonContainer?.visibility = View.INVISIBLE

        infoView = rootView.findViewById(R.id.proxy_CurrData)
        infoView?.visibility = View.INVISIBLE

        locationImage = rootView.findViewById<ImageView>(R.id.proxy_TrgLoc)
        locationImage?.visibility = View.INVISIBLE

        mapboxMap = mapView?.getMapboxMap()
        annotationPlugin = mapView?.annotations
        // Overlap and placement are disabled for icons and text, so every marker and label shows
        // even when they cover each other.
        pointManager = annotationPlugin?.createPointAnnotationManager(mapView!!)
        pointManager?.iconAllowOverlap = true
        pointManager?.iconIgnorePlacement = true
        pointManager?.textAllowOverlap = true
        pointManager?.textIgnorePlacement = true
        polylineManager = annotationPlugin?.createPolylineAnnotationManager(mapView!!)
        polygonManager = annotationPlugin?.createPolygonAnnotationManager(mapView!!)

        mapboxMap?.addOnMapClickListener(this)
        mapboxMap?.addOnMapLongClickListener(this)
        val loc = hostFragment.requireContext().resources?.configuration?.locale
        if (loc != null)
            mapboxMap?.getStyle()?.localizeLabels(loc)

        mapView?.attribution?.enabled = false
        mapView?.logo?.enabled = false
        mapView?.scalebar?.primaryColor = hostFragment.requireContext().resources.getColor(R.color.colorPrimary)
        mapView?.scalebar?.position = Gravity.NO_GRAVITY
        mapView?.scalebar?.showTextBorder = true
        mapView?.scalebar?.textColor = hostFragment.requireContext().resources.getColor(R.color.colorPrimary)
        mapView?.scalebar?.textSize = 32f
        mapView?.compass?.position = Gravity.RIGHT
        mapView?.compass?.fadeWhenFacingNorth = true
        mapView?.compass?.opacity = 0.6f
        mapView?.compass?.visibility = true

        // Loads the style chosen by configure; calling configure after this point changes
        // mapStyleUri without reloading.
        mapView?.getMapboxMap()?.loadStyleUri(mapStyleUri)

        gesturesPlugin = mapView?.gestures
        gesturesPlugin?.addOnMoveListener(this)
        moveCamera(defaultCenter, defaultZoom)
        initLocation()
        // Whatever lists were set before this call are drawn now; data set later needs an explicit
        // draw call.
        showData()
        mapView?.post {
            setupControls()
        }
    }

    fun setupControls() {
        // MainActivity's stored size, with 720 x 1024 as the fallback when it is still 0.
        screenWidth = MainActivity.screenWidth
        screenHeight = MainActivity.screenHeight
        if (screenWidth == 0) {
            screenWidth = 720
            screenHeight = 1024
        }
        rulerButton = rootView.findViewById(R.id.proxy_btRules)
        changeMapButton = rootView.findViewById(R.id.proxy_btChange10)
        askButton = rootView.findViewById(R.id.proxy_btAsk)
        gpsButton = rootView.findViewById(R.id.proxy_btGps)
        val hGuide = rootView.findViewById<Guideline>(R.id.proxy_guidelineHoris10)
        hGuide?.setGuidelinePercent(0.97f)
        buttonSize = ((if (screenWidth < screenHeight) screenWidth.toDouble() else screenHeight.toDouble()) * 0.09).toInt()

        changeMapButton?.layoutParams?.height = buttonSize
        changeMapButton?.layoutParams?.width = buttonSize
        changeMapButton?.setImageBitmap(Bitmap.createScaledBitmap(
            BitmapFactory.decodeResource(
                hostFragment.requireContext().resources,
                R.mipmap.map_layers
            ), (buttonSize * 0.66).toInt(), (buttonSize * 0.66).toInt(), true
        ))
        // The layer button is only shown and wired when a network is up at this moment; it stays
        // hidden otherwise.
        if (isNetworkAvailable()) {
            changeMapButton?.visibility = View.VISIBLE
            changeMapButton?.setOnClickListener(this)
        }
        gpsButton?.visibility = View.VISIBLE
        gpsButton?.layoutParams?.height = buttonSize
        gpsButton?.layoutParams?.width = buttonSize
        gpsButton?.setImageBitmap(Bitmap.createScaledBitmap(
            BitmapFactory.decodeResource(
                hostFragment.requireContext().resources,
                R.mipmap.gps_gray
            ), (buttonSize * 0.66).toInt(), (buttonSize * 0.66).toInt(), true
        ))
        gpsButton?.setOnClickListener(this)

        rulerButton?.visibility = View.VISIBLE
        rulerButton?.layoutParams?.width = buttonSize
        rulerButton?.layoutParams?.height = buttonSize
        rulerButton?.setImageBitmap(Bitmap.createScaledBitmap(
            BitmapFactory.decodeResource(
                hostFragment.requireContext().resources,
                R.mipmap.ruler_gray
            ), (buttonSize * 0.66).toInt(), (buttonSize * 0.66).toInt(), true
        ))
        rulerButton?.imageAlpha = 150
        // The ruler button's tag is its on/off state as a Boolean, false here; onClick flips it
        // and showCoordinates reads it.
        rulerButton?.tag = false
        rulerButton?.setOnClickListener(this)
        messageLayout = rootView.findViewById(R.id.proxy_mapMess)
        keepLineBox = rootView.findViewById(R.id.proxy_KeepLine)
        keepLineBox?.tag = false
        keepLineBox?.setOnClickListener(this)
        messageDeleteButton = rootView.findViewById(R.id.proxy_MessDelete)
        messageDeleteButton?.setOnClickListener(this)
        messageLayout?.visibility = View.GONE
    }

    // Shows distance, azimuth and offsets from the target to the map centre
    private fun updateInfo()
    {
        // Runs only while the info panel is shown, which only the keep-line box in mode 4 does.
        val infoPanel = infoView ?: return
        if (infoPanel.visibility == View.INVISIBLE)
            return
        updating = true
        try {
            val pnts: ArrayList<LatLng> = ArrayList()
            val centerPoint = mapView?.getMapboxMap()?.cameraState?.center
            // targetPoint first, centre second, so the heading points from targetPoint to the
            // camera centre; a null targetPoint or centre throws and the catch below ends the
            // update.
            pnts.add(LatLng(targetPoint?.latitude()!!, targetPoint?.longitude()!!))
            pnts.add(LatLng(centerPoint?.latitude()!!, centerPoint?.longitude()!!))
            val distance = SphericalUtil.computeLength(pnts)
            var bearingAngle = SphericalUtil.computeHeading(pnts[pnts.size - 2], pnts[pnts.size - 1])
            if (bearingAngle < 0) bearingAngle += 360
            // Same "units-hundredths" form as the ruler: 45 degrees with 60 divisions gives 750,
            // shown as 07-50.
            val curAz = (angleDivisions * bearingAngle * 100 / 360.0f).toInt()
            // Splits the distance into north-south and east-west parts: 1000 m at 30 degrees gives
            // N 866 m and E 500 m; negative parts are shown as S or W with their magnitude.
            val angleRad = bearingAngle / 360 * 2 * PI
            val northSouth = distance * cos(angleRad)
            val eastWest = sin(angleRad) * distance
            var infoHtml =
                String.format(
                    "<font color='yellow'>D:</font> %d%s,   <font color='yellow'>Az:</font> %02d-%02d",
                    distance.toInt(), hostFragment.resources.getString(R.string.meter), curAz / 100, curAz % 100
                )
            infoHtml += "<br>"
            infoHtml += if (northSouth >= 0) {
                String.format("<font color='yellow'>%s:</font>", hostFragment.resources.getString(R.string.N))+
                        "   "+northSouth.toInt()+ hostFragment.resources.getString(R.string.meter)+"    "
            } else {
                String.format("<font color='yellow'>%s:</font>", hostFragment.resources.getString(R.string.S))+
                        "   "+(-northSouth).toInt()+ hostFragment.resources.getString(R.string.meter)+"    "
            }
            infoHtml += if (eastWest >= 0) {
                String.format("<font color='yellow'>%s:</font>", hostFragment.resources.getString(R.string.E))+
                        "   "+eastWest.toInt()+hostFragment.resources.getString(R.string.meter)+"    "
            } else {
                String.format("<font color='yellow'>%s:</font>", hostFragment.resources.getString(R.string.W))+
                        "   "+(-eastWest).toInt()+ hostFragment.resources.getString(R.string.meter)
            }
            val trgAct = trgFireActivity
            // On page 3 the offsets go into the attached MainTrgFire: north-south spinner 0 for
            // north and 1 for south, east-west spinner 1 for east and 0 for west, each with the
            // positive whole metres as text.
            if (trgAct?.currentPage == 3) {
                trgAct.northSouthSpinner?.setSelection(if (northSouth >= 0) 0 else 1)
                trgAct.northSouthEdit?.setText(if (northSouth >= 0) "" + northSouth.toInt() else "" + (-northSouth).toInt())
                trgAct.eastWestSpinner?.setSelection(if (eastWest >= 0) 1 else 0)
                trgAct.eastWestEdit?.setText(if (eastWest >= 0) "" + eastWest.toInt() else "" + (-eastWest).toInt())
            }
            // On page 1 the camera centre's grid coordinates go into the panel and the burst
            // fields, in SK-42 for coordSystem 1 and UTM for 2; other values write nothing.
            if (trgAct?.currentPage == 1)
            {
                var lng = centerPoint?.longitude()!!
                if (lng < 0) lng += 360
                if (coordSystem == 1) {
                    val ck42Point = Ck42Point(centerPoint?.latitude()!!, lng, false, gridOffsetX, gridOffsetY)
                    ck42Point.convert()
                    val gridText = String.format("X:%07d Y: %02d %06d", ck42Point.x, ck42Point.zone, ck42Point.y % 1000000)
                    infoHtml += "<br>"+gridText
                    trgAct.burstXEdit?.setText(String.format("%07d", ck42Point.x))
                    trgAct.burstYEdit?.setText(String.format("%06d", ck42Point.y % 1000000))
                    trgAct.burstNzEdit?.setText(String.format("%02d", ck42Point.zone))
                }
                if (coordSystem == 2) {
                    val z = OtnCorrector(centerPoint?.latitude()!!, lng)
                    if (z.toUtm()) {
                        val gridText = String.format(
                            "N:%07d  E:%06d  %02d%s",
                            (z.northing + 0.5).toInt(),
                            (z.easting + 0.5).toInt(),
                            z.zone,
                            z.zoneLetter
                        )
                        infoHtml += "<br>"+gridText
                        trgAct.burstXEdit?.setText(String.format("%07d", (z.northing + 0.5).toInt()))
                        trgAct.burstYEdit?.setText(String.format("%06d", (z.easting + 0.5).toInt()))
                        trgAct.burstNzEdit?.setText(String.format("%02d", z.zone))
                        trgAct.burstHemiSpinner?.setSelection(z.hemisphereIndex)
                    }
                }
            }
            // Any exception skips the text update for this move; updating is reset after the catch
            // either way.
            infoView!!.setText(Html.fromHtml(infoHtml), TextView.BufferType.SPANNABLE)
        } catch (e: Exception) {}
        updating = false
    }

    /**
     * Starts each drag: 15 px must pass before a move counts, and the balloon's starting pixel is
     * recorded for onMove's threshold.
     */
    override fun onMoveBegin(detector: MoveGestureDetector) {
        touchDistance = 0
        detector.moveThreshold = 15f
        if (touchPoint != null) {
            lastScreenPoint = mapView?.getMapboxMap()?.pixelForCoordinate(touchPoint!!)
            Log.e("onMoveBegin", "start X:" + lastScreenPoint?.x + " Y:" + lastScreenPoint?.y)
        }
    }

    /**
     * In mode 4 with a targetPoint, every move posts an info update unless one is already running;
     * otherwise an open balloon follows its marker. It always returns false, so the map still
     * pans.
     */
    override fun onMove(detector: MoveGestureDetector): Boolean {
        if (mode == 4 && targetPoint != null)
        {
            if (updating) return false
            Handler(Looper.getMainLooper()).post { updateInfo() }
        }
        else
            if (touchPoint != null) {
                val curScreenPoint = mapView?.getMapboxMap()?.pixelForCoordinate(touchPoint!!)
                // A negative pixel means the marker is off the top or left edge, so the balloon is
                // hidden until it comes back.
                if (curScreenPoint!!.x < 0 || curScreenPoint.y < 0) {
                    balloonContainer?.visibility = View.INVISIBLE
                } else {
                    balloonContainer?.visibility = View.VISIBLE
                    touchDistance = sqrt(abs(abs(lastScreenPoint!!.x) - abs(curScreenPoint.x)).pow(2) + abs(
                        abs(lastScreenPoint!!.y) - abs(curScreenPoint.y)
                    ).pow(2)).toInt()
                    // Shifts under 7 px since the last reposition are ignored, e.g. a 5 px drift
                    // leaves the balloon where it is.
                    if (touchDistance < 7)
                        return false
                    lastScreenPoint = mapView?.getMapboxMap()?.pixelForCoordinate(touchPoint!!)
                    // The balloon's top-left corner is pinned at the point's screen pixel through
                    // the margins.
                    constraintSet?.connect(
                        balloonLayout!!.id, ConstraintSet.TOP, balloonContainer!!.id, ConstraintSet.TOP, curScreenPoint.y.toInt()
                    )
                    constraintSet?.connect(
                        balloonLayout!!.id, ConstraintSet.LEFT, balloonContainer!!.id, ConstraintSet.LEFT, curScreenPoint.x.toInt()
                    )
                    constraintSet?.applyTo(balloonContainer)
                }
            }
        return false
    }

    /**
     * Ends the busy debounce early, then snaps the balloon to the marker's final pixel with a 10
     * ms transition.
     */
    override fun onMoveEnd(detector: MoveGestureDetector) {
        busy.set(false)
        if (touchPoint != null) {
            Log.e("onMoveEnd", "end x:" + mapView?.getMapboxMap()?.pixelForCoordinate(touchPoint!!)?.x + " y:" + mapView?.getMapboxMap()?.pixelForCoordinate(touchPoint!!)?.y)
            val curScreenPoint = mapView?.getMapboxMap()?.pixelForCoordinate(touchPoint!!)!!
            constraintSet?.connect(
                balloonLayout!!.id, ConstraintSet.TOP, balloonContainer!!.id, ConstraintSet.TOP, curScreenPoint.y.toInt()
            )
            constraintSet?.connect(
                balloonLayout!!.id, ConstraintSet.LEFT, balloonContainer!!.id, ConstraintSet.LEFT, curScreenPoint.x.toInt()
            )
            val transition: Transition = ChangeBounds()
            transition.setInterpolator(AnticipateOvershootInterpolator(1.0f))
            transition.setDuration(10)
            TransitionManager.beginDelayedTransition(balloonContainer, transition)
            constraintSet?.applyTo(balloonContainer)
        }
    }

    /**
     * Dispatches on the view id of the button or balloon that was clicked.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            // Cycles outdoors, then streets, then satellite-streets, then back to outdoors; a URI
            // outside those three is left unchanged.
            R.id.proxy_btChange10 -> {
                if (mapStyleUri == "mapbox://styles/mapbox/satellite-streets-v11") {
                    mapStyleUri = "mapbox://styles/mapbox/outdoors-v11"
                    mapView?.getMapboxMap()?.loadStyleUri(mapStyleUri)
                } else if (mapStyleUri == "mapbox://styles/mapbox/outdoors-v11") {
                    mapStyleUri = "mapbox://styles/mapbox/streets-v11"
                    mapView?.getMapboxMap()?.loadStyleUri(mapStyleUri)
                } else if (mapStyleUri == "mapbox://styles/mapbox/streets-v11") {
                    mapStyleUri = "mapbox://styles/mapbox/satellite-streets-v11"
                    mapView?.getMapboxMap()?.loadStyle(style(mapStyleUri) { })
                }
            }
            // Switches following the device location on or off and swaps the icon; the two
            // indicator listeners act only while it is on.
            R.id.proxy_btGps -> {
                if (gpsActive.get()) {
                    val mapImg = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(
                            hostFragment.requireContext().resources,
                            R.mipmap.gps_gray
                        ), (buttonSize * 0.6).toInt(), (buttonSize * 0.6).toInt(), true
                    )
                    gpsButton?.setImageBitmap(mapImg)
                    gpsActive.set(false)
                } else {
                    val mapImg = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(
                            hostFragment.requireContext().resources,
                            R.mipmap.gps_white
                        ), (buttonSize * 0.6).toInt(), (buttonSize * 0.6).toInt(), true
                    )
                    gpsButton?.setImageBitmap(mapImg)
                    gpsActive.set(true)
                }
            }

            // A true tag means the ruler is on. Switching off restores the grey icon, scale bar
            // and compass, hides the message bar and deletes the line unless the keep box is
            // checked; switching on clears the points, hides the scale bar and compass and shows
            // the bar with the delete button.
            R.id.proxy_btRules -> {
                if (view?.tag as Boolean) {
                    rulerButton?.tag = false
                    val mapImg = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(
                            hostFragment.requireContext().resources,
                            R.mipmap.ruler_gray
                        ), (buttonSize * 0.66).toInt(), (buttonSize * 0.66).toInt(), true
                    )
                    rulerButton?.setImageBitmap(mapImg)
                    rulerButton?.imageAlpha = 150
                    mapView?.scalebar?.enabled = true
                    mapView?.compass?.enabled = true
                    messageLayout?.visibility = View.GONE
                    if (keepLineBox?.isChecked!!)
                        return
                    if (measureLine == null)
                        return
                    polylineManager?.delete(measureLine as PolylineAnnotation)
                } else {
                    rulerButton?.tag = true
                    val mapImg = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(
                            hostFragment.requireContext().resources,
                            R.mipmap.ruler_white
                        ), (buttonSize * 0.66).toInt(), (buttonSize * 0.66).toInt(), true
                    )
                    rulerButton?.setImageBitmap(mapImg)
                    rulerButton?.imageAlpha = 200
                    mapView?.scalebar?.enabled = false
                    mapView?.compass?.enabled = false
                    messageLayout?.visibility = View.VISIBLE
                    measurePoints.clear()
                    if (measureLine == null)
                        return
                    polylineManager?.delete(measureLine as PolylineAnnotation)
                }
            }

            R.id.proxy_KeepLine -> {
                // In mode 4 the box switches the info panel: checking it needs a first trg point
                // whose latitude and longitude are not both 0, otherwise it unchecks itself. The
                // camera then moves to that point at zoom 16.
                if (mode == 4) {
                    if (keepLineBox?.isChecked!!) {
                        if (!pointLats.isNullOrEmpty() && pointLngs != null) {
                            if (pointLats?.get(0) == 0f && pointLngs?.get(0) == 0f) {
                                keepLineBox!!.isChecked = false
                                return
                            }
                            infoView?.visibility = View.VISIBLE
                            locationImage?.visibility = View.VISIBLE
                            rulerButton?.visibility = View.INVISIBLE
                            infoView!!.text = hostFragment.resources.getString(R.string.OtklRazr)
                            targetPoint = Point.fromLngLat(pointLngs?.get(0)!!.toDouble(), pointLats?.get(0)!!.toDouble())
                            moveCamera(targetPoint, 16.0)
                            return
                        }
                        keepLineBox!!.isChecked = false
                        return
                    }
                    // Unchecking hides the panel and the location image, brings back the ruler
                    // button and drops targetPoint, so updateInfo stops.
                    infoView?.visibility = View.INVISIBLE
                    locationImage?.visibility = View.INVISIBLE
                    rulerButton?.visibility = View.VISIBLE
                    targetPoint = null
                } else
                    if (view?.tag as Boolean) {

                    } else {

                    }
            }

            // Removes the last ruler point and redraws; with fewer than two left the line is only
            // deleted.
            R.id.proxy_MessDelete -> {
                if (measurePoints.size > 0) measurePoints.removeAt(measurePoints.size - 1)
                drawMeasureLine(hint, measurePoints)
            }

            // The balloon's tag holds the MarkerData of the clicked marker. A trg marker (type 2)
            // outside mode 4 opens MainTrgFire with its number; the tap marker (type 1) opens it
            // with the point's grid coordinates; any other case just closes the balloon.
            R.id.cntMapBox_Ballon -> {
                val nameTag = view?.tag as MarkerData
                Log.e("Marker Win Clicked", "type:" + nameTag.type + " Title:" + nameTag.title + " Txt:" + nameTag.snippet)
                val trgFire: Intent
                if (nameTag.type == 2 && mode != 4) {
                    trgFire = Intent(
                        hostFragment.requireContext(),
                        MainTrgFire::class.java
                    )
                    trgFire.putExtra("TRG", nameTag.number)
                } else if (nameTag.type == 1) {
                    trgFire = Intent(
                        hostFragment.requireContext(),
                        MainTrgFire::class.java
                    )
                    trgFire.putExtra("NOT_PLAN_TRG", true)

                    if (coordSystem == 2) {
                        val z = OtnCorrector(nameTag.lat, nameTag.lng)
                        // If toUtm() fails the intent starts without X, Y, NZ or HS extras.
                        if (z.toUtm()) {
                            trgFire.putExtra("X", String.format("%d", (z.northing + 0.5).toInt()))
                            trgFire.putExtra("Y", String.format("%d", (z.easting + 0.5).toInt()))
                            trgFire.putExtra("NZ", String.format("%d", z.zone))
                            trgFire.putExtra("HS", z.hemisphereIndex)
                        }
                    } else {
                        val lng = if (nameTag.lng < 0) 360 + nameTag.lng else nameTag.lng
                        val ck42Point =
                            Ck42Point(nameTag.lat, lng, false, gridOffsetX, gridOffsetY)
                        ck42Point.convert()
                        trgFire.putExtra("X", String.format("%d", ck42Point.x))
                        // Only the last six digits of y are sent, as in the other SK-42 displays.
                        trgFire.putExtra("Y", String.format("%d", ck42Point.y % 1000000))
                        trgFire.putExtra("NZ", String.format("%d", ck42Point.zone))
                    }
                } else {
                    balloonContainer?.visibility = View.INVISIBLE
                    touchPoint = null
                    return
                }
                hostFragment.requireContext().startActivity(trgFire)
            }
        }
    }

    /**
     * The balloon content comes from the clicked annotation's own JSON data, not from markerData,
     * so the result is the same whichever listener instance handles the click; while busy is set
     * every call returns true at once.
     */
    inner class MarkerClickListener(md: MarkerData) : OnPointAnnotationClickListener {

        private var markerData = md

        override fun onAnnotationClick(annotation: PointAnnotation): Boolean {
            if (busy.get())
                return true
            // Marks the click busy so map taps and other marker clicks in the next delayMs are
            // ignored.
            busy.lazySet(true)
            setTouchPoint(annotation.point)
            Log.e("AnnotationClick", "data:" + annotation.getData())
            // Gson rebuilds MarkerData from the data stored with withData, using the
            // SerializedName keys.
            val md: MarkerData = Gson().fromJson(
                annotation.getData().toString(),
                MarkerData::class.java)
            balloonLabel?.text = md.title
            balloonText?.text = md.snippet
            balloonContainer?.visibility = View.VISIBLE
            balloonLayout?.visibility = View.VISIBLE
            val curScreenPoint =
                mapView?.getMapboxMap()?.pixelForCoordinate(annotation.point)!!
            // clone the current constraints of the balloon container before moving the balloon
            constraintSet?.clone(balloonContainer!!)
            constraintSet?.connect(
                balloonLayout!!.id,
                ConstraintSet.TOP,
                balloonContainer!!.id,
                ConstraintSet.TOP,
                curScreenPoint.y.toInt()
            )
            constraintSet?.connect(
                balloonLayout!!.id,
                ConstraintSet.LEFT,
                balloonContainer!!.id,
                ConstraintSet.LEFT,
                curScreenPoint.x.toInt()
            )
            // Clicking the balloon goes to onClick's balloon branch, which reads the MarkerData
            // from this tag.
            balloonLayout?.setOnClickListener(hostFragment)
            balloonLayout?.tag = md
            val transition: Transition = ChangeBounds()
            transition.setInterpolator(AnticipateOvershootInterpolator(1.0f))
            transition.setDuration(25)
            TransitionManager.beginDelayedTransition(balloonContainer, transition)
            constraintSet?.applyTo(balloonContainer)
            // busy is released after delayMs, unless a drag's onMoveEnd clears it sooner.
            mapView?.postDelayed({ busy.lazySet(false) }, delayMs)
            return true
        }

    }

    /**
     * True only when there is an active network that is available and connected; any exception
     * gives false.
     */
    fun isNetworkAvailable(): Boolean {
        return try {
            val mgr = hostFragment.requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val ni = mgr.activeNetworkInfo
            ni != null && ni.isAvailable && ni.isConnected
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Forwards the fragment lifecycle to the map view.
     */
    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    /**
     * The location listeners are removed before the map view is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapView?.location?.removeOnIndicatorBearingChangedListener(bearingListener)
        mapView?.location?.removeOnIndicatorPositionChangedListener(positionListener)
        mapView?.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * The coroutine and the post both put showCoordinates on a later main-loop turn; returning
     * false leaves the click unconsumed.
     */
    override fun onMapClick(point: Point): Boolean {
        GlobalScope.launch(Dispatchers.Main) {
            Handler(Looper.getMainLooper()).post { showCoordinates(point) }
        }
        return false
    }

    override fun onMapLongClick(point: Point): Boolean {
        GlobalScope.launch(Dispatchers.Main) {
            Handler(Looper.getMainLooper()).post { showCoordinates(point) }
        }
        return false
    }

    /**
     * Must run before onViewCreated for the map style to take effect, and before any tap, since
     * hint is lateinit and showCoordinates writes to it. mapType 2 picks satellite-streets, every
     * other value outdoors.
     */
    fun configure(
        divisions: Int,
        coordSystem: Int,
        showGrid: Boolean,
        hint: TextView,
        useMarker: Boolean,
        locked: Boolean,
        showSector: Boolean,
        layer: Int,
        mapType: Int
    ) {
        this.angleDivisions = divisions
        this.coordSystem = coordSystem
        this.showGrid = showGrid
        this.layerMode = layer
        this.drawSectors = showSector
        this.hint = hint
        this.useTextMarker = useMarker
        this.lockedFlag = locked
        this.mapType = mapType
        this.mapStyleUri =
            if (mapType == 2) "mapbox://styles/mapbox/satellite-streets-v11"
            else "mapbox://styles/mapbox/outdoors-v11"
    }

    fun setTouchPoint(point: Point?) {
        touchPoint = point
    }

    fun setGridOffsets(dx: Int, dy: Int) {
        gridOffsetX = dx
        gridOffsetY = dy
    }

    fun setMapVisible(visible: Boolean) {
        if (visible)
            mapView?.visibility = View.VISIBLE
        else
            mapView?.visibility = View.INVISIBLE
    }

    /**
     * Draws one fire point: optional range circles, a direction line, optional sector lines and a
     * marker rotated to the azimuth. Layer 5 draws at opacity 0.95 and anything else at 0.7, which
     * also sets the line widths. azimuth and dMax must not be null, and dMin and sector must not
     * be null when their preferences are on, or the !! throws.
     */
    fun addFirePoint(
        p: Point,
        planNumber: String?,
        layer: Int,
        azimuth: Int?,
        sector: Int?,
        dMax: Int?,
        dMin: Int?
        ) {
        val lineOpacity = if (layer == 5) 0.95 else 0.7
        if (PreferenceManager.getDefaultSharedPreferences(hostFragment.requireContext()).getBoolean("ShowRangeAllFP", false)) {
            // Circles only for positive ranges; the width is 1.5 times the opacity, 1.425 at layer
            // 5 and 1.05 otherwise.
            if (dMax!! > 0) {
                val pointList = CirclePoints.circle(p, dMax)
                rangeLines["Dmax" + planNumber] = polylineManager?.create(
                    PolylineAnnotationOptions().withPoints(pointList)
                        .withLineWidth(lineOpacity * 1.5)
                        .withLineColor(redColor)
                        .withLineOpacity(lineOpacity)
                )!!
            }
            if (dMin!! > 0) {
                val pointList = CirclePoints.circle(p, dMin)
                rangeLines["Dmin" + planNumber] = polylineManager?.create(
                    PolylineAnnotationOptions().withPoints(pointList)
                        .withLineWidth(1.5 * lineOpacity)
                        .withLineColor(magentaColor)
                        .withLineOpacity(lineOpacity)
                )!!
            }
        }

        val p1 = LatLng(p.latitude(), p.longitude())
        // The direction line is 1.4 times the maximum range long: dMax 5000 and azimuth 15 of 60
        // give a 7000 m line at 90 degrees.
        val p2 = SphericalUtil.computeOffset(p1, (dMax!! * 1.4f).toDouble(), azimuth!!.toDouble() / angleDivisions * 360)
        val pointList = listOf(p, Point.fromLngLat(p2.longitude, p2.latitude))

        sectorLines["OnLine" + planNumber] = polylineManager?.create(
            PolylineAnnotationOptions().withPoints(pointList)
                .withLineWidth(1.2)
                .withLineColor(blueColor)
                .withLineOpacity(lineOpacity)
        )!!

        if (PreferenceManager.getDefaultSharedPreferences(hostFragment.requireContext()).getBoolean("ShowSectorAllFP", false)) {
            drawSectorLines(azimuth, p, sector!!, lineOpacity, dMax.toDouble(), planNumber!!)
        }
        // The layer doubles as the marker type, 4 or 5, which the balloon click treats as neither
        // trg nor tap marker.
        val md = MarkerData(layer, planNumber!!, "")
        val mapImg = BitmapFactory.decodeResource(
            hostFragment.requireContext().resources,
            R.drawable.fp_marker
        )
        // The icon is rotated by the azimuth in degrees; a negative azimuth leaves it unrotated.
        planAnnotations[planNumber] = pointManager?.create(
            PointAnnotationOptions()
                .withPoint(p)
                .withIconImage(mapImg)
                .withIconOpacity(lineOpacity)
                .withIconRotate(if (azimuth >= 0) 360 * (azimuth.toDouble() / angleDivisions) else 0.0)
                .withIconSize(0.95)
                .withData(md.jsonElement)
        )!!
        pointManager?.addClickListener(
            MarkerClickListener(md)
        )
    }

    /**
     * Draws two yellow lines from the point, 1.1 times dMax long, at the azimuth in degrees plus
     * and minus sector, where sector is already in degrees. With 60 divisions, startAz 15 and
     * sector 30: 120 degrees under "SectorLeftLine" and 60 under "SectorRightLine".
     */
    fun drawSectorLines(startAz: Int, p: Point, sector: Int, lineOpacity: Double, dMax: Double, planNumber: String) {
        val centerPoint = LatLng(p.latitude(), p.longitude())
        var azimuth = startAz.toDouble() / angleDivisions * 360 + sector
        // Results of 360 or more and below 0 are brought back into 0..360 before computeOffset.
        if (azimuth >= 360) azimuth -= 360
        var point = SphericalUtil.computeOffset(centerPoint, 1.1f * dMax, if (azimuth < 0) azimuth + 360 else azimuth)
        var pointList = listOf(p, Point.fromLngLat(point.longitude, point.latitude))

        sectorLines["SectorLeftLine" + planNumber] = polylineManager?.create(
            PolylineAnnotationOptions().withPoints(pointList)
                .withLineWidth(1.1 * lineOpacity)
                .withLineColor(yellowColor)
                .withLineOpacity(lineOpacity)
        )!!

        azimuth = 360 * (startAz.toDouble() / angleDivisions) - sector
        if (azimuth >= 360) azimuth -= 360
        point = SphericalUtil.computeOffset(centerPoint, 1.1f * dMax, if (azimuth < 0) azimuth + 360 else azimuth)
        pointList = listOf(p, Point.fromLngLat(point.longitude, point.latitude))

        sectorLines["SectorRightLine" + planNumber] = polylineManager?.create(
            PolylineAnnotationOptions().withPoints(pointList)
                .withLineWidth(1.1 * lineOpacity)
                .withLineColor(yellowColor)
                .withLineOpacity(lineOpacity)
        )!!
    }

    /**
     * Handles a tap. In ruler mode it adds a ruler vertex; otherwise it converts the point to
     * SK-42 or UTM, writes the result to hint and to any attached plan and field inputs, colouring
     * them red. Either way it then replaces the tap marker, type 1, whose title and snippet the
     * balloon shows. busy stays set for delayMs afterwards.
     */
    fun showCoordinates(p: Point) {
        if (busy.get()) return

        busy.lazySet(true)
        balloonContainer?.visibility = View.INVISIBLE
        touchPoint = null

        var suffix = requireContext().resources.getString(R.string.SK42_short)
        if (coordSystem == 2)
            suffix = requireContext().resources.getString(R.string.UTM)
        // Negative longitudes are shifted into 0..360 for the converters; the displayed UTM
        // latitude and longitude still use the unshifted p.
        val lng = if (p.longitude() < 0) p.longitude() + 360 else p.longitude()

        hint.text = ""
        var markerTitle: String
        var markerSnippet = ""
        if (rulerButton?.tag as Boolean) {
            measurePoints.add(p)
            drawMeasureLine(hint, measurePoints)
            markerTitle = ""
        } else {
            if (coordSystem != 2) {
                // coordSystem != 1 is passed as Ck42Point's third argument, so values other than 1
                // and 2 also come here, with true.
                val ck42Point = Ck42Point(p.latitude(), lng, coordSystem != 1, gridOffsetX, gridOffsetY)
                ck42Point.convert()
                // x in seven digits, zone in two, then the last six digits of y, e.g. X:6123456
                // Y:07 654321.
                hint.text = String.format("%s  X:%07d Y:%02d %06d", suffix, ck42Point.x, ck42Point.zone, ck42Point.y % 1000000) +
                        System.getProperty("line.separator") +
                        String.format("%s:%06f   %s:%06f",
                            requireContext().resources.getString(R.string.Lat), ck42Point.latitude,
                            requireContext().resources.getString(R.string.Lng), ck42Point.longitude)
                xInput?.setText(String.format("%07d", ck42Point.x))
                nzInput?.setText(String.format("%02d", ck42Point.zone))
                yInput?.setText(String.format("%06d", ck42Point.y % 1000000))
                fieldXInput?.setText(String.format("%07d", ck42Point.x))
                fieldNzInput?.setText(String.format("%02d", ck42Point.zone))
                fieldYInput?.setText(String.format("%06d", ck42Point.y % 1000000))
                markerTitle = String.format("%s  X:%07d Y: %02d %06d", suffix, ck42Point.x, ck42Point.zone, ck42Point.y % 1000000)
                markerSnippet = String.format("%s:%06f   %s:%06f",
                    requireContext().resources.getString(R.string.Lat), ck42Point.latitude,
                    requireContext().resources.getString(R.string.Lng), ck42Point.longitude)
            } else {
                val z = OtnCorrector(p.latitude(), lng)
                // If toUtm() fails hint stays empty and the marker gets an empty title.
                if (z.toUtm()) {
                    hint.text = String.format("UTM  N:%07.0f  E:%06.0f  %02d%s", z.northing + 0.5, z.easting + 0.5, z.zone, z.zoneLetter) +
                            System.getProperty("line.separator") +
                            String.format("%s:%06f   %s:%06f",
                                requireContext().resources.getString(R.string.Lat), p.latitude(),
                                requireContext().resources.getString(R.string.Lng), p.longitude())
                    xInput?.setText(String.format("%07.0f", z.northing + 0.5))
                    nzInput?.setText(String.format("%02d", z.zone))
                    yInput?.setText(String.format("%06.0f", z.easting + 0.5))
                    hemisphereInput?.setSelection(z.hemisphereIndex)

                    fieldXInput?.setText(String.format("%07.0f", z.northing + 0.5))
                    fieldNzInput?.setText(String.format("%02d", z.zone))
                    fieldYInput?.setText(String.format("%06.0f", z.easting + 0.5))
                    markerTitle = String.format("UTM  N:%07.0f  E:%06.0f  %02d%s", z.northing + 0.5, z.easting + 0.5, z.zone, z.zoneLetter)
                    markerSnippet = String.format(
                        "%s:%06f   %s:%06f",
                        requireContext().resources.getString(R.string.Lat),
                        p.latitude(),
                        requireContext().resources.getString(R.string.Lng),
                        p.longitude()
                    )
                } else {
                    markerTitle = ""
                }
            }
        }

        xInput?.setTextColor(Color.RED)
        nzInput?.setTextColor(Color.RED)
        yInput?.setTextColor(Color.RED)
        fieldXInput?.setTextColor(Color.RED)
        fieldNzInput?.setTextColor(Color.RED)
        fieldYInput?.setTextColor(Color.RED)

        var bitmap: Bitmap? = BitmapFactory.decodeResource(
            requireContext().resources,
            R.drawable.curr_place
        )
        // The curr_place icon is enlarged to 1.33 times its size and then drawn at icon size 0.85;
        // a failed decode reaches bitmap!! below and throws.
        if (bitmap != null)
            bitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * 1.33).toInt(),
                (bitmap.height * 1.33).toInt(),
                true
            )

        currentPointAnnotation?.let { pointManager?.delete(it) }

        // The marker data is shown in the info balloon when the marker is clicked
        val markerData = MarkerData(1, markerTitle, markerSnippet)
        markerData.lat = p.latitude()
        markerData.lng = p.longitude()
        currentPointOptions = PointAnnotationOptions()
            .withGeometry(p)
            .withIconImage(bitmap!!)
            .withIconOpacity(0.75)
            .withIconSize(0.85)
            .withData(markerData.jsonElement)
        currentPointAnnotation = pointManager?.create(currentPointOptions!!)

        // Each tap adds one more click listener to the point manager.
        pointManager?.addClickListener(
            MarkerClickListener(markerData)
        )
        mapView?.postDelayed({ busy.lazySet(false) }, delayMs)
    }

    /**
     * Recentres after 75 ms without touching zoom, pitch or bearing.
     */
    fun moveCameraDelayed(lat: Double, lng: Double) {
        mapView?.postDelayed({
            mapView?.getMapboxMap()?.setCamera(CameraOptions.Builder().center(Point.fromLngLat(lng, lat)).build())
        }, 75L)
    }

    /**
     * A null p throws at the !!; coordinates outside ±90 latitude or ±180 longitude are ignored.
     * The camera is tilted 20 degrees and the options are kept in cameraOptions.
     */
    fun moveCamera(p: Point?, z: Double) {
        if (abs(p?.latitude()!!) > 90.0 || abs(p!!.longitude()) > 180.0)
            return
        cameraOptions = CameraOptions.Builder()
            .center(Point.fromLngLat(p.longitude(), p.latitude()))
            .pitch(20.0)
            .zoom(z)
            .build()
        mapView?.getMapboxMap()?.setCamera(cameraOptions)
    }

    /**
     * Stores the current plan point and the planned lists by reference; a null lat or lng keeps
     * the previous value. Nothing is drawn until replotCurrent or drawPlannedPoints runs.
     */
    fun setPlanData(
        name: String?,
        lat: Double?,
        lng: Double?,
        azimuth: Int?,
        sector: Int,
        rangeMax: Int?,
        rangeMin: Int?,
        pnames: ArrayList<String>?,
        plats: ArrayList<Float>?,
        plngs: ArrayList<Float>?,
        paz: ArrayList<Int>?,
        psec: ArrayList<Int>?
    ) {
        this.currentPointName = name
        if (lat != null) this.currentLat = lat
        if (lng != null) this.currentLng = lng
        this.trgAzimuth = azimuth
        this.sectorOffset = sector
        this.rangeMin = rangeMin
        this.rangeMax = rangeMax
        plannedNames = pnames
        plannedLats = plats
        plannedLngs = plngs
        plannedAzimuths = paz
        plannedSectorOffsets = psec
    }

    /**
     * Builds a type 2 MarkerData titled "number  name" with the size text as snippet, e.g.
     * "300x400", draws the size rectangle when drawSectors is on and both sizes are positive, and
     * picks the icon: a generated one with the number when withText is set, otherwise marker1 to
     * marker7 by colorCode and redmarker for any other code.
     */
    fun addTrgMarker(p: Point, trgName: String?, trgNum: String?, withText: Boolean, colorCode: Int?, trgSizeF: Int?, trgSizeG: Int?) {
        val sizeText = String.format("%dx%d", trgSizeF, trgSizeG)
        val md = MarkerData(2, trgNum + "  " + trgName!!, sizeText)
        md.number = trgNum!!
        md.lat = p.latitude()
        md.lng = p.longitude()
        if (drawSectors) {
            // With drawSectors on, null sizes throw here.
            if (trgSizeF!! > 0 && trgSizeG!! > 0)
                drawSector(p, trgSizeF, trgSizeG, mapType, trgNum)
        }
        val bitmap: Bitmap
        if (withText) {
            bitmap = MarkerIconWithTxt(hostFragment.requireContext(), trgNum, colorCode!!).Make()
        } else {
            when (colorCode) {
                1 -> bitmap = BitmapFactory.decodeResource(hostFragment.requireContext().resources, R.drawable.marker1)
                2 -> bitmap = BitmapFactory.decodeResource(hostFragment.requireContext().resources, R.drawable.marker2)
                3 -> bitmap = BitmapFactory.decodeResource(hostFragment.requireContext().resources, R.drawable.marker3)
                4 -> bitmap = BitmapFactory.decodeResource(hostFragment.requireContext().resources, R.drawable.marker4)
                5 -> bitmap = BitmapFactory.decodeResource(hostFragment.requireContext().resources, R.drawable.marker5)
                6 -> bitmap = BitmapFactory.decodeResource(hostFragment.requireContext().resources, R.drawable.marker6)
                7 -> bitmap = BitmapFactory.decodeResource(hostFragment.requireContext().resources, R.drawable.marker7)
                else -> bitmap = BitmapFactory.decodeResource(hostFragment.requireContext().resources, R.drawable.redmarker)
            }
        }
        // Putting into the map replaces any earlier entry for the same number without deleting its
        // annotation; addTarget deletes the old one first.
        trgPointAnnotations[trgNum] = pointManager?.create(
            PointAnnotationOptions()
                .withPoint(p)
                .withIconImage(bitmap)
                .withIconOpacity(0.85)
                .withIconSize(0.66)
                .withData(md.jsonElement)
        )!!
        pointManager?.addClickListener(
            MarkerClickListener(md)
        )
    }

    /**
     * Replaces the map by reference; later additions and removals act on the caller's map.
     */
    fun setTrgAnnotations(annotationMap: MutableMap<String, PointAnnotation>){
        trgPointAnnotations = annotationMap
    }

    /**
     * knp markers are type 3 and keyed by title, so a second marker with the same title replaces
     * the map entry.
     */
    fun addMarker(p: Point, knpTitle: String?, knpSnippet: String?) {
        val md = MarkerData(3, knpTitle!!, knpSnippet!!)
        val bitmap = BitmapFactory.decodeResource(hostFragment.requireContext().resources, R.drawable.knp_marker)
        knpAnnotations[knpTitle] = pointManager?.create(
            PointAnnotationOptions()
                .withPoint(p)
                .withIconImage(bitmap)
                .withIconSize(0.95)
                .withData(md.jsonElement)
        )!!
        pointManager?.addClickListener(
            MarkerClickListener(md)
        )
    }

    /**
     * Deletes the tap marker and any existing marker of the same name before adding the new one.
     */
    fun addKnp(name: String, lat: Float, lng: Float) {
        currentPointAnnotation?.let { pointManager?.delete(it) }
        if (knpAnnotations == null)
            knpAnnotations = HashMap()
        if (knpAnnotations.containsKey(name)) {
            pointManager?.delete(knpAnnotations[name]!!)
        }
        val point = Point.fromLngLat(lng.toDouble(), lat.toDouble())
        addMarker(point, name, "")
    }

    /**
     * Deletes the marker but keeps its map entry.
     */
    fun removeKnp(name: String) {
        if (knpAnnotations.containsKey(name)) {
            pointManager?.delete(knpAnnotations[name]!!)
        }
    }

    /**
     * Deletes every knp marker; the map entries stay.
     */
    fun clearKnp() {
        knpAnnotations.forEach { (_, value) -> pointManager?.delete(value) }
    }

    fun setKnpAnnotations(annotationMap: MutableMap<String, PointAnnotation>){
        knpAnnotations = annotationMap
    }

    fun setKnpLists(
        knpName: ArrayList<String>?,
        knpXText: ArrayList<String>?,
        knpYText: ArrayList<String>?,
        knpZoneText: ArrayList<String>?,
        knpHemisphere: ArrayList<Int>?,
        knpLat: ArrayList<Float>?,
        knpLng: ArrayList<Float>?
    ) {
        knpNames = knpName
        knpXTexts = knpXText
        knpYTexts = knpYText
        knpZoneTexts = knpZoneText
        knpHemispheres = knpHemisphere
        knpLats = knpLat
        knpLngs = knpLng
    }

    /**
     * Keeps every list by reference. pZ comes before pY in the parameters, and pLat, pLng, pHemi
     * and trgImg must run parallel to pName.
     */
    fun setPointLists(
        pName: ArrayList<String>,
        pNumber: ArrayList<String>,
        pX: ArrayList<String>,
        pZ: ArrayList<String>,
        pY: ArrayList<String>,
        pSizeX: ArrayList<Int>?,
        pSizeY: ArrayList<Int>?,
        pSizeXText: ArrayList<String>?,
        pSizeYText: ArrayList<String>?,
        pLat: ArrayList<Float>,
        pLng: ArrayList<Float>,
        pHemi: ArrayList<Int>,
        trgImg: ArrayList<Int>
    ) {
        pointNames = pName
        pointNumbers = pNumber
        pointXs = pX
        pointZs = pZ
        pointYs = pY
        pointHemiNS = pHemi
        sizeXValues = pSizeX
        sizeYValues = pSizeY

        sizeXTexts = pSizeXText
        sizeYTexts = pSizeYText
        pointLats = pLat
        pointLngs = pLng
        trgImages = trgImg
        // Numeric sizes are parsed from their text form when only that was given; empty text counts as 0
        if (pSizeXText != null && pSizeX == null) {
            sizeXValues = ArrayList()
            for (i in 0 until sizeXTexts?.size!!) {
                if (!sizeXTexts?.get(i).isNullOrEmpty())
                    sizeXValues?.add(sizeXTexts?.get(i)!!.toInt())
                else
                    sizeXValues?.add(0)
            }
        }
        // Same parse for the second size; the fields were set from the parameters just above, so
        // this tests the same condition.
        if (sizeYTexts != null && sizeYValues == null) {
            sizeYValues = ArrayList()
            for (i in 0 until sizeYTexts?.size!!) {
                if (!sizeYTexts?.get(i).isNullOrEmpty())
                    sizeYValues?.add(sizeYTexts?.get(i)!!.toInt())
                else
                    sizeYValues?.add(0)
            }
        }
    }

    fun setRouteCoords(rLats: ArrayList<Float>?, rLngs: ArrayList<Float>?) {
        routeLats = rLats
        routeLngs = rLngs
    }

    /**
     * Same fields as setPlanData without the lists, and latitude and longitude are required here.
     */
    fun setCurrentPoint(name: String, az: Int?, sector: Int, dMax: Int?, dMin: Int?, lat: Double, lng: Double) {
        currentPointName = name
        trgAzimuth = az
        sectorOffset = sector
        rangeMin = dMin
        rangeMax = dMax
        currentLat = lat
        currentLng = lng
    }

    /**
     * Carried with each point annotation as JSON and read back on click. Types in use here: 1 tap
     * marker, 2 trg, 3 knp, 4 planned point, 5 current plan point.
     */
    class MarkerData(type: Int) {
        /**
         * Only addTrgMarker sets number, and only the type 2 balloon branch reads it.
         */
        @SerializedName("Number")
        lateinit var number: String

        @SerializedName("snippet")
        lateinit var snippet: String

        @SerializedName("title")
        lateinit var title: String

        @SerializedName("lat")
        var lat = 0.0

        @SerializedName("lng")
        var lng = 0.0

        @SerializedName("type")
        var type = type
            private set

        /**
         * title and snippet start empty so a MarkerData built with type only still serialises
         * them.
         */
        init {
            snippet = ""
            title = ""
        }

        constructor(type: Int, title: String, snippet: String) : this(type) {
            this.title = title
            this.snippet = snippet
        }

        /**
         * Builds a new JSON tree on each read.
         */
        val jsonElement: JsonElement
            get() {
                return Gson().toJsonTree(this)!!
            }
    }

    /**
     * Deletes the marker and rectangle of one trg; the map entries stay, and pointNames must be
     * non-null or the !! throws.
     */
    fun removeTarget(trgNum: String) {
        if (trgPointAnnotations.containsKey(trgNum))
        {
            val trgPoint = trgPointAnnotations[trgNum]
            pointManager?.delete(trgPoint!!)
        }
        if (trgPolygons.containsKey(trgNum))
        {
            val trgPoly = trgPolygons[trgNum]
            polygonManager?.delete(trgPoly!!)
        }
        // The other lists are the caller's own (setPointLists keeps them), and the caller removes
        // the entry from them; only the sizes parsed here are the fragment's.
        val size = pointNames?.size!!
        // Walk backwards so that removing an entry does not shift the entries still to be checked
        for (i in size - 1 downTo 0)
            if (trgNum == pointNumbers?.get(i))
            {
                sizeXValues?.removeAt(i)
                sizeYValues?.removeAt(i)
            }
    }

    /**
     * Replaces one trg: deletes the tap marker and any existing marker and rectangle with the same
     * number, parses f and g as sizes with empty meaning 0, and draws with the current text-marker
     * setting.
     */
    fun addTarget(
        trgName: String,
        trgNum: String,
        lat: Float,
        lng: Float,
        clrCode: Int,
        f: String,
        g: String
    ) {
        currentPointAnnotation?.let { pointManager?.delete(it) }
        if (trgPointAnnotations == null)
            trgPointAnnotations = HashMap()
        if (trgPolygons == null)
            trgPolygons = HashMap()
        if (trgPointAnnotations.containsKey(trgNum)) {
            val trgPoint = trgPointAnnotations[trgNum]
            pointManager?.delete(trgPoint!!)
        }
        if (trgPolygons.containsKey(trgNum)) {
            val trgPoly = trgPolygons[trgNum]
            polygonManager?.delete(trgPoly!!)
        }
        // Non-numeric size text throws NumberFormatException.
        val sizeF = if (f.isEmpty()) 0 else f.toInt()
        val sizeG = if (g.isEmpty()) 0 else g.toInt()

        val p = Point.fromLngLat(lng.toDouble(), lat.toDouble())
        addTrgMarker(p, trgName, trgNum, useTextMarker, clrCode, sizeF, sizeG)
    }

    /**
     * Switches to mode 4: the ruler is hidden and the keep-line box, relabelled, takes its place
     * as the info panel switch, the delete button and scale bar are hidden, and trgFire receives
     * updateInfo's field writes.
     */
    fun attachTrgFire(trgFire: MainTrgFire) {
        rulerButton = rootView.findViewById(R.id.proxy_btRules)
        rulerButton?.visibility = View.INVISIBLE
        messageLayout = rootView.findViewById(R.id.proxy_mapMess)
        messageLayout?.visibility = View.VISIBLE
        messageDeleteButton = rootView.findViewById(R.id.proxy_MessDelete)
        messageDeleteButton?.visibility = View.INVISIBLE
        keepLineBox = rootView.findViewById(R.id.proxy_KeepLine)
        keepLineBox?.text = hostFragment.resources.getString(R.string.OtklRazr)
        keepLineBox?.visibility = View.VISIBLE
        keepLineBox?.setOnClickListener(this)
        keepLineBox?.setBackgroundColor(Color.argb(200, 200, 200, 200))
        mapView?.scalebar?.enabled = false
        mode = 4
        trgFireActivity = trgFire
    }

    /**
     * Inputs that showCoordinates fills with the tapped point's coordinates; the spinner gets the
     * UTM hemisphere index.
     */
    fun setPlanInputs(edX: EditText, nzEdit: EditText, edY: EditText, hSpin: Spinner) {
        xInput = edX
        yInput = edY
        nzInput = nzEdit
        hemisphereInput = hSpin
    }

    /**
     * Second set of inputs filled by showCoordinates, without a hemisphere spinner.
     */
    fun setFieldInputs(edX: EditText, nzEdit: EditText, edY: EditText) {
        fieldXInput = edX
        fieldYInput = edY
        fieldNzInput = nzEdit
    }

    /**
     * Each async block runs on the main dispatcher and only posts its drawing as a further
     * Runnable, so the drawing happens on later main-loop turns, queued in this order: knp, trg,
     * route, current point, planned points, grid. The final launch waits for the five Deferreds,
     * which complete once their Runnables are posted, not once drawing is done.
     */
    fun showData() {
        val scope = GlobalScope
        val knpPosted = scope.async(Dispatchers.Main) {
            Handler(Looper.getMainLooper()).post { if (knpNames != null) drawKnpPoints() }
        }
        val targetsPosted = scope.async(Dispatchers.Main) {
            Handler(Looper.getMainLooper()).post { if (pointNames != null) drawTargets() }
        }
        val routePosted = scope.async(Dispatchers.Main) {
            Handler(Looper.getMainLooper()).post { if (routeLats != null) drawRoute() }
        }
        val currentPosted = scope.async(Dispatchers.Main) {
            Handler(Looper.getMainLooper()).post { replotCurrent() }
        }
        // The planned points come after replotCurrent, which clears every plan annotation.
        val plannedPosted = scope.async(Dispatchers.Main) {
            Handler(Looper.getMainLooper()).post { if (plannedNames != null) drawPlannedPoints() }
        }
        // The grid (MapGrid step in layerMode) goes round the first point drawn, 20 km each way.
        scope.launch(Dispatchers.Main) {
            Handler(Looper.getMainLooper()).post { if (firstPoint != null) drawGrid(20000, firstPoint!!, coordSystem, layerMode, mapType) }
        }
        scope.launch(Dispatchers.Main) {
            knpPosted.await()
            targetsPosted.await()
            routePosted.await()
            currentPosted.await()
            plannedPosted.await()
        }
    }

    /**
     * An empty list gives last = -1 and draws nothing; pointLats, pointLngs and pointNumbers are
     * read at the same index, and a null sizeXValues passes null sizes on.
     */
    fun drawTargets() {
        val last = pointNames?.size!! - 1
        for (i in 0..last) {
            // Only the first trg sets firstPoint, and only if no knp point set it earlier.
            if (firstPoint == null) firstPoint = Point.fromLngLat(pointLngs?.get(i)!!.toDouble(), pointLats?.get(i)!!.toDouble())
            val point = Point.fromLngLat(pointLngs?.get(i)!!.toDouble(), pointLats?.get(i)!!.toDouble())
            addTrgMarker(
                point,
                pointNames?.get(i),
                pointNumbers?.get(i),
                useTextMarker,
                trgImages?.get(i),
                sizeXValues?.get(i),
                sizeYValues?.get(i)
            )
        }
    }

    /**
     * Every planned point gets the shared rangeMax and rangeMin and layer 4, so opacity 0.7.
     */
    fun drawPlannedPoints() {
        val last = plannedNames?.size!! - 1
        for (j in 0..last) {
            if (firstPoint == null) firstPoint = Point.fromLngLat(plannedLngs?.get(j)!!.toDouble(), plannedLats?.get(j)!!.toDouble())
            val point = Point.fromLngLat(plannedLngs?.get(j)!!.toDouble(), plannedLats?.get(j)!!.toDouble())
            addFirePoint(point, plannedNames?.get(j), 4, plannedAzimuths?.get(j), plannedSectorOffsets?.get(j), rangeMax, rangeMin)
        }
    }

    /**
     * Replaces the previous route line. The gap width makes the line render as two 1.5 px strokes
     * on either side of a 2 px gap.
     */
    fun drawRoute() {
        if (routeLine != null)
            polylineManager?.delete(routeLine as PolylineAnnotation)
        val pnts = ArrayList<Point>()
        for (i in 0 until routeLats?.size!!) {
            pnts.add(Point.fromLngLat(routeLngs?.get(i)!!.toDouble(), routeLats?.get(i)!!.toDouble()))
        }
        val lineOpt = PolylineAnnotationOptions()
            .withPoints(pnts.toList())
            .withLineWidth(1.5)
            .withLineColor(darkColor)
            .withLineOpacity(0.6)
            .withLineJoin(LineJoin.ROUND)
            .withLineGapWidth(2.0)
        routeLine = polylineManager?.create(lineOpt)
    }

    /**
     * knp markers get an empty snippet; the first one sets firstPoint if nothing has yet.
     */
    fun drawKnpPoints() {
        val last = knpNames?.size!! - 1
        for (j in 0..last) {
            if (firstPoint == null) firstPoint = Point.fromLngLat(knpLngs?.get(j)!!.toDouble(), knpLats?.get(j)!!.toDouble())
            val point = Point.fromLngLat(knpLngs?.get(j)!!.toDouble(), knpLats?.get(j)!!.toDouble())
            addMarker(point, knpNames?.get(j), "")
        }
    }
}
