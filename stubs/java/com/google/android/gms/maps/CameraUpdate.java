// Stand-in for Google Play services' CameraUpdate: a change of the map's camera, applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition applyTo(GoogleMap map);
}
