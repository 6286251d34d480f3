/*
 * Shows the user's chats as a list, filled by a background PopulateListTask that reads chats, chat
 * users and contacts through the host activity and turns each chat into a ChatListCell for
 * ChatListAdapter. The host must implement MainInterface, IBaseActivity and LockableActivity;
 * onAttach stores it under all three before onCreateView, onResume or the menu use it. refreshList
 * cancels any running task and starts a new one, and it runs on resume when the core is connected
 * and on each OnRemoveChat event. Long presses open a dialog whose buttons call into the host or
 * post blacklist and removal events on EventBus, and the options menu adds contact, new chat,
 * delete-all and lock actions.
 */
package com.obtenex.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.pelravex.core.ChatList;
import com.pelravex.core.Contact;
import com.pelravex.core.action.AddToBlackList;
import com.pelravex.core.action.OnRemoveChat;
import com.pelravex.core.action.RemoveAllChats;
import com.pelravex.core.action.RemoveChat;
import com.pelravex.core.action.RemoveFromBlackList;
import com.obtenex.App;
import com.obtenex.IBaseActivity;
import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.contacts.ContactDetailsActivity;
import com.obtenex.contacts.ContactIntentAdapter;
import com.obtenex.settings.security.ILock;
import com.obtenex.settings.security.LockableActivity;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.ShortcutController;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Creates and displays the list of chats.
 */
public class ChatListFragment extends ListFragment {

	//log tag
	private static String TAG = "ChatListFragment";

	//private variables
	private ChatListAdapter chatAdapter; //list adapter
	private MainInterface iMain; //interface to Main activity
	private IBaseActivity iBase; //IBaseActivity Interface
	/**
	 * Holds the latest task so refreshList and onDetach can cancel it before a stale result
	 * reaches the list.
	 */
	private PopulateListTask populateListTask; //ListView content populating task
	private ProgressBar progressBar; //progress bar
	private TextView icNoData; //no data label
	/**
	 * Stays null below API 25 (N_MR1); the background task checks for null before adding
	 * shortcuts.
	 */
	private ShortcutController shortcutController; //shortcuts controller

	//last message texts for media messages
	private String IMAGE_SENT;
	/**
	 * These media texts are loaded once in onActivityCreated and read by buildLastMessage on the
	 * background thread; until then they are null.
	 */
	private String IMAGE_RECEIVED;
	private String VIDEO_SENT;
	private String VIDEO_RECEIVED;
	private String LOCATION_SENT;
	private String LOCATION_RECEIVED;
	private String CONTACT_SENT;
	private String CONTACT_RECEIVED;
	private String DOCUMENT_SENT;
	private String DOCUMENT_RECEIVED;
	private String VOICE_SENT;
	private String VOICE_RECEIVED;

	/**
	 * Set in onAttach from the host; the options menu reads PIN and lock state from it.
	 */
	private ILock iLock;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registration here is paired with the unregister in onDestroy, so events stop once the
		// fragment is destroyed.
		super.onCreate(savedInstanceState);
		//register for broadcast events
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//fragment's layout
		View view = inflater.inflate(R.layout.list_fragment, container, false);
		ListView listView = view.findViewById(android.R.id.list);
		progressBar = view.findViewById(R.id.progress_bar);
		icNoData = view.findViewById(R.id.no_data);
		// Without this flag onCreateOptionsMenu and onOptionsItemSelected are never called for
		// this fragment.
		setHasOptionsMenu(true);

		// Chat shortcuts are built only on API 25 and later; elsewhere the controller stays null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			shortcutController = new ShortcutController();
		}

		//listen for item long clicks
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				contextMenu(view, position);
				// Returning true consumes the long press, so onListItemClick does not also open
				// the chat.
				return true;
			}
		});

		// Tells the host which fragment is now shown in navigation.
		iMain.setCurrentFragmentInNavigation(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Resources are read here, after the activity exists, so the media labels are set before
		// any refresh started from onResume.
		icNoData.setText(R.string.chat_no_data);

		IMAGE_SENT = getResources().getString(R.string.chat_picture_sent);
		IMAGE_RECEIVED = getResources().getString(R.string.chat_picture_received);
		VIDEO_SENT = getResources().getString(R.string.chat_video_sent);
		VIDEO_RECEIVED = getResources().getString(R.string.chat_video_received);
		LOCATION_SENT = getResources().getString(R.string.chat_location_sent);
		LOCATION_RECEIVED = getResources().getString(R.string.chat_location_received);
		CONTACT_SENT = getResources().getString(R.string.chat_contact_sent);
		CONTACT_RECEIVED = getResources().getString(R.string.chat_contact_received);
		DOCUMENT_SENT = getResources().getString(R.string.chat_document_sent);
		DOCUMENT_RECEIVED = getResources().getString(R.string.chat_document_received);
		VOICE_SENT = getResources().getString(R.string.chat_voice_sent);
		VOICE_RECEIVED = getResources().getString(R.string.chat_voice_received);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The task reads chats through iMain, so the list is built only when the core is
		// connected.
		if (iMain.isCoreConnected()) {
			refreshList();
			//update tab label
			iMain.updateRecentCallsTab();
		}
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Refreshes the list when a chat is removed.
	 *
	 * @param msg OnRemoveChat event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRemoveChat(OnRemoveChat msg) {
		// ThreadMode.MAIN delivers this on the UI thread, which refreshList needs to touch the
		// progress bar and start the AsyncTask.
		refreshList();
	}

	/**
	 * Clears and rebuilds chat list.
	 */
	public void refreshList() {
		UILog.i(TAG, "Refresh list");

		// cancel(false) only sets the flag; the old task checks isCancelled between chats, returns
		// null, and AsyncTask does not pass its result to onPostExecute.
		if (populateListTask != null) {
			//interrupt building the list
			if (populateListTask.getStatus() != AsyncTask.Status.FINISHED) {
				populateListTask.cancel(false);
			}
		}
		//show progress bar if the list is not populated
		if (getListAdapter() == null) {
			// The spinner shows only on the first load; later refreshes keep the old rows visible
			// until the new cells arrive.
			progressBar.setVisibility(View.VISIBLE);
		}

		//rebuild the list
		populateListTask = new PopulateListTask();
		populateListTask.execute();
	}

	/**
	 * Returns chat interlocutor's name.
	 *
	 * @param user chat interlocutor's number
	 */
	public String getContactName(String user) {
		// Falls back to the raw number when no contact matches, so an unknown "5551234" is shown
		// as "5551234".
		String name = user;
		Contact contact = iMain.getContact(user);
		if (contact != null) {
			name = contact.name();
		}
		return name;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Reads the cell at the clicked position from chatAdapter and asks the host to open that
		// chat by its id.
		super.onListItemClick(l, v, position, id);

		//retrieve users from the clicked list item
		ChatListCell chatListCell = (ChatListCell) chatAdapter.getItem(position);

		//open Chat(s) fragment
		iMain.openChat(chatListCell.chatId);
	}

	/**
	 * Creates and shows context menu dialog.
	 */
	public void contextMenu(View view, int position) {
		final ChatListCell cell = (ChatListCell) chatAdapter.getItem(position);
		final Dialog dialog = new Dialog(getActivity());
		// A window feature must be requested before setContentView, so this call has to stay above
		// it.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_chat_list);
		final Button callButton = dialog.findViewById(R.id.call);
		final Button editButton = dialog.findViewById(R.id.edit);
		final Button blockButton = dialog.findViewById(R.id.block);
		final Button unblockButton = dialog.findViewById(R.id.unblock);
		Button deleteButton = dialog.findViewById(R.id.delete);

		//vibrate
		for (int i = 0; i < 7; i++) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}

		//dialog list options
		if (iMain.listChatUsers(cell.chatId).length > 1) {
			//multiparty chat
			editButton.setVisibility(View.GONE);
			// The branches are exclusive: a chat with more than one user keeps only call and
			// delete, a blocked single user's chat shows unblock, and only an unblocked system
			// chat also loses call and edit.
			blockButton.setVisibility(View.GONE);
			unblockButton.setVisibility(View.GONE);
		} else if (iMain.isInBlackList(cell.username)) {
			//chat interlocutor blocked
			blockButton.setVisibility(View.GONE);
			unblockButton.setVisibility(View.VISIBLE);
		} else if (cell.isSystemChat) {
			//system chat
			callButton.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
			blockButton.setVisibility(View.GONE);
			unblockButton.setVisibility(View.GONE);
		}

		//set dialog title
		Contact contact = iMain.getContact(cell.username);
		// Uses the contact name when the username is a saved contact, otherwise the username
		// itself.
		dialog.setTitle((contact != null) ? contact.name() : cell.username);

		//set edit Button label
		editButton.setText((contact != null) ? getResources().getString(R.string.contacts_contact_details) : getResources().getString(R.string.contacts_add));

		//edit Button
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Perform action on click
				Contact cellContact = iMain.getContact(cell.username);
				// The contact is looked up again at click time; with none, true and null name and
				// icon are passed, matching the add label set above, and the avatar view is taken
				// from the long-pressed row.
				new ContactIntentAdapter(getActivity()).startContactActivity(cellContact == null, cell.username, (cellContact != null) ? cellContact.name() : null, (cellContact != null) ? cellContact.icon() : null, view.findViewById(R.id.view_avatar));
				dialog.dismiss();
			}
		});

		//Call Button
		callButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Perform action on click
				if (iMain.listChatUsers(cell.chatId).length > 1) {
					// A chat with more than one user dials all of them as one comma-separated
					// string with the chat id; otherwise only the cell's username is dialed.
					iMain.dial(Utilities.convertStringArrayToCommaSeparatedString(iMain.listChatUsers(cell.chatId)), cell.chatId);
				} else {
					iMain.dial(cell.username, cell.chatId);
				}
				dialog.dismiss();
			}
		});

		//block Button
		blockButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Perform action on click
				iBase.showProgressDialog(getString(R.string.contacts_block_process));
				// Blocking is requested by posting AddToBlackList with a one-element array; this
				// handler does not refresh the list.
				EventBus.getDefault().post(new AddToBlackList(new String[]{cell.username}));
				dialog.dismiss();
			}
		});

		//unblock Button
		unblockButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Perform action on click
				iBase.showProgressDialog(getString(R.string.contacts_unblock_process));
				EventBus.getDefault().post(new RemoveFromBlackList(cell.username));
				dialog.dismiss();
			}
		});

		//delete chat Button
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Perform action on click
				deleteChatDialog(cell.chatId, cell.name);
				dialog.dismiss();
			}
		});

		//show dialog
		dialog.show();
	}

	/**
	 * Asks confirmation to delete all chats.
	 */
	public void deleteChatDialog() {
		// The positive slot carries the no label and only cancels; the negative slot carries the
		// yes label and posts RemoveAllChats.
		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
		builder.setTitle(R.string.chat_delete_all)
				.setIcon(R.drawable.ic_action_warning)
				.setMessage(R.string.chat_delete_all_confirm)
				.setCancelable(true)
				.setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						EventBus.getDefault().post(new RemoveAllChats());
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	/**
	 * Same button layout as the delete-all dialog, with the chat name formatted into the message;
	 * the list is rebuilt by onRemoveChat when an OnRemoveChat event arrives, not here.
	 */
	public void deleteChatDialog(final int chatId, String name) {
		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
		builder.setTitle(R.string.chat_delete_entry)
				.setIcon(R.drawable.ic_action_warning)
				.setMessage(String.format(getString(R.string.chat_delete_entry_confirm), name))
				.setCancelable(true)
				.setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						EventBus.getDefault().post(new RemoveChat(chatId));
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.chat_list_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem lockItem = menu.findItem(R.id.chat_list_lock);
		// The lock item appears only when a PIN is set, and its icon then shows the current lock
		// state.
		if(iLock.isPinSet()) {
			lockItem.setVisible(true);
			toggleLockItemIcon(lockItem);
		} else {
			lockItem.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.chat_list_add_contact:
				Intent activityIntent = new Intent(getActivity(), ContactDetailsActivity.class);
				// The intent passes through iLock.setSkipPin, and the intent it returns is the one
				// started.
				activityIntent = iLock.setSkipPin(activityIntent);
				getActivity().startActivity(activityIntent);
				break;

			case R.id.chat_list_new_chat:
				iMain.openChatBrowser();
				break;

			case R.id.chat_list_delete_all:
				deleteChatDialog();
				break;

			case R.id.chat_list_lock:
				// The lock state is toggled first so the icon update below reflects the new state.
				iLock.toggleAppLocked();
				toggleLockItemIcon(item);
				break;

		}

		// Every item, handled or not, still goes to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Closed icon when the app is locked, open icon otherwise.
	 */
	private void toggleLockItemIcon(MenuItem lockItem) {
		if(iLock.isAppLocked()) {
			lockItem.setIcon(R.drawable.ic_fluent_lock_closed_24_regular);
		} else {
			lockItem.setIcon(R.drawable.ic_fluent_lock_open_24_regular);
		}
	}

	/**
	 * Generate last chat message by its content
	 *
	 * @param chatList chat info
	 */
	private String buildLastMessage(ChatList chatList) {
		// Called from the background task for each chat, so texts come from the App, which a
		// detached fragment still reaches. Known media types get a fixed sent/received text; any
		// unlisted type shows the raw message text.
		String lastMessage;

		switch (chatList.type()) {

			case 1: //image
				lastMessage = chatList.sent() ? IMAGE_SENT : IMAGE_RECEIVED;
				break;

			case 5: //video
				lastMessage = chatList.sent() ? VIDEO_SENT : VIDEO_RECEIVED;
				break;

			case 2: //location
				lastMessage = chatList.sent() ? LOCATION_SENT : LOCATION_RECEIVED;
				break;

			case 3: //contact
				lastMessage = chatList.sent() ? CONTACT_SENT : CONTACT_RECEIVED;
				break;

			case 6: //document
				lastMessage = chatList.sent() ? DOCUMENT_SENT : DOCUMENT_RECEIVED;
				break;

			case 7: //voice
				lastMessage = chatList.sent() ? VOICE_SENT : VOICE_RECEIVED;
				break;

			case 11: //notification
				lastMessage = buildNotificationMessage(chatList);
				break;

			case 10: //deleted message
				String user = getContactName(chatList.user());
				// A deleted message sent by the user gets a fixed text; a received one gets the
				// sender's contact name, or raw number, formatted in.
				lastMessage = chatList.sent() ? App.getInstance().getString(R.string.chat_delete_own_message_notification) : String.format(App.getInstance().getString(R.string.chat_delete_message_notification), user);
				break;

			default:
				lastMessage = chatList.message();
				break;
		}

		return lastMessage;
	}

	/**
	 * Generate notification message by its type
	 *
	 * @param chatList chat info
	 */
	private String buildNotificationMessage(ChatList chatList) {
		// The actor is the localized "you" text for sent notifications, otherwise the sender's
		// contact name or number.
		String user;

		if (chatList.sent()) {
			user = App.getInstance().getResources().getString(R.string.you);
		} else {
			user = getContactName(chatList.user());
		}

		String notificationMessage;

		// Type 0 formats actor and chat title, types 1 and 2 only the actor, and any other type
		// yields an empty string.
		switch (chatList.notificationType()) {

			case 0: //title changed
				notificationMessage = String.format(App.getInstance().getResources().getString(R.string.chat_title_change_sys_msg), user, chatList.chatTitle());
				break;

			case 1: //picture changed
				notificationMessage = String.format(App.getInstance().getResources().getString(R.string.chat_image_change_sys_msg), user);
				break;

			case 2: //screenshot taken
				notificationMessage = String.format(App.getInstance().getResources().getString(R.string.chat_screenshot_sys_msg), user);
				break;

			default:
				notificationMessage = "";
				break;
		}

		return notificationMessage;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If any of the three casts fails, the same ClassCastException message is thrown.
			iMain = (MainInterface) activity;
			iBase = (IBaseActivity) activity;
			iLock = (LockableActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement MainInterface");
		}
	}

	@Override
	public void onDetach() {
		//stop the task
		if (populateListTask != null) {
			// Cancelling lets the loop stop at the next chat instead of delivering rows to a
			// detached fragment.
			if (populateListTask.getStatus() != AsyncTask.Status.FINISHED) {
				UILog.i(TAG, "onDetach(), async task status: " + populateListTask.getStatus());
				populateListTask.cancel(false);
			}
		}
		super.onDetach();
	}

	/**
	 * Asynchronously populate chat list
	 */
	private class PopulateListTask extends AsyncTask<Void, Void, ArrayList<ChatListCell>> {

		@Override
		protected ArrayList<ChatListCell> doInBackground(Void... args) {

			// A null chat list yields this empty list, which onPostExecute shows as the no-data
			// label.
			ArrayList<ChatListCell> cellList = new ArrayList<>();
			ChatList[] chatList = iMain.getChatList();
			if (chatList == null) {
				return cellList;
			}

			Contact[] contacts = iMain.getContacts();
			ArrayList<String> contactList = new ArrayList<>();
			// Contact numbers are collected once so the unsaved check for each chat is a list
			// lookup, not a host call.
			for (Contact contact : contacts) {
				contactList.add(contact.number());
			}

			for (ChatList chatInfo : chatList) {

				//let task be canceled
				if (isCancelled()) {
					UILog.i(TAG, "refresh(), task canceled");
					// null marks a cancelled build; onPostExecute ignores it and leaves the
					// current list as it is.
					return null;
				}

				int chatId = chatInfo.group();
				String[] chatUsers = iMain.listChatUsers(chatId);

				// Chats without users are skipped, because the title, avatar and unsaved flag all
				// come from the first user.
				if (chatUsers.length == 0) {
					UILog.i(TAG, "refresh(), no users in chat " + chatId);
					continue;
				}

				//get default chat avatar and title
				String path;
				String name;
				// The title and avatar default to the first user's contact; without one, the
				// number and a fixed icon path string are used.
				Contact contact = iMain.getContact(chatUsers[0]);
				if (contact != null) {
					name = contact.name();
					path = contact.icon();
				} else {
					name = chatUsers[0];
					path = "com.ui.default_icon_path";
				}

				//resolve chat info for group and system chats
				boolean isGroupChat = chatInfo.isGroupChat();
				boolean isSystemChat = chatInfo.isSystemChat();
				if (isGroupChat || isSystemChat) {
					if (isGroupChat) {
						String chatTitle = iMain.getChatTitle(chatId);
						if (chatTitle == null || chatTitle.isEmpty()) {
							// With no stored title, two users give "Ann, Bob" and four users give
							// "Ann + 3", where Ann is the first user's name.
							chatTitle = (chatUsers.length == 2) ? name + ", " + getContactName(chatUsers[1]) : name + " + " + (chatUsers.length - 1);
						}
						name = chatTitle;
						String chatAvatar = iMain.getChatImage(chatId);
						// The stored chat image name is joined to ACC_FOLDER; without it, chat 42
						// maps to ACC_FOLDER + "42.jpg".
						path = (chatAvatar != null && !chatAvatar.isEmpty()) ? AppFolders.getInstance().ACC_FOLDER + chatAvatar : AppFolders.getInstance().ACC_FOLDER + chatId + ".jpg";
					} else {
						// A system chat shows the app name and an empty avatar path.
						name = App.getInstance().getResources().getString(R.string.app_name);
						path = "";
					}
				}

				//get chat message date
				String date = Utilities.representDate(App.getInstance(), chatInfo.when());

				//get last chat message
				String lastMessage = buildLastMessage(chatInfo);

				//check if chat user is not in contacts
				boolean unsaved = !contactList.contains(chatUsers[0]);

				//check if chat is muted
				SharedPreferences preferences = App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
				// Mute state is a per-chat boolean, e.g. key "chat_mute_state_7" for chat 7,
				// defaulting to false.
				boolean isMuted = preferences.getBoolean("chat_mute_state_" + chatId, false);

				//add cell to the list
				ChatListCell cell = new ChatListCell(name, chatUsers[0], date, chatInfo.unread(), lastMessage, path, chatId, unsaved, isMuted, isGroupChat, isSystemChat);
				cellList.add(cell);

				//create a shortcut for existing individual chat
				if (shortcutController != null && !shortcutController.exceededShortcutsCount() && chatUsers.length == 1) {
					// Shortcuts are added only for one-user chats, while the controller is under
					// its shortcut limit, from this background thread.
					shortcutController.addChatShortcut(name, chatId, path);
				}
			}

			return cellList;
		}

		/**
		 * Notify the adapter after asynchronous task finishes
		 */
		@Override
		protected void onPostExecute(ArrayList<ChatListCell> cells) {

			// Hidden before the cancel and null checks, so it does not stay visible after those
			// early returns.
			progressBar.setVisibility(View.GONE);

			//don't try to update an updated view
			if (isCancelled()) {
				return;
			}

			//unsuccessfully updated list
			if (cells == null) {
				return;
			}

			UILog.i(TAG, "Chats count: " + cells.size());

			// The first non-empty result creates and sets the adapter; later ones update the
			// existing adapter in place.
			if (!cells.isEmpty()) {
				if (getListAdapter() == null) {
					chatAdapter = new ChatListAdapter(cells, iMain);
					setListAdapter(chatAdapter);
				} else {
					chatAdapter.update(cells);
					chatAdapter.notifyDataSetChanged();
				}
				if (icNoData != null) {
					icNoData.setVisibility(View.GONE);
				}

			} else {
				// Clearing the adapter means the next refresh shows the progress bar again.
				setListAdapter(null);
				icNoData.setVisibility(View.VISIBLE);
			}

			// The host's unread info is updated after each result that reaches this point,
			// including an empty one.
			iMain.updateUnreadMessagesInfo(false);
		}
	}
}
