// Stand-in for the Mapbox Maps SDK v10, which is not served: only what ProxyMapBox.kt calls.
// Each manager keeps the annotations drawn, in the order they were created, in a plain list.
package com.mapbox.maps.plugin.annotation.generated

import android.graphics.Bitmap
import com.google.gson.JsonElement
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.gestures.gestures
import kotlin.math.hypot

fun interface OnPointAnnotationClickListener {
    fun onAnnotationClick(annotation: PointAnnotation): Boolean
}

class PointAnnotation internal constructor(
    val point: Point,
    val iconImage: Bitmap?,
    val iconOpacity: Double?,
    val iconRotate: Double?,
    val iconSize: Double?,
    private val data: JsonElement?
) {
    fun getData(): JsonElement? = data
}

class PointAnnotationOptions {
    private var point: Point? = null
    private var iconImage: Bitmap? = null
    private var iconOpacity: Double? = null
    private var iconRotate: Double? = null
    private var iconSize: Double? = null
    private var data: JsonElement? = null

    fun withPoint(point: Point) = apply { this.point = point }
    fun withGeometry(geometry: Point) = apply { this.point = geometry }
    fun withIconImage(bitmap: Bitmap) = apply { this.iconImage = bitmap }
    fun withIconOpacity(opacity: Double) = apply { this.iconOpacity = opacity }
    fun withIconRotate(rotate: Double) = apply { this.iconRotate = rotate }
    fun withIconSize(size: Double) = apply { this.iconSize = size }
    fun withData(data: JsonElement) = apply { this.data = data }

    internal fun build() = PointAnnotation(
        point ?: throw IllegalArgumentException("a point annotation needs a point"),
        iconImage, iconOpacity, iconRotate, iconSize, data)
}

/** Point annotations of one map view. A click within the icon of one goes to the click listeners. */
class PointAnnotationManager internal constructor(private val mapView: MapView) {
    /**
     * These flags are only stored and nothing reads them, whereas the SDK applies them to the
     * symbol layer's placement.
     */
    var iconAllowOverlap: Boolean? = null
    var iconIgnorePlacement: Boolean? = null
    var textAllowOverlap: Boolean? = null
    var textIgnorePlacement: Boolean? = null
    private val drawn = mutableListOf<PointAnnotation>()
    val annotations: List<PointAnnotation>
        get() = drawn.toList()
    private val clickListeners = mutableListOf<OnPointAnnotationClickListener>()

    init {
        mapView.gestures.clickHandlers.add { pixel -> click(pixel) }
    }

    fun create(option: PointAnnotationOptions): PointAnnotation = option.build().also { drawn.add(it) }

    fun delete(annotation: PointAnnotation) {
        drawn.remove(annotation)
    }

    fun addClickListener(listener: OnPointAnnotationClickListener) {
        clickListeners.add(listener)
    }

    /** The topmost annotation whose icon (taken as 48 dp times its size across) covers the pixel. */
    private fun click(pixel: ScreenCoordinate): Boolean {
        val density = mapView.resources.displayMetrics.density
        // The SDK finds the clicked annotation by querying rendered features, so its hit area
        // follows the drawn icon and not a fixed circle like this one.
        val hit = drawn.lastOrNull {
            val at = mapView.getMapboxMap().pixelForCoordinate(it.point)
            hypot(at.x - pixel.x, at.y - pixel.y) <= 24.0 * density * (it.iconSize ?: 1.0)
        } ?: return false
        return clickListeners.toList().any { it.onAnnotationClick(hit) }
    }
}

class PolylineAnnotation internal constructor(
    val points: List<Point>,
    val lineWidth: Double?,
    val lineColor: Int?,
    val lineOpacity: Double?,
    val lineJoin: LineJoin?,
    val lineGapWidth: Double?
)

class PolylineAnnotationOptions {
    private var points: List<Point> = emptyList()
    private var lineWidth: Double? = null
    private var lineColor: Int? = null
    private var lineOpacity: Double? = null
    private var lineJoin: LineJoin? = null
    private var lineGapWidth: Double? = null

    fun withPoints(points: List<Point>) = apply { this.points = points.toList() }
    fun withLineWidth(width: Double) = apply { this.lineWidth = width }
    fun withLineColor(color: Int) = apply { this.lineColor = color }
    fun withLineOpacity(opacity: Double) = apply { this.lineOpacity = opacity }
    fun withLineJoin(join: LineJoin) = apply { this.lineJoin = join }
    fun withLineGapWidth(width: Double) = apply { this.lineGapWidth = width }

    internal fun build() = PolylineAnnotation(points, lineWidth, lineColor, lineOpacity, lineJoin, lineGapWidth)
}

/** Polyline annotations of one map view. */
class PolylineAnnotationManager internal constructor() {
    private val drawn = mutableListOf<PolylineAnnotation>()
    val annotations: List<PolylineAnnotation>
        get() = drawn.toList()

    fun create(option: PolylineAnnotationOptions): PolylineAnnotation = option.build().also { drawn.add(it) }

    fun delete(annotation: PolylineAnnotation) {
        drawn.remove(annotation)
    }
}

class PolygonAnnotation internal constructor(
    val points: List<List<Point>>,
    val fillColor: Int?,
    val fillOpacity: Double?,
    val fillOutlineColor: Int?
)

class PolygonAnnotationOptions {
    private var points: List<List<Point>> = emptyList()
    private var fillColor: Int? = null
    private var fillOpacity: Double? = null
    private var fillOutlineColor: Int? = null

    fun withPoints(points: List<List<Point>>) = apply { this.points = points.map { it.toList() } }
    fun withFillColor(color: Int) = apply { this.fillColor = color }
    fun withFillOpacity(opacity: Double) = apply { this.fillOpacity = opacity }
    fun withFillOutlineColor(color: Int) = apply { this.fillOutlineColor = color }

    internal fun build() = PolygonAnnotation(points, fillColor, fillOpacity, fillOutlineColor)
}

/** Polygon annotations of one map view. */
class PolygonAnnotationManager internal constructor() {
    private val drawn = mutableListOf<PolygonAnnotation>()
    val annotations: List<PolygonAnnotation>
        get() = drawn.toList()

    fun create(option: PolygonAnnotationOptions): PolygonAnnotation = option.build().also { drawn.add(it) }

    fun delete(annotation: PolygonAnnotation) {
        drawn.remove(annotation)
    }
}

fun AnnotationPlugin.createPointAnnotationManager(mapView: MapView): PointAnnotationManager = PointAnnotationManager(mapView)

fun AnnotationPlugin.createPolylineAnnotationManager(mapView: MapView): PolylineAnnotationManager = PolylineAnnotationManager()

fun AnnotationPlugin.createPolygonAnnotationManager(mapView: MapView): PolygonAnnotationManager = PolygonAnnotationManager()
