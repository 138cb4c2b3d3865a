// Stand-in for the Mapbox Maps SDK v10, which is not served: only what ProxyMapBox.kt calls.
// Touches on the map view are read by the served mapbox-android-gestures detectors and handed
// to the listeners registered here.
package com.mapbox.maps.plugin.gestures

import android.view.MotionEvent
import com.mapbox.android.gestures.AndroidGesturesManager
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.android.gestures.StandardGestureDetector
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.ScreenCoordinate

fun interface OnMapClickListener {
    fun onMapClick(point: Point): Boolean
}

fun interface OnMapLongClickListener {
    fun onMapLongClick(point: Point): Boolean
}

interface OnMoveListener {
    fun onMoveBegin(detector: MoveGestureDetector)
    fun onMove(detector: MoveGestureDetector): Boolean
    fun onMoveEnd(detector: MoveGestureDetector)
}

/** The gesture listeners of one map view. A click first goes to the annotations under it. */
class GesturesPlugin internal constructor(private val mapView: MapView) {
    /** The pixel that pinch zoom keeps fixed; null means the view centre. */
    var focalPoint: ScreenCoordinate? = null

    internal val clickHandlers = mutableListOf<(ScreenCoordinate) -> Boolean>()
    internal val mapClickListeners = mutableListOf<OnMapClickListener>()
    internal val mapLongClickListeners = mutableListOf<OnMapLongClickListener>()
    private val moveListeners = mutableListOf<OnMoveListener>()

    private val gesturesManager by lazy {
        AndroidGesturesManager(mapView.context).apply {
            setStandardGestureListener(object : StandardGestureDetector.SimpleStandardOnGestureListener() {
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    click(ScreenCoordinate(e.x.toDouble(), e.y.toDouble()))
                    return true
                }

                override fun onLongPress(e: MotionEvent) {
                    val point = mapView.getMapboxMap().coordinateForPixel(ScreenCoordinate(e.x.toDouble(), e.y.toDouble()))
                    mapLongClickListeners.toList().any { it.onMapLongClick(point) }
                }
            })
            setMoveGestureListener(object : MoveGestureDetector.OnMoveGestureListener {
                override fun onMoveBegin(detector: MoveGestureDetector): Boolean {
                    moveListeners.toList().forEach { it.onMoveBegin(detector) }
                    return true
                }

                override fun onMove(detector: MoveGestureDetector, distanceX: Float, distanceY: Float): Boolean {
                    val consumed = moveListeners.toList().map { it.onMove(detector) }.any { it }
                    if (!consumed) mapView.getMapboxMap().panBy(distanceX.toDouble(), distanceY.toDouble())
                    return true
                }

                // Velocity is dropped and onFling is not handled, so the map never flings on after
                // a drag, as the SDK's map does by default.
                override fun onMoveEnd(detector: MoveGestureDetector, velocityX: Float, velocityY: Float) {
                    moveListeners.toList().forEach { it.onMoveEnd(detector) }
                }
            })
        }
    }

    fun addOnMoveListener(listener: OnMoveListener) {
        moveListeners.add(listener)
    }

    internal fun onTouchEvent(event: MotionEvent): Boolean = gesturesManager.onTouchEvent(event)

    /** An annotation handler that returns true takes the click; otherwise the map listeners get it. */
    private fun click(pixel: ScreenCoordinate) {
        if (clickHandlers.toList().any { it(pixel) }) return
        val point = mapView.getMapboxMap().coordinateForPixel(pixel)
        mapClickListeners.toList().any { it.onMapClick(point) }
    }
}

val MapView.gestures: GesturesPlugin
    get() = gesturesPlugin

fun MapboxMap.addOnMapClickListener(listener: OnMapClickListener) {
    mapView.gestures.mapClickListeners.add(listener)
}

fun MapboxMap.addOnMapLongClickListener(listener: OnMapLongClickListener) {
    mapView.gestures.mapLongClickListeners.add(listener)
}
