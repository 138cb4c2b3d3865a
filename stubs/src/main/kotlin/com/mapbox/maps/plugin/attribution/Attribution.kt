// Stand-in for the Mapbox Maps SDK v10, which is not served: only what ProxyMapBox.kt calls.
package com.mapbox.maps.plugin.attribution

import com.mapbox.maps.MapView

/** Whether the attribution button is shown. */
class AttributionPlugin internal constructor() {
    var enabled = true
}

val MapView.attribution: AttributionPlugin
    get() = attributionPlugin
