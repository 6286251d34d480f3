/*
 * Shows the user's contacts as a list with letter headers, and lets the menu import the device
 * address book. onCreateView builds the adapter and registers this fragment with the host.
 * refreshList rebuilds the rows from iMain.getContacts() when a contact changes or is removed,
 * with those events handled on the main thread, and again after a sync. A sync needs
 * READ_CONTACTS: if it is held, a SyncContacts event is posted at once; otherwise the permission
 * is requested and the grant callback starts the sync. The spinner stays visible from the post
 * until onContactsSyncDone hides it.
 */
package com.obtenex.contacts;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelravex.core.action.OnContactChanged;
import com.pelravex.core.action.OnRemoveContact;
import com.pelravex.core.action.SyncContacts;
import com.obtenex.MainListFragment;
import com.obtenex.R;
import com.obtenex.contacts.adapter.ContactBaseCell;
import com.obtenex.contacts.adapter.ContactSingleChoiceAdapter;
import com.obtenex.utilities.PermissionUtils;
import com.obtenex.utilities.UILog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The contacts tab: contacts under first-letter headers, tap opens the details; the menu
 * synchronizes the address book.
 */
public class ContactsListFragment extends MainListFragment {

    private static final String TAG = "ContactsListFragment";
    /**
     * Request code for the contacts permission. onRequestPermissionsResult acts only on this code,
     * so a result for any other request never starts a sync.
     */
    private static final int RP_CONTACTS = 201;

    private ContactSingleChoiceAdapter adapter;
    private ProgressBar progressBar;
    private TextView icNoData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        progressBar = view.findViewById(R.id.progress_bar);
        icNoData = view.findViewById(R.id.no_data);
        icNoData.setText(R.string.contacts_no_data);
        icNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_contacts_no_data, 0, 0);
        setHasOptionsMenu(true);
        // The adapter asks the host for each avatar's tint by login, so colors come from iMain and
        // not from the adapter.
        adapter = new ContactSingleChoiceAdapter(login -> iMain.getAvatarColorFilter(login));
        iMain.setCurrentFragmentInNavigation(this);
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactChanged(OnContactChanged event) {
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveContact(OnRemoveContact event) {
        refreshList();
    }

    @Override
    public void refreshList() {
        UILog.i(TAG, "refreshList()");
        // Change events can arrive while this fragment has no view; in that case nothing is
        // rebuilt.
        if (getView() == null) return;
        // sections() adds a header each time the first letter changes, so it relies on input
        // order: Anna, Bob, Bea gives A, Anna, B, Bob, Bea.
        ArrayList<ContactBaseCell> cells = ContactBaseCell.sections(iMain.getContacts());
        adapter.setCells(cells);
        // The adapter is attached only once. Later calls just swap its cells, and
        // notifyDataSetChanged pushes the change to the list.
        if (getListAdapter() == null) setListAdapter(adapter);
        icNoData.setVisibility(cells.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Header rows are disabled in the adapter and can't be clicked, so the clicked position
        // holds a ContactCell and the cast holds.
        ContactBaseCell.ContactCell cell = (ContactBaseCell.ContactCell) adapter.getItem(position);
        iMain.startContactActivity(cell.username, v.findViewById(R.id.view_avatar));
    }

    /**
     * Adds the address book's contacts through the core; onContactsSyncDone reports the result.
     */
    public void synchronizeContacts() {
        UILog.i(TAG, "synchronizeContacts()");
        // Only onContactsSyncDone hides this spinner again.
        progressBar.setVisibility(View.VISIBLE);
        EventBus.getDefault().post(new SyncContacts());
    }

    /**
     * @param result count of synchronized contacts, negative on failure
     */
    public void onContactsSyncDone(int result) {
        UILog.i(TAG, "onContactsSyncDone(), " + result);
        progressBar.setVisibility(View.GONE);
        // A negative result picks the failure text. Otherwise the count fills the done text's
        // format argument; for example, 5 synced contacts puts 5 into lists_sync_done.
        Toast.makeText(getActivity(), result < 0 ? getString(R.string.lists_sync_failed)
                : getString(R.string.lists_sync_done, result), Toast.LENGTH_SHORT).show();
        refreshList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contacts_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.contacts_sync) {
            if (PermissionUtils.hasPermissions(getActivity(), Manifest.permission.READ_CONTACTS)) {
                synchronizeContacts();
            } else {
                // Without the permission, a request is made with RP_CONTACTS and a rationale
                // string. The sync then starts from onRequestPermissionsResult if the user grants
                // it.
                PermissionUtils.requestPermissions(this, getActivity(), getView(), getString(R.string.lists_rp_contacts),
                        RP_CONTACTS, Manifest.permission.READ_CONTACTS);
            }
            // The sync item counts as handled whether or not the sync started; any other item goes
            // to the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because the request names the single permission
        // READ_CONTACTS. An empty results array starts nothing.
        if (requestCode == RP_CONTACTS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            synchronizeContacts();
        }
    }
}
