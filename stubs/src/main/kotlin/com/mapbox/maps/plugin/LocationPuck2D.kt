// Stand-in for the Mapbox Maps SDK v10, which is not served: only what ProxyMapBox.kt calls.
package com.mapbox.maps.plugin

import android.graphics.drawable.Drawable

/** The images and the scale expression of the location indicator. */
class LocationPuck2D(
    val bearingImage: Drawable? = null,
    val shadowImage: Drawable? = null,
    val scaleExpression: String? = null
)
