/*
 * Shows the user's contacts as a single-choice list grouped under first-letter headers. When a row
 * is tapped, it posts a SendChatMessage for the chat id given in the launch intent and then
 * closes. onCreate starts the app service if needed and binds to it. The list is filled only in
 * onServiceConnected, because the contacts come from the bound service. The same service also
 * supplies avatar colours through IContactBaseAdapter, and the binding is released in onDestroy.
 */
package com.obtenex.contacts.browser;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelravex.core.Contact;
import com.pelravex.core.ServiceManager;
import com.pelravex.core.action.SendChatMessage;
import com.obtenex.App;
import com.obtenex.MainService;
import com.obtenex.R;
import com.obtenex.contacts.adapter.ContactBaseCell;
import com.obtenex.contacts.adapter.ContactSingleChoiceAdapter;
import com.obtenex.contacts.adapter.IContactBaseAdapter;
import com.obtenex.ui.ThemeUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import static com.obtenex.utilities.UILog.i;

public class ContactBrowserActivity extends AppCompatActivity
implements AdapterView.OnItemClickListener, IContactBaseAdapter {

	/**
	 * Target chat, read from the "extra_chat_id" intent extra; it stays 0 when the extra is
	 * absent.
	 */
	private int chatID;
	private ListView contactList;
	private TextView icNoData;
	private ServiceManager serviceManager;
	private MainService service;
	private ContactSingleChoiceAdapter browserAdapter;
	private final String TAG = "ContactBrowserActivity";

	/**
	 * Section and contact cells in display order; the list is handed to the adapter as is.
	 */
	private ArrayList<ContactBaseCell> cellArrayList = new ArrayList<>();

	/**
	 * Service connection instance.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			i(TAG, "onServiceConnected()");
			// The cast works because the service returns its LocalBinder to in-process clients;
			// the list is filled here because this is the first point where the service is
			// available.
			service = ((MainService.LocalBinder) binder).getService();
			populateList();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			i(TAG, "onServiceDisconnected()");
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the inflated views use
		// it.
		ThemeUtils.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_browser);

		contactList = findViewById(android.R.id.list);
		icNoData = findViewById(R.id.no_data);
		browserAdapter = new ContactSingleChoiceAdapter(this);
		contactList.setOnItemClickListener(this);

		icNoData.setText(R.string.contacts_no_data);
		icNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_contacts_no_data, 0, 0);

		chatID = getIntent().getIntExtra("extra_chat_id", 0);

		serviceManager = App.getServiceManager();

		if (!serviceManager.isServiceStarted()) {
			i(TAG, "onCreate(), service is not started. Starting..");
			serviceManager.startService();
		}

		// The service is started before it is bound, so it keeps running after this activity
		// unbinds in onDestroy.
		serviceManager.bindService(connection);

		findViewById(R.id.cancel).setOnClickListener(v -> finish());

		((FloatingActionButton)findViewById(R.id.tab_fab_video_call)).hide();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		i(TAG, "onDestroy()");
		serviceManager.unbindService(connection);
	}

	/**
	 * Builds cells from the service's contact array, adding a section cell whenever a contact's
	 * upper-cased first letter differs from the previous contact's. For example, "anna", "Bob",
	 * "bill" yields A, anna, B, Bob, bill. There is one header per letter only when the array
	 * arrives sorted by name. With no contacts it only shows the empty-state view and leaves the
	 * adapter unset.
	 */
	void populateList() {
		i(TAG, "refreshList()");
		Contact[] snapshot = service.getContacts();
		if (snapshot.length == 0) {
			icNoData.setVisibility(View.VISIBLE);
			return;
		}

		String prevLetter = "";
		for (Contact contact : snapshot) {
			String curr = contact.name()
					.substring(0, 1).toUpperCase();
			if (!prevLetter.equalsIgnoreCase(curr)) {
				cellArrayList.add(new ContactBaseCell.ContactSectionCell(curr));
			}

			cellArrayList.add(new ContactBaseCell.ContactCell(
					contact.name(),
					contact.number(),
					contact.icon()
			));

			prevLetter = contact.name().substring(0, 1).toUpperCase();
		}

		icNoData.setVisibility(cellArrayList.isEmpty() ? View.VISIBLE : View.GONE);

		browserAdapter.setCells(cellArrayList);
		contactList.setAdapter(browserAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The username is read from the tapped row, not looked up in cellArrayList by position.
		String chatUsername = ((TextView)view.findViewById(R.id.username_view)).getText().toString();
		EventBus.getDefault().post(new SendChatMessage(chatID, chatUsername, 3, null));

		// The activity closes right after posting; the actual sending is left to whichever
		// EventBus subscriber handles SendChatMessage.
		finish();
	}

	@Override
	public int getAvatarColorFilter(String login) {
		// Delegates to the bound service, so it needs service to be connected.
		return service.getRandomNumber(login);
	}
}
