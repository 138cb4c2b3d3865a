package app.adapter;

/** A UTM position read from an MGRS reference (NDK_Gate.mgrsToUtm); texts as the fields take them. */
public class MgrsResult {
    public String easting, northing, zone, band;
    /** 0 north, 1 south: the HemiS spinner position. */
    public int hemisphereIndex;
}
