// Stand-in for the Google maps renderer of Play services (not here): a Robolectric shadow of the
// Marker members the app calls. It keeps its MarkerOptions and whether its info window shows;
// remove() takes it off its ShadowGoogleMap.
package standin.gms;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Marker.class)
public class ShadowMarker {
    @RealObject private Marker real;
    private ShadowGoogleMap map;
    public MarkerOptions options;
    public boolean infoWindowShown;

    void attach(ShadowGoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    @Implementation
    protected LatLng getPosition() {
        return options.getPosition();
    }

    @Implementation
    protected String getTitle() {
        return options.getTitle();
    }

    @Implementation
    protected void showInfoWindow() {
        // Only sets the flag, while the real marker draws its window.
        infoWindowShown = true;
    }

    @Implementation
    protected void hideInfoWindow() {
        infoWindowShown = false;
    }

    @Implementation
    protected void remove() {
        map.markers.remove(real);
    }

    @Implementation
    public boolean equals(Object other) {
        return real == other;
    }

    @Implementation
    public int hashCode() {
        return System.identityHashCode(real);
    }
}
