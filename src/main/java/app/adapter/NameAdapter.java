/*
 * Lists Nameable entries in a dialog layout and can copy one entry's name into a separate
 * TextView.
 */
package app.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Nameable;

import java.util.ArrayList;

public class NameAdapter extends ArrayAdapter {

    private ArrayList<Nameable> names;

    private TextView nameView;

    public NameAdapter(Activity context, TextView nameView, ArrayList<Nameable> names) {
        super(context, R.layout.select_dialog_item, R.id.select_dialog_item_text, names);
        this.names = names;
        this.nameView = nameView;
    }

    @Override
    public Object getItem(int position) {
        // Returns the name string rather than the Nameable, so the text shown for a row is that
        // name.
        return names.get(position).getName();
    }

    void showNameAt(int position) {
        // Positions past the end are ignored.
        if (names.size() > position) {
            nameView.setText(names.get(position).getName());
            notifyDataSetChanged();
        }
    }

}
