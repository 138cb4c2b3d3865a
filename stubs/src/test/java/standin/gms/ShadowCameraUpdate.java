// Stand-in for the Google maps renderer of Play services (not here): a Robolectric shadow of
// CameraUpdate holding the target and zoom that ShadowCameraUpdateFactory put in it.
package standin.gms;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implements;

@Implements(CameraUpdate.class)
public class ShadowCameraUpdate {
    public LatLng target;
    public Float zoom;
}
