/*
 * Tests that MainActivity binds the radio station and IADL messenger services at start-up and that
 * sends from the target list, the fire screen and the AIDL binder reach them. RadioStationService
 * and IadlMessengerService record what they receive in static sent lists, which each test clears
 * first so counts start at zero. MainActivity keeps the bound interfaces and the subscriber names
 * and phones in static fields, which the tests read directly. The last test blocks the radio bind
 * to check that radio options then disappear.
 */
package caltaro.anote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.IadlMessengerService;
import standin.RadioStationService;
import trbw.common.MainTrg;
import trbw.common.MeteoMain;
import trbw.note152.IadlAidlInterface;
import trbw.note152.R;

/** The start binds the radio-station and IADL stand-ins; sends reach them. */
@RunWith(RobolectricTestRunner.class)
public class RadioIadlTest {

    MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted service-connection callbacks, so MainActivity's static service fields
        // and subscriber lists are filled before the test uses them.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Picks the entry with this text in a recipient spinner, as a user does. */
    static void pick(Spinner spinner, String text) {
        // Scans every entry and selects the last one whose text starts with the prefix. The idle
        // runs the selection listener, which is where the sends in these tests happen.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().startsWith(text)) spinner.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the target list from the menu with one stored target and long-presses it: its menu items. */
    static ListView targetMenu(MainActivity m) {
        // Stores one target directly in preferences (Points plus the N0, Name0, X0, Z0 and Y0
        // keys) before MainTrg opens, so the list loads it.
        FirepositionTest.prefs(m).edit().putInt("Points", 1).putString("N0", "7").putString("Name0", "Hill 1")
                .putString("X0", "6066000").putString("Z0", "7").putString("Y0", "314345").commit();
        m.findViewById(R.id.menu_trg).performClick();
        MainTrg a = Robolectric.buildActivity(MainTrg.class, shadowOf(m).getNextStartedActivity()).setup().get();
        FirepositionTest.idle(300);
        ListView list = a.findViewById(R.id.trg_list);
        list.layout(0, 0, 480, 800);
        // Child 0 is the header row, so child 1 is the stored target.
        list.showContextMenuForChild(list.getChildAt(1));
        // The context menu appears as an alert dialog whose list view holds the item labels.
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    @Test
    public void targetListSendsTheTargetByRadioToThePickedStation() {
        RadioStationService.sent.clear();
        MainActivity m = start();
        // Long press on the target, then "Send by radio" in its menu.
        ListView items = targetMenu(m);
        int send = -1;
        // Finds "Send by radio" by its label, because the menu's items depend on whether radio is
        // bound.
        for (int i = 0; i < items.getCount(); i++)
            if (m.getString(R.string.SendByRadio).equals(items.getItemAtPosition(i).toString())) send = i;
        shadowOf(items).performItemClick(send);
        FirepositionTest.idle(10);

        Dialog picker = ShadowDialog.getLatestDialog();
        pick((Spinner) picker.findViewById(R.id.Rst_Abons), "Battery 2");
        assertEquals(1, RadioStationService.sent.size());
        RadioStationService.Sent s = RadioStationService.sent.get(0);
        // Both target data and fire data go out with code 12.
        assertEquals(12, s.code);
        String xml = new String(s.data);
        // The target goes as XML, with the space in the name stored as an underscore.
        assertTrue(xml, xml.contains("<trg number=\"7\" name=\"Hill_1\" x=\"6066000\" y=\"314345\" z=\"7\""));
        assertEquals("trbw.note152", s.pkg);
        // The picker closes once a recipient is chosen.
        assertFalse(picker.isShowing());
    }

    @Test
    public void fireDataGoesByRadioAndByIadlToThePickedRecipients() {
        RadioStationService.sent.clear();
        IadlMessengerService.sent.clear();
        MainActivity m = start();
        // An FP and a meteo bulletin, stored on their screens.
        m.findViewById(R.id.menu_fp).performClick();
        Fireposition f = Robolectric.buildActivity(Fireposition.class, shadowOf(m).getNextStartedActivity()).setup().get();
        FirepositionTest.idle(300);
        FirepositionTest.enterFp(f, "Fp1", "6061000", "7", "312345", "12");
        // Calculating stores the FP, so the fire screen can use it later.
        f.findViewById(R.id.fp_BtCalculate).performClick();
        m.findViewById(R.id.menu_meteo).performClick();
        MeteoMain mm = Robolectric.buildActivity(MeteoMain.class, shadowOf(m).getNextStartedActivity()).setup().get();
        String[] meteo = {"250", "12", "745", "90", "5"};
        int[] meteoIds = {R.id.post_H, R.id.post_T, R.id.post_P, R.id.mp_par1, R.id.mp_par2};
        for (int i = 0; i < meteoIds.length; i++) ((EditText) mm.findViewById(meteoIds[i])).setText(meteo[i]);
        mm.findViewById(R.id.mp_calculate).performClick();
        mm.findViewById(R.id.post_Save).performClick();

        m.findViewById(R.id.menu_fire).performClick();
        MainTrgFire a = Robolectric.buildActivity(MainTrgFire.class, shadowOf(m).getNextStartedActivity()).setup().get();
        // Gives the fire screen time to load the stored FP and meteo data before input.
        FirepositionTest.idle(2000);
        ((EditText) a.findViewById(R.id.fire_trg_N)).setText("21");
        ((EditText) a.findViewById(R.id.fire_trg_X)).setText("6066000");
        ((EditText) a.findViewById(R.id.fire_trg_NZ)).setText("7");
        ((EditText) a.findViewById(R.id.fire_trg_Y)).setText("314345");
        // Position 1 in each ammunition spinner, idling after each so its listener runs before the
        // next.
        for (int id : new int[]{R.id.Sel_Snar, R.id.Sel_Vzr, R.id.Sel_Zar, R.id.Sel_Vid}) {
            ((Spinner) a.findViewById(id)).setSelection(1);
            FirepositionTest.idle(10);
        }
        a.findViewById(R.id.fire_trg_BtCalculate).performClick();
        FirepositionTest.idle(10);
        String result = ((TextView) a.findViewById(R.id.fire_trg_state)).getText().toString();
        assertTrue(result, result.startsWith("Charge"));
        // Header: the Number label, the target number, two spaces, then the FP name.
        String header = a.getString(R.string.Number) + "21  Fp1";

        pick((Spinner) a.findViewById(R.id.btSendRadio), "Battery 2");
        assertEquals(1, RadioStationService.sent.size());
        assertEquals(12, RadioStationService.sent.get(0).code);
        // The radio message is exactly the header, a newline and the result.
        assertEquals(header + "\n" + result, new String(RadioStationService.sent.get(0).data));

        pick((Spinner) a.findViewById(R.id.btSendSms), "+100002");
        assertEquals(1, IadlMessengerService.sent.size());
        assertEquals("+100002", IadlMessengerService.sent.get(0)[0]);
        // The IADL text may hold more after the header's space but must end with the result after
        // a newline.
        assertTrue(IadlMessengerService.sent.get(0)[1].startsWith(header + " "));
        assertTrue(IadlMessengerService.sent.get(0)[1].endsWith("\n" + result));
    }

    @Test
    public void sendByIadlThroughTheBinder() throws RemoteException {
        IadlMessengerService.sent.clear();
        start();
        assertTrue(MainActivity.iadlAvailable && MainActivity.iadlConnected);
        assertEquals("+100002", MainActivity.subscriberPhones.get(1));
        assertEquals("Battery 2", MainActivity.subscriberNames.get(1));

        // A binder without the local interface, as another process sees it: calls go through parcels.
        final IBinder local = MainActivity.iadlService.asBinder();
        // This Binder has no attached interface, so Stub.asInterface returns a proxy that marshals
        // calls into parcels. onTransact passes them to the real binder, which exercises the
        // stub's unpacking.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
        IadlAidlInterface iadl = IadlAidlInterface.Stub.asInterface(remote);
        // The list returned across the binder must equal MainActivity's own list.
        assertEquals(MainActivity.subscriberNames, iadl.getSubscriberNames());
        iadl.sendText("+100001", "Number1  FP1\nD 4500");

        assertEquals(1, IadlMessengerService.sent.size());
        assertArrayEquals(new String[]{"+100001", "Number1  FP1\nD 4500"}, IadlMessengerService.sent.get(0));
    }

    @Test
    public void noRadioWhileNoRadioServiceIsBound() {
        // Makes binding to RADIO_ACTION fail, so no radio connection is ever made.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(MainActivity.RADIO_ACTION);
        MainActivity m = start();
        assertNull(MainActivity.radioService);
        assertTrue(MainActivity.radioStations.isEmpty());
        assertFalse(MainActivity.radioEnabled || MainActivity.radioStationFound);
        assertTrue(MainActivity.iadlConnected);
        // The target's menu: delete, correct, show, cancel, and no "Send by radio".
        assertEquals(4, targetMenu(m).getCount());
    }
}
