/*
 * Appends fire reports to a UTF-8 text file and reports success as a boolean. Each report is a
 * block of lines ending in a line of four dashes, so reports can be told apart in the file. The
 * file location is chosen anew on every save.
 */
package trbw.common;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Keeps MainTrgFire's fire reports: each saveReport appends one report (time, title, shell and
 * fuze, the result text and the rest) to FireReports.txt in the app's files folder on external
 * storage, or in its internal files folder when there is none.
 */
public class FireReportSender {
    Context context;

    public FireReportSender(Context context) {
        this.context = context;
    }

    /** The file the reports are appended to. */
    File reportFile() {
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files folder is used instead.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        return new File(dir, "FireReports.txt");
    }

    /**
     * Appends the report; returns false when it could not be written. rest may be empty; null
     * parts are written as empty.
     */
    public boolean saveReport(String text, String title, String shell, String fuze, String rest) {
        // The timestamp pattern is year.month.day, then hour.minute.second in 24-hour form.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss");
        StringBuilder sb = new StringBuilder();
        sb.append(sdf.format(new Date(System.currentTimeMillis()))).append("  ").append(nz(title)).append('\n');
        sb.append(nz(shell)).append("  ").append(nz(fuze)).append('\n');
        sb.append(nz(text)).append('\n');
        // A blank rest adds no line, so a report has three lines plus the separator, or four when
        // rest has text.
        if (!nz(rest).isEmpty()) sb.append(rest).append('\n');
        sb.append("----\n");
        try {
            // The true flag opens the file in append mode, so earlier reports are kept and the
            // file is created on first use.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(reportFile(), true), "UTF-8"));
            bw.write(sb.toString());
            bw.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }
}
