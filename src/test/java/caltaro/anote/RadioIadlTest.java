package caltaro.anote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.adapter.RecipientPickerDialog;
import standin.IadlMessengerService;
import standin.RadioStationService;
import trbw.note152.IadlAidlInterface;
import trbw.note152.R;

/** The start binds the radio-station and IADL stand-ins; sends reach them. */
@RunWith(RobolectricTestRunner.class)
public class RadioIadlTest {

    MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void sendByRadioToThePickedStation() {
        RadioStationService.sent.clear();
        MainActivity a = start();
        assertTrue(MainActivity.radioEnabled && MainActivity.radioStationFound);

        String xml = "<targets><trg number=\"1\" name=\"T1\" x=\"5430100\" y=\"7310200\"/></targets>";
        new RecipientPickerDialog(a, xml).showPicker();
        Dialog picker = ShadowDialog.getLatestDialog();
        Spinner spinner = picker.findViewById(R.id.Rst_Abons);
        int pos = -1;
        for (int i = 0; i < spinner.getCount(); i++)
            if ("Battery 2".equals(spinner.getItemAtPosition(i))) pos = i;
        spinner.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, RadioStationService.sent.size());
        RadioStationService.Sent s = RadioStationService.sent.get(0);
        assertEquals(12, s.code);
        assertArrayEquals(xml.getBytes(), s.data);
        assertEquals("trbw.note152", s.pkg);
        assertFalse(picker.isShowing());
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
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
        IadlAidlInterface iadl = IadlAidlInterface.Stub.asInterface(remote);
        assertEquals(MainActivity.subscriberNames, iadl.getSubscriberNames());
        iadl.sendText("+100001", "Number1  FP1\nD 4500");

        assertEquals(1, IadlMessengerService.sent.size());
        assertArrayEquals(new String[]{"+100001", "Number1  FP1\nD 4500"}, IadlMessengerService.sent.get(0));
    }

    @Test
    public void noRadioWhileNoRadioServiceIsBound() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(MainActivity.RADIO_ACTION);
        start();
        assertNull(MainActivity.radioService);
        assertTrue(MainActivity.radioStations.isEmpty());
        assertFalse(MainActivity.radioEnabled || MainActivity.radioStationFound);
        assertTrue(MainActivity.iadlConnected);
    }
}
