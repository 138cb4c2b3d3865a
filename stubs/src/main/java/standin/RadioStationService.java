// Stand-in for the radio-station app, which is not here: its bound service answers the calls this
// app makes (RadioAidlInterface) with two stations and keeps what it was sent.
package standin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import trbw.note152.RadioAidlInterface;

public class RadioStationService extends Service {
    /** One data packet as the radio got it. */
    public static class Sent {
        public final int code;
        public final byte[] data;
        public final String pkg;

        Sent(int code, byte[] data, String pkg) {
            this.code = code;
            this.data = data;
            this.pkg = pkg;
        }
    }

    public static final List<Sent> sent = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return new RadioAidlInterface.Stub() {
            @Override
            public Map<String, Integer> getStations() {
                Map<String, Integer> stations = new LinkedHashMap<>();
                stations.put("Battery 1", 11);
                stations.put("Battery 2", 12);
                return stations;
            }

            @Override
            public void sendData(int code, byte[] data, String pkg) {
                sent.add(new Sent(code, data, pkg));
            }
        };
    }
}
