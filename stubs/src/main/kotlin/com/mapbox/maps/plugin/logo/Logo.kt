// Stand-in for the Mapbox Maps SDK v10, which is not served: only what ProxyMapBox.kt calls.
package com.mapbox.maps.plugin.logo

import com.mapbox.maps.MapView

/** Whether the logo is shown. */
class LogoPlugin internal constructor() {
    /**
     * Only stored; Mapbox's plugin shows or hides the logo with it.
     */
    var enabled = true
}

val MapView.logo: LogoPlugin
    get() = logoPlugin
