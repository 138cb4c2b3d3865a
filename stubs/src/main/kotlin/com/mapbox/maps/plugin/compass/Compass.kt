// Stand-in for the Mapbox Maps SDK v10, which is not served: only what ProxyMapBox.kt calls.
package com.mapbox.maps.plugin.compass

import com.mapbox.maps.MapView

/** Settings of the compass. */
class CompassPlugin internal constructor() {
    var enabled = true
    var position = 0
    var fadeWhenFacingNorth = false
    var opacity = 1f
    var visibility = true
}

val MapView.compass: CompassPlugin
    get() = compassPlugin
