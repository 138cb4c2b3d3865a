/*
 * Builds a range-circle polyline as Mapbox points. Each point comes from a spherical offset from
 * the centre; the result has SEGMENTS + 1 points.
 */
package note.mapboxproxy;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.mapbox.geojson.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * The ring of points of a range circle for the Mapbox back end: a closed line around a centre at a
 * given distance on the sphere, as ProxyMapBox draws it with a polyline annotation.
 */
public class CirclePoints {
    /** Number of segments of the ring. */
    static final int SEGMENTS = 72;

    /**
     * Points at radius metres from center, every 360/SEGMENTS degrees of bearing from north,
     * clockwise, with the first point repeated at the end so the line closes.
     */
    public static List<Point> circle(Point center, int radius) {
        LatLng c = new LatLng(center.latitude(), center.longitude());
        List<Point> ring = new ArrayList<Point>(SEGMENTS + 1);
        for (int i = 0; i <= SEGMENTS; i++) {
            // Bearing i·5°: i = 18 is due east, and i = 72 (360°) lands back on the first point.
            // Point.fromLngLat takes longitude first, unlike LatLng. A radius of 0 gives 73 copies
            // of the centre.
            LatLng p = SphericalUtil.computeOffset(c, radius, i * 360.0 / SEGMENTS);
            ring.add(Point.fromLngLat(p.longitude, p.latitude));
        }
        return ring;
    }
}
