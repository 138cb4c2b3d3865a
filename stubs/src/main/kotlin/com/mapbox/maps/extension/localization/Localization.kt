// Stand-in for the Mapbox Maps SDK v10, which is not served: only what ProxyMapBox.kt calls.
package com.mapbox.maps.extension.localization

import com.mapbox.maps.Style
import java.util.Locale

/** Records the locale the style's labels are to be shown in. */
fun Style.localizeLabels(locale: Locale) {
    // Only records the locale; the SDK rewrites the text fields of the style's symbol layers to
    // that language.
    labelsLocale = locale
}
