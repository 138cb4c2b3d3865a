/*
 * EditText subclass for coordinate entry. setAutoAdvance wires it to the next field through a
 * Utils.AutoAdvanceWatcher built from this field, the next field and a maximum length.
 */
package trbw.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** A coordinate field that hands focus on to the next field once it is full. */
public class EditXY extends EditText {
    public EditXY(Context context) {
        super(context);
    }

    public EditXY(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoAdvance(int maxLength, EditText next) {
        // Each call adds another watcher, so it should be called once per field.
        addTextChangedListener(new Utils.AutoAdvanceWatcher(this, next, maxLength));
    }
}
