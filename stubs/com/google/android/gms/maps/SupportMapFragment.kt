// A stand-in for the Google Maps SDK's map fragment: its view is a plain placeholder, one solid
// colour, and it hands its one GoogleMap to whoever asks for it.
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context).apply { setBackgroundColor(Color.rgb(0x5F, 0x8F, 0x5F)) }

    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)
}
