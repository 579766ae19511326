// Stand-in for Google Play services' UiSettings: the map stand-in draws no controls, so the flags change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) { }
}
