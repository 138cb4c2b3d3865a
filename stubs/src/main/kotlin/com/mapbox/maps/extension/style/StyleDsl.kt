// Stand-in for the Mapbox Maps SDK v10, which is not served: only what ProxyMapBox.kt calls.
package com.mapbox.maps.extension.style

/** A style to load, named by its URI. */
class StyleExtension internal constructor(val styleUri: String) {
    /** Receiver of the style block; ProxyMapBox adds no layers or sources. */
    class Builder internal constructor()
}

/** Builds the style of the given URI. */
fun style(styleUri: String, block: StyleExtension.Builder.() -> Unit): StyleExtension {
    // The block's result is dropped and only the URI is kept; the SDK's DSL also adds the layers
    // and sources the block declares.
    StyleExtension.Builder().block()
    return StyleExtension(styleUri)
}
