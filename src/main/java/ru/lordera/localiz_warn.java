/*
 * Dialog without a title bar that shows the find_localization layout as soon as it is constructed.
 */
package ru.lordera;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import org.sellelin.roads.R;

public class localiz_warn extends Dialog{
    public localiz_warn(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.find_localization);
    }
}
