/*
 * Sets the launcher badge to the sum of unread chats and unread recent calls, both taken from the
 * app's core.
 */
package com.obtenex.utilities;

import android.content.Context;

import com.obtenex.App;
import com.pelravex.core.KryptCore;
import com.pelravex.core.RecentCall;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The launcher icon's badge: unread chats plus unread missed calls.
 */
public class BadgeUtils {
    private static final String TAG = "BadgeUtils";

    public static void setBadge(Context context) {
        KryptCore core = App.getInstance().getCore();
        int count = core.getChatsUnreadCount();
        RecentCall[] calls = core.getRecentCalls();
        // A null call list leaves just the chat count; with 3 unread chats and 2 unread calls the
        // badge shows 5.
        if (calls != null) {
            for (RecentCall call : calls) {
                if (!call.isRead()) count++;
            }
        }
        UILog.i(TAG, "setBadge(), count: " + count);
        ShortcutBadger.applyCount(context, count);
    }
}
