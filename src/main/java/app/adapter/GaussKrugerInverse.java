/*
 * Converts geodetic points between SK-42 and WGS-84 with proj4j. convert() shifts the SK-42 point
 * given to the constructor into WGS-84, while shift() works in either direction; Ck42Point calls
 * it to go from WGS-84 to SK-42.
 */
package app.adapter;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Datum shift: SK-42 (Pulkovo 1942, Krasovsky) geodetic latitude/longitude to WGS-84, with the
 * seven parameters of GOST R 51794-2008 (as EPSG 1267 gives them).
 */
public class GaussKrugerInverse {
    static final String SK42 = "+proj=longlat +ellps=krass +towgs84=23.57,-140.95,-79.8,0,0.35,0.79,-0.22 +no_defs";
    static final String WGS84 = "+proj=longlat +datum=WGS84 +no_defs";
    double inLat, inLng;
    public double latitude, longitude;

    public GaussKrugerInverse(double lat, double lng) {
        inLat = lat;
        inLng = lng;
    }

    public void convert() {
        ProjCoordinate out = shift(SK42, WGS84, inLat, inLng);
        latitude = out.y;
        longitude = out.x;
    }

    /**
     * Builds both coordinate systems anew on each call. ProjCoordinate holds longitude as x and
     * latitude as y, so callers read y for latitude.
     */
    static ProjCoordinate shift(String from, String to, double lat, double lng) {
        CRSFactory f = new CRSFactory();
        CoordinateTransform t = new CoordinateTransformFactory().createTransform(
                f.createFromParameters(null, from), f.createFromParameters(null, to));
        return t.transform(new ProjCoordinate(lng, lat), new ProjCoordinate());
    }
}
