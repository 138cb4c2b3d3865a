// Stand-in for the Mapbox Maps SDK v10, which is not served: only what ProxyMapBox.kt calls.
package com.mapbox.maps.plugin.scalebar

import com.mapbox.maps.MapView

/** Settings of the scale bar. */
class ScaleBarPlugin internal constructor() {
    /**
     * These are only stored; Mapbox's plugin draws the scale bar from them.
     */
    var enabled = true
    var primaryColor = 0
    var position = 0
    var showTextBorder = false
    var textColor = 0
    var textSize = 0f
}

val MapView.scalebar: ScaleBarPlugin
    get() = scaleBarPlugin
