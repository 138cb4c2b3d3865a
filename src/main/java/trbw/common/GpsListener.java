/*
 * Converts each location fix into SK-42 geographic and rectangular text through Ck42Point and
 * writes it into the bound fields, counting fixes in countView. When distanceView exists and a
 * target is set, it measures distance and bearing from the fix to the target with DistanceBearing,
 * using scale as the bearing format. When courseView exists, it shows speed and course in the same
 * divisions. Provider on and off events are reported in countView.
 */
package trbw.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import app.adapter.Ck42Point;

import trbw.note152.R;

/**
 * Fills the fields from each fix. Only latField and lngField come through the constructor, so
 * the other fields used unconditionally must be assigned before the first fix. distanceView and
 * courseView may stay null.
 */
public class GpsListener implements LocationListener {
    int fixCount;
    EditText latField;
    EditText lngField;
    EditText latDmsField;
    EditText lngDmsField;
    EditText zoneField;
    EditText xField;
    EditText yField;
    EditText altitudeField;
    TextView distanceView;
    TextView countView;
    TextView courseView;
    int scale;
    public int targetX;
    public int targetY;
    public int targetZone;
    public int offsetA = 0;
    public int offsetB = 0;
    Context context;

    GpsListener(EditText latitude, EditText longitude) {
        resetCount();
        latField = latitude;
        lngField = longitude;
    }

    void resetCount() {
        fixCount = 0;
    }

    @Override
    public void onLocationChanged(Location location) {
        double lon = location.getLongitude();
        // A negative longitude is moved into 0 to 360 before conversion, so -10.5 becomes 349.5.
        if (lon < 0.0) {
            lon += 360.0;
        }

        float courseDegrees = 0.0f;
        Ck42Point point = new Ck42Point(location.getLatitude(), lon, false, 0, 0);
        point.convert();
        latField.setText(point.latText);
        lngField.setText(point.lngText);

        latDmsField.setText(point.latDmsText);
        lngDmsField.setText(point.lngDmsText);

        // The zone is padded to 2 digits and X to 7, and only the last 6 digits of Y are kept:
        // 6123456 gives "123456".
        zoneField.setText(String.format("%02d", point.zone));
        xField.setText(String.format("%07d", point.x));
        yField.setText(String.format("%06d", point.y % 1000000));
        if (location.hasAltitude()) {
            // Altitude is truncated to whole metres. A fix without altitude clears the field, so
            // an old value is not left showing.
            altitudeField.setText(String.format("%d", (int) location.getAltitude()));
        } else {
            altitudeField.setText("");
        }
        fixCount++;
        countView.setText("" + fixCount);

        if (distanceView != null) {
            // A target X, Y or zone of zero or less means there is no target, and distanceView
            // keeps its earlier text. The current Y is cut to six digits, the same form yField
            // shows.
            if (targetX > 0 && targetY > 0 && targetZone > 0) {
                int picketFrom = 0;
                DistanceBearing db = new DistanceBearing(point.x, point.zone, point.y % 1000000, picketFrom, targetX, targetZone, targetY, 0);
                db.format = scale;
                db.compute();
                if (db.isValid()) {
                    final double angleAsDouble = db.angleDegrees;
                    // The angle is shown as degrees, minutes and seconds with one decimal, so
                    // 12.5125 gives 12° 30' 45.0". context must be set.
                    distanceView.setText(String.format("%s%d  %s %02d-%02d, %s",
                            context.getResources().getString(R.string.distanse),
                            db.distance, context.getResources().getString(R.string.DU),
                            db.bearingBig, db.bearingSmall,
                            String.format("%d° %02d' %03.1f \"", (int) angleAsDouble, (int) ((angleAsDouble % 1) * 60), ((((angleAsDouble % 1) * 60) - (int) ((angleAsDouble % 1) * 60)) * 60))));
                }
            }
        }

        if (courseView != null) {
            float speed = location.getSpeed();
            courseDegrees = location.getBearing();
            String s = "";

            if (location.hasSpeed()) {
                // Speed arrives in m/s, and 3.6 converts it to km/h, so 10 m/s shows 36.00 and
                // 10.00.
                s += String.format("%.2f%s / %.2f%s", speed * 3.6f, context.getResources().getString(R.string.kmh), speed, context.getResources().getString(R.string.msek));
            } else {
                s = s + "0";
            }

            // courseView is updated only when the fix has a bearing. Otherwise the speed text
            // built above is not shown.
            if (location.hasBearing()) {
                if (courseDegrees < 0.0) {
                    courseDegrees += 360.0f;
                }
                if (courseDegrees > 360.0) {
                    courseDegrees -= 360.0f;
                }
                // Degrees are scaled to scale * 100 units per circle and split into hundreds and
                // remainder. With scale 60, 90° gives 1500, shown as 15-00.
                int courseUnits = (int) (courseDegrees * scale * 100 / 360.0f);
                s = s + "\n" + context.getResources().getString(R.string.Course) + ": " + String.format("%02d", courseUnits / 100) + "-" + String.format("%02d", courseUnits % 100);
                courseView.setText(s);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        countView.setText("GPS off");
    }

    @Override
    public void onProviderEnabled(String provider) {
        countView.setText("GPS on");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
