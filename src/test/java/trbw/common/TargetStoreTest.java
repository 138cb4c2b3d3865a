/*
 * Round-trips the app's stored points through TargetStore: firing points, observation points and a
 * front line in the shared preferences, plus one focus point in the Room database, are exported to
 * one file, wiped, then read back from that file. run drives one TargetStore to its end: it calls
 * load, waits for the toast, then waits on the database write executor. The export has to finish
 * before the preferences are cleared and the tower row is deleted, because the file is written
 * from that data.
 */
package trbw.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import ForRoomDB.AppRoomDB;
import caltaro.anote.App_Application;
import entity.FocusPoint;
import trbw.note152.R;

@RunWith(RobolectricTestRunner.class)
public class TargetStoreTest {

    /** Runs one export or import to its end: its toast, then the queued database writes. */
    static void run(TargetStore store) throws Exception {
        // Clears the last toast, so a toast from an earlier run cannot end this wait at once.
        ShadowToast.reset();
        store.load();
        // Runs up to 100 rounds of a 50 ms real sleep, which lets background work run, and 100 ms
        // of main-looper time, which delivers posted tasks such as the toast. With no toast the
        // loop gives up after about 5 s of sleep and does not fail.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        AppRoomDB.databaseWriteExecutor.submit(() -> { }).get();
    }

    /** Points entered without a zone, in UTM: the full export leaves out z, the import keeps them. */
    @Test
    public void fullExportThenImportKeepsFpKnpLineAndFocusPoints() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences p = a.getSharedPreferences(a.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
        p.edit().putInt("SysKrd", 2)
                .putInt("Keep_FP", 1).putString("FP_Name0", "Fp1").putString("FP_X0", "6061000")
                .putString("FP_Y0", "412345").putInt("FP_Art0", 1).putString("FP_TZ0", "3").putString("FP_dV0", "-2")
                .putInt("Keep_KNP", 1).putString("KNP_NAME0", "Op1").putString("KNP_X0", "6062000").putString("KNP_Y0", "413000")
                .putInt("FrLine", 1).putString("FL_X0", "6063000").putString("FL_Y0", "414000").commit();
        FocusPoint tower = new FocusPoint("Tower");
        tower.x = 6064000;
        tower.y = 415000;
        tower.hemi = 1;
        AppRoomDB.databaseWriteExecutor.submit(() -> App_Application.getDatabase().focusPointDao().insert(tower)).get();
        String path = new File(a.getFilesDir(), "all.xml").getPath();
        run(new TargetStore(a, true, 0, path));

        // Only SysKrd is put back, so every checked key can hold its value only if the import
        // wrote it; the 0 and empty defaults in the checks would show a miss.
        p.edit().clear().putInt("SysKrd", 2).commit();
        // With the tower row gone, the single row found afterwards must come from the file.
        AppRoomDB.databaseWriteExecutor.submit(() -> App_Application.getDatabase().focusPointDao().delete(tower)).get();
        run(new TargetStore(a, false, 1, path));

        assertEquals(1, p.getInt("Keep_FP", 0));
        assertEquals("Fp1", p.getString("FP_Name0", ""));
        assertEquals(1, p.getInt("FP_Art0", 0));
        assertEquals("3", p.getString("FP_TZ0", ""));
        assertEquals("-2", p.getString("FP_dV0", ""));
        assertEquals(1, p.getInt("Keep_KNP", 0));
        assertEquals("Op1", p.getString("KNP_NAME0", ""));
        assertEquals(1, p.getInt("FrLine", 0));
        assertEquals("6063000", p.getString("FL_X0", ""));
        List<FocusPoint> back = AppRoomDB.databaseWriteExecutor.submit(
                () -> App_Application.getDatabase().focusPointDao().getAll()).get();
        assertEquals(1, back.size());
        assertEquals(6064000, back.get(0).x);
        assertEquals(1, back.get(0).hemi);
    }
}
