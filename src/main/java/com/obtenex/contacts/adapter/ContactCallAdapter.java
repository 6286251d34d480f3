package com.obtenex.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenex.R;
import com.obtenex.contacts.ContactColorizer;

import java.util.ArrayList;

/**
 * The participants of a call, each with its call state, for the call screen's drawer.
 */
public class ContactCallAdapter extends BaseAdapter {

    private final Context context;
    private final IContactBaseAdapter iAdapter;
    private ArrayList<ContactBaseCell.CallContactCell> cells = new ArrayList<>();

    public ContactCallAdapter(Context context, IContactBaseAdapter iAdapter) {
        this.context = context;
        this.iAdapter = iAdapter;
    }

    public void setCells(ArrayList<ContactBaseCell.CallContactCell> cells) {
        this.cells = cells;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cells.size();
    }

    @Override
    public Object getItem(int position) {
        return cells.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ContactBaseCell.CallContactCell cell = cells.get(position);
        if (view == null) view = LayoutInflater.from(context).inflate(R.layout.row_contact_cell, parent, false);

        // The state names are indexed by the core's participant code; an unknown code shows none.
        String[] states = context.getResources().getStringArray(R.array.calls_user_state);
        String state = cell.code >= 0 && cell.code < states.length ? " · " + states[cell.code] : "";
        if (cell.p2p) state += " · " + context.getString(R.string.calls_p2p);

        ((TextView) view.findViewById(R.id.view_name)).setText(cell.name);
        ((TextView) view.findViewById(R.id.username_view)).setText(cell.username + state);
        ContactColorizer.setAvatar((ImageView) view.findViewById(R.id.view_avatar), cell.avatar,
                iAdapter.getAvatarColorFilter(cell.username));
        return view;
    }
}
