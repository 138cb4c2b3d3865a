// Stand-in for the Mapbox Maps SDK v10, which is not served: only what ProxyMapBox.kt calls.
// The indicator follows the device's GPS fixes from LocationManager.
package com.mapbox.maps.plugin.locationcomponent

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.LocationPuck2D

fun interface OnIndicatorPositionChangedListener {
    fun onIndicatorPositionChanged(point: Point)
}

fun interface OnIndicatorBearingChangedListener {
    fun onIndicatorBearingChanged(bearing: Double)
}

class LocationComponentSettings internal constructor() {
    var enabled = false
    /**
     * Only enabled is read in this plugin; pulsingEnabled and locationPuck change nothing here,
     * unlike Mapbox, whose plugin draws the puck and its pulse from them.
     */
    var pulsingEnabled = false
    var locationPuck: LocationPuck2D? = null
}

/** The location indicator: its settings, its listeners and the last fix. */
class LocationComponentPlugin internal constructor(private val mapView: MapView) : LocationListener {
    val settings = LocationComponentSettings()
    var lastLocation: Location? = null
        private set
    private val positionListeners = mutableListOf<OnIndicatorPositionChangedListener>()
    private val bearingListeners = mutableListOf<OnIndicatorBearingChangedListener>()
    private var listening = false

    fun updateSettings(block: LocationComponentSettings.() -> Unit) {
        settings.block()
        if (settings.enabled) resume() else pause()
    }

    fun addOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
        positionListeners.add(listener)
    }

    fun removeOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
        positionListeners.remove(listener)
    }

    fun addOnIndicatorBearingChangedListener(listener: OnIndicatorBearingChangedListener) {
        bearingListeners.add(listener)
    }

    fun removeOnIndicatorBearingChangedListener(listener: OnIndicatorBearingChangedListener) {
        bearingListeners.remove(listener)
    }

    override fun onLocationChanged(location: Location) {
        lastLocation = location
        val point = Point.fromLngLat(location.longitude, location.latitude)
        positionListeners.toList().forEach { it.onIndicatorPositionChanged(point) }
        if (location.hasBearing()) {
            bearingListeners.toList().forEach { it.onIndicatorBearingChanged(location.bearing.toDouble()) }
        }
    }

    internal fun resume() {
        if (!settings.enabled || listening) return
        val manager = mapView.context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())
            listening = true
        } catch (e: SecurityException) {
        } catch (e: IllegalArgumentException) {
        }
    }

    internal fun pause() {
        if (!listening) return
        (mapView.context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.removeUpdates(this)
        listening = false
    }
}

val MapView.location: LocationComponentPlugin
    get() = locationPlugin
