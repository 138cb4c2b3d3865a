/*
 * Reads the stored target list and shows it in a dialog. A stored count plus indexed keys (N,
 * Name, Lat and Lng followed by the index) describe the targets. open() keeps only those with a
 * position, builds parallel label and point lists, and on a pick zooms and pans the map. attachMap
 * must be called before open(), or nothing is shown. The dialog width follows the portrait flag
 * and screen width given to the constructor.
 */
package offline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

import java.util.ArrayList;

import trbw.note152.R;

/**
 * The plan of target work on the offline atlas: lists the stored targets (the target list that
 * MainTrg keeps in the Pref_FileName preferences) that have a position, and centres the attached
 * atlas map on the one picked.
 */
public class RouteDialog {
    Context context;
    boolean portrait;
    int screenWidth;
    MapView mapView;
    /**
     * Both stay null until attachMap; open() returns early while either is missing.
     */
    MapController mapController;

    public RouteDialog(Context context, boolean portrait, int screenWidth) {
        this.context = context;
        this.portrait = portrait;
        this.screenWidth = screenWidth;
    }

    /** The map the dialog moves; open() does nothing without it. */
    public void attachMap(MapView mapView, MapController mapController) {
        this.mapView = mapView;
        this.mapController = mapController;
    }

    /** Shows the list; picking a target centres the map on it at zoom 16 at least. */
    public void open() {
        if (mapView == null || mapController == null) return;
        SharedPreferences prefs = context.getSharedPreferences(
                context.getResources().getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
        // The count is stored under the Points string resource; with no count stored, the loop
        // does nothing and the dialog shows its empty message.
        int count = prefs.getInt(context.getResources().getString(R.string.Points), 0);
        final ArrayList<String> labels = new ArrayList<String>();
        final ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
        for (int i = 0; i < count; i++) {
            float lat = prefs.getFloat(String.format("Lat%d", i), 0);
            float lng = prefs.getFloat(String.format("Lng%d", i), 0);
            // A target without a position (0, 0) has nothing to show on the map.
            if (lat == 0 && lng == 0) continue;
            // labels and points are appended together, so a list position `which` indexes the
            // matching GeoPoint.
            labels.add(String.format("%s  %s\n%.5f  %.5f", prefs.getString(String.format("N%d", i), ""),
                    prefs.getString(String.format("Name%d", i), ""), lat, lng));
            points.add(new GeoPoint(lat, lng));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Target plan");
        if (labels.isEmpty()) {
            builder.setMessage("No targets with a position");
        } else {
            builder.setItems(labels.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The zoom is only raised to 16, never lowered, so a closer view is kept.
                    if (mapView.getZoomLevelDouble() < 16) mapController.setZoom(16.0);
                    mapController.animateTo(points.get(which));
                    dialog.dismiss();
                }
            });
        }
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        // Example: screenWidth 1080 in portrait gives 972 px, and 1920 in landscape gives 960. A
        // screenWidth of 0 keeps the default width.
        dialog.show();
        // Portrait screens get 90% of the width, landscape ones half of it.
        if (dialog.getWindow() != null && screenWidth > 0)
            dialog.getWindow().setLayout((int) (screenWidth * (portrait ? 0.9 : 0.5)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
