package caltaro.anote;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import trbw.note152.R;

/**
 * The ballistic solver: firing data for one range from the meteo bulletin, the charge temperature
 * and the muzzle-velocity deviation.
 *
 * A point-mass trajectory with air drag is integrated (Runge-Kutta, 0.1 s steps) through the
 * normal artillery atmosphere (750 mmHg, virtual 288.9 K at the ground, -6.328 K/km) changed by
 * the bulletin: the ground pressure (PPP), and per layer the temperature deviation (TT) and the
 * wind (YY, SS). The bulletin's lines are means from the ground up to 200, 400, 800 ... 30000 m
 * (the way MeteoMain computes them), so each layer's own value is taken back out of two
 * neighbouring means. The muzzle velocity is changed by the charge temperature and the deviation
 * (percent), and the Earth's rotation is applied when the FP's latitude is known. The elevation
 * that brings the trajectory to the target's height at the given range is found by iteration;
 * the same elevation under table conditions (standard atmosphere, no wind, 15 °C charge, no
 * deviation) gives the calculated range, so the range correction is the difference.
 *
 * Angles (targetAzimuth, slopeAngle, sight, deltaAz, z, directionAmendment) are in small
 * divisions of the ring set by PrefBDU (60-00 or 64-00); the bulletin's wind direction is in big
 * divisions of 60-00, the direction the wind blows from.
 *
 * calculate() returns errorCode: 0, or a 1-based index into R.array.ErrRU. 9 is a warning: the
 * results are filled.
 */
public class FireCalculation {

    public static final int ERR_SHELL = 1;      // no shell chosen
    public static final int ERR_FUZE = 2;       // no fuze chosen
    public static final int ERR_TOO_FAR = 3;    // beyond the charge's reach
    public static final int ERR_METEO = 4;      // no usable meteo bulletin
    public static final int ERR_BALLISTIC = 5;  // charge temperature or deviation unreadable
    public static final int ERR_TOO_NEAR = 6;   // shorter than the charge can fire
    public static final int ERR_CHARGE = 7;     // no charge for this shell
    public static final int ERR_MODE = 8;       // no kind of fire for shells 8 and 9
    public static final int WARN_FUZE_TIME = 9; // time past the fuze's scale: set to impact

    // ---------------- inputs ----------------
    public Activity activity;
    /** R.array.Snarad position; 0 = none. */
    public int shellType;
    /** R.array.Fuze position; 0 = none (shell 9 needs none). */
    public int fuzeType;
    /** R.array.Zarad position (Zarad_OF38 for shell 9); the last Zarad entry lets the solver pick the charge, which is written back. */
    public int chargeType;
    /** R.array.VidStrel position: 2 = high angle, otherwise low angle; shells 8 and 9 need 1 or 2. */
    public int fireMode;
    /** Horizontal range FP to target, m. */
    public int distance;
    /** Direction FP to target, small divisions. */
    public int targetAzimuth;
    /** FP grid X (northing, m), Y and zone; X gives the latitude when latitude is 0. */
    public int fpX, fpY, fpZ;
    /** FP latitude in degrees, 0 = take it from fpX. */
    public float latitude;
    /** FP and target heights, m; UNKNOWN_HEIGHT or more = unknown. */
    public int fpH, targetH;
    /** Site angle, small divisions; 9999 or more = unknown. Used when a height is unknown. */
    public int slopeAngle = 9999;
    /** Impact setting for a time fuze; the solver sets it when the time is past the fuze's scale. */
    public boolean shock;
    /** True: fire with the adjusted-fire amendments below instead of the meteo and ballistic preparation. */
    public boolean preparation;
    /** Amendments for preparation: range in m, direction in small divisions. */
    public int rangeAmendment, directionAmendment;

    // ---------------- outputs ----------------
    public int errorCode;
    /** Sight (elevation above the line of site), small divisions. */
    public int sight;
    public String chargeName = "";
    /** Time-fuze setting in whole seconds, 0 for impact. */
    public int fuzeSetting;
    /** Time of flight to the target, s (time fuzes and shells 8, 9), else 0. */
    public float fuzeTime;
    /** Shell 9: seconds from the shot to switching the laser designator on. */
    public float tlclValue;
    /** Time of flight, whole seconds. */
    public int tpolValue;
    /** Calculated range (range under table conditions for the sight), m; deltaD = totalRange - distance. */
    public int totalRange;
    public int deltaD;
    /** Direction correction to add to targetAzimuth, small divisions (drift included). */
    public int deltaAz;
    /** Drift (derivation) to the right, small divisions. */
    public int z;
    /** Range change for one small division of sight, m. */
    public int deltaXPerMil;
    /** The conditions and results as text. */
    public String summary = "";

    public static final int UNKNOWN_HEIGHT = 9999999;

    // ---------------- data ----------------
    /*
     * The arrays name a 152-mm towed gun-howitzer of the D-20 class (the "D20" label, the 3OF38
     * shell). Public figures used: calibre 152.4 mm; OF-540 HE-frag shell 43.56 kg, 655 m/s with
     * the full charge, 17,410 m maximum range (published D-20 data). The lower charges' velocities
     * are steps in the span of published 152-mm variable charges (about 280-610 m/s), not a
     * firing table. Shell masses are the published ones where known (OF-540, OF-25 43.56 kg;
     * G-545 40 kg; 3OF39 about 50 kg; 3OF38 about 50 kg), the others are of the same class. Drag
     * is the 1943 drag law (cx43 by Mach number) times each shell's form factor; the OF-540's
     * factor is fitted so the full charge reaches 17,410 m in the normal atmosphere, the others
     * are set by shape (blunter or longer shells higher).
     */
    static final double CALIBRE = 0.1524;
    /** Per R.array.Snarad position: mass kg, form factor i43, velocity factor to the OF-540's. */
    static final double[][] SHELLS = {
            {0, 0, 0},
            {43.56, 0.890, 1.00},   // 1 OF-540 HE-frag (fitted: 655 m/s reaches 17,410 m)
            {43.56, 0.870, 1.00},   // 2 OF-25 HE-frag
            {40.00, 0.960, 1.04},   // 3 G-545 concrete-piercing
            {40.20, 0.930, 1.00},   // 4 D-540 smoke
            {40.20, 1.020, 1.00},   // 5 S1 illumination
            {42.80, 0.980, 1.00},   // 6 O-23 cargo
            {40.00, 1.020, 1.00},   // 7 A1 leaflet
            {50.00, 0.980, 0.91},   // 8 3OF39 guided
            {50.00, 1.020, 0.92},   // 9 3OF38 guided
    };
    /** Muzzle velocity m/s per R.array.Zarad position (1 full .. 7 sixth); position 8 = solver's choice. */
    static final double[] CHARGES = {0, 655, 606, 558, 509, 460, 384, 282};
    /** Per R.array.Zarad_OF38 position. */
    static final double[] CHARGES_OF38 = {0, 655, 580, 500, 420};
    /** Time fuzes per R.array.Fuze position: nominal longest time, s (0 = impact fuze). */
    static final double[] FUZE_MAX_TIME = {0, 0, 0, 0, 75, 90, 50};
    /** 1943 drag law: Mach numbers and cx43. */
    static final double[] MACH = {0.0, 0.5, 0.6, 0.7, 0.75, 0.8, 0.85, 0.9, 0.95, 1.0, 1.05, 1.1, 1.2, 1.3, 1.4,
            1.6, 1.8, 2.0, 2.2, 2.5, 3.0, 3.5, 4.0};
    static final double[] CX43 = {0.157, 0.158, 0.159, 0.161, 0.164, 0.171, 0.184, 0.214, 0.281, 0.348, 0.378,
            0.392, 0.397, 0.396, 0.391, 0.378, 0.362, 0.347, 0.334, 0.317, 0.293, 0.276, 0.264};
    /** Tops of the bulletin's layers, m (TT0/YY0/SS0 = 200 m ... index 18 = 30000 m). */
    static final int[] LAYER_TOP = {200, 400, 800, 1200, 1600, 2000, 2400, 3000, 4000, 5000, 6000, 8000,
            10000, 12000, 14000, 18000, 22000, 26000, 30000};
    /** Drift (derivation) of the right-hand twist, m per s² of flight time; empirical. */
    static final double DRIFT = 0.15;
    /** Seconds of laser illumination before a 3OF38 arrives. */
    static final double ILLUMINATION = 3.0;
    static final double G = 9.80665, R_AIR = 287.05, OMEGA = 7.292e-5, MMHG = 133.322;
    static final double MIN_ELEV = Math.toRadians(-5), MAX_ELEV = Math.toRadians(63);
    static final double DT = 0.1;

    final ArrayList<String> tt, yy, ss;
    final String ppp, ttt, tz, otklV;

    /** Largest range per charge and conditions, kept because a table asks for it once a row. */
    static final Map<String, double[]> maxRangeCache = new HashMap<>();

    public FireCalculation(Activity activity, ArrayList<String> tt, ArrayList<String> yy, ArrayList<String> ss,
                           String ppp, String ttt, String tz, String otklV) {
        this.activity = activity;
        this.tt = tt;
        this.yy = yy;
        this.ss = ss;
        this.ppp = ppp;
        this.ttt = ttt;
        this.tz = tz;
        this.otklV = otklV;
        fpH = 0;
        targetH = 0;
    }

    /** Solves for the inputs; returns errorCode (0 = ok, 9 = warning with results). */
    public int calculate() {
        errorCode = 0;
        sight = fuzeSetting = tpolValue = totalRange = deltaD = deltaAz = z = deltaXPerMil = 0;
        fuzeTime = tlclValue = 0;
        summary = "";
        if (shellType <= 0 || shellType >= SHELLS.length) return fail(ERR_SHELL);
        if (shellType != 9 && (fuzeType <= 0 || fuzeType >= FUZE_MAX_TIME.length)) return fail(ERR_FUZE);
        double[] charges = shellType == 9 ? CHARGES_OF38 : CHARGES;
        boolean autoCharge = shellType != 9 && chargeType == CHARGES.length;
        if (!autoCharge && (chargeType <= 0 || chargeType >= charges.length)) return fail(ERR_CHARGE);
        if ((shellType == 8 || shellType == 9) && fireMode != 1 && fireMode != 2) return fail(ERR_MODE);
        boolean highAngle = fireMode == 2;

        Double tCharge = number(tz, 15);
        Double dV = number(otklV, 0);
        if (tCharge == null || dV == null || Math.abs(tCharge - 15) > 65 || Math.abs(dV) > 20) return fail(ERR_BALLISTIC);

        Atmosphere actual = preparation ? Atmosphere.standard() : Atmosphere.fromBulletin(tt, yy, ss, ppp, ttt);
        if (actual == null) return fail(ERR_METEO);
        if (distance <= 0) return fail(ERR_TOO_NEAR);

        int circle = ringUnits() * 100;
        double unit = 2 * Math.PI / circle;  // radians per small division
        double az = targetAzimuth * unit;
        double lat = latitude != 0 ? latitude : (fpX > 0 ? fpX / 111134.9 : Double.NaN);
        if (!preparation && !Double.isNaN(lat)) actual.setRotation(Math.toRadians(lat), az);
        if (!preparation) actual.setWind(az);

        // The target's height above the gun: from both heights, else from the site angle.
        double rise = 0;
        if (fpH < UNKNOWN_HEIGHT && targetH < UNKNOWN_HEIGHT) rise = targetH - fpH;
        else if (Math.abs(slopeAngle) < 9999) rise = distance * Math.tan(slopeAngle * unit);
        double site = Math.atan2(rise, distance);

        double[] shell = SHELLS[shellType];
        double v0Factor = (1 + 0.001 * (tCharge - 15)) * (1 + dV / 100);
        Atmosphere table = Atmosphere.standard();
        double aim = distance + (preparation ? rangeAmendment : 0);

        int charge = chargeType;
        if (autoCharge) {
            // The weakest charge that reaches the range, as a firing table would have it.
            charge = 0;
            for (int c = charges.length - 1; c >= 1; c--) {
                Ballistics b = new Ballistics(shell, charges[c] * shell[2] * (preparation ? 1 : v0Factor),
                        preparation ? table : actual, rise);
                if (maxRange(b, c)[1] >= aim) { charge = c; break; }
            }
            if (charge == 0) return fail(ERR_TOO_FAR);
            chargeType = charge;
        }
        chargeName = chargeName(charge);

        double v0 = charges[charge] * shell[2] * (preparation ? 1 : v0Factor);
        Ballistics fire = new Ballistics(shell, v0, preparation ? table : actual, rise);
        double[] best = maxRange(fire, charge);
        if (aim > best[1]) return fail(ERR_TOO_FAR);
        double lo = highAngle ? best[0] : MIN_ELEV;
        double hi = highAngle ? MAX_ELEV : best[0];
        Shot edge = fire.shoot(highAngle ? MAX_ELEV : MIN_ELEV);
        if (edge != null && aim < edge.x) return fail(ERR_TOO_NEAR);

        double elev = fire.solve(aim, lo, hi);
        if (Double.isNaN(elev)) return fail(ERR_TOO_NEAR);
        Shot hit = fire.shoot(elev);

        // Sight and calculated range from the table conditions, target level with the gun.
        Ballistics tab = new Ballistics(shell, charges[charge] * shell[2], table, 0);
        double sightRad = elev - site;
        Shot tabShot = tab.shoot(sightRad);
        Shot tabNext = tab.shoot(sightRad + unit);
        sight = (int) Math.round(sightRad / unit);
        totalRange = preparation ? (int) Math.round(aim) : (int) Math.round(tabShot.x);
        deltaD = totalRange - distance;
        deltaXPerMil = (int) Math.round(Math.abs(tabNext.x - tabShot.x));

        double driftM = DRIFT * hit.t * hit.t;
        z = (int) Math.round(Math.atan2(driftM, distance) / unit);
        if (preparation) deltaAz = directionAmendment;
        else deltaAz = (int) Math.round(-Math.atan2(hit.z + driftM, distance) / unit);

        // Fuze and times.
        tpolValue = (int) Math.round(hit.t);
        double maxTime = shellType == 9 ? 0 : FUZE_MAX_TIME[fuzeType];
        if (maxTime > 0 && !shock) {
            if (hit.t > maxTime) {
                shock = true;
                errorCode = WARN_FUZE_TIME;
            } else {
                fuzeSetting = (int) Math.round(hit.t);
                fuzeTime = round1(hit.t);
            }
        }
        if (shellType == 8 || shellType == 9) fuzeTime = round1(hit.t);
        if (shellType == 9) tlclValue = round1(Math.max(0, hit.t - ILLUMINATION));

        summary = String.format(Locale.US,
                "Charge %s, V0 %.0f m/s (table %.0f)%nD %d m, height %+.0f m, elevation %.1f°%n"
                        + "Sight %d, calculated range %d (dD %+d), dAz %+d, Z %d%nTime %.1f s, top %.0f m",
                chargeName, v0, charges[charge] * shell[2], distance, rise, Math.toDegrees(elev),
                sight, totalRange, deltaD, deltaAz, z, hit.t, hit.top);
        return errorCode;
    }

    int fail(int code) {
        errorCode = code;
        return code;
    }

    static float round1(double v) {
        return (float) (Math.round(v * 10) / 10.0);
    }

    /** Big divisions in a circle: 60 when PrefBDU is 1, else 64 (as GrpActivity reads it). */
    int ringUnits() {
        if (activity == null) return 60;
        SharedPreferences p = activity.getSharedPreferences(activity.getString(R.string.Pref_FileName), Activity.MODE_PRIVATE);
        return p.getInt(activity.getString(R.string.PrefBDU), 0) == 1 ? 60 : 64;
    }

    String chargeName(int charge) {
        if (activity == null) return String.valueOf(charge);
        String[] names = activity.getResources().getStringArray(shellType == 9 ? R.array.Zarad_OF38 : R.array.Zarad);
        return charge < names.length ? names[charge] : String.valueOf(charge);
    }

    /** {elevation, range} of the largest range, cached per conditions. */
    double[] maxRange(Ballistics b, int charge) {
        String key = shellType + "|" + charge + "|" + b.v0 + "|" + b.rise + "|" + b.air.key;
        synchronized (maxRangeCache) {
            double[] r = maxRangeCache.get(key);
            if (r == null) {
                r = b.maxRange();
                if (maxRangeCache.size() > 500) maxRangeCache.clear();
                maxRangeCache.put(key, r);
            }
            return r;
        }
    }

    /** A number from a text; empty gives the default, unreadable gives null. */
    static Double number(String s, double dflt) {
        if (s == null || s.trim().isEmpty()) return dflt;
        try {
            return Double.valueOf(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A coded bulletin deviation: codes from `neg` up are negative (505 = -5 mmHg, 53 = -3 K). */
    static Integer coded(String s, int neg) {
        if (s == null || s.trim().isEmpty()) return null;
        try {
            int v = Integer.parseInt(s.trim());
            if (v < 0) return null;
            return v >= neg ? -(v - neg) : v;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double cx43(double mach) {
        if (mach <= MACH[0]) return CX43[0];
        for (int i = 1; i < MACH.length; i++)
            if (mach <= MACH[i])
                return CX43[i - 1] + (CX43[i] - CX43[i - 1]) * (mach - MACH[i - 1]) / (MACH[i] - MACH[i - 1]);
        return CX43[CX43.length - 1];
    }

    /** The air on a 50 m grid from 2000 m below the gun to 30000 m above. */
    static class Atmosphere {
        static final int STEP = 50, BELOW = 2000, TOP = 30000;
        static final int N = (TOP + BELOW) / STEP + 1;
        final double[] rho = new double[N], sound = new double[N];
        final double[] windFromX = new double[N], windFromY = new double[N]; // m/s toward north, east
        final double[] wx = new double[N], wz = new double[N];              // along fire, to the right
        double ox, oy, oz;  // Earth's rotation in the fire frame (down range, up, right)
        String key;

        static double standardTau(double h) {
            double t = 288.9 - 0.006328 * h;
            if (h > 9300) t += 1.172e-6 * (h - 9300) * (h - 9300);
            return t;
        }

        static Atmosphere standard() {
            return build(new double[LAYER_TOP.length], new double[LAYER_TOP.length], new double[LAYER_TOP.length], 750, "std");
        }

        /** Null when the bulletin has no ground pressure, ground temperature or first line. */
        static Atmosphere fromBulletin(List<String> tt, List<String> yy, List<String> ss, String ppp, String ttt) {
            Integer dp = coded(ppp, 500);
            Integer dt0 = coded(ttt, 50);
            if (dp == null || dt0 == null || tt == null || yy == null || ss == null || tt.isEmpty() || yy.isEmpty() || ss.isEmpty())
                return null;
            int n = LAYER_TOP.length;
            double[] meanT = new double[n], meanN = new double[n], meanE = new double[n];
            for (int i = 0; i < n; i++) {
                Integer t = i < tt.size() ? coded(tt.get(i), 50) : null;
                Double dir = i < yy.size() ? number(yy.get(i), Double.NaN) : null;
                Double spd = i < ss.size() ? number(ss.get(i), Double.NaN) : null;
                boolean blank = t == null || dir == null || spd == null || dir.isNaN() || spd.isNaN();
                if (blank) {
                    if (i == 0) return null;
                    // Lines above the sounding's ceiling: the layers above keep the last one's air.
                    meanT[i] = (meanT[i - 1] * LAYER_TOP[i - 1] + layerOf(meanT, i - 1) * (LAYER_TOP[i] - LAYER_TOP[i - 1])) / LAYER_TOP[i];
                    meanN[i] = (meanN[i - 1] * LAYER_TOP[i - 1] + layerOf(meanN, i - 1) * (LAYER_TOP[i] - LAYER_TOP[i - 1])) / LAYER_TOP[i];
                    meanE[i] = (meanE[i - 1] * LAYER_TOP[i - 1] + layerOf(meanE, i - 1) * (LAYER_TOP[i] - LAYER_TOP[i - 1])) / LAYER_TOP[i];
                    continue;
                }
                double a = dir * 2 * Math.PI / 60;
                meanT[i] = t;
                meanN[i] = spd * Math.cos(a);  // components of the direction the wind comes from
                meanE[i] = spd * Math.sin(a);
            }
            double[] lt = new double[n], ln = new double[n], le = new double[n];
            for (int i = 0; i < n; i++) {
                lt[i] = layerOf(meanT, i);
                ln[i] = layerOf(meanN, i);
                le[i] = layerOf(meanE, i);
            }
            StringBuilder k = new StringBuilder().append(dp).append(',').append(dt0);
            for (int i = 0; i < n; i++) k.append(',').append(meanT[i]).append(',').append(meanN[i]).append(',').append(meanE[i]);
            return build(lt, ln, le, 750 + dp, k.toString());
        }

        /** A layer's own value out of the means from the ground to its bottom and top. */
        static double layerOf(double[] mean, int i) {
            if (i == 0) return mean[0];
            return (mean[i] * LAYER_TOP[i] - mean[i - 1] * LAYER_TOP[i - 1]) / (LAYER_TOP[i] - LAYER_TOP[i - 1]);
        }

        static Atmosphere build(double[] layerT, double[] layerN, double[] layerE, double groundMmHg, String key) {
            Atmosphere a = new Atmosphere();
            a.key = key;
            double[] tau = new double[N];
            for (int j = 0; j < N; j++) {
                double h = j * STEP - BELOW;
                int layer = 0;
                while (layer < LAYER_TOP.length - 1 && h > LAYER_TOP[layer]) layer++;
                tau[j] = standardTau(h) + layerT[layer];
                a.windFromX[j] = layerN[layer];
                a.windFromY[j] = layerE[layer];
                a.sound[j] = Math.sqrt(1.4 * R_AIR * tau[j]);
            }
            // Hydrostatic pressure up and down from the gun's level.
            int g0 = BELOW / STEP;
            double[] p = new double[N];
            p[g0] = groundMmHg * MMHG;
            for (int j = g0 + 1; j < N; j++)
                p[j] = p[j - 1] * Math.exp(-G * STEP / (R_AIR * 0.5 * (tau[j] + tau[j - 1])));
            for (int j = g0 - 1; j >= 0; j--)
                p[j] = p[j + 1] * Math.exp(G * STEP / (R_AIR * 0.5 * (tau[j] + tau[j + 1])));
            for (int j = 0; j < N; j++) a.rho[j] = p[j] / (R_AIR * tau[j]);
            return a;
        }

        /** Splits the wind into the fire direction az (radians from north). */
        void setWind(double az) {
            for (int j = 0; j < N; j++) {
                // The air moves toward the opposite of the direction it comes from.
                double vn = -windFromX[j], ve = -windFromY[j];
                wx[j] = vn * Math.cos(az) + ve * Math.sin(az);
                wz[j] = -vn * Math.sin(az) + ve * Math.cos(az);
            }
            key = key + "|w" + az;
        }

        void setRotation(double lat, double az) {
            ox = OMEGA * Math.cos(lat) * Math.cos(az);
            oy = OMEGA * Math.sin(lat);
            oz = -OMEGA * Math.cos(lat) * Math.sin(az);
            key = key + "|r" + lat + "," + az;
        }

        int index(double h) {
            int j = (int) ((h + BELOW) / STEP);
            return j < 0 ? 0 : (j >= N ? N - 1 : j);
        }
    }

    static class Shot {
        double x, z, t, top;
    }

    /** One shell and muzzle velocity in one atmosphere, to a target `rise` m above the gun. */
    static class Ballistics {
        final double mass, form, v0, rise;
        final Atmosphere air;
        final double area = Math.PI * CALIBRE * CALIBRE / 4;

        Ballistics(double[] shell, double v0, Atmosphere air, double rise) {
            this.mass = shell[0];
            this.form = shell[1];
            this.v0 = v0;
            this.air = air;
            this.rise = rise;
        }

        void derive(double[] s, double[] d) {
            int j = air.index(s[1]);
            double rvx = s[3] - air.wx[j], rvy = s[4], rvz = s[5] - air.wz[j];
            double vr = Math.sqrt(rvx * rvx + rvy * rvy + rvz * rvz);
            double k = 0.5 * air.rho[j] * area * form * cx43(vr / air.sound[j]) * vr / mass;
            // Coriolis: -2 Ω × v in the frame (down range, up, right).
            double cx = -2 * (air.oy * s[5] - air.oz * s[4]);
            double cy = -2 * (air.oz * s[3] - air.ox * s[5]);
            double cz = -2 * (air.ox * s[4] - air.oy * s[3]);
            d[0] = s[3];
            d[1] = s[4];
            d[2] = s[5];
            d[3] = -k * rvx + cx;
            d[4] = -k * rvy - G + cy;
            d[5] = -k * rvz + cz;
        }

        /** The trajectory at elevation e to the descent through the target's height; null if it never gets there. */
        Shot shoot(double e) {
            double[] s = {0, 0, 0, v0 * Math.cos(e), v0 * Math.sin(e), 0};
            double[] k1 = new double[6], k2 = new double[6], k3 = new double[6], k4 = new double[6], tmp = new double[6];
            double t = 0, top = 0;
            while (t < 300) {
                double[] prev = s.clone();
                derive(s, k1);
                for (int i = 0; i < 6; i++) tmp[i] = s[i] + 0.5 * DT * k1[i];
                derive(tmp, k2);
                for (int i = 0; i < 6; i++) tmp[i] = s[i] + 0.5 * DT * k2[i];
                derive(tmp, k3);
                for (int i = 0; i < 6; i++) tmp[i] = s[i] + DT * k3[i];
                derive(tmp, k4);
                for (int i = 0; i < 6; i++) s[i] += DT / 6 * (k1[i] + 2 * k2[i] + 2 * k3[i] + k4[i]);
                t += DT;
                top = Math.max(top, s[1]);
                if (s[4] < 0 && s[1] <= rise) {
                    if (top < rise) return null;
                    double f = (prev[1] - rise) / (prev[1] - s[1]);
                    if (Double.isNaN(f) || f < 0) f = 0;
                    Shot r = new Shot();
                    r.x = prev[0] + f * (s[0] - prev[0]);
                    r.z = prev[2] + f * (s[2] - prev[2]);
                    r.t = t - DT + f * DT;
                    r.top = top;
                    return r;
                }
                if (s[1] < -Atmosphere.BELOW) return null;
            }
            return null;
        }

        double rangeAt(double e) {
            Shot r = shoot(e);
            return r == null ? -1 : r.x;
        }

        /** {elevation, range} of the largest range (golden section). */
        double[] maxRange() {
            double a = Math.toRadians(20), b = MAX_ELEV;
            double gr = (Math.sqrt(5) - 1) / 2;
            double c = b - gr * (b - a), d = a + gr * (b - a);
            double fc = rangeAt(c), fd = rangeAt(d);
            while (b - a > 2e-4) {
                if (fc > fd) {
                    b = d; d = c; fd = fc;
                    c = b - gr * (b - a); fc = rangeAt(c);
                } else {
                    a = c; c = d; fc = fd;
                    d = a + gr * (b - a); fd = rangeAt(d);
                }
            }
            double e = (a + b) / 2;
            return new double[]{e, rangeAt(e)};
        }

        /** The elevation in [lo, hi] whose range is `aim` (range is monotonic there); NaN if none. */
        double solve(double aim, double lo, double hi) {
            double flo = rangeAt(lo) - aim, fhi = rangeAt(hi) - aim;
            if (flo * fhi > 0) return Double.NaN;
            for (int i = 0; i < 60; i++) {
                double mid = (lo + hi) / 2;
                double fm = rangeAt(mid) - aim;
                if (Math.abs(fm) < 0.2 || hi - lo < 1e-7) return mid;
                if ((fm < 0) == (flo < 0)) { lo = mid; flo = fm; } else { hi = mid; }
            }
            return (lo + hi) / 2;
        }
    }
}
