// Stand-in for the IADL messenger app, which is not here: its bound service answers the calls this
// app makes (IadlAidlInterface) with two subscribers and keeps the texts it was sent.
package standin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import trbw.note152.IadlAidlInterface;

public class IadlMessengerService extends Service {
    /** Texts as the messenger got them: {phone, text}. */
    public static final List<String[]> sent = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return new IadlAidlInterface.Stub() {
            @Override
            public List<String> getSubscriberPhones() {
                return Arrays.asList("+100001", "+100002");
            }

            @Override
            public List<String> getSubscriberNames() {
                return Arrays.asList("Battery 1", "Battery 2");
            }

            @Override
            public void sendText(String phone, String text) {
                sent.add(new String[]{phone, text});
            }
        };
    }
}
