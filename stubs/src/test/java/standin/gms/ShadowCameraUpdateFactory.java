// Stand-in for the Google maps renderer of Play services (not here): a Robolectric shadow of the
// CameraUpdateFactory members the app calls (the real ones need the renderer); the update keeps
// its target and zoom for ShadowGoogleMap.
package standin.gms;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(CameraUpdateFactory.class)
public class ShadowCameraUpdateFactory {
    /**
     * Needs no initialization, unlike the real factory, which throws when the maps renderer has
     * not been initialized.
     */
    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        CameraUpdate update = Shadow.newInstanceOf(CameraUpdate.class);
        ShadowCameraUpdate camera = Shadow.extract(update);
        camera.target = target;
        camera.zoom = zoom;
        return update;
    }

    @Implementation
    protected static CameraUpdate zoomTo(float zoom) {
        CameraUpdate update = Shadow.newInstanceOf(CameraUpdate.class);
        ((ShadowCameraUpdate) Shadow.extract(update)).zoom = zoom;
        return update;
    }
}
