package com.obtenex.contacts.adapter;

import android.content.Context;

import com.obtenex.R;

/**
 * The participants of a call, each with its call state, for the call screen's drawer.
 */
public class ContactCallAdapter extends ContactSingleChoiceAdapter {

    private final Context context;

    public ContactCallAdapter(Context context, IContactBaseAdapter iAdapter) {
        super(iAdapter);
        this.context = context;
    }

    @Override
    protected String info(ContactBaseCell.ContactCell contact) {
        ContactBaseCell.CallContactCell cell = (ContactBaseCell.CallContactCell) contact;
        // The state names are indexed by the core's participant code; an unknown code shows none.
        String[] states = context.getResources().getStringArray(R.array.calls_user_state);
        String state = cell.code >= 0 && cell.code < states.length ? " · " + states[cell.code] : "";
        if (cell.p2p) state += " · " + context.getString(R.string.calls_p2p);
        return cell.username + state;
    }
}
