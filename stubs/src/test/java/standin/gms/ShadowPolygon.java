// Stand-in for the Google maps renderer of Play services (not here): a Robolectric shadow of the
// Polygon members the app calls. It keeps its PolygonOptions; remove() takes it off its ShadowGoogleMap.
package standin.gms;

import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Polygon.class)
public class ShadowPolygon {
    @RealObject private Polygon real;
    private ShadowGoogleMap map;
    public PolygonOptions options;

    void attach(ShadowGoogleMap map, PolygonOptions options) {
        this.map = map;
        this.options = options;
    }

    @Implementation
    protected void remove() {
        map.polygons.remove(real);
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
