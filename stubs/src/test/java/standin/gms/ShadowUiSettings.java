// Stand-in for the Google maps renderer of Play services (not here): a Robolectric shadow of the
// UiSettings setters the app calls; the map's controls are not drawn here, so they only keep the value.
package standin.gms;

import com.google.android.gms.maps.UiSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UiSettings.class)
public class ShadowUiSettings {
    public boolean compass, mapToolbar, zoomControls;

    @Implementation
    protected void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    @Implementation
    protected void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    @Implementation
    protected void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }
}
