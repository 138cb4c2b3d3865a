/*
 * Shows a custom toast that pairs a message in black text with an icon picked by a numeric type,
 * over a translucent light-grey background. The constructor only stores its arguments, and
 * showToast inflates the layout, fills it and shows the toast, building fresh views on each call.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import trbw.note152.R;

public class ImageToast {

    ImageView icon;
    TextView text;
    int iconType;
    ViewGroup parent;
    String message;
    LayoutInflater inflater;

    View toastView;
    Context context;

    public ImageToast(Context context, ViewGroup parent, String message, int iconType) {
        this.iconType  = iconType;
        this.context = context;
        this.parent = parent;
        this.message = message;
    }

    public void showToast() {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // When parent is non-null, inflate attaches the layout to it and returns parent itself, so
        // the lookups below search parent's whole tree; with a null parent the newly inflated
        // layout is returned instead.
        toastView = inflater.inflate(R.layout.toast_image, parent);
        text = (TextView) toastView.findViewById(R.id.text_in_toast);
        text.setText(message);
        text.setTextColor(Color.BLACK);
        icon  = (ImageView) toastView.findViewById(R.id.imageInToast);
        // Types 1 to 8 select a specific drawable, while zero, negative or larger values keep this
        // launcher icon.
        int resId = R.drawable.ic_launcher;
        switch (iconType){
            case 1: {resId = R.drawable.my_add;break;}
            case 2: {resId = R.drawable.my_edit;break;}
            case 3: {resId = R.drawable.my_error;break;}
            case 4: {resId = R.drawable.my_folder;break;}
            case 5: {resId = R.drawable.my_help;break;}
            case 6: {resId = R.drawable.my_save;break;}
            case 7: {resId = R.drawable.my_setting;break;}
            case 8: {resId = R.drawable.my_delete;break;}
        }
        icon.setImageResource(resId);
        LinearLayout bckg = (LinearLayout) toastView.findViewById(R.id.ImgToast);
        bckg.setBackgroundColor(Color.argb(220,240,240,240));

        // The toast is built on the application context, so it does not depend on the lifetime of
        // the context passed in.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setDuration(500);
        toast.setView(toastView);
        toast.show();
    }
}
