/*
 * Lists the web clients the host reports through MainInterface and lets the user add or remove
 * them. Adding scans a QR code in BarcodeCaptureActivity, and onActivityResult turns the scanned
 * value into an id and posts an AddWebClient event on EventBus. Removal goes through the host,
 * either by position after a long press and a confirm dialog or for all clients from the menu.
 * Each removal is followed by refreshList, which copies the host's array into the shared list and
 * shows the no-data text when it is empty. The host must implement MainInterface and be a
 * LockableActivity.
 */
package com.obtenex.settings.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.pelravex.core.action.AddWebClient;
import com.pelravex.core.action.WebClientItem;
import com.obtenex.App;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.contacts.barcode.BarcodeCaptureActivity;
import com.obtenex.settings.security.ILock;
import com.obtenex.settings.security.LockableActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

public class FragmentWebClient extends ListFragment {
    private static final int BARCODE_READER_REQUEST_CODE = 1;
    private static final String TAG = "FragmentWebClient";

    /**
     * The adapter is given this same list, so clearing and refilling it here changes the adapter's
     * rows, which is why refreshList ends with notifyDataSetChanged.
     */
    private ArrayList<WebClientItem> objects = new ArrayList<>();
    private WebClientAdapter adapter = new WebClientAdapter();

    private MainInterface iMain;
    private ILock iLock;

    private ProgressBar progressBar;
    private TextView icNoData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no clients yet, the QR scanner opens straight away, each time the view is created.
        if(iMain.getWebClients().length==0){
            scanQR();
        }

        View view = inflater.inflate(R.layout.list_fragment, container, false);
        setHasOptionsMenu(true);

        progressBar = view.findViewById(R.id.progress_bar);
        icNoData = view.findViewById(R.id.no_data);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(getString(R.string.chat_web_clients));

        getListView().setLongClickable(true);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position equals the index in the host's array, because refreshList copies
                // that array in order.
                deleteWebClientDialog(position);
                return true;
            }
        });
        icNoData.setText(getString(R.string.chat_no_web_clients));
        icNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_data, 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a connected core no adapter is set yet, so the list stays empty on a first
        // display.
        if(!iMain.isCoreConnected())
            return;
        refreshList();
    }

    public void refreshList(){
        objects.clear();
        WebClientItem[] clients = iMain.getWebClients();
        Collections.addAll(objects, clients);

        adapter.setRows(objects);
        // Set on every refresh because the first connected resume is where the adapter is first
        // attached.
        setListAdapter(adapter);
        if(objects.size()!=0) {
            icNoData.setVisibility(View.GONE);
        } else {
            icNoData.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.web_clients_menu, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        int[] ids = {R.id.web_client_new, R.id.remove_web_clients};
        iMain.hideMenuItems(menu, ids, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.web_client_new:
                scanQR();
                break;
            case R.id.remove_web_clients:
                // The host's list is read again after removal, so the screen and the no-data text
                // follow it.
                iMain.removeWebClients();
                refreshList();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach (Activity activity){
        super.onAttach(activity);
        try{
            iMain = (MainInterface) activity;
            // The host must be a LockableActivity itself; being some other ILock is not enough for
            // this cast.
            iLock = (LockableActivity)activity;
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString()
                    + " must implement MainInterface"); // FIXME no localisation
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results of this fragment's scan request that reported success are used; others are
        // ignored.
        if (requestCode == BARCODE_READER_REQUEST_CODE && resultCode == CommonStatusCodes.SUCCESS) {
            if (data != null) {
                Barcode barcode = data.getParcelableExtra("Barcode");
                // Every occurrence of id: is removed, so id:abc gives abc, and a value without the
                // prefix passes unchanged.
                String id = barcode.displayValue.replace("id:", "");
                Log.d(TAG, id);

                // The new id only goes out as an event; the list is not refreshed here.
                EventBus.getDefault().post(new AddWebClient(id));

            }
        }
    }

    private void scanQR(){
        Intent intent = new Intent(App.getInstance(), BarcodeCaptureActivity.class);
        // The scanner intent is started as returned by iLock.setSkipPin, under the request code
        // checked in onActivityResult.
        startActivityForResult(iLock.setSkipPin(intent), BARCODE_READER_REQUEST_CODE);
    }

    private void deleteWebClientDialog(int position){
        final Dialog d = new Dialog(getActivity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_remove);
        Button btnDelete = d.findViewById(R.id.delete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position was captured when the dialog opened; the list is refreshed right after
                // so later positions match the host's array again.
                iMain.removeWebClient(position);
                refreshList();
                d.dismiss();
            }
        });
        d.show();
    }

}
