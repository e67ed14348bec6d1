// A stand-in for the Google Maps SDK's model classes: plain values that the map keeps.
package com.google.android.gms.maps.model

import android.graphics.Color
import com.google.android.gms.maps.GoogleMap

/**
 * Keeps its values as given, unlike the SDK's LatLng, which clamps latitude and wraps longitude.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class CameraPosition(val target: LatLng, val zoom: Float)

class Marker(private val map: GoogleMap, val position: LatLng?, val title: String?) {
    fun remove() {
        map.markers.remove(this)
    }
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }

    fun title(text: String?) = apply { title = text }
}

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color = Color.BLACK
        private set

    fun add(vararg latLngs: LatLng) = apply { points += latLngs }

    fun color(argb: Int) = apply { color = argb }
}
