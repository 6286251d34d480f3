/*
 * Binds a flat list of header and contact cells to a ListView with two row types, reusing recycled
 * views of the matching type. Header rows are disabled so they can't be clicked or checked.
 * Contact rows show the name, an info line and an avatar tinted by the IContactBaseAdapter host.
 * Subclasses change only the info line, through info().
 */
package com.obtenex.contacts.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtenex.R;
import com.obtenex.contacts.ContactColorizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts under first-letter headers; headers can't be picked.
 */
public class ContactSingleChoiceAdapter extends BaseAdapter {

    private final IContactBaseAdapter iAdapter;
    /**
     * Starts empty so counts and lookups work before setCells is called. setCells keeps the given
     * list itself, so changes to that list show only after setCells or notifyDataSetChanged.
     */
    private List<? extends ContactBaseCell> cells = new ArrayList<>();

    public ContactSingleChoiceAdapter(IContactBaseAdapter iAdapter) {
        this.iAdapter = iAdapter;
    }

    public void setCells(List<? extends ContactBaseCell> cells) {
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
    public int getViewTypeCount() {
        // Two types let the ListView pass getView a recycled view of the same kind: 0 for headers
        // and 1 for contacts.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return cells.get(position).isSection() ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return !cells.get(position).isSection();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ContactBaseCell cell = cells.get(position);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (cell.isSection()) {
            // A recycled view can be reused here only because its type matches. The header
            // layout's root must be the TextView itself for the cast below.
            if (view == null) view = inflater.inflate(R.layout.row_contact_section, parent, false);
            ((TextView) view).setText(((ContactBaseCell.ContactSectionCell) cell).title);
            return view;
        }
        ContactBaseCell.ContactCell contact = (ContactBaseCell.ContactCell) cell;
        if (view == null) view = inflater.inflate(R.layout.row_contact_cell, parent, false);
        ((TextView) view.findViewById(R.id.view_name)).setText(contact.name);
        ((TextView) view.findViewById(R.id.username_view)).setText(info(contact));
        ContactColorizer.setAvatar(view.findViewById(R.id.view_avatar), contact.avatar,
                iAdapter.getAvatarColorFilter(contact.username));
        return view;
    }

    /**
     * The default info line is the username; ContactCallAdapter appends the call state.
     */
    protected String info(ContactBaseCell.ContactCell contact) {
        return contact.username;
    }
}
