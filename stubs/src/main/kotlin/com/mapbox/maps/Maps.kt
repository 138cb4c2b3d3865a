// Stand-in for the Mapbox Maps SDK v10, which is not served: only what ProxyMapBox.kt calls.
// The map view keeps the camera and style as plain fields; nothing is rendered.
package com.mapbox.maps

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.StyleExtension
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.attribution.AttributionPlugin
import com.mapbox.maps.plugin.compass.CompassPlugin
import com.mapbox.maps.plugin.gestures.GesturesPlugin
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.plugin.logo.LogoPlugin
import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/** The map view of the layout (com.mapbox.maps.MapView); it holds the map and its plugins. */
class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val map = MapboxMap(this)
    internal val annotationPlugin by lazy { AnnotationPlugin(this) }
    internal val gesturesPlugin by lazy { GesturesPlugin(this) }
    internal val locationPlugin by lazy { LocationComponentPlugin(this) }
    internal val attributionPlugin by lazy { AttributionPlugin() }
    internal val logoPlugin by lazy { LogoPlugin() }
    internal val scaleBarPlugin by lazy { ScaleBarPlugin() }
    internal val compassPlugin by lazy { CompassPlugin() }

    fun getMapboxMap(): MapboxMap = map

    fun onStart() = locationPlugin.resume()
    fun onStop() = locationPlugin.pause()
    fun onLowMemory() {}
    fun onDestroy() = locationPlugin.pause()

    /** Touches go to the gestures plugin, which turns them into clicks, long clicks and moves. */
    override fun onTouchEvent(event: MotionEvent): Boolean = gesturesPlugin.onTouchEvent(event)
}

/** Camera and style state of one map, with the Web Mercator projection between points and pixels. */
class MapboxMap internal constructor(internal val mapView: MapView) {
    var cameraState = CameraState(Point.fromLngLat(0.0, 0.0), 0.0, 0.0, 0.0)
        private set
    private var style: Style? = null

    /**
     * Any zoom is taken as given here; the SDK clamps the camera to the map's zoom bounds.
     */
    fun setCamera(options: CameraOptions) {
        cameraState = CameraState(
            options.center ?: cameraState.center,
            options.zoom ?: cameraState.zoom,
            options.bearing ?: cameraState.bearing,
            options.pitch ?: cameraState.pitch)
    }

    fun getStyle(): Style? = style

    /**
     * The style is set at once here; the SDK loads it asynchronously, and getStyle gives null
     * until loading ends.
     */
    fun loadStyleUri(styleUri: String) {
        style = Style(styleUri)
    }

    fun loadStyle(styleExtension: StyleExtension) {
        style = Style(styleExtension.styleUri)
    }

    /**
     * This projection ignores bearing and pitch, which the SDK applies when it maps points to
     * pixels.
     */
    fun pixelForCoordinate(point: Point): ScreenCoordinate {
        val size = worldSize()
        val x = mercatorX(point.longitude(), size) - mercatorX(cameraState.center.longitude(), size)
        val y = mercatorY(point.latitude(), size) - mercatorY(cameraState.center.latitude(), size)
        return ScreenCoordinate(x + mapView.width / 2.0, y + mapView.height / 2.0)
    }

    internal fun coordinateForPixel(pixel: ScreenCoordinate): Point {
        val size = worldSize()
        val x = mercatorX(cameraState.center.longitude(), size) + pixel.x - mapView.width / 2.0
        val y = mercatorY(cameraState.center.latitude(), size) + pixel.y - mapView.height / 2.0
        val lng = x / size * 360.0 - 180.0
        val lat = (2 * atan(exp(PI * (1 - 2 * y / size))) - PI / 2) * 180.0 / PI
        return Point.fromLngLat(lng, lat)
    }

    /** A drag of dx, dy pixels moves the camera centre the other way. */
    internal fun panBy(dx: Double, dy: Double) {
        setCamera(CameraOptions.Builder()
            .center(coordinateForPixel(ScreenCoordinate(mapView.width / 2.0 + dx, mapView.height / 2.0 + dy)))
            .build())
    }

    private fun worldSize() = 512.0 * 2.0.pow(cameraState.zoom)
    private fun mercatorX(lng: Double, size: Double) = (lng + 180.0) / 360.0 * size
    private fun mercatorY(lat: Double, size: Double): Double {
        val phi = lat * PI / 180.0
        return (1 - ln(tan(phi) + 1 / kotlin.math.cos(phi)) / PI) / 2 * size
    }
}

/** Where the camera is: centre, zoom, bearing and pitch. */
class CameraState(val center: Point, val zoom: Double, val bearing: Double, val pitch: Double)

/** A camera change; fields left null keep the current value. */
class CameraOptions private constructor(val center: Point?, val zoom: Double?, val bearing: Double?, val pitch: Double?) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null
        private var bearing: Double? = null
        private var pitch: Double? = null
        fun center(center: Point?) = apply { this.center = center }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun bearing(bearing: Double?) = apply { this.bearing = bearing }
        fun pitch(pitch: Double?) = apply { this.pitch = pitch }
        fun build() = CameraOptions(center, zoom, bearing, pitch)
    }
}

/** A pixel position on the map view. */
class ScreenCoordinate(val x: Double, val y: Double)

/** The loaded style: its URI and the locale its labels were set to. */
class Style internal constructor(val styleURI: String) {
    var labelsLocale: Locale? = null
        internal set
}
