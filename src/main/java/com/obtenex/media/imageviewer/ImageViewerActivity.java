/*
 * Shows a chat's image messages in a ViewPager, one image per page. onCreate only reads the chat
 * id, the selected message id and the history offset. Loading starts with updateContent, which
 * runs PopulateListTask to gather the image messages and, on the main thread, builds the adapter
 * and registers the receiver and buttons. Each time a page is selected, its full-screen image,
 * timer bar, sender, date and gallery icon are refreshed. For timed images, progress events update
 * stored timer values and remove an image when its timer hits 100. A "refresh_chat" result is set
 * once a destruction timer has been started or an item has been removed.
 */
package com.obtenex.media.imageviewer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.pelravex.core.ChatMessage;
import com.pelravex.core.Contact;
import com.pelravex.core.ImageViewerActionsReceiver;
import com.pelravex.core.action.LaunchDestrTimerForMessage;
import com.pelravex.core.action.RemoveChatMessage;
import com.obtenex.App;
import com.obtenex.R;
import com.obtenex.media.MediaHelper;
import com.obtenex.media.picasso.ByteArrayRequestHandler;
import com.obtenex.settings.security.LockableActivity;
import com.obtenex.ui.HintBox;
import com.obtenex.ui.TimerProgressCircle;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.TimerUtils;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * An Activity controlling a ViewPager with TouchImageViews
 * showing the images of a chat
 */
public class ImageViewerActivity extends LockableActivity implements
        ImageViewerActionsReceiver.OnImageViewerActionsListener, ImageViewerInterface {
    private static final String TAG = "ImageViewerActivity";
    /**
     * Largest width and height in pixels for the full-screen load. Bigger images are scaled down
     * to fit inside it.
     */
    private static final int IMG_FULLSCREEN_DIMEN = 2048;

    private Picasso picasso;
    private AnimatedLinearLayout toolbar;
    private ViewPager pager;
    private TextView txtViewSender, txtViewDate, txtTimer;
    private RelativeLayout timerBar;
    private TimerProgressCircle timerSpinner;

    /**
     * defaultPosition stays -1 until the selected message is found among the images. messageId
     * starts as the selected message and is then replaced by toggleTimer with the message of the
     * shown page.
     */
    private int chatId, ttl, chatOffset, messageId, defaultPosition = -1;
    private View btnToggleMediaStorage, btnShare;
    private String timePattern = "mm:ss";
    /**
     * Set once a received image with a positive ttl has been shown. Leaving by back or the back
     * button then returns "refresh_chat".
     */
    private boolean isLaunchDestr;
    private ImageView toggleMediaStorageIcon;
    private boolean showTimerBar;
    private PopulateListTask populateListTask;
    private ImageViewerAdapter adapter;
    private AppFolders appFolders;
    // ArrayList for storing the photos
    private ArrayList<ImageData> imageExtras;
    private HintBox hintBox;
    private ImageViewerActionsReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        toolbar = findViewById(R.id.toolbar);
        btnShare = findViewById(R.id.btn_share);
        btnToggleMediaStorage = findViewById(R.id.btn_toggle_media_storage);
        txtViewSender = findViewById(R.id.image_info_who);
        txtViewDate = findViewById(R.id.image_info_date);
        pager = findViewById(R.id.image_viewer_pager);
        timerBar = findViewById(R.id.timer_progress_bar);
        timerSpinner = findViewById(R.id.timer_progress);
        txtTimer = findViewById(R.id.timer_progress_title);
        toggleMediaStorageIcon = findViewById(R.id.btn_toggle_media_storage_ic);

        appFolders = AppFolders.getInstance();
        receiver = new ImageViewerActionsReceiver(this);

        Intent i = getIntent();
        chatId = i.getIntExtra("extra_chat_id", 0);
        messageId = i.getIntExtra("chat_selected_message_id", 0);
        chatOffset = i.getIntExtra("extra_chat_offset", 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (pager != null) {
            outState.putInt("image_view_stored_position", pager.getCurrentItem());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // cancel(false) lets a running doInBackground finish, but AsyncTask then skips
        // onPostExecute, so a closed screen is not filled.
        if (populateListTask != null
                && populateListTask.getStatus() != AsyncTask.Status.FINISHED) {
            populateListTask.cancel(false);
        }
        if (receiver != null) {
            receiver.unregister(this);
        }
        if (hintBox != null) {
            hintBox.dismissBox();
        }
        // picasso is only created when at least one image was found, so it can still be null here.
        if (picasso != null) {
            PicassoTools.clearCache(picasso);
        }

        super.onDestroy();
    }

    /**
     * Called only from onPostExecute, after imageExtras holds at least one image, so the
     * long-click hint can index it by the current page.
     */
    private void registerListeners() {
        View btnBack = findViewById(R.id.btn_back);
        View btnDelete = findViewById(R.id.btn_delete);

        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isLaunchDestr) {
                    setResult(Activity.RESULT_OK, new Intent()
                            .putExtra("refresh_chat", true));
                }
                finish();
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareItem();
            }
        });

        btnToggleMediaStorage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleMediaStorage(v);
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemoveItemDialog();
            }
        });

        btnShare.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (hintBox != null) {
                    hintBox.dismissBox();
                }
                // The previous hint is dismissed first, so only one hint box is open at a time.
                hintBox = new HintBox(getBaseContext(), R.string.chat_chat_message_share, v);
                return true;
            }
        });
        btnToggleMediaStorage.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (hintBox != null) {
                    hintBox.dismissBox();
                }
                ImageData imageData = imageExtras.get(pager.getCurrentItem());
                hintBox = new HintBox(
                        getBaseContext(),
                        imageData.isInGallery() ?
                                R.string.image_preview_delete_from_gallery_hint :
                                R.string.image_preview_save_to_gallery_hint,
                        v);
                return true;
            }
        });
        btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (hintBox != null) {
                    hintBox.dismissBox();
                }
                hintBox = new HintBox(getBaseContext(), R.string.delete, v);
                return true;
            }
        });
    }

    @Override
    public void updateContent() {
        UILog.i(TAG, "updateContent()");
        // An unfinished earlier task is cancelled so that its results cannot overwrite those of
        // the new one.
        if (populateListTask != null
                && populateListTask.getStatus() != AsyncTask.Status.FINISHED) {
            populateListTask.cancel(false);
        }
        populateListTask = new PopulateListTask();
        populateListTask.execute();
    }

    private void updatePageContent(int index) {
        ImageData imageData = imageExtras.get(index);

        // A null entry only logs, and the page keeps its old contents.
        if (imageData != null) {
            updateImageView(imageData);
            toggleTimer(index);
            updateImageInfo(imageData);
        } else {
            UILog.i(TAG, "updatePageContent(), imageData is empty");
        }
    }

    private void updateImageView(ImageData imageData) {
        String path = imageData.getFilePath();

        // Finds the page view whose tag equals the current position. If that page is not yet laid
        // out, no full-screen load happens.
        View currentPageView = pager.findViewWithTag(pager.getCurrentItem());
        if (currentPageView != null) {
            TouchImageView imageHolder =
                    currentPageView.findViewById(R.id.image_holder);

            if (imageHolder != null) {
                setImageFullScreen(path, imageHolder);
            }
        }
    }

    @Override
    public void setImageFullScreen(final String path, final ImageView imageHolder) {
        // Only the last path segment is kept and looked up in ACC_FOLDER: "x/y/img.jpg" becomes
        // ACC_FOLDER + "img.jpg".
        String[] parts = path.split("/");
        String fileName = parts[parts.length - 1];
        final String actualPath = appFolders.ACC_FOLDER + fileName;

        // Decryption runs on this worker thread. The Picasso load is posted back through
        // App.applicationHandler because the ImageView must be changed on the main thread.
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                // decrypt img
                final byte[] bytes = service.decryptMediaFile(actualPath);

                // execute following block on main thread
                App.applicationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each call builds its own Picasso whose request handler serves the
                        // decrypted bytes, and shuts it down once loading ends. With onlyScaleDown
                        // and centerInside, a 4096x3072 image becomes 2048x1536, and smaller images
                        // keep their size. The current drawable stays visible as the placeholder
                        // until loading ends.
                        final Picasso loader = new Picasso.Builder(App.getInstance())
                                .addRequestHandler(new ByteArrayRequestHandler(bytes))
                                .build();
                        loader.load(new File(""))
                                .resize(IMG_FULLSCREEN_DIMEN, IMG_FULLSCREEN_DIMEN)
                                .onlyScaleDown()
                                .centerInside()
                                .placeholder(imageHolder.getDrawable())
                                .error(R.drawable.no_image_inv)
                                .into(imageHolder, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        loader.shutdown();
                                    }

                                    @Override
                                    public void onError() {
                                        UILog.i(TAG, "setImageFullScreen(), failed to load image");
                                        loader.shutdown();
                                    }
                                });
                    }
                });
            }
        });
        task.start();
    }

    private void updateImageInfo(ImageData imageData) {
        String date = Utilities.representDate(this,
                imageData.getDate(), true);
        txtViewDate.setText(date);

        if (imageData.isSent()) {
            txtViewSender.setText(R.string.you);
        } else {
            String sender = imageData.getSender();

            // show the contact name if the sender is known, otherwise the number
            for (Contact contactData : service.getContacts()) {
                if (contactData.number().equals(sender)) {
                    sender = contactData.name();
                    break;
                }
            }
            txtViewSender.setText(sender);
        }
        toggleMediaStorageIcon.setImageResource(
                imageData.isInGallery() ? R.drawable.ic_delete_from_gallery :
                        R.drawable.ic_save_to_gallery);
    }

    private void toggleTimer(int index) {
        // Guards the lookup below when the image list is empty.
        if (imageExtras.size() == 0) {
            return;
        }

        ImageData imageData = imageExtras.get(index);
        // ttl and messageId are shared state. updateTimerValue reads ttl, and
        // onTimerProgressUpdate compares against messageId.
        ttl = imageData.getTtl();
        messageId = imageData.getID();

        timerSpinner.resetView();
        // The bar shows only for a ttl above 0 and no more than the entry at index 19 of
        // TimerUtils.timerValues. Exactly that value uses the HH:mm:ss pattern, and smaller values
        // use mm:ss.
        showTimerBar = ttl > 0 && ttl <= TimerUtils.timerValues[19];

        if (showTimerBar) {
            timePattern = ttl != TimerUtils.timerValues[19] ? "mm:ss" : "HH:mm:ss";
            updateTimerValue(imageData.getStoredTimerValue());
            timerBar.setVisibility(View.VISIBLE);
        } else {
            timerBar.setVisibility(View.GONE);
        }

        // Any positive ttl hides share and save. For a received image, each time its page is shown
        // a LaunchDestrTimerForMessage event is posted for that chat and message.
        if (ttl > 0) {
            btnShare.setVisibility(View.GONE);
            btnToggleMediaStorage.setVisibility(View.GONE);
            if (!imageData.isSent()) {
                isLaunchDestr = true;
                EventBus.getDefault().post(new LaunchDestrTimerForMessage(chatId, messageId));
            }
        } else {
            btnShare.setVisibility(View.VISIBLE);
            btnToggleMediaStorage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTimerProgressUpdate(int chatId, int messageId, int timerValue) {
        // Progress for other chats is ignored.
        if (chatId != this.chatId) {
            return;
        }
        int removeIndex = -1;
        // The list is scanned when the event is for the shown message, or when any message's timer
        // has reached 100. A finished image is then removed even if it is not on screen. If ids
        // repeat, the last match decides removeIndex.
        if (this.messageId == messageId || timerValue == 100) {
            for (int i = 0; i < imageExtras.size(); i++) {
                ImageData temp = imageExtras.get(i);
                if (temp.getID() == messageId) {
                    temp.setStoredTimerValue(timerValue);
                    removeIndex = i;
                }
            }

            if (removeIndex != -1 && timerValue == 100) {
                removeItem(removeIndex);
            }
        }
        // The bar text changes only for the shown message, and only while the bar is visible.
        if (this.messageId == messageId && showTimerBar) {
            updateTimerValue(timerValue);
        }
    }

    private void updateTimerValue(int timerValue) {
        // Remaining seconds use integer math: ttl 60 at progress 25 gives 60*75/100 = 45. ttl 10
        // at 33 gives 670/100 = 6. The time is formatted with timePattern, followed by "s".
        int seconds = ttl * (100 - timerValue) / 100;
        String displayTimeString = String.format("%1$ss", Utilities.representTime(seconds * 1000, timePattern));
        txtTimer.setText(displayTimeString);
        timerSpinner.setProgress(timerValue);
    }

    private void toggleMediaStorage(View btn) {
        int index = pager.getCurrentItem();
        ImageData imageData = imageExtras.get(index);

        String path = imageData.getFilePath();
        String[] parts = path.split("/");
        String fileName = parts[parts.length - 1];
        String newFilePath = AppFolders.getInstance().IMAGE_FOLDER + fileName;
        File file;
        boolean opResult = false;

        // The gallery copy is named after the chat file's last path segment in IMAGE_FOLDER.
        // State, icon and toast change only when the delete or copy succeeds.
        if (imageData.isInGallery()) {
            file = new File(newFilePath);
            opResult = file.delete();

            if (opResult) {
                imageData.setIsInGallery(false);
                morphIcon(toggleMediaStorageIcon, R.drawable.ic_save_to_gallery, btn);
                Toast.makeText(this, R.string.image_preview_deleted_from_gallery,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String oldFilePath = AppFolders.getInstance().TMP_FOLDER + fileName;
            file = new File(oldFilePath);
            // The service is asked to decrypt the chat file only when the temp copy is missing.
            // The copy below always reads from the temp path.
            if (!file.exists()) {
                service.decryptChatFileToFile(path);
            }
            opResult = Utilities.copyFile(oldFilePath, newFilePath);

            if (opResult) {
                imageData.setIsInGallery(true);
                morphIcon(toggleMediaStorageIcon, R.drawable.ic_delete_from_gallery, btn);
                Toast.makeText(this, R.string.image_preview_saved_in_gallery,
                        Toast.LENGTH_LONG).show();
            }
        }

        // The media scanner is told about the gallery path after a successful add and after a
        // successful delete.
        if (opResult) {
            MediaHelper.getInstance().launchMediaScanner(newFilePath);
        }
    }

    private void morphIcon(ImageView icon, int drawableId, View btn) {
        // The button stays unclickable during the 360° spin and is enabled again in the end
        // action, so repeated taps cannot start a new toggle mid-animation. The icon itself
        // changes at once.
        btn.setClickable(false);
        icon.animate().rotationBy(360).withEndAction(new Runnable() {
            @Override
            public void run() {
                btn.setClickable(true);
            }
        }).start();
        icon.setImageResource(drawableId);
    }

    private void shareItem() {
        int index = pager.getCurrentItem();
        ImageData imageData = imageExtras.get(index);

        String[] parts = imageData.getFilePath().split("/");
        String fileName = parts[parts.length - 1];
        String oldFilePath = AppFolders.getInstance().TMP_FOLDER + fileName;
        File file = new File(oldFilePath);
        if (!file.exists()) {
            service.decryptChatFileToFile(imageData.getFilePath());
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        Uri uri;
        // From API 24 on, the temp file is shared as a content URI through the FileProvider with
        // authority package name + ".provider", with read and write grants. Older versions use a
        // plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this,
                    App.getInstance().getPackageName() + ".provider", file);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.image_gallery_send)));
    }

    private void showRemoveItemDialog() {
        final int index = pager.getCurrentItem();
        final ImageData imageData = imageExtras.get(index);
        final String path = imageData.getFilePath();
        final String[] parts = path.split("/");
        final String fileName = parts[parts.length - 1];

        AlertDialog.Builder alertDialog = new MaterialAlertDialogBuilder(this);
        alertDialog.setTitle(R.string.chat_delete_message_remote)
                .setIcon(R.drawable.ic_action_warning).setCancelable(true)
                .setMessage(String.format(getString(R.string.chat_delete_image_confirm), fileName))
                .setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setNegativeButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Posts the removal event with true, then removes the page here as well.
                        EventBus.getDefault().post(new RemoveChatMessage(chatId, imageData.getID(), true));
                        removeItem(index);
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Acts only if a page view tagged with this index exists. Afterwards, the screen stays open
     * only when images remain and the now-current image's ttl equals TimerUtils.timerValues[0];
     * otherwise it closes with the "refresh_chat" result.
     */
    private void removeItem(int index) {
        UILog.i(TAG, "removeItem(), #" + index);
        View currentPageView = pager.findViewWithTag(index);
        if (currentPageView != null) {
            adapter.removeItem(index);
            setResult(Activity.RESULT_OK, new Intent().putExtra("refresh_chat", true));
            if (imageExtras.size() != 0 && (imageExtras.get(pager.getCurrentItem()).getTtl() == TimerUtils.timerValues[0])) {
                toggleTimer(pager.getCurrentItem());
            } else {
                finish();
            }
        }
    }

    private class PopulateListTask extends AsyncTask<Void, Void, ArrayList<ImageData>> {
        @Override
        protected ArrayList<ImageData> doInBackground(Void... params) {
            ChatMessage[] history = null;
            List<ChatMessage> messages = new ArrayList<>();
            // Fetches history pages at growing offsets until the offset reaches chatOffset or a
            // page comes back empty. With chatOffset 50 and pages of 20, the offsets are 0, 20 and
            // 40. Each page is inserted at the front of the list, so later pages come before
            // earlier ones.
            for (int offset = 0; offset < chatOffset; ) {
                history = service.getChatHistory(chatId, offset);
                if (history.length == 0) break;
                messages.addAll(0, Arrays.asList(history));
                offset += history.length;
            }

            int count = 0;
            ArrayList<ImageData> images = new ArrayList<>();
            if (!messages.isEmpty()) {
                for (ChatMessage message : messages) {
                    // only image messages
                    if (message.type() == 1) {
                        String[] parts = message.message().split("/");
                        String fileName = parts[parts.length - 1];
                        String galleryPath = AppFolders.getInstance().IMAGE_FOLDER + fileName;
                        // An image counts as in the gallery when a file with its name exists in
                        // IMAGE_FOLDER.
                        boolean fileExists = new File(galleryPath).exists();

                        images.add(new ImageData(message.message(), message.id(),
                                message.ttl(), message.sent(), message.when(),
                                message.user(), fileExists));

                        // count counts only images, so defaultPosition is the selected message's
                        // index among the images. Only its first match is kept.
                        if (defaultPosition == -1 && message.id() == messageId) {
                            defaultPosition = count;
                        }
                        count++;
                    }
                }
            }
            return images;
        }

        @Override
        protected void onPostExecute(final ArrayList<ImageData> images) {
            // Runs on the main thread, so the pager and views can be set up here.
            imageExtras = images;
            if (imageExtras != null && imageExtras.size() != 0) {

                picasso = Picasso.with(ImageViewerActivity.this);
                adapter = new ImageViewerAdapter(ImageViewerActivity.this, toolbar, picasso, imageExtras, defaultPosition);
                pager.setPageTransformer(true, new ZoomOutPageTransformer());
                // Up to 8 pages on each side of the current one stay built, so their tagged views
                // can still be found.
                pager.setOffscreenPageLimit(8);
                pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        updatePageContent(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

                pager.setAdapter(adapter);

                // setAdapter does not fire onPageSelected for page 0, so page 0 is filled
                // directly. Moving to another page fires the listener, and the listener fills it.
                if (defaultPosition == 0) {
                    updatePageContent(defaultPosition);
                } else {
                    pager.setCurrentItem(defaultPosition);
                }

                // The receiver is registered only once imageExtras is filled, because progress
                // events index into it.
                receiver.register(ImageViewerActivity.this);
                registerListeners();

            } else {
                // A chat without images closes the viewer at once.
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Matches the back button in the toolbar, so both ways out return the same result.
        if (isLaunchDestr) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("refresh_chat", true));
        }
        super.onBackPressed();
    }
}
