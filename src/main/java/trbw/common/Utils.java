/*
 * Small helpers for input fields and logging. A text watcher moves focus to the next field once
 * the current text reaches a length. A field's background can be flashed red briefly. Timestamped
 * lines can be appended to a log file on external storage.
 */
package trbw.common;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import trbw.note152.R;

public class Utils {

    public static class AutoAdvanceWatcher implements TextWatcher {
        private EditText current, next;
        int maxLength;

        public AutoAdvanceWatcher(EditText current, EditText next, int maxLength) {
            this.current = current;
            this.next = next;
            this.maxLength = maxLength;
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // A maxLength of zero or less turns advancing off. Any exception, such as from a
                // null next, is swallowed, so typing goes on.
                if (maxLength > 0) {
                    if (s.toString().length() >= maxLength) {
                        next.requestFocus();
                    }
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    }

    public static void flashBackground(final EditText field, final int backgroundColor) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // The field is tinted translucent red at once. After 200 ms on the main looper it takes
        // focus and gets the caller's color back.
        field.setBackgroundColor(Color.argb(120, 250, 0, 0));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                field.requestFocus();
                field.setBackgroundColor(backgroundColor);
            }
        }, 200);
    }

    public static void appendLog(Context context, String text) {
        if (text == null || text.isEmpty()) return;
        // Logging happens only if a directory named by app_name already exists under external
        // storage. The directory is never created here, only the file is.
        File logDirectory = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.app_name));
        if (!logDirectory.exists()) return;

        File logFile = new File(logDirectory.getAbsolutePath(), "log.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If the file could not be created, the call returns without writing.
        if (!logFile.exists()) return;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss");
        String message = sdf.format(new Date(System.currentTimeMillis()));
        message = message + "  ";
        try {
            // The file is opened in append mode. Each call adds one line: the date and time, two
            // spaces, then the text.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(logFile, true));
            BufferedWriter bw = new BufferedWriter(outputStreamWriter);
            bw.write(message + text + "\n");
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
