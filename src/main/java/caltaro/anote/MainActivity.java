/*
 * Sets up shared state for the rest of the app, then routes the user onward. onCreate fills static
 * screen metrics, writes missing first-start preferences, picks the offline maps directory and
 * binds the two services, in that order. The bindings then fill or empty the static radio and IADL
 * members asynchronously, while the app keeps running. Menu clicks start the chosen screen. The
 * settings dialog reads and writes two stores: the Pref_FileName preferences and the default
 * shared preferences, each key in the store its readers use.
 */
package caltaro.anote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import trbw.common.AzSvetilo;
import trbw.common.Dif_FGC;
import trbw.common.GpsActivity;
import trbw.common.KnpActivity;
import trbw.common.Local_Sopr;
import trbw.common.MainTrg;
import trbw.common.MapMainActivity;
import trbw.common.MeteoMain;
import trbw.common.Sekundomer;
import trbw.note152.IadlAidlInterface;
import trbw.note152.R;
import trbw.note152.RadioAidlInterface;

/**
 * The start: the menu that opens every screen, the app-wide settings that the other screens read,
 * the screen-size values they scale their views by, and the bound radio-station and IADL messenger
 * services (bound while the start is alive; the members below say what each one reported).
 */
public class MainActivity extends Activity {
    /**
     * Static, so other screens read them without a reference to this activity; until onCreate runs
     * readScreenSize they keep the Java defaults of false and 0.
     */
    public static boolean largeScreen, customButtonSize;
    public static int buttonHeight, textSizeSp, screenWidth, screenHeight;
    public static float buttonTextSize, textSize;
    public static int highlightColor = Color.rgb(255, 255, 160);
    /**
     * Set once in onCreate: the app's external files directory, or the internal files directory
     * when getExternalFilesDir returns null because external storage is unavailable.
     */
    public static String offlineMapsPath;

    /** Intent actions of the radio-station app's and the IADL messenger app's services. */
    public static final String RADIO_ACTION = "trbw.note152.action.RADIO_STATION";
    public static final String IADL_ACTION = "trbw.note152.action.IADL_MESSENGER";

    // The radio-station service, its stations (name -> code); enabled/found when it reports any.
    public static RadioAidlInterface radioService;
    public static HashMap<String, Integer> radioStations = new HashMap<>();
    public static boolean radioStationFound, radioEnabled;
    // The IADL messenger service and its subscribers (phones and names, index for index).
    public static IadlAidlInterface iadlService;
    public static boolean iadlAvailable, iadlConnected;
    public static List<String> subscriberPhones = new ArrayList<>(), subscriberNames = new ArrayList<>();

    /**
     * Static state is written from these callbacks, so anything reading radioStations sees an
     * empty map until the service has connected.
     */
    final ServiceConnection radioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Clearing first means a reconnect replaces the station map instead of merging stale
            // stations with the new ones.
            clearRadio();
            radioService = RadioAidlInterface.Stub.asInterface(binder);
            // asInterface yields null for a null binder; the state then stays cleared.
            if (radioService == null) return;
            try {
                radioStations.putAll(radioService.getStations());
            } catch (RemoteException e) {
                clearRadio();
                return;
            }
            // A service that reports no stations counts as not found, so radioEnabled is true only
            // with at least one station.
            radioStationFound = radioEnabled = !radioStations.isEmpty();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            clearRadio();
        }
    };

    final ServiceConnection iadlConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same reset-then-fill order as the radio connection, so the two subscriber lists
            // never hold entries from an earlier connection.
            clearIadl();
            iadlService = IadlAidlInterface.Stub.asInterface(binder);
            if (iadlService == null) return;
            try {
                // Phones and names are fetched by separate calls; the lists are only index-aligned
                // if the service returns them in matching order.
                subscriberPhones.addAll(iadlService.getSubscriberPhones());
                subscriberNames.addAll(iadlService.getSubscriberNames());
            } catch (RemoteException e) {
                clearIadl();
                return;
            }
            // Unlike the radio service, IADL counts as connected even when both subscriber lists
            // are empty.
            iadlAvailable = iadlConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            clearIadl();
        }
    };
    /**
     * The results of bindService, kept so onDestroy unbinds only what was bound; unbindService
     * throws IllegalArgumentException for a connection that is not bound.
     */
    boolean radioBound, iadlBound;

    // MapService values in the order of R.array.MapServiceNames.
    static final int[] MAP_SERVICES = {0, 3, 4};

    /**
     * Metrics and preferences are set before anything can start another screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        readScreenSize();
        storeFirstStartSettings();
        File dir = getExternalFilesDir(null);
        offlineMapsPath = (dir != null ? dir : getFilesDir()).getAbsolutePath();
        bindServices();
    }

    @Override
    protected void onDestroy() {
        // unbindService does not call onServiceDisconnected, and the static members outlive this
        // activity, so the state is cleared by hand afterwards.
        if (radioBound) unbindService(radioConnection);
        if (iadlBound) unbindService(iadlConnection);
        radioBound = iadlBound = false;
        clearRadio();
        clearIadl();
        super.onDestroy();
    }

    /** Binds both services; the members are filled when each one connects. */
    void bindServices() {
        // setPackage limits the intent to services in this app's own package, which bindService
        // requires because it rejects implicit intents. A false result means the service isn't
        // there, and its state is reset.
        radioBound = bindService(new Intent(RADIO_ACTION).setPackage(getPackageName()), radioConnection, BIND_AUTO_CREATE);
        if (!radioBound) clearRadio();
        iadlBound = bindService(new Intent(IADL_ACTION).setPackage(getPackageName()), iadlConnection, BIND_AUTO_CREATE);
        if (!iadlBound) clearIadl();
    }

    /**
     * Static, and shared by the callbacks, failed binds and onDestroy; it leaves the members in
     * the no-service state the other screens test for.
     */
    static void clearRadio() {
        radioService = null;
        radioStations.clear();
        radioStationFound = radioEnabled = false;
    }

    static void clearIadl() {
        iadlService = null;
        subscriberPhones.clear();
        subscriberNames.clear();
        iadlAvailable = iadlConnected = false;
    }

    /**
     * Until the dialog is saved, the screens fall back to different defaults for these settings;
     * the values the dialog shows are stored once so that every screen reads the same ones.
     */
    void storeFirstStartSettings() {
        // Only keys that are absent are written, so values the user has already saved are never
        // overwritten. apply() stores them asynchronously.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.Pref_FileName), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("SysKrd")) editor.putInt("SysKrd", 1);
        if (!prefs.contains(getString(R.string.PrefBDU))) editor.putInt(getString(R.string.PrefBDU), 0);
        if (!prefs.contains("ShowTrgSize")) editor.putBoolean("ShowTrgSize", false);
        editor.apply();
    }

    /**
     * Runs on each onCreate, so width and height follow the orientation at that moment. For
     * example, a phone with density 2.0 and scaledDensity 2.0 gets textSize 16, buttonHeight 96 px
     * and textSizeSp (int)(16·2·2.2) = 70. A tablet with smallestScreenWidthDp 600 and density 1.5
     * gets 22, 108 px and 72.
     */
    void readScreenSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        largeScreen = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        customButtonSize = largeScreen;
        textSize = largeScreen ? 22 : 16;
        buttonTextSize = textSize;
        buttonHeight = (int) ((largeScreen ? 72 : 48) * dm.density);
        textSizeSp = (int) (textSize * dm.scaledDensity * 2.2f);
    }

    public void onMenuClick(View v) {
        Class<?> screen = null;
        // An id not listed leaves screen null, and the click does nothing.
        switch (v.getId()) {
            case R.id.menu_meteo: screen = MeteoMain.class; break;
            case R.id.menu_azsvetilo: screen = AzSvetilo.class; break;
            case R.id.menu_fp: screen = Fireposition.class; break;
            case R.id.menu_grp: screen = GrpActivity.class; break;
            case R.id.menu_gps: screen = GpsActivity.class; break;
            case R.id.menu_trg: screen = MainTrg.class; break;
            case R.id.menu_knp: screen = KnpActivity.class; break;
            case R.id.menu_fire: screen = MainTrgFire.class; break;
            case R.id.menu_map: screen = MapMainActivity.class; break;
            case R.id.menu_localsopr: screen = Local_Sopr.class; break;
            case R.id.menu_diffgc: screen = Dif_FGC.class; break;
            case R.id.menu_sekundomer: screen = Sekundomer.class; break;
        }
        // MainTrg reads its X_to_List and Y_to_List extras unconditionally: they go empty.
        if (screen != null) startActivity(new Intent(this, screen).putExtra("X_to_List", "").putExtra("Y_to_List", ""));
    }

    /** One plain dialog that writes each setting with the type and into the file its readers use. */
    public void onSettingsClick(View v) {
        final SharedPreferences prefs = getSharedPreferences(getString(R.string.Pref_FileName), MODE_PRIVATE);
        final SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        final View view = getLayoutInflater().inflate(R.layout.settings, null);
        final Spinner mapService = view.findViewById(R.id.set_MapService);
        final Spinner sysKrd = view.findViewById(R.id.set_SysKrd);
        final Spinner mapGrid = view.findViewById(R.id.set_MapGrid);
        final Spinner bdu = view.findViewById(R.id.set_PrefBDU);
        final Spinner color = view.findViewById(R.id.set_PrefColor);
        final Spinner temp = view.findViewById(R.id.set_PrefTemp);
        final Spinner mapType = view.findViewById(R.id.set_MapType);
        final Spinner markerStyle = view.findViewById(R.id.set_MarkerStyle);
        final EditText dX = view.findViewById(R.id.set_dX);
        final EditText dY = view.findViewById(R.id.set_dY);
        final EditText atlasFolder = view.findViewById(R.id.set_AtlasFolder);
        final EditText atlas = view.findViewById(R.id.set_Atlas);
        final CheckBox trgNum = view.findViewById(R.id.set_ShowTrgNum);
        final CheckBox trgSize = view.findViewById(R.id.set_ShowTrgSize);
        final CheckBox allFp = view.findViewById(R.id.set_bShowAllFP);
        final CheckBox rangeAllFp = view.findViewById(R.id.set_ShowRangeAllFP);
        final CheckBox sectorAllFp = view.findViewById(R.id.set_ShowSectorAllFP);

        // The stored value is mapped back to a spinner position: a stored 3 selects position 1. A
        // value not in MAP_SERVICES leaves the spinner at its default position.
        int service = prefs.getInt("MapService", 0);
        for (int i = 0; i < MAP_SERVICES.length; i++)
            if (MAP_SERVICES[i] == service) mapService.setSelection(i);
        sysKrd.setSelection(prefs.getInt("SysKrd", 1));
        mapGrid.setSelection(prefs.getInt("MapGrid", 0));
        bdu.setSelection(prefs.getInt(getString(R.string.PrefBDU), 0));
        color.setSelection(prefs.getInt(getString(R.string.PrefColor), 0));
        temp.setSelection(prefs.getInt(getString(R.string.PrefTemp), 0));
        // MapType and MarkerStyle live in the default preferences as strings, so they are parsed
        // to positions here and saved back with String.valueOf.
        mapType.setSelection(Integer.parseInt(defPrefs.getString("MapType", "0")));
        markerStyle.setSelection(Integer.parseInt(defPrefs.getString("MarkerStyle", "0")));
        dX.setText(String.valueOf(prefs.getInt("dX", 0)));
        dY.setText(String.valueOf(prefs.getInt("dY", 0)));
        // MapFolder "0" means no folder is chosen, so the field shows empty. Saving an empty field
        // writes "0" again, and any text writes "1", so the pair round-trips.
        atlasFolder.setText("0".equals(defPrefs.getString("MapFolder", "0")) ? "" : defPrefs.getString("SelectedAtlasFolder", ""));
        atlas.setText(defPrefs.getString("Atlas", ""));
        trgNum.setChecked(prefs.getBoolean("ShowTrgNum", false));
        trgSize.setChecked(prefs.getBoolean("ShowTrgSize", false));
        allFp.setChecked(prefs.getBoolean("bShowAllFP", false));
        rangeAllFp.setChecked(defPrefs.getBoolean("ShowRangeAllFP", false));
        sectorAllFp.setChecked(defPrefs.getBoolean("ShowSectorAllFP", false));

        new AlertDialog.Builder(this).setTitle(R.string.Settings).setView(view)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Save, (dialog, which) -> {
                    String folder = atlasFolder.getText().toString().trim();
                    // The map type position is also written as an int under MapPref in the
                    // Pref_FileName store, besides the MapType string in the default store.
                    prefs.edit().putInt("MapService", MAP_SERVICES[mapService.getSelectedItemPosition()])
                            .putInt("SysKrd", sysKrd.getSelectedItemPosition())
                            .putInt(getString(R.string.MapPref), mapType.getSelectedItemPosition())
                            .putInt("MapGrid", mapGrid.getSelectedItemPosition())
                            .putInt(getString(R.string.PrefBDU), bdu.getSelectedItemPosition())
                            .putInt(getString(R.string.PrefColor), color.getSelectedItemPosition())
                            .putInt(getString(R.string.PrefTemp), temp.getSelectedItemPosition())
                            .putInt("dX", parseInt(dX))
                            .putInt("dY", parseInt(dY))
                            .putBoolean("ShowTrgNum", trgNum.isChecked())
                            .putBoolean("ShowTrgSize", trgSize.isChecked())
                            .putBoolean("bShowAllFP", allFp.isChecked()).apply();
                    defPrefs.edit().putString("MapType", String.valueOf(mapType.getSelectedItemPosition()))
                            .putString("MarkerStyle", String.valueOf(markerStyle.getSelectedItemPosition()))
                            .putString("MapFolder", folder.isEmpty() ? "0" : "1")
                            .putString("SelectedAtlasFolder", folder)
                            .putString("Atlas", atlas.getText().toString().trim())
                            .putBoolean("ShowRangeAllFP", rangeAllFp.isChecked())
                            .putBoolean("ShowSectorAllFP", sectorAllFp.isChecked()).apply();
                }).show();
    }

    /**
     * Trims the text, then parses it. Any NumberFormatException, including overflow such as
     * "3000000000", becomes 0.
     */
    public static int parseInt(EditText field) {
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
