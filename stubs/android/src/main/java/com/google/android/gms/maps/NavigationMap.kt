// A stand-in for what the Google Navigation SDK adds to GoogleMap (followMyLocation and its camera
// perspectives), which no registry serves here; the served play-services-maps GoogleMap lacks them.
// Following the device is approximated by turning on the map's my-location layer. Callers import
// com.google.android.gms.maps.followMyLocation and com.google.android.gms.maps.CameraPerspective.
package com.google.android.gms.maps

import android.annotation.SuppressLint

object CameraPerspective {
    const val TILTED = 0
}

@SuppressLint("MissingPermission")
fun GoogleMap.followMyLocation(perspective: Int) {
    try {
        isMyLocationEnabled = true
    } catch (e: SecurityException) {
        // Without a location permission the map just stays where it is.
    }
}
