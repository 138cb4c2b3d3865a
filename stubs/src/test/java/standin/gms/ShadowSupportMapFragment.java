// Stand-in for the Google maps renderer of Play services (not here): a Robolectric shadow of
// SupportMapFragment.getMapAsync. Each fragment owns one GoogleMap (kept by ShadowGoogleMap) and
// hands it to the callback on the main looper, as the real fragment does once its map is ready.
package standin.gms;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {
    private GoogleMap map;

    /**
     * There is no thread check here, while the real fragment throws IllegalStateException when
     * called off the main thread.
     */
    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) map = Shadow.newInstanceOf(GoogleMap.class);
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** The map this fragment handed out (null before getMapAsync). */
    public GoogleMap getMap() {
        return map;
    }
}
