// Stand-in for the Mapbox Maps SDK v10, which is not served: only what ProxyMapBox.kt calls.
package com.mapbox.maps.plugin.annotation

import com.mapbox.maps.MapView

/** Creates the annotation managers of one map view (see the generated package). */
class AnnotationPlugin internal constructor(internal val mapView: MapView)

val MapView.annotations: AnnotationPlugin
    get() = annotationPlugin
