/*
 * Computes where the Sun or the Moon stands for an observer, as a true azimuth and as a grid
 * direction angle. The caller sets the public inputs, including activity, which is needed for the
 * altitude text, and then calls calculate(). calculate() turns the date and time into days from
 * J2000.0 through julianDay and takes the right ascension and declination from sun or moon. It
 * converts them through sidereal time and latitude into horizon azimuth and altitude, and
 * subtracts the grid convergence of the zone. isValid tells whether the results were filled.
 */
package trbw.common;

import android.app.Activity;

import trbw.note152.R;

/**
 * The azimuth of the Sun (luminary 0) or the Moon (luminary 2) at latitude lat and longitude lon
 * (degrees, east and north positive) at a date and a Greenwich time, by the low-precision
 * formulas of the Astronomical Almanac (Sun about 0.01°, Moon about 0.3°). Results: the true
 * azimuth and the grid direction angle (azimuth minus the Gauss-Krueger grid convergence of
 * zone, or of the zone holding lon when zone is 0), both packed as big * 100 + small in milUnits
 * big divisions per circle; imageAngle, the azimuth in degrees; azimuthNote, the altitude.
 * faultCode counts from 1 into R.array.FaultCod.
 */
public class LuminaryCalculator {
    public int luminary, x, zone, y, year, month, day, hour, minute, milUnits = 60;
    public double lat, lon;
    public Activity activity;

    public int azimuth, directionAngle, faultCode;
    public double imageAngle;
    public String azimuthNote = "";

    private boolean valid;

    public void calculate() {
        valid = false;
        faultCode = 0;
        // Out-of-range input sets only faultCode; the result fields keep their earlier values.
        if (Math.abs(lat) > 90 || Math.abs(lon) > 360) {
            faultCode = 3;
            return;
        }
        if (luminary != 0 && luminary != 2) {
            faultCode = 7;
            return;
        }
        // Julian day 2451545.0 is J2000.0, so d is days since that epoch.
        double d = julianDay(year, month, day, hour, minute) - 2451545.0;
        double[] radec = luminary == 0 ? sun(d) : moon(d);
        double ra = radec[0], dec = radec[1];
        double gmst = norm360(280.46061837 + 360.98564736629 * d);
        // Hour angle in radians: local sidereal time (east longitude positive) minus the right
        // ascension.
        double ha = Math.toRadians(gmst + lon) - ra;
        double phi = Math.toRadians(lat);
        // Azimuth is counted from north through east. A body on the meridian (ha 0) that lies
        // south of the zenith gives atan2(-0, negative) = ±180°, which is south.
        double az = Math.toDegrees(Math.atan2(-Math.sin(ha),
                Math.tan(dec) * Math.cos(phi) - Math.sin(phi) * Math.cos(ha)));
        double alt = Math.toDegrees(Math.asin(Math.sin(phi) * Math.sin(dec)
                + Math.cos(phi) * Math.cos(dec) * Math.cos(ha)));
        if (luminary == 2)  // the Moon's parallax seen from the surface
            alt -= Math.toDegrees(radec[2]) * Math.cos(Math.toRadians(alt));
        az = norm360(az);

        // Grid convergence: the grid north lies gamma east of true north.
        double east = lon < 0 ? lon + 360 : lon;
        // min(60, …) keeps lon 360 in zone 60 instead of 61.
        int z = zone > 0 ? zone : Math.min(60, (int) (east / 6) + 1);
        double dl = Math.toRadians(norm180(east - (6 * z - 3)));
        double gamma = Math.toDegrees(Math.atan(Math.tan(dl) * Math.sin(phi)));

        int circle = milUnits * 100;
        imageAngle = az;
        // With milUnits 60, an azimuth of 90° becomes 1500; floorMod turns a rounded 6000 into 0.
        azimuth = (int) Math.floorMod(Math.round(az / 360.0 * circle), (long) circle);
        directionAngle = (int) Math.floorMod(Math.round(norm360(az - gamma) / 360.0 * circle), (long) circle);
        azimuthNote = String.format("%s %.1f°", activity.getString(R.string.LumAltitude), alt);
        valid = true;
    }

    public boolean isValid() {
        return valid;
    }

    /** Julian day of a Gregorian date and Greenwich time. */
    static double julianDay(int year, int month, int day, int hour, int minute) {
        // January and February count as months 13 and 14 of the year before; b is the Gregorian
        // correction. For 2000-01-01 12:00: a = 19, b = -13, and the result is 2452653 + 428 + 1 -
        // 13 - 1524.5 + 0.5 = 2451545.0.
        int y = year, m = month;
        if (m <= 2) {
            y--;
            m += 12;
        }
        int a = y / 100, b = 2 - a + a / 4;
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + day + b - 1524.5
                + (hour + minute / 60.0) / 24.0;
    }

    /** Sun: right ascension and declination (radians), d days from J2000.0. */
    static double[] sun(double d) {
        // g is the mean anomaly, q the mean longitude, l the ecliptic longitude and e the
        // obliquity. The right ascension comes from atan2 in -π..π, and the third entry, 0, means
        // no parallax.
        double g = Math.toRadians(norm360(357.529 + 0.98560028 * d));
        double q = norm360(280.459 + 0.98564736 * d);
        double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = Math.toRadians(23.439 - 0.00000036 * d);
        return new double[]{Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l)),
                Math.asin(Math.sin(e) * Math.sin(l)), 0};
    }

    /** Moon: right ascension, declination and horizontal parallax (radians). */
    static double[] moon(double d) {
        // t is in Julian centuries. The periodic terms are in degrees and go through this class's
        // own sin and cos helpers. cl, cm and cn are the direction cosines in equatorial axes.
        double t = d / 36525.0;
        double l = 218.32 + 481267.881 * t
                + 6.29 * sin(135.0 + 477198.87 * t) - 1.27 * sin(259.3 - 413335.36 * t)
                + 0.66 * sin(235.7 + 890534.22 * t) + 0.21 * sin(269.9 + 954397.74 * t)
                - 0.19 * sin(357.5 + 35999.05 * t) - 0.11 * sin(186.5 + 966404.03 * t);
        double b = 5.13 * sin(93.3 + 483202.02 * t) + 0.28 * sin(228.2 + 960400.89 * t)
                - 0.28 * sin(318.3 + 6003.15 * t) - 0.17 * sin(217.6 - 407332.21 * t);
        double p = 0.9508 + 0.0518 * cos(135.0 + 477198.87 * t) + 0.0095 * cos(259.3 - 413335.36 * t)
                + 0.0078 * cos(235.7 + 890534.22 * t) + 0.0028 * cos(269.9 + 954397.74 * t);
        double lr = Math.toRadians(l), br = Math.toRadians(b);
        double cl = Math.cos(br) * Math.cos(lr);
        double cm = 0.9175 * Math.cos(br) * Math.sin(lr) - 0.3978 * Math.sin(br);
        double cn = 0.3978 * Math.cos(br) * Math.sin(lr) + 0.9175 * Math.sin(br);
        return new double[]{Math.atan2(cm, cl), Math.asin(cn), Math.toRadians(p)};
    }

    /**
     * Takes degrees, unlike Math.sin.
     */
    static double sin(double deg) {
        return Math.sin(Math.toRadians(deg));
    }

    static double cos(double deg) {
        return Math.cos(Math.toRadians(deg));
    }

    static double norm360(double a) {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30, which is lifted to 330.
        a %= 360;
        return a < 0 ? a + 360 : a;
    }

    static double norm180(double a) {
        // Maps into (-180, 180]: 270 becomes -90.
        a = norm360(a);
        return a > 180 ? a - 360 : a;
    }
}
