// Stand-in for the Google maps renderer of Play services (not here): a Robolectric shadow of the
// BitmapDescriptorFactory members the app calls (the real ones need the renderer); each gives a
// plain BitmapDescriptor.
package standin.gms;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(BitmapDescriptorFactory.class)
public class ShadowBitmapDescriptorFactory {
    @Implementation
    protected static BitmapDescriptor fromResource(int resourceId) {
        // The argument is ignored, so every descriptor here is blank, while the real factory wraps
        // the given image.
        return Shadow.newInstanceOf(BitmapDescriptor.class);
    }

    @Implementation
    protected static BitmapDescriptor fromBitmap(Bitmap image) {
        return Shadow.newInstanceOf(BitmapDescriptor.class);
    }
}
