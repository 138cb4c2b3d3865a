// Stand-in for the Mapbox Maps SDK v10, which is not served: only what ProxyMapBox.kt calls.
package com.mapbox.maps.extension.style.layers.properties.generated

/** How line segments are joined. */
enum class LineJoin(val value: String) {
    /**
     * The SDK also has BEVEL and MITER.
     */
    ROUND("round")
}
