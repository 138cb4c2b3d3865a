// Stand-in for the Google maps renderer of Play services (not here): a Robolectric shadow of the
// Circle members the app calls. It keeps its CircleOptions; remove() takes it off its ShadowGoogleMap.
package standin.gms;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Circle.class)
public class ShadowCircle {
    @RealObject private Circle real;
    private ShadowGoogleMap map;
    public CircleOptions options;

    void attach(ShadowGoogleMap map, CircleOptions options) {
        this.map = map;
        this.options = options;
    }

    @Implementation
    protected void remove() {
        map.circles.remove(real);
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
