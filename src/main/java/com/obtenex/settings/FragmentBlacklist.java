/*
 * Lists the blocked contacts supplied by MainInterface. The list is read once, when the activity
 * is created, and only if the core is connected. Unblocking one contact or all of them posts an
 * EventBus action and edits the adapter directly, without reloading the list. refreshNoData runs
 * after each change to show the placeholder when the list is empty. The adapter is built in
 * onCreateView and attached in onActivityCreated, so it exists before it is filled.
 */
package com.obtenex.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.pelravex.core.Contact;
import com.pelravex.core.action.ClearBlackList;
import com.pelravex.core.action.RemoveFromBlackList;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * BLACKLIST_FRAG: blocked contacts; tap one to unblock it, the menu unblocks all.
 */
public class FragmentBlacklist extends ListFragment {
    private MainInterface iMain;
    private TextView noData;
    private ArrayAdapter<Contact> adapter;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement MainInterface; otherwise this cast throws
        // ClassCastException.
        iMain = (MainInterface) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_fragment, container, false);
        setHasOptionsMenu(true);
        noData = v.findViewById(R.id.no_data);
        noData.setText(R.string.blacklist_no_data);
        noData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_contacts_no_data, 0, 0);
        // The base ArrayAdapter writes each contact's toString into view_name. getView then
        // overwrites it with the name, or with the number when the name is null or empty, and puts
        // the number in the second line.
        adapter = new ArrayAdapter<Contact>(inflater.getContext(), R.layout.row_contact, R.id.view_name, new ArrayList<>()) {
            @NonNull
            @Override
            public View getView(int position, View view, @NonNull ViewGroup parent) {
                view = super.getView(position, view, parent);
                Contact contact = getItem(position);
                String name = contact.name();
                ((TextView) view.findViewById(R.id.view_name)).setText(name == null || name.isEmpty() ? contact.number() : name);
                ((TextView) view.findViewById(R.id.username_view)).setText(contact.number());
                return view;
            }
        };
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requireActivity().setTitle(R.string.settings_blacklist);
        setListAdapter(adapter);
        // When the core is not connected the list stays empty and shows the no-data placeholder.
        if (iMain.isCoreConnected())
            adapter.addAll(Arrays.asList(iMain.getBlacklist()));
        refreshNoData();
    }

    private void refreshNoData() {
        noData.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // The contact is captured here, so the confirmation removes the same contact even if
        // positions shift while the dialog is open.
        Contact contact = adapter.getItem(position);
        new MaterialAlertDialogBuilder(requireContext())
                .setMessage(getString(R.string.blacklist_unblock_confirm, contact.number()))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // The list is not queried again; removing the row locally keeps the screen in
                    // step with the posted action.
                    EventBus.getDefault().post(new RemoveFromBlackList(contact.number()));
                    adapter.remove(contact);
                    refreshNoData();
                }).show();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The "clear" item is added every time the menu is created, under the unblock id that
        // onOptionsItemSelected checks.
        menu.add(Menu.NONE, R.id.unblock, Menu.NONE, R.string.blacklist_clear);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        iMain.hideMenuItems(menu, new int[]{R.id.unblock}, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.unblock) {
            // Clearing is not confirmed and not reloaded; the adapter is emptied right after
            // posting ClearBlackList.
            EventBus.getDefault().post(new ClearBlackList());
            adapter.clear();
            refreshNoData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
