package com.google.android.libraries.navigation.internal.maplayer

import com.google.android.libraries.navigation.internal.debug.Dumpable
import com.google.android.libraries.navigation.internal.observable.Observable
import com.google.android.libraries.navigation.internal.observable.ObservableHolder
import java.io.PrintWriter
import java.util.EnumSet

/** Holds the observable layer store and offers helpers for layer sets. */
internal class LayerController : Dumpable {
    /**
     * The holder is created once per controller, so every call to getLayerStore reads the
     * observable from this same holder.
     */
    private val layerStore = ObservableHolder()

    /** Returns the observable exposed by the layer store holder. */
    public fun getLayerStore(): Observable {
        return layerStore.observable
    }

    /** Always throws a [NullPointerException]. */
    override fun dump(prefix: String, writer: PrintWriter) {
        throw NullPointerException()
    }

    public companion object {

        /** Returns an empty set of layers. */
        @JvmStatic
        public fun createEmptyLayerSet(): EnumSet<Layer> {
            // A new set is built on each call, so a caller can add layers to it without affecting
            // any other caller's set.
            return EnumSet.noneOf(Layer::class.java)
        }

        /** Accepts a layer without taking any further action. */
        @JvmStatic
        public fun validateLayer(layer: Layer) {
        }
    }
}
