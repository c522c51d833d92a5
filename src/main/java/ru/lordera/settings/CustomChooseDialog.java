/*
 * Dialog without a title bar that shows the layout_dialog_item layout.
 */
package ru.lordera.settings;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import org.sellelin.roads.R;

public class CustomChooseDialog extends Dialog{
    public CustomChooseDialog(Context context){
        super(context);
        // The title feature has to be requested before setContentView adds content, so these two
        // calls cannot be swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_dialog_item);
    }

}
