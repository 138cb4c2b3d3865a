package app.adapter;

import android.widget.EditText;

import trbw.common.Utils;

/** Moves focus to next once current holds maxLength characters (2 when not given). */
public class FieldAdvanceWatcher extends Utils.AutoAdvanceWatcher {
    public FieldAdvanceWatcher(EditText current, EditText next, int maxLength) {
        super(current, next, maxLength);
    }

    public FieldAdvanceWatcher(EditText current, EditText next) {
        this(current, next, 2);
    }
}
