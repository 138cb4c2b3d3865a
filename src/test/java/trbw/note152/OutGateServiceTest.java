/*
 * Drives the exported service that other apps bind by its action, sending raw binder transactions
 * as an AIDL proxy would and reading the replies. bind resolves the action, checks that the
 * service is exported, binds with auto-create and idles the main looper so the connection callback
 * hands over the binder. call then sends one transaction from a separate thread. The tests read
 * arrays, a device code and XML built from prepared preferences, then import targets through the
 * binder before and while the MainTrg list is open.
 */
package trbw.note152;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import caltaro.anote.MainActivity;
import trbw.common.MainTrg;

/** Another app binds OutGateService by its action and calls it through the binder. */
@RunWith(RobolectricTestRunner.class)
public class OutGateServiceTest {
    /**
     * Has to match the service's intent filter: if nothing resolves, resolveService gives null and
     * the exported check throws.
     */
    static final String ACTION = "trbw.note152.action.OUT_GATE";
    // Transaction codes as OutAidlInterface.Stub reads them.
    static final int ARRAY = 0, DEVICE_CODE = 1, TARGETS = 2, FPS = 3, KNPS = 4, IMPORT = 5;

    static IBinder bind() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(ACTION).setPackage(app.getPackageName());
        assertTrue(app.getPackageManager().resolveService(intent, 0).serviceInfo.exported);
        // A one-element array lets the callback pass the binder out of the anonymous class; it
        // stays null if no connection arrives during the idle.
        final IBinder[] gate = new IBinder[1];
        app.bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder b) { gate[0] = b; }
            public void onServiceDisconnected(ComponentName n) { }
        }, Context.BIND_AUTO_CREATE);
        idle(10);
        return gate[0];
    }

    /** One call made from another thread, as a binder thread without a Looper runs it. */
    static Parcel call(final IBinder gate, final int code, final Object arg) throws Exception {
        final Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        // Must equal the descriptor the generated Stub checks with enforceInterface, or the
        // service refuses the call with a SecurityException.
        data.writeInterfaceToken("trbw.note152.OutAidlInterface");
        if (arg instanceof Integer) data.writeInt((Integer) arg);
        if (arg instanceof String) data.writeString((String) arg);
        // Whatever the other thread throws is kept here and rethrown on the test thread after
        // join, so it fails the test instead of only ending that thread.
        final Exception[] failed = new Exception[1];
        Thread t = new Thread(() -> {
            // AIDL numbers methods from FIRST_CALL_TRANSACTION, which is 1, so ARRAY sends 1 and
            // IMPORT sends 6; flags 0 makes a two-way call that waits for the reply.
            try { gate.transact(IBinder.FIRST_CALL_TRANSACTION + code, data, reply, 0); }
            catch (Exception e) { failed[0] = e; }
        });
        t.start();
        t.join();
        if (failed[0] != null) throw failed[0];
        reply.setDataPosition(0);
        // Reads the status header the Stub wrote and rethrows any exception the service sent back;
        // otherwise it leaves the position at the result.
        reply.readException();
        return reply;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static SharedPreferences prefs() {
        Context c = RuntimeEnvironment.getApplication();
        return c.getSharedPreferences(c.getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
    }

    @Test
    public void readCallsAnswerFromStoredData() throws Exception {
        // Stores one target, two firing points and one observation point. The asserts below show
        // that the space in "Hill 1" becomes an underscore, that FP_ON0 12 gives direction="12"
        // and FP_Art 0 gives type batr, and that Fp2, with no FP_ON, gets no direction attribute.
        prefs().edit().putInt("Points", 1).putString("N0", "7").putString("Name0", "Hill 1")
                .putString("X0", "6066000").putString("Z0", "7").putString("Y0", "314345").putString("H0", "200")
                .putInt("Img0", 2)
                .putInt("Keep_FP", 2).putString("FP_Name0", "Fp1").putString("FP_X0", "6061000").putString("FP_Z0", "7")
                .putString("FP_Y0", "312345").putString("FP_ON0", "12").putInt("FP_Art0", 0)
                .putString("FP_Name1", "Fp2").putString("FP_X1", "6061500").putString("FP_Z1", "7").putString("FP_Y1", "312500").putInt("FP_Art1", 1)
                .putInt("Keep_KNP", 1).putString("KNP_NAME0", "Op1").putString("KNP_X0", "6062000")
                .putString("KNP_Z0", "7").putString("KNP_Y0", "313000").commit();
        IBinder gate = bind();
        Resources r = RuntimeEnvironment.getApplication().getResources();

        assertArrayEquals(r.getStringArray(R.array.Fuze), call(gate, ARRAY, 1).createStringArray());
        assertArrayEquals(r.getStringArray(R.array.Zarad), call(gate, ARRAY, 2).createStringArray());
        assertArrayEquals(r.getStringArray(R.array.Snarad), call(gate, ARRAY, 3).createStringArray());
        // A selector outside 1 to 3 is answered with a null array; createStringArray gives null
        // when the written length is -1.
        assertNull(call(gate, ARRAY, 4).createStringArray());
        assertEquals("2bc765", call(gate, DEVICE_CODE, null).readString());
        String targets = call(gate, TARGETS, null).readString();
        assertTrue(targets, targets.contains("<trg number=\"7\" name=\"Hill_1\" x=\"6066000\" y=\"314345\" z=\"7\" h=\"200\" img=\"2\" />"));
        String fps = call(gate, FPS, null).readString();
        assertTrue(fps, fps.contains("<FP name=\"Fp1\" x=\"6061000\" y=\"312345\" z=\"7\" direction=\"12\" type=\"batr\" />"));
        assertTrue(fps, fps.contains("<FP name=\"Fp2\" x=\"6061500\" y=\"312500\" z=\"7\" type=\"gun\" />")); // FP_Art 1: the single gun
        String knps = call(gate, KNPS, null).readString();
        assertTrue(knps, knps.contains("<KNP name=\"Op1\" x=\"6062000\" y=\"313000\" z=\"7\" />"));
    }

    static List<String> rows(ListView list) {
        List<String> shown = new ArrayList<>();
        // Starts past the header rows, which getCount includes, and reads the name view of each
        // row the adapter builds.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.PointL_Name)).getText().toString());
        return shown;
    }

    @Test
    public void importedTargetsAreStoredAndShownInTheTargetList() throws Exception {
        MainTrg.handler = null; // the target list has not been opened yet
        prefs().edit().putInt("MapService", 4).commit(); // the offline atlas: the list's save needs no Google map
        IBinder gate = bind();
        // The reply holds how many targets were imported: 1 here, 2 for the next call.
        assertEquals(1, call(gate, IMPORT, "<targets><trg number=\"1\" name=\"Hill\" x=\"6066000\" y=\"314345\" z=\"7\"/></targets>").readInt());
        idle(1500);

        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.menu_trg).performClick();
        // Robolectric only records the intent that the click starts, so the activity is built from
        // that intent here.
        MainTrg a = Robolectric.buildActivity(MainTrg.class, shadowOf(m).getNextStartedActivity()).setup().get();
        idle(500);
        ListView list = a.findViewById(R.id.trg_list);
        assertEquals(Arrays.asList("1  Hill"), rows(list));

        // Two more while the list is open: they are appended, with their own data.
        assertEquals(2, call(gate, IMPORT, "<targets><trg number=\"2\" name=\"Wood\" x=\"6067000\" y=\"315000\" z=\"7\" h=\"180\"/>"
                + "<trg number=\"3\" name=\"Bridge\" x=\"6068000\" y=\"316000\" z=\"7\"/></targets>").readInt());
        idle(1500);
        List<String> shown = rows(list);
        // Three rows with all three names show the new targets were added with no repeat or
        // replacement; the order is not checked.
        assertEquals(3, shown.size());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("1  Hill", "2  Wood", "3  Bridge")));
        assertTrue(prefs().getFloat("Lat1", 0) > 50);

        // The next target saved on the screen goes after them and overwrites none.
        ((EditText) a.findViewById(R.id.trg_N)).setText("4");
        ((EditText) a.findViewById(R.id.trg0_X)).setText("6069000");
        ((EditText) a.findViewById(R.id.trg0_NZ)).setText("7");
        ((EditText) a.findViewById(R.id.trg0_Y)).setText("317000");
        a.onClickWrite(null);
        idle(100);
        // Points at 4, with numbers 1 to 4 across N0 to N3, shows the save took the next free
        // index instead of overwriting an imported target.
        assertEquals(4, prefs().getInt("Points", 0));
        List<String> stored = new ArrayList<>();
        for (int i = 0; i < 4; i++) stored.add(prefs().getString("N" + i, ""));
        assertTrue(stored.toString(), stored.containsAll(Arrays.asList("1", "2", "3", "4")));
    }
}
