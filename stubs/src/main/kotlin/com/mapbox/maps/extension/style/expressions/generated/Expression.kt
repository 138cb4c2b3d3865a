// Stand-in for the Mapbox Maps SDK v10, which is not served: only what ProxyMapBox.kt calls.
package com.mapbox.maps.extension.style.expressions.generated

import com.google.gson.Gson

/** A style expression held as its JSON array form, e.g. ["interpolate", ["linear"], ["zoom"], 0.0, 0.6]. */
class Expression private constructor(private val parts: List<Any>) {
    fun toJson(): String = Gson().toJson(parts)

    class InterpolatorBuilder internal constructor() {
        internal val parts = mutableListOf<Any>("interpolate")
        fun linear() { parts.add(listOf("linear")) }
        fun zoom() { parts.add(listOf("zoom")) }
        fun stop(block: StopBuilder.() -> Unit) { parts.addAll(StopBuilder().apply(block).values) }
    }

    class StopBuilder internal constructor() {
        internal val values = mutableListOf<Any>()
        fun literal(value: Double) { values.add(value) }
    }

    companion object {
        fun interpolate(block: InterpolatorBuilder.() -> Unit): Expression =
            Expression(InterpolatorBuilder().apply(block).parts)
    }
}
