/*
 * Builds launcher shortcuts that open ChatActivity for one chat, and checks whether the activity's
 * dynamic shortcut limit is reached. The ShortcutManager is fetched once in the constructor from
 * the App instance, so a controller can only be created once App.getInstance() is ready. Callers
 * can check exceededShortcutsCount before addChatShortcut, since the add call itself does not
 * check the limit.
 */
package com.obtenex.utilities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.obtenex.App;
import com.obtenex.R;
import com.obtenex.chat.ChatActivity;

import java.util.Collections;

/**
 * Launcher shortcuts that open single chats.
 */
@TargetApi(Build.VERSION_CODES.N_MR1)
public class ShortcutController {
    private final ShortcutManager shortcutManager;

    public ShortcutController() {
        shortcutManager = App.getInstance().getSystemService(ShortcutManager.class);
    }

    public boolean exceededShortcutsCount() {
        // True once the count reaches the limit: with a limit of 4, 4 dynamic shortcuts gives true
        // and 3 gives false.
        return shortcutManager.getDynamicShortcuts().size() >= shortcutManager.getMaxShortcutCountPerActivity();
    }

    /**
     * Adds or updates the shortcut of a chat; the avatar file is its icon when it exists.
     */
    public void addChatShortcut(String name, int chatId, String avatarPath) {
        App app = App.getInstance();
        // Shortcut intents need an action, so ACTION_VIEW is set; the chat id travels as the
        // extra_chat_id int.
        Intent intent = new Intent(app, ChatActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("extra_chat_id", chatId);

        // decodeFile returns null for an image it cannot read, which falls back to the resource
        // icon just like a missing file.
        Bitmap avatar = Utilities.fileExists(avatarPath) ? BitmapFactory.decodeFile(avatarPath) : null;
        Icon icon = avatar != null ? Icon.createWithBitmap(avatar)
                : Icon.createWithResource(app, R.drawable.ic_chat_push_notification);

        // The id depends only on the chat, so adding the same chat again updates its existing
        // shortcut instead of adding another.
        ShortcutInfo shortcut = new ShortcutInfo.Builder(app, "chat_" + chatId)
                .setShortLabel(name)
                .setIcon(icon)
                .setIntent(intent)
                .build();
        shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcut));
    }
}
