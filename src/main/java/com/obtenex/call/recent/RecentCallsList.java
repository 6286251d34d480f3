/*
 * Builds the recent calls tab from the core's list by folding runs of consecutive calls (same
 * type, same number) into one row. refreshList copies the core's array into calls, and showCalls
 * rebuilds rows over it. Each Row refers to a range of indices in calls. Those indices are what
 * the MarkMissedCallAsRead and RemoveRecentCall(s) events send to the core, so calls and rows must
 * stay in step with the core's order. Taps call back, long taps open an action dialog, and the
 * menu posts bulk read or clear events.
 */
package com.obtenex.call.recent;

import android.graphics.Color;
import android.graphics.Typeface;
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

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.pelravex.core.Contact;
import com.pelravex.core.RecentCall;
import com.pelravex.core.action.ClearRecentCalls;
import com.pelravex.core.action.MarkAllMissedCallsAsRead;
import com.pelravex.core.action.MarkMissedCallAsRead;
import com.pelravex.core.action.OnMarkMissedCallAsRead;
import com.pelravex.core.action.OnRemoveRecentCalls;
import com.pelravex.core.action.RemoveRecentCall;
import com.pelravex.core.action.RemoveRecentCalls;
import com.obtenex.MainListFragment;
import com.obtenex.R;
import com.obtenex.contacts.ContactColorizer;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The calls tab. Consecutive calls of one type with the same user share a row, so a row stands
 * for the core's recent calls index .. index + count - 1.
 */
public class RecentCallsList extends MainListFragment {

    private static final String TAG = "RecentCallsList";
    // RecentCall.type(): 0 outgoing, 1 incoming, 2 missed
    private static final int TYPE_MISSED = 2;

    /**
     * The empty-list message, shown when no rows remain.
     */
    private TextView icNoData;
    /**
     * A local, mutable copy of the core's list; row indices point into it.
     */
    private ArrayList<RecentCall> calls = new ArrayList<>();
    /**
     * The adapter is built over this same list, so showCalls refills it in place rather than
     * replacing it.
     */
    private final ArrayList<Row> rows = new ArrayList<>();
    private ArrayAdapter<Row> adapter;

    /**
     * A group of count consecutive calls starting at index in calls; unread is true if any call in
     * the group is unread.
     */
    static class Row {
        final int index;
        int count = 1;
        boolean unread;

        Row(int index) {
            this.index = index;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        icNoData = view.findViewById(R.id.no_data);
        icNoData.setText(R.string.lists_no_calls);
        ((ListView) view.findViewById(android.R.id.list)).setOnItemLongClickListener((parent, v, position, id) -> {
            // The position in the list view equals the position in rows because the adapter is
            // backed by rows.
            rowDialog(rows.get(position));
            return true;
        });
        adapter = new ArrayAdapter<Row>(getActivity(), 0, rows) {
            @Override
            public View getView(int position, View v, ViewGroup parent) {
                // A recycled row view is rebound as is; only a fresh one is inflated.
                return bindRow(rows.get(position), v != null ? v : inflater.inflate(R.layout.row_contact_cell, parent, false));
            }
        };
        setHasOptionsMenu(true);
        // iMain comes from MainListFragment.
        iMain.setCurrentFragmentInNavigation(this);
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveRecentCalls(OnRemoveRecentCalls event) {
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMarkMissedCallAsRead(OnMarkMissedCallAsRead event) {
        refreshList();
    }

    @Override
    public void refreshList() {
        UILog.i(TAG, "refreshList()");
        // Before the view exists, icNoData and the adapter are still unset, so nothing is rebuilt.
        if (getView() == null) return;
        // Copied into an ArrayList because remove clears a sublist, which the fixed-size list from
        // Arrays.asList would reject.
        calls = new ArrayList<>(Arrays.asList(iMain.getRecentCalls()));
        showCalls();
        iMain.updateRecentCallsTab();
    }

    /**
     * Calls [missed 100, missed 100, outgoing 100, missed 200] give rows (index 0, count 2),
     * (index 2, count 1), (index 3, count 1): a call joins the row only when type and number match
     * that row's first call.
     */
    private void showCalls() {
        rows.clear();
        Row row = null;
        for (int i = 0; i < calls.size(); i++) {
            RecentCall call = calls.get(i);
            RecentCall first = row == null ? null : calls.get(row.index);
            if (first != null && first.type() == call.type() && first.number().equals(call.number())) {
                row.count++;
            } else {
                rows.add(row = new Row(i));
            }
            // One unread call anywhere in the run makes the whole row bold and offers "mark read"
            // in its dialog.
            row.unread |= !call.isRead();
        }
        // The adapter is set once; later rebuilds only notify it.
        if (getListAdapter() == null) setListAdapter(adapter);
        adapter.notifyDataSetChanged();
        icNoData.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private View bindRow(Row row, View view) {
        RecentCall call = calls.get(row.index);
        Contact contact = iMain.getContact(call.number());
        TextView name = view.findViewById(R.id.view_name);
        TextView info = view.findViewById(R.id.username_view);
        // A grouped row shows its call count, for example the contact name with 3.
        name.setText(row.count > 1 ? getString(R.string.lists_call_count, getName(call.number()), row.count) : getName(call.number()));
        // missed calls in red, unread ones in bold as well
        name.setTextColor(call.type() == TYPE_MISSED ? Color.RED : info.getTextColors().getDefaultColor());
        name.setTypeface(null, row.unread ? Typeface.BOLD : Typeface.NORMAL);
        String[] types = getResources().getStringArray(R.array.lists_call_types);
        // The modulo keeps an unexpected type inside the label array instead of indexing past it.
        info.setText(types[call.type() % types.length] + ", " + Utilities.representDate(getActivity(), call.when()));
        ContactColorizer.setAvatar(view.findViewById(R.id.view_avatar), contact != null ? contact.icon() : null,
                iMain.getAvatarColorFilter(call.number()));
        return view;
    }

    private String getName(String number) {
        Contact contact = iMain.getContact(number);
        return contact != null ? contact.name() : number;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        callBack(rows.get(position));
    }

    private void callBack(Row row) {
        markRead(row);
        // The row's number is dialled after its unread calls are marked read; 0 is passed as the
        // second argument.
        iMain.dial(calls.get(row.index).number(), 0);
    }

    private void markRead(Row row) {
        // Each unread call in index .. index + count - 1 gets its own event with its position in
        // the core's list.
        for (int i = row.index; i < row.index + row.count; i++) {
            if (!calls.get(i).isRead()) {
                EventBus.getDefault().post(new MarkMissedCallAsRead(i));
            }
        }
    }

    /**
     * The events go out first, then the local copy drops the same range and the rows are regrouped
     * at once. For example, a row with index 4 and count 3 sends RemoveRecentCalls(6, 3).
     */
    private void remove(Row row) {
        if (row.count == 1) {
            EventBus.getDefault().post(new RemoveRecentCall(row.index));
        } else {
            // the core removes from the last index down, so the lower ones stay valid
            EventBus.getDefault().post(new RemoveRecentCalls(row.index + row.count - 1, row.count));
        }
        // Clearing the sublist shifts later calls down, matching the core's list after removal;
        // showCalls must run again because old row indices no longer match.
        calls.subList(row.index, row.index + row.count).clear();
        showCalls();
    }

    private void rowDialog(Row row) {
        String[] actions = getResources().getStringArray(R.array.lists_recent_actions);
        new MaterialAlertDialogBuilder(getActivity())
                .setTitle(getName(calls.get(row.index).number()))
                .setItems(row.unread ? actions : Arrays.copyOf(actions, 2), (dialog, which) -> {
                    if (which == 0) {
                        callBack(row);
                    } else if (which == 1) {
                        remove(row);
                    } else {
                        markRead(row);
                    }
                })
                .show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recent_calls_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.recent_calls_read_all) {
            // Both menu actions only post to the core; this list is rebuilt when refreshList runs.
            EventBus.getDefault().post(new MarkAllMissedCallsAsRead());
        } else if (item.getItemId() == R.id.recent_calls_clear) {
            EventBus.getDefault().post(new ClearRecentCalls());
        }
        return super.onOptionsItemSelected(item);
    }
}
