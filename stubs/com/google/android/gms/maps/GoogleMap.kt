// A stand-in for the Google Maps SDK, which needs Google Play services and Google's map servers on a
// device. It draws nothing: the map keeps what the app puts on it, and a caller playing the user
// delivers clicks through the listeners that the app registered.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class UiSettings {
    var isZoomControlsEnabled = false
    var isMyLocationButtonEnabled = false
}

class CameraUpdate(val target: LatLng?, val zoom: Float)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng?, zoom: Float) = CameraUpdate(latLng, zoom)
}

class GoogleMap {
    var mapType = 1
    var isMyLocationEnabled = false
    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)
        private set
    val markers = mutableListOf<Marker>()
    val polylines = mutableListOf<PolylineOptions>()
    var mapClickListener: OnMapClickListener? = null
        private set
    var infoWindowClickListener: OnInfoWindowClickListener? = null
        private set

    fun addMarker(options: MarkerOptions): Marker? =
        Marker(this, options.position, options.title).also { markers += it }

    fun addPolyline(options: PolylineOptions) {
        polylines += options
    }

    fun animateCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target ?: cameraPosition.target, update.zoom)
    }

    fun setOnMapClickListener(listener: OnMapClickListener) {
        mapClickListener = listener
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener) {
        infoWindowClickListener = listener
    }

    fun interface OnMapClickListener {
        fun onMapClick(latLng: LatLng?)
    }

    fun interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker)
    }

    companion object {
        const val MAP_TYPE_HYBRID = 4
    }
}
