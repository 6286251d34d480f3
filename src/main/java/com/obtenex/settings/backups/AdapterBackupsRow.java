/*
 * Binds a list of backup entries to list rows: each row shows the entry's name, a subtitle of size
 * and date, and a trailing icon when the name matches the one stored under last_uploaded_backup in
 * the ssprefs preferences. Rows come from setRows, which must be called before the list queries
 * the adapter. A tap on a row's popup view passes that row's entry to the listener given at
 * construction.
 */
package com.obtenex.settings.backups;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtenex.App;
import com.obtenex.R;

import java.util.ArrayList;

public class AdapterBackupsRow extends BaseAdapter {

    private final PopupClickListener popupClickListener;
    private final SharedPreferences sPref;
    private ArrayList<BackupsRow> objects;
    private LayoutInflater lInflater;

    AdapterBackupsRow(PopupClickListener listener) {
        // Preferences are opened once here but read on every getView, so a change to the stored
        // name shows on the next bind.
        this.sPref = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
        this.popupClickListener = listener;
    }

    public void setRows(ArrayList<BackupsRow> results) {
        objects = results;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than staying tied to an
        // entry.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // if view is null, manually inflate it
        // else, reuse it
        if (view == null) {
            lInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = lInflater.inflate(R.layout.row_backup_new, parent, false);
        }

        final BackupsRow backupsRow = getBackupsRow(position);

        TextView tvName = view.findViewById(R.id.row_title);
        tvName.setText(backupsRow.name);

        TextView tvDate = view.findViewById(R.id.row_subtitle);
        tvDate.setText(backupsRow.size + ", " + backupsRow.date);

        // Case is ignored, so Backup.zip matches backup.zip; the else branch clears an icon that a
        // recycled view may still carry.
        if (backupsRow.name.equalsIgnoreCase(sPref.getString("last_uploaded_backup", ""))) {
            ((TextView) view.findViewById(R.id.row_title))
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_backup, 0);
        } else {
            ((TextView) view.findViewById(R.id.row_title))
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // set icon to deal with popup showing
        View popupView = view.findViewById(R.id.row_popup);
        // Captures this position's entry and replaces any listener left by an earlier bind of a
        // recycled view.
        popupView.setOnClickListener(v -> popupClickListener.onPopupClickListener(backupsRow));
        return view;
    }

    // gets backup row instance within the ArrayList at position
    private BackupsRow getBackupsRow(int position) {
        return (BackupsRow) getItem(position);
    }

    // object containing details of a specific backup
    public static class BackupsRow {

        public final String name;
        public final String date;
        /**
         * path is not shown in the row; it travels with the entry to the popup listener.
         */
        public final String path;
        public final String size;

        public BackupsRow(String name, String date, String path, String size) {
            this.name = name;
            this.date = date;
            this.path = path;
            this.size = size;
        }
    }

    public interface PopupClickListener {

        void onPopupClickListener(BackupsRow row);
    }
}
