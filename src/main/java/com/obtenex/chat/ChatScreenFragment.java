/*
 * Shows one chat's history, reloaded from the bound MainService on a background thread and handed
 * back through the main-thread handler. load reads whole pages until it has at least a given
 * number of messages, so each reload keeps the depth already scrolled to, and scrolling to the top
 * asks for one more message than shown. Changes arrive three ways: the local broadcast receiver
 * while resumed, EventBus events from onCreate to onDestroy, and updateContent from the activity
 * or onResume. User actions mostly become core events posted on EventBus; a few go straight to the
 * service. Typing notices, the draft and the self-destruct timer monitoring follow the input and
 * the resume/pause cycle.
 */
package com.obtenex.chat;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.obtenex.App;
import com.obtenex.MainService;
import com.obtenex.R;
import com.obtenex.contacts.browser.ContactBrowserActivity;
import com.obtenex.media.MediaHelper;
import com.obtenex.media.explorer.FileExplorer;
import com.obtenex.media.imageviewer.ImageViewerActivity;
import com.obtenex.media.video.VideoPlayerActivity;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.PermissionUtils;
import com.obtenex.utilities.TimerUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;
import com.pelravex.core.ChatMessage;
import com.pelravex.core.Contact;
import com.pelravex.core.KryptCoreMessage;
import com.pelravex.core.action.ChatTypingBegin;
import com.pelravex.core.action.ChatTypingCancel;
import com.pelravex.core.action.ClearChatHistory;
import com.pelravex.core.action.LaunchDestrTimerForMessage;
import com.pelravex.core.action.LeaveAndDeleteChat;
import com.pelravex.core.action.MuteChat;
import com.pelravex.core.action.OnChatPopulated;
import com.pelravex.core.action.OnClearChatHistory;
import com.pelravex.core.action.OnRemoveChatMessage;
import com.pelravex.core.action.RedownloadChatMessage;
import com.pelravex.core.action.RemoveChat;
import com.pelravex.core.action.RemoveChatMessage;
import com.pelravex.core.action.ResendChatMessage;
import com.pelravex.core.action.SendChatMessage;
import com.pelravex.core.action.SetChatTtl;
import com.pelravex.core.action.StoreChatDraft;
import com.pelravex.core.action.ToggleDestrTimerMonitoring;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The messages of one chat, paged from the core by count, with text input, attachments, voice
 * recording and the chat menu. Reloads whenever the core reports a change of this chat.
 */
public class ChatScreenFragment extends Fragment {
    private static final String TAG = "ChatScreenFragment";
    /**
     * REQUEST_VIEWER has no branch of its own in onActivityResult; its result reaches the
     * refresh_chat check there.
     */
    private static final int REQUEST_IMAGE = 1, REQUEST_VIDEO = 2, REQUEST_DOCUMENT = 3, REQUEST_VIEWER = 4,
            REQUEST_CHAT_IMAGE = 5, PERMISSION_AUDIO = 10, PERMISSION_LOCATION = 11;
    /**
     * Own typing is cancelled after 5000 ms without input; a peer's typing subtitle is cleared
     * after 6000 ms.
     */
    private static final long TYPING_TIMEOUT = 5000;

    private int chatId;
    /**
     * Replaced as a whole by show on the main thread; positions in the list view index straight
     * into it.
     */
    private final ArrayList<ChatCell> cells = new ArrayList<>();
    private final ChatAdapter adapter = new ChatAdapter();
    private ListView listView;
    private EditText input;
    private ImageButton voiceButton;
    /**
     * ignoreInput hides a programmatic setText from the typing logic; draftRestored makes the
     * draft load once per instance; paging blocks a second page request until show runs;
     * endReached stops paging once a load returns fewer messages than asked.
     */
    private boolean typing, ignoreInput, draftRestored, paging, endReached;
    private MediaRecorder recorder;
    private String recordPath;
    private MediaPlayer player;
    /**
     * Message ids whose link preview fetch or destruction timer has already started, so rebinding
     * a row does not start it again.
     */
    private final Set<Integer> previewTried = new HashSet<>(), timersLaunched = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable typingTimeout = this::cancelTyping;
    /**
     * Clears the "typing" subtitle when no new typing event came in time.
     */
    private final Runnable peerTypingTimeout = () -> setSubtitle(null);

    /**
     * krypt.core.message is checked before anything else and always ignored. Event 102 shows data1
     * as a toast for any chat. Other events count only when data0 is this chat: 211 shows typing,
     * begun when data3 is 0; 214 runs a full updateContent; anything else reloads at the current
     * depth.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int event = KryptCoreMessage.event(intent);
            // "krypt.core.message" is heard only so that the service counts this screen as active
            if (intent.getAction().equals("krypt.core.message")) return;
            if (event == 102) {
                Toast.makeText(context, KryptCoreMessage.data1(intent), Toast.LENGTH_LONG).show();
            } else if (KryptCoreMessage.data0(intent) == chatId) {
                if (event == 211) showPeerTyping(KryptCoreMessage.data1(intent), KryptCoreMessage.data3(intent) == 0);
                else if (event == 214) updateContent();
                else load(cells.size());
            }
        }
    };

    /**
     * The chat id travels in arguments, so onCreate finds it again after recreation.
     */
    public static ChatScreenFragment newInstance(int chatId) {
        ChatScreenFragment fragment = new ChatScreenFragment();
        Bundle args = new Bundle();
        args.putInt("extra_chat_id", chatId);
        fragment.setArguments(args);
        return fragment;
    }

    private static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    /**
     * Uses the application context, so it also works on the loader thread when the fragment is
     * detached.
     */
    private static String str(int id, Object... args) {
        return App.getInstance().getString(id, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatId = getArguments().getInt("extra_chat_id");
        setHasOptionsMenu(true);
        // Registered for the whole life of the fragment, not only while resumed, so removal,
        // clearing and population events are heard while paused too.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_screen, container, false);
        listView = view.findViewById(R.id.chat_list);
        input = view.findViewById(R.id.chat_input);
        voiceButton = view.findViewById(R.id.chat_voice);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, position, id) -> openMessage(cells.get(position)));
        listView.setOnItemLongClickListener((parent, v, position, id) -> {
            contextMenu(position);
            return true;
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView v, int state) {
            }

            // Fires only when the first row is fully visible (top at 0 or below), the list is
            // longer than the screen, and no page is loading or the end has been reached. Asking
            // for one message more than shown forces load to read another page.
            @Override
            public void onScroll(AbsListView v, int first, int visible, int total) {
                // the top is reached: one more page of older messages
                if (first == 0 && visible < total && !paging && !endReached && v.getChildAt(0).getTop() >= 0) {
                    paging = true;
                    load(cells.size() + 1);
                }
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing events are driven by whether the field has text, not by what changed.
                if (!ignoreInput) onInput(s.length() > 0);
            }
        });
        view.findViewById(R.id.chat_send).setOnClickListener(v -> sendText());
        view.findViewById(R.id.chat_attach).setOnClickListener(v -> attachDialog());
        voiceButton.setOnClickListener(v -> toggleRecording());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while resumed and removed in onPause.
        IntentFilter filter = new IntentFilter("krypt.core.chat");
        filter.addAction("krypt.core.message");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        updateContent();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        // Pausing ends typing, stops and sends a running recording, frees the player, and, if the
        // service is bound, stores the draft and stops timer monitoring.
        cancelTyping();
        if (recorder != null) toggleRecording();
        if (player != null) player.release();
        player = null;
        if (service() != null) {
            post(new StoreChatDraft(chatId, input.getText().toString()));
            post(new ToggleDestrTimerMonitoring(chatId, false));
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Null while detached or before ChatActivity has a bound service; every caller checks it.
     */
    private MainService service() {
        ChatActivity activity = (ChatActivity) getActivity();
        return activity != null ? activity.service : null;
    }

    /**
     * Runs when the service is bound and on each resume: title, draft and history.
     */
    public void updateContent() {
        MainService service = service();
        // The activity also calls this when the service binds; before resume the call is dropped,
        // and onResume makes it again.
        if (service == null || !isResumed()) return;
        MediaHelper.getInstance().setService(service);
        post(new ToggleDestrTimerMonitoring(chatId, true));
        getActivity().setTitle(chatTitle(service));
        // The draft is put back only on the first successful update; ignoreInput keeps that
        // setText from sending a typing notice.
        if (!draftRestored) {
            draftRestored = true;
            ignoreInput = true;
            input.setText(service.restoreChatDraft(chatId));
            ignoreInput = false;
        }
        getActivity().invalidateOptionsMenu();
        // Loading cells.size() keeps every page already shown.
        load(cells.size());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveChatMessage(OnRemoveChatMessage msg) {
        if (msg.chatID == chatId) load(cells.size());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClearChatHistory(OnClearChatHistory msg) {
        // A count of 0 still reads one page, because load's loop runs at least once.
        if (msg.chatID == chatId) load(0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatPopulated(OnChatPopulated msg) {
        if (msg.chatID == chatId) load(cells.size());
    }

    /**
     * Reads the newest pages of the history until there are `count` messages (one page at least).
     */
    private void load(final int count) {
        final MainService service = service();
        if (service == null) return;
        new Thread(() -> {
            List<ChatMessage> messages = new ArrayList<>();
            do {
                ChatMessage[] page = service.getChatHistory(chatId, messages.size());
                if (page.length == 0) break;
                messages.addAll(0, Arrays.asList(page));
            } while (messages.size() < count);
            ArrayList<ChatCell> rows = new ArrayList<>();
            // Sender names are kept only for group chats; one-to-one rows get null.
            boolean group = service.isGroupChat(chatId);
            for (ChatMessage m : messages) {
                String sender = m.sent() ? str(R.string.you) : contactName(service, m.user());
                // Message types 10 and up are treated as system rows.
                rows.add(new ChatCell(m, describe(service, m, sender), group ? sender : null, m.type() >= 10));
            }
            // Views may only be touched on the main thread.
            handler.post(() -> show(rows, count));
        }).start();
    }

    /**
     * paging is reset even when the view is gone, so a later scroll can page again.
     */
    private void show(ArrayList<ChatCell> rows, int count) {
        paging = false;
        if (getView() == null) return;
        // true only for a paging request (count above the rows shown) on a non-empty list. With 20
        // rows shown, load(21) might return 40; then added is 20 and setSelection(20) keeps the
        // previous top message where it was.
        boolean older = count > cells.size() && !cells.isEmpty();
        // Fewer rows than asked means the history ran out; a reload at the current size can also
        // set this if messages were removed.
        endReached = rows.size() < count;
        int added = rows.size() - cells.size();
        cells.clear();
        cells.addAll(rows);
        adapter.notifyDataSetChanged();
        if (older) listView.setSelection(added);
    }

    /**
     * The row text of a message; system and deleted messages are worded as in the chat list.
     */
    private static String describe(MainService service, ChatMessage m, String user) {
        switch (m.type()) {
            case 10:
                return m.sent() ? str(R.string.chat_delete_own_message_notification)
                        : str(R.string.chat_delete_message_notification, user);
            case 11:
                int type = m.notificationType();
                return type == 0 ? str(R.string.chat_title_change_sys_msg, user, m.chatTitle())
                        : type == 1 ? str(R.string.chat_image_change_sys_msg, user)
                        : type == 2 ? str(R.string.chat_screenshot_sys_msg, user) : "";
            case 1:
            case 2:
            case 5:
                return "";
            case 3:
                Contact contact = service.getContact(m.message());
                return contact != null ? contact.name() + " (" + m.message() + ")" : m.message();
            case 6:
                return extra(m, "name");
            case 7:
                // The "0" prefix turns a missing duration into 0; "075" parses as 75 and shows as
                // "1:15".
                int seconds = Integer.parseInt("0" + extra(m, "duration"));
                return String.format("%d:%02d", seconds / 60, seconds % 60);
            default:
                return m.message();
        }
    }

    private static String extra(ChatMessage m, String key) {
        // Missing extras or a missing key both give "", never null.
        String value = m.extra() != null ? m.extra().get(key) : null;
        return value != null ? value : "";
    }

    private static String contactName(MainService service, String login) {
        Contact contact = service.getContact(login);
        return contact != null ? contact.name() : login;
    }

    /**
     * For a group without its own title, two users give "A, B" and four give "A + 3", naming users
     * from the service's list order. The system chat uses the app name, and a chat with no users
     * an empty title.
     */
    private String chatTitle(MainService service) {
        if (service.isSystemChat(chatId)) return getString(R.string.app_name);
        String[] users = service.listChatUsers(chatId);
        if (users.length == 0) return "";
        String name = contactName(service, users[0]);
        if (!service.isGroupChat(chatId)) return name;
        String title = service.getChatTitle(chatId);
        if (title != null && !title.isEmpty()) return title;
        return users.length == 2 ? name + ", " + contactName(service, users[1]) : name + " + " + (users.length - 1);
    }

    private void setSubtitle(String text) {
        // Guarded because the timeout runnable can fire after the fragment has left its activity.
        ActionBar bar = getActivity() != null ? ((ChatActivity) getActivity()).getSupportActionBar() : null;
        if (bar != null) bar.setSubtitle(text);
    }

    private void showPeerTyping(String login, boolean begins) {
        handler.removeCallbacks(peerTypingTimeout);
        setSubtitle(begins ? getString(R.string.chat_typing, contactName(service(), login)) : null);
        // Each new typing event restarts the 6000 ms clear; a stop event clears the subtitle at
        // once.
        if (begins) handler.postDelayed(peerTypingTimeout, TYPING_TIMEOUT + 1000);
    }

    /**
     * Only the first change with text posts ChatTypingBegin; every later keystroke just restarts
     * the 5000 ms timeout, and an emptied field cancels at once.
     */
    private void onInput(boolean hasText) {
        if (!hasText) {
            cancelTyping();
            return;
        }
        if (!typing) post(new ChatTypingBegin(chatId));
        typing = true;
        handler.removeCallbacks(typingTimeout);
        handler.postDelayed(typingTimeout, TYPING_TIMEOUT);
    }

    private void cancelTyping() {
        handler.removeCallbacks(typingTimeout);
        // A cancel goes out only if a begin was sent, so repeated cancels are silent.
        if (typing) post(new ChatTypingCancel(chatId));
        typing = false;
    }

    private void sendText() {
        // Whitespace-only input is not sent; sent text loses its outer whitespace.
        String text = input.getText().toString().trim();
        if (text.isEmpty()) return;
        UILog.i(TAG, "sendText(), chat " + chatId);
        // Type 0 is plain text; sendLocation uses 2 with the same event.
        post(new SendChatMessage(chatId, text, 0, null));
        // Clearing the field fires afterTextChanged with empty text, which cancels the typing
        // notice.
        input.setText("");
    }

    private void attachDialog() {
        // Items 0 to 3 are image, video, document and contact; any later item sends the location.
        new MaterialAlertDialogBuilder(getActivity()).setItems(R.array.chat_attach_items, (dialog, which) -> {
            if (which == 0) pick("image/*", REQUEST_IMAGE);
            else if (which == 1) pick("video/*", REQUEST_VIDEO);
            else if (which == 2) startActivityForResult(skipPin(new Intent(getActivity(), FileExplorer.class)), REQUEST_DOCUMENT);
            else if (which == 3) startActivity(skipPin(new Intent(getActivity(), ContactBrowserActivity.class)
                    .putExtra("extra_chat_id", chatId)));
            else sendLocation();
        }).show();
    }

    private Intent skipPin(Intent intent) {
        return ((ChatActivity) getActivity()).setSkipPin(intent);
    }

    private void pick(String type, int requestCode) {
        startActivityForResult(skipPin(new Intent(Intent.ACTION_GET_CONTENT).setType(type)), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        MediaHelper media = MediaHelper.getInstance();
        if (requestCode == REQUEST_IMAGE) media.sendImage(data.getData(), chatId);
        else if (requestCode == REQUEST_VIDEO) media.sendVideo(Utilities.getPathFromUri(data.getData()), chatId);
        else if (requestCode == REQUEST_DOCUMENT) media.sendDoc(data.getStringExtra("document_path"), chatId);
        else if (requestCode == REQUEST_CHAT_IMAGE) setChatImage(Utilities.getPathFromUri(data.getData()));
        else if (data.getBooleanExtra("refresh_chat", false)) load(cells.size());
    }

    /**
     * Returns true if already granted. Otherwise it starts the request and returns false;
     * onRequestPermissionsResult then repeats the action on grant.
     */
    private boolean askPermission(String permission, int requestCode, int rationale) {
        if (PermissionUtils.hasPermissions(getActivity(), permission)) return true;
        PermissionUtils.requestPermissions(this, getActivity(), getView(), getString(rationale), requestCode, permission);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // One permission is requested at a time, so only the first result is checked.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
        if (requestCode == PERMISSION_AUDIO) toggleRecording();
        else if (requestCode == PERMISSION_LOCATION) sendLocation();
    }

    private void sendLocation() {
        if (!askPermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_LOCATION, R.string.chat_rp_location)) return;
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // The first enabled provider with a cached fix wins; no fresh fix is requested, so a
        // device with none reports an unknown location.
        for (String provider : manager.getProviders(true)) {
            if (location == null) location = manager.getLastKnownLocation(provider);
        }
        if (location == null) Toast.makeText(getActivity(), R.string.chat_location_unknown, Toast.LENGTH_LONG).show();
        else post(new SendChatMessage(chatId, location.getLatitude() + "_" + location.getLongitude(), 2, null));
    }

    /**
     * The first tap records a voice message into the account folder, the second sends it.
     */
    private void toggleRecording() {
        // The second tap: stop can throw a RuntimeException on a very short recording, and then
        // nothing is sent, but the recorder is still released and the mic icon comes back.
        if (recorder != null) {
            try {
                recorder.stop();
                MediaHelper.getInstance().sendAudio(recordPath, chatId);
            } catch (RuntimeException e) {
                UILog.i(TAG, "toggleRecording(), " + e);
            }
            recorder.release();
            recorder = null;
            voiceButton.setImageResource(R.drawable.ic_chat_mic);
            return;
        }
        // Without the permission the request starts; on grant toggleRecording runs again and, with
        // recorder still null, starts recording.
        if (!askPermission(Manifest.permission.RECORD_AUDIO, PERMISSION_AUDIO, R.string.rp_mic)) return;
        recordPath = AppFolders.getInstance().ACC_FOLDER + Utilities.generateName(".m4a", chatId);
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordPath);
            recorder.prepare();
            recorder.start();
            voiceButton.setImageResource(R.drawable.ic_chat_stop);
        } catch (Exception e) {
            UILog.i(TAG, "toggleRecording(), " + e);
            recorder.release();
            recorder = null;
        }
    }

    /** The (encrypted) file of a file message in the account folder. */
    private static String accountFile(ChatMessage m) {
        // Only the file name of the message's path is kept and joined to the account folder.
        return AppFolders.getInstance().ACC_FOLDER + new File(m.message()).getName();
    }

    private static boolean isMissingFile(ChatMessage m) {
        int t = m.type();
        // Types 1, 5, 6 and 7 are the file-based messages; any other type is never counted as
        // missing.
        return (t == 1 || t == 5 || t == 6 || t == 7) && !Utilities.fileExists(accountFile(m));
    }

    private void openMessage(ChatCell cell) {
        ChatMessage m = cell.message;
        MainService service = service();
        // Taps on system rows, or on file messages whose file is gone, do nothing; the long-press
        // menu offers a redownload for received ones.
        if (service == null || cell.isSystem || isMissingFile(m)) return;
        switch (m.type()) {
            case 1:
                startActivityForResult(new Intent(getActivity(), ImageViewerActivity.class)
                        .putExtra("extra_chat_id", chatId)
                        .putExtra("chat_selected_message_id", m.id())
                        .putExtra("extra_chat_offset", cells.size()), REQUEST_VIEWER);
                break;
            case 5:
                // The player gets every loaded video whose file exists, in list order, plus the
                // tapped one.
                ArrayList<String> videos = new ArrayList<>();
                for (ChatCell c : cells) {
                    if (c.message.type() == 5 && !isMissingFile(c.message)) videos.add(accountFile(c.message));
                }
                startActivity(skipPin(new Intent(getActivity(), VideoPlayerActivity.class)
                        .putExtra(VideoPlayerActivity.VIDEO_FILE_PATH, accountFile(m))
                        .putStringArrayListExtra(VideoPlayerActivity.VIDEO_FILE_PATHS, videos)));
                break;
            case 2:
                startActivity(skipPin(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + m.message().replace('_', ',')))));
                break;
            case 3:
                ((ChatActivity) getActivity()).switchChat(service.openChat(new String[]{m.message()}));
                break;
            case 6:
                // The path returned by setDocThumb goes through plainFile, so an account-folder
                // file is decrypted before opening.
                openDocument(plainFile(service, MediaHelper.getInstance().setDocThumb(m.message())));
                break;
            case 7:
                playVoice(plainFile(service, MediaHelper.getInstance().setAudioThumb(m.message())));
                break;
        }
    }

    /** A file of the account folder is decrypted into the temp folder first. */
    private static String plainFile(MainService service, String path) {
        // Paths outside the account folder are used as they are.
        return path.startsWith(AppFolders.getInstance().ACC_FOLDER) ? service.decryptChatFileToFile(path) : path;
    }

    private void openDocument(String path) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        // The authority, package name plus ".provider", must match the FileProvider declared for
        // the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(getActivity(), App.getInstance().getPackageName() + ".provider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type != null ? type : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(skipPin(Intent.createChooser(intent, null)));
    }

    private void playVoice(String path) {
        // One voice message plays at a time; a new tap stops the previous one.
        if (player != null) player.release();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (Exception e) {
            UILog.i(TAG, "playVoice(), " + e);
        }
    }

    private void contextMenu(int position) {
        ChatCell cell = cells.get(position);
        ChatMessage m = cell.message;
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_chat_message);
        // All four buttons share one listener type, which calls back into handleContextMenuClick;
        // the action is chosen there by view id.
        for (int id : new int[]{R.id.chat_delete_local, R.id.chat_delete_remote, R.id.chat_resend, R.id.chat_redownload}) {
            dialog.findViewById(id).setOnClickListener(new ChatScreenContextClickListener(this, m.user(), cell, position, dialog));
        }
        // Remote delete and resend are offered only for own, non-system messages, and resend only
        // at status 3; redownload only for received messages whose file is missing.
        boolean own = m.sent() && !cell.isSystem;
        dialog.findViewById(R.id.chat_delete_remote).setVisibility(own ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.chat_resend).setVisibility(own && m.status() == 3 ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.chat_redownload).setVisibility(!m.sent() && isMissingFile(m) ? View.VISIBLE : View.GONE);
        dialog.show();
    }

    public void handleContextMenuClick(String username, ChatCell cell, int position, Dialog dialog, View v) {
        int messageId = cell.message.id();
        int id = v.getId();
        UILog.i(TAG, "handleContextMenuClick(), #" + position + " of " + username);
        if (id == R.id.chat_delete_local || id == R.id.chat_delete_remote) {
            // Both delete buttons post one event; its flag is true for the local-only delete.
            post(new RemoveChatMessage(chatId, messageId, id == R.id.chat_delete_local));
        } else if (id == R.id.chat_resend) {
            post(new ResendChatMessage(chatId, messageId));
        } else if (id == R.id.chat_redownload) {
            post(new RedownloadChatMessage(chatId, messageId));
        }
        dialog.dismiss();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_screen_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MainService service = service();
        // Without a bound service the menu stays as inflated.
        if (service == null) return;
        boolean group = service.isGroupChat(chatId), system = service.isSystemChat(chatId);
        menu.findItem(R.id.chat_menu_mute).setTitle(isMuted() ? R.string.chat_menu_unmute : R.string.chat_menu_mute);
        menu.findItem(R.id.chat_menu_timer).setVisible(!system);
        menu.findItem(R.id.chat_menu_add_users).setVisible(!system);
        for (int id : new int[]{R.id.chat_menu_users, R.id.chat_menu_title, R.id.chat_menu_image, R.id.chat_menu_leave}) {
            menu.findItem(id).setVisible(group);
        }
    }

    private SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences("ssprefs", Context.MODE_PRIVATE);
    }

    private boolean isMuted() {
        // The mute state lives in shared preferences, one key per chat.
        return prefs().getBoolean("chat_mute_state_" + chatId, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MainService service = service();
        int id = item.getItemId();
        if (service == null) return super.onOptionsItemSelected(item);
        if (id == R.id.chat_menu_mute) {
            // The preference is written first, so isMuted already returns the new state for the
            // event.
            prefs().edit().putBoolean("chat_mute_state_" + chatId, !isMuted()).apply();
            post(new MuteChat(chatId, isMuted()));
        } else if (id == R.id.chat_menu_timer) {
            timerDialog(service);
        } else if (id == R.id.chat_menu_add_users) {
            addUsersDialog(service);
        } else if (id == R.id.chat_menu_users) {
            ArrayList<String> names = new ArrayList<>();
            for (String login : service.listChatUsers(chatId)) names.add(contactName(service, login));
            new MaterialAlertDialogBuilder(getActivity()).setTitle(R.string.chat_menu_users)
                    .setItems(names.toArray(new String[0]), null).show();
        } else if (id == R.id.chat_menu_title) {
            titleDialog(service);
        } else if (id == R.id.chat_menu_image) {
            pick("image/*", REQUEST_CHAT_IMAGE);
        } else if (id == R.id.chat_menu_clear) {
            confirm(R.string.chat_menu_clear, new ClearChatHistory(chatId), false);
        } else if (id == R.id.chat_menu_leave) {
            confirm(R.string.chat_menu_leave, new LeaveAndDeleteChat(chatId), true);
        } else if (id == R.id.chat_menu_remove) {
            confirm(R.string.chat_delete_entry, new RemoveChat(chatId), true);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * After the action is posted, leave and remove also finish the activity.
     */
    private void confirm(int titleRes, Object action, boolean close) {
        new MaterialAlertDialogBuilder(getActivity()).setTitle(titleRes).setIcon(R.drawable.ic_action_warning)
                .setMessage(R.string.chat_confirm)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    post(action);
                    if (close) getActivity().finish();
                }).show();
    }

    private void timerDialog(MainService service) {
        // The current TTL's index is preselected, with the first entry when none matches.
        int checked = 0;
        for (int i = 0; i < TimerUtils.timerValues.length; i++) {
            if (TimerUtils.timerValues[i] == service.getChatTtl(chatId)) checked = i;
        }
        new MaterialAlertDialogBuilder(getActivity()).setTitle(R.string.chat_menu_timer)
                .setSingleChoiceItems(TimerUtils.getTimerTextValues(getActivity()), checked, (dialog, which) -> {
                    post(new SetChatTtl(chatId, TimerUtils.timerValues[which]));
                    dialog.dismiss();
                }).show();
    }

    private void addUsersDialog(MainService service) {
        // Contacts already in the chat, matched by number, are left out.
        List<String> members = Arrays.asList(service.listChatUsers(chatId));
        ArrayList<Contact> candidates = new ArrayList<>();
        for (Contact c : service.getContacts()) {
            if (!members.contains(c.number())) candidates.add(c);
        }
        String[] names = new String[candidates.size()];
        boolean[] checked = new boolean[names.length];
        for (int i = 0; i < names.length; i++) names[i] = candidates.get(i).name();
        new MaterialAlertDialogBuilder(getActivity()).setTitle(R.string.chat_menu_add_users)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    ArrayList<String> logins = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) logins.add(candidates.get(i).number());
                    }
                    // OK with nothing checked changes nothing.
                    if (logins.isEmpty()) return;
                    int newChat = service.addUsersToChat(chatId, logins.toArray(new String[0]));
                    // users added to a one-to-one chat make a new group chat
                    if (newChat > 0 && newChat != chatId) ((ChatActivity) getActivity()).switchChat(newChat);
                    else updateContent();
                }).show();
    }

    private void titleDialog(MainService service) {
        EditText title = new EditText(getActivity());
        title.setText(service.getChatTitle(chatId));
        new MaterialAlertDialogBuilder(getActivity()).setTitle(R.string.chat_menu_title).setView(title)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The title is stored trimmed, and updateContent refreshes the action bar
                    // title.
                    service.setChatTitle(chatId, title.getText().toString().trim());
                    updateContent();
                }).show();
    }

    /**
     * The thumbnail is written on a background thread, and only its bare file name is handed to
     * the service.
     */
    private void setChatImage(String path) {
        MainService service = service();
        if (path == null || service == null) return;
        String name = Utilities.generateName(".jpg", chatId);
        new Thread(() -> {
            MediaHelper.getInstance().createThumb(path, AppFolders.getInstance().ACC_FOLDER + name, 0, false);
            service.setChatImage(chatId, name);
        }).start();
    }

    private class ChatAdapter extends BaseAdapter {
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
            return cells.get(position).message.id();
        }

        /**
         * Each call inflates a fresh row, so convertView is never used.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // rows are not recycled: a thumbnail still loading must not land in another row
            LinearLayout row = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat, parent, false);
            ChatCell cell = cells.get(position);
            ChatMessage m = cell.message;
            row.setGravity(cell.isSystem ? Gravity.CENTER_HORIZONTAL : m.sent() ? Gravity.END : Gravity.START);
            TextView sender = row.findViewById(R.id.chat_sender);
            TextView text = row.findViewById(R.id.chat_text);
            // The sender line appears only for received, non-system messages in group chats, where
            // ChatCell.sender is set.
            if (cell.sender != null && !m.sent() && !cell.isSystem) {
                sender.setText(cell.sender);
                sender.setVisibility(View.VISIBLE);
            }
            text.setText(cell.text);
            text.setVisibility(cell.text.isEmpty() ? View.GONE : View.VISIBLE);
            String[] states = getResources().getStringArray(R.array.chat_status);
            // Status text is added only for own messages whose status falls inside the status
            // array.
            String status = m.sent() && !cell.isSystem && m.status() < states.length ? "  " + states[m.status()] : "";
            ((TextView) row.findViewById(R.id.chat_info)).setText(Utilities.representDate(getActivity(), m.when(), true) + status);
            bindMedia(m, row.findViewById(R.id.chat_media), row.findViewById(R.id.chat_link_preview));
            // The destruction timer starts once per message id per fragment instance, for received
            // messages with a TTL other than type 1, and only when the row is first bound.
            if (m.ttl() > 0 && !m.sent() && m.type() != 1 && timersLaunched.add(m.id())) {
                post(new LaunchDestrTimerForMessage(chatId, m.id()));
            }
            return row;
        }

        private void bindMedia(ChatMessage m, ImageView media, ImageView preview) {
            MediaHelper helper = MediaHelper.getInstance();
            int type = m.type();
            if (type == 0) {
                Matcher url = Patterns.WEB_URL.matcher(m.message());
                if (!extra(m, "preview").isEmpty()) {
                    helper.setLinkPreview(extra(m, "preview"), preview);
                    preview.setVisibility(View.VISIBLE);
                } else if (url.find() && previewTried.add(m.id())) {
                    String link = url.group().contains("://") ? url.group() : "http://" + url.group();
                    String path = AppFolders.getInstance().ACC_FOLDER + Utilities.generateName(".jpg", chatId);
                    helper.setLinkPreview(Uri.parse(link), path, preview, chatId, m.id());
                    preview.setVisibility(View.VISIBLE);
                }
                return;
            }
            media.setVisibility(View.VISIBLE);
            // Contact, document and voice messages show a fixed icon; every other type starts with
            // a placeholder.
            media.setImageResource(type == 3 ? R.drawable.ic_chat_contact : type == 6 ? R.drawable.ic_document
                    : type == 7 ? R.drawable.ic_chat_voice : R.drawable.no_image_inv);
            // Images and videos get a thumbnail, blurred or hidden per MediaHelper when the
            // message is received with a TTL, and locations get a map thumbnail; other types
            // without an icon hide the media view.
            if (type == 1 || type == 5) helper.setMediaThumb(type, m.message(), media, m.ttl() > 0 && !m.sent());
            else if (type == 2) helper.setMapThumb(m.message(), media, false);
            else if (type != 3 && type != 6 && type != 7) media.setVisibility(View.GONE);
        }
    }
}
