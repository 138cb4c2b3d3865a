// Stand-in for the Google maps renderer of Play services (not here): a Robolectric shadow of the
// Polyline members the app calls. It keeps its PolylineOptions; remove() takes it off its ShadowGoogleMap.
package standin.gms;

import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Polyline.class)
public class ShadowPolyline {
    @RealObject private Polyline real;
    private ShadowGoogleMap map;
    public PolylineOptions options;

    void attach(ShadowGoogleMap map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    @Implementation
    protected void remove() {
        map.polylines.remove(real);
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
