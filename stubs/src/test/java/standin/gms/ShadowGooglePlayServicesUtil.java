// Stand-in for Google Play services on the device (not here): a Robolectric shadow that answers
// GooglePlayServicesUtil.isGooglePlayServicesAvailable with SUCCESS, so the map screens take
// their Google map path. Registered in src/test/resources/robolectric.properties.
package standin.gms;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtil.class)
public class ShadowGooglePlayServicesUtil {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, whereas the real check can report missing or outdated services.
        return ConnectionResult.SUCCESS;
    }
}
