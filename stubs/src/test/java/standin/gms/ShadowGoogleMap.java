// Stand-in for the Google maps renderer of Play services (not here): a Robolectric shadow of the
// GoogleMap members the app calls. It keeps the markers, circles, polygons and polylines it is
// given (in drawing order, until removed or cleared), the camera and the listeners, so a test or
// the start can read what was drawn and send a click, a long click or an info-window click.
// Moving the camera tells the camera-move listener, as a user's pan does.
package standin.gms;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@Implements(GoogleMap.class)
public class ShadowGoogleMap {
    public final List<Marker> markers = new ArrayList<>();
    public final List<Circle> circles = new ArrayList<>();
    public final List<Polygon> polygons = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public LatLng cameraTarget = new LatLng(0, 0);
    public float cameraZoom = 2f;
    public int mapType = GoogleMap.MAP_TYPE_NORMAL;
    public boolean myLocationEnabled;
    private UiSettings uiSettings;
    private GoogleMap.OnMapClickListener clickListener;
    private GoogleMap.OnMapLongClickListener longClickListener;
    private GoogleMap.OnInfoWindowClickListener infoWindowClickListener;
    private GoogleMap.OnCameraMoveListener cameraMoveListener;

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        // Options are not checked, while the real map throws IllegalArgumentException for a marker
        // with no position.
        Marker marker = Shadow.newInstanceOf(Marker.class);
        ((ShadowMarker) Shadow.extract(marker)).attach(this, options);
        markers.add(marker);
        return marker;
    }

    @Implementation
    protected Circle addCircle(CircleOptions options) {
        Circle circle = Shadow.newInstanceOf(Circle.class);
        ((ShadowCircle) Shadow.extract(circle)).attach(this, options);
        circles.add(circle);
        return circle;
    }

    @Implementation
    protected Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = Shadow.newInstanceOf(Polygon.class);
        ((ShadowPolygon) Shadow.extract(polygon)).attach(this, options);
        polygons.add(polygon);
        return polygon;
    }

    @Implementation
    protected Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = Shadow.newInstanceOf(Polyline.class);
        ((ShadowPolyline) Shadow.extract(polyline)).attach(this, options);
        polylines.add(polyline);
        return polyline;
    }

    @Implementation
    protected void clear() {
        markers.clear();
        circles.clear();
        polygons.clear();
        polylines.clear();
    }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        ShadowCameraUpdate camera = Shadow.extract(update);
        if (camera.target != null) cameraTarget = camera.target;
        if (camera.zoom != null) cameraZoom = camera.zoom;
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
    }

    @Implementation
    protected void animateCamera(CameraUpdate update, int durationMs, GoogleMap.CancelableCallback callback) {
        // durationMs is ignored: the move and onFinish both happen at once, inside this call,
        // while the real map animates and calls onFinish when the animation ends.
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    @Implementation
    protected CameraPosition getCameraPosition() {
        // Tilt and bearing are always 0 here.
        return new CameraPosition(cameraTarget, cameraZoom, 0f, 0f);
    }

    @Implementation
    protected UiSettings getUiSettings() {
        if (uiSettings == null) uiSettings = Shadow.newInstanceOf(UiSettings.class);
        return uiSettings;
    }

    @Implementation
    protected void setMapType(int type) {
        mapType = type;
    }

    @Implementation
    protected void setMyLocationEnabled(boolean enabled) {
        // Only stored; there is no permission check, while the real map throws SecurityException
        // without location permission and draws the my-location dot.
        myLocationEnabled = enabled;
    }

    /**
     * Does nothing here; the real map shows or hides 3D buildings.
     */
    @Implementation
    protected void setBuildingsEnabled(boolean enabled) {
    }

    /**
     * Does nothing here; the real map turns indoor maps on or off.
     */
    @Implementation
    protected void setIndoorEnabled(boolean enabled) {
    }

    @Implementation
    protected void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        clickListener = listener;
    }

    @Implementation
    protected void setOnMapLongClickListener(GoogleMap.OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    @Implementation
    protected void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    @Implementation
    protected void setOnCameraMoveListener(GoogleMap.OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    /** A user's pan of the map, bringing the point to the camera centre. */
    public void pan(LatLng target) {
        cameraTarget = target;
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
    }

    /** A user's tap on the map at the point. */
    public void click(LatLng point) {
        if (clickListener != null) clickListener.onMapClick(point);
    }

    /** A user's long press on the map at the point. */
    public void longClick(LatLng point) {
        if (longClickListener != null) longClickListener.onMapLongClick(point);
    }

    /** A user's tap on the marker's info window. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    /** The options of the markers on the map, in drawing order. */
    public List<MarkerOptions> markerOptions() {
        List<MarkerOptions> list = new ArrayList<>();
        for (Marker m : markers) list.add(((ShadowMarker) Shadow.extract(m)).options);
        return list;
    }

    /** The options of the circles on the map, in drawing order. */
    public List<CircleOptions> circleOptions() {
        List<CircleOptions> list = new ArrayList<>();
        for (Circle c : circles) list.add(((ShadowCircle) Shadow.extract(c)).options);
        return list;
    }

    /** The options of the polygons on the map, in drawing order. */
    public List<PolygonOptions> polygonOptions() {
        List<PolygonOptions> list = new ArrayList<>();
        for (Polygon p : polygons) list.add(((ShadowPolygon) Shadow.extract(p)).options);
        return list;
    }

    /** The options of the polylines on the map, in drawing order. */
    public List<PolylineOptions> polylineOptions() {
        List<PolylineOptions> list = new ArrayList<>();
        for (Polyline p : polylines) list.add(((ShadowPolyline) Shadow.extract(p)).options);
        return list;
    }
}
