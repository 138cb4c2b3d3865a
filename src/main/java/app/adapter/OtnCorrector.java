package app.adapter;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.proj.Projection;

/**
 * UTM on WGS-84 both ways. Built from (lat, lng) it gives, with toUtm(), northing, easting, zone,
 * the latitude band letter and the hemisphere index (0 N, 1 S, the HemiS spinner position).
 * Built from (northing, easting, zone, hemisphere index) it gives, with toLatLng(), latitude and
 * longitude.
 */
public class OtnCorrector {
    static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
    public double latitude, longitude;
    public double northing, easting;
    public int zone;
    public int hemisphereIndex;
    public String zoneLetter = "";

    /** lng may be given in 0..360 (east). */
    public OtnCorrector(double lat, double lng) {
        latitude = lat;
        longitude = lng > 180 ? lng - 360 : lng;
    }

    public OtnCorrector(int northing, int easting, int zone, int hemisphereIndex) {
        this.northing = northing;
        this.easting = easting;
        this.zone = zone;
        this.hemisphereIndex = hemisphereIndex;
    }

    /** False outside the UTM latitudes -80..84. */
    public boolean toUtm() {
        if (latitude < -80 || latitude > 84) return false;
        zone = (int) ((longitude + 180) / 6) + 1;
        if (zone > 60) zone = 60;
        hemisphereIndex = latitude < 0 ? 1 : 0;
        zoneLetter = "" + BANDS.charAt(Math.min((int) ((latitude + 80) / 8), BANDS.length() - 1));
        ProjCoordinate p = projection(zone, hemisphereIndex).project(new ProjCoordinate(longitude, latitude), new ProjCoordinate());
        easting = p.x;
        northing = p.y;
        return true;
    }

    /** False for a zone outside 1..60. */
    public boolean toLatLng() {
        if (zone < 1 || zone > 60) return false;
        ProjCoordinate g = projection(zone, hemisphereIndex).inverseProject(new ProjCoordinate(easting, northing), new ProjCoordinate());
        latitude = g.y;
        longitude = g.x;
        return true;
    }

    static Projection projection(int zone, int hemisphereIndex) {
        return new CRSFactory().createFromParameters(null, "+proj=utm +zone=" + zone
                + (hemisphereIndex == 1 ? " +south" : "") + " +datum=WGS84 +units=m +no_defs").getProjection();
    }
}
