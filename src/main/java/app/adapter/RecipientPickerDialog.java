/*
 * Lets the user pick a radio recipient from a spinner and sends the stored message to it as bytes
 * through MainActivity.radioService. Names come from MainActivity.radioStations and are listed
 * after a prompt entry, with each name mapping to the numeric code passed along with the data. A
 * choice sends the message once and closes the window.
 */
package app.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;

import caltaro.anote.App_Application;
import caltaro.anote.MainActivity;

import trbw.common.Utils;
import trbw.note152.R;

public class RecipientPickerDialog extends Dialog implements AdapterView.OnItemSelectedListener {

    final int dimColor = Color.argb(120, 230, 230, 230);
    int gravity = Gravity.CENTER;
    Context context;
    String message;
    Dialog dialog;
    Spinner spinner;
    /**
     * Static and reassigned from MainActivity.radioStations by each constructor, so every instance
     * reads the map set by the latest one.
     */
    public static HashMap<String, Integer> recipients;
    ArrayList<String> names;

    public RecipientPickerDialog(Context context, String message) {
        super(context);
        this.context = context;
        this.message = message;
        this.recipients = MainActivity.radioStations;
        names = new ArrayList<>();
        Resources resources = context.getResources();
        String promptText =  resources.getString(R.string.SelectRecipient);
        names.add(promptText);
        // Names follow the HashMap's iteration order, which has no fixed sorting, and the prompt
        // at index 0 shifts every name one position later.
        for(String s : recipients.keySet())   names.add(s);
    }

    public void showPicker(){

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));
        dialog.getWindow().setGravity(gravity);
        dialog.setCanceledOnTouchOutside(true);

        View dialogView = getLayoutInflater().inflate(R.layout.content_select_abons, null);
        dialog.setContentView(dialogView);

        spinner = (Spinner) dialogView.findViewById(R.id.Rst_Abons);
        ArrayAdapter<String> adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, names);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(this);

        dialog.show();
    }

    /**
     * Android spinners report their initial selection, position 0, after the adapter is set, so
     * skipping that position keeps a message from being sent before a real choice.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the "select recipient" prompt
        if(position>0) {
            // getBytes uses the platform default charset.
            byte[] messageBytes = message.getBytes();
            String recipientName = names.get(position);
            int code = recipients.get(recipientName);
            try {
                Utils.appendLog(App_Application.appContext, "Send to Radio: " + message);
                // A RemoteException is only logged, and the window is dismissed whether or not the
                // send succeeded.
                MainActivity.radioService.sendData(code,messageBytes, context.getPackageName());
            } catch (RemoteException e) {
                Log.e("Send by Radio",e.toString());
            }
            dialog.dismiss();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
