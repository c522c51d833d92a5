/*
 * Array adapter that builds each row of the settings list from a ListItem. It inflates the given
 * layout, fills in the title, lower title, checkbox and icon, and hides whatever the item marks as
 * not shown. At positions 2 and 3 the checkbox is bound to a boolean setting in SettingBase. A
 * click flips the box, reloads the settings map, changes that one key and stores the whole map
 * back. At other positions the checkbox is only shown or hidden.
 */
package ru.lordera.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.sellelin.roads.R;

import ru.lordera.ListItem;
import ru.lordera.SettingBase;

public class ListMenuSettingsAdapter extends ArrayAdapter<ListItem>{

    /**
     * Used to get the layout inflater and the assets, so it must be an Activity.
     */
    Context context;
    int layoutResourceId;
    /**
     * Same array that is passed to the superclass; getView indexes it by position.
     */
    public ListItem[] data = null;

 public ListMenuSettingsAdapter(Context context, int layoutResourceId,ListItem[] data){
    super(context, layoutResourceId,data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;

 }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        ListItemHolder holder = null;

        if(row == null){
            // The cast throws ClassCastException if the adapter was built with a Context that is
            // not an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId,parent,false);

            holder = new ListItemHolder();
            holder.txtTitle = (TextView)row.findViewById(R.id.txtTitleSettings);
            holder.lowTitle = (TextView)row.findViewById(R.id.txtLowTitleSettings);
            holder.checkBox = (CheckedTextView) row.findViewById(R.id.checkBoxSettings);
            holder.imgIcon = (ImageView) row.findViewById(R.id.iconarrowSettings);
            //ставим фонт
            Typeface tf = Typeface.createFromAsset(context.getAssets(),"NGT55.otf");
            holder.txtTitle.setTypeface(tf);
        }

        // Position comes from the list and must be within data's bounds.
        ListItem item = data[position];

        //проставляем заголовок
        holder.txtTitle.setText(item.title);

        //проставляем заггловок снизу
        holder.lowTitle.setText(item.getLowTitle());
        if(!item.isViewLowTitle()) holder.lowTitle.setVisibility(View.GONE);

        // Row 2 mirrors the setting named sets[4]. Unboxing the stored Boolean throws
        // NullPointerException if the map holds no value for that key.
        if(position == 2){
            Map<String, Boolean> sm = SettingBase.get(getContext(),SettingBase.sets);
            holder.checkBox.setChecked(sm.get(SettingBase.sets[4]));

            holder.checkBox.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    // The new state is set on the view first, then written to a freshly loaded
                    // copy of the settings. A value changed elsewhere in the meantime is therefore
                    // kept, apart from this key.
                    if(((CheckedTextView)v).isChecked()){
                        ((CheckedTextView)v).setChecked(false);
                      Map<String, Boolean> sm = SettingBase.get(getContext(),SettingBase.sets);
                        sm.put(SettingBase.sets[4],false);
                        // The cast requires SettingBase.get to return a HashMap, otherwise a
                        // ClassCastException is raised.
                        SettingBase.put(getContext(), (HashMap) sm);
                    }else{
                        ((CheckedTextView)v).setChecked(true);
                        Map<String, Boolean> sm = SettingBase.get(getContext(),SettingBase.sets);
                        sm.put(SettingBase.sets[4],true);
                        SettingBase.put(getContext(), (HashMap) sm);
                    }

                }
            } );
        }

        // Row 3 works the same way for the setting named sets[6].
        if(position == 3){
            Map<String, Boolean> sm = SettingBase.get(getContext(),SettingBase.sets);
            holder.checkBox.setChecked(sm.get(SettingBase.sets[6]));

            holder.checkBox.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    if(((CheckedTextView)v).isChecked()){
                        ((CheckedTextView)v).setChecked(false);
                        Map<String, Boolean> sm = SettingBase.get(getContext(),SettingBase.sets);
                        sm.put(SettingBase.sets[6],false);
                        SettingBase.put(getContext(), (HashMap) sm);
                    }else{
                        ((CheckedTextView)v).setChecked(true);
                        Map<String, Boolean> sm = SettingBase.get(getContext(),SettingBase.sets);
                        sm.put(SettingBase.sets[6],true);
                        SettingBase.put(getContext(), (HashMap) sm);
                    }

                }
            } );
        }

        // Rows whose item has viewCheckBox false hide the checkbox, including rows 2 and 3.
        if(!item.viewCheckBox) holder.checkBox.setVisibility(View.GONE);



        //проставляем картинку из склада
        holder.imgIcon.setImageResource(item.icon);
        //проставляем видмость если это не нужно
        if(!item.imgIconView) holder.imgIcon.setVisibility(View.GONE);


        return row;

    }

    /**
     * Holds the four views looked up once per inflated row, so binding does not have to search the
     * row again.
     */
    static class ListItemHolder{
        TextView txtTitle;
        TextView lowTitle;
        CheckedTextView checkBox;

        ImageView imgIcon;

    }


}
