/*
 * Activity for the GPS screen. onCreate wires the layout fields into a GpsListener and sets its
 * scale from the PrefBDU preference. Updates are registered in onResume, or after a permission
 * grant, and removed in onPause, so the listener only runs while the screen is visible. The
 * buttons copy the shown coordinate texts into Intent extras for other screens.
 */
package trbw.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import caltaro.anote.Fireposition;
import caltaro.anote.MainActivity;
import trbw.note152.R;

/**
 * The GPS screen: shows each fix as SK-42 X, zone and Y (through GpsListener), with the fix count,
 * speed, course and the distance and direction to a typed target, and hands the position to the
 * observation-post and fire-position screens.
 */
public class GpsActivity extends Activity {
    GpsListener listener;
    LocationManager locationManager;
    EditText targetX, targetZone, targetY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps);
        listener = new GpsListener((EditText) findViewById(R.id.gps_lat), (EditText) findViewById(R.id.gps_lng));
        listener.latDmsField = findViewById(R.id.gps_latDms);
        listener.lngDmsField = findViewById(R.id.gps_lngDms);
        listener.zoneField = findViewById(R.id.gps_NZ);
        listener.xField = findViewById(R.id.gps_X);
        listener.yField = findViewById(R.id.gps_Y);
        listener.altitudeField = findViewById(R.id.gps_H);
        listener.countView = findViewById(R.id.gps_count);
        listener.distanceView = findViewById(R.id.gps_distance);
        listener.courseView = findViewById(R.id.gps_course);
        listener.context = this;
        SharedPreferences prefs = getSharedPreferences(getString(R.string.Pref_FileName), MODE_PRIVATE);
        // A PrefBDU of 1 selects 60 big divisions per circle; anything else selects 64.
        listener.scale = prefs.getInt(getString(R.string.PrefBDU), 0) == 1 ? 60 : 64;
        targetX = findViewById(R.id.gps_trgX);
        targetZone = findViewById(R.id.gps_trgNZ);
        targetY = findViewById(R.id.gps_trgY);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // When permission is missing, no updates start here; they start in
            // onRequestPermissionsResult once the user grants it.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        startUpdates();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked; any grant starts the updates.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startUpdates();
    }

    /** Registers the listener for GPS fixes; the count line starts at 0, or shows the listener's "GPS off". */
    void startUpdates() {
        listener.resetCount();
        listener.countView.setText("0");
        // When GPS is off, the listener is told so directly, because registering alone does not
        // report a provider that is already disabled.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) listener.onProviderDisabled(LocationManager.GPS_PROVIDER);
        // Fixes are requested at most once a second, with no minimum distance between them.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener);
    }

    /**
     * Removing the listener here is paired with registering it on every resume, so updates never
     * stack up.
     */
    @Override
    protected void onPause() {
        super.onPause();
        locationManager.removeUpdates(listener);
    }

    public void onSetTarget(View v) {
        // The typed target is copied into the listener only when this button is pressed, not as
        // the fields change.
        listener.targetX = MainActivity.parseInt(targetX);
        listener.targetZone = MainActivity.parseInt(targetZone);
        listener.targetY = MainActivity.parseInt(targetY);
    }

    public void onToKnp(View v) {
        startActivity(position(new Intent(this, KnpActivity.class), "gps"));
    }

    public void onToFp(View v) {
        startActivity(position(new Intent(this, Fireposition.class), "gps"));
    }

    public void onToFocusPoint(View v) {
        // The same screen as onToFp, but with keys ending in _tn.
        startActivity(position(new Intent(this, Fireposition.class), "tn"));
    }

    Intent position(Intent intent, String suffix) {
        // Keys are the field name plus the suffix, for example X_gps or H_tn, and each value is
        // the displayed text.
        intent.putExtra("X_" + suffix, text(R.id.gps_X));
        intent.putExtra("NZ_" + suffix, text(R.id.gps_NZ));
        intent.putExtra("Y_" + suffix, text(R.id.gps_Y));
        intent.putExtra("H_" + suffix, text(R.id.gps_H));
        return intent;
    }

    String text(int id) {
        return ((TextView) findViewById(id)).getText().toString();
    }
}
