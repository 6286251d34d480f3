/*
 * Contract for a single host object. It offers navigation (opening chats, showing fragments by tag
 * id) and lookups of contacts, chats, recent calls, web clients and the blacklist. It also covers
 * account and core state, sound and node settings, and decryption of chat media files.
 */
package com.obtenex;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.pelravex.core.ChatList;
import com.pelravex.core.Contact;
import com.pelravex.core.KryptCoreService;
import com.pelravex.core.RecentCall;
import com.pelravex.core.action.WebClientItem;

public interface MainInterface {
    void openChat(int chatId);

    /**
     * Opens a chat by participant logins instead of a numeric chat id; the varargs form accepts
     * any number of logins.
     */
    void openChat(String...logins);

    void openChatBrowser();

    /**
     * The overloads differ only in the optional argument bundle and transition animation; tagId
     * selects the fragment.
     */
    Fragment onShowFragment(String tagId);

    Fragment onShowFragment(String tagId, int animation);

    Fragment onShowFragment(String tagId, Bundle argument);

    Fragment onShowFragment(String tagId, Bundle argument, int animation);

    void synchronizeContacts();

    String getAccountLogin();

    boolean isCoreConnected();

    /**
     * Avatar color can be looked up either by contact login or by chat id.
     */
    int getAvatarColorFilter(String login);

    int getAvatarColorFilter(int chatId);

    String getChatTitle(int chatId);

    boolean getDownloadOptions(int networkType, int chatType);

    Contact getContact(String login);

    Contact[] getContacts();

    WebClientItem[] getWebClients();

    String getChatImage(int chatId);

    RecentCall[] getRecentCalls();

    KryptCoreService.Status getStatus();

    void dial(String number, int chatId);

    void updateRecentCallsTab();

    boolean isEmailValid(String email);

    boolean isPhoneNumberValid(String phone);

    void refreshStatus();

    void setCurrentFragmentInNavigation(Fragment fragment);

    ChatList[] getChatList();

    boolean isInBlackList(String login);

    void startContactActivity(String login, View view);

    void startChatDetailsActivity(int chatId, String loadImageUrl, CardView toolbarImageContainer);

    String getKeyFingerprint(String login);

    String getServerCode();

    void updateUnreadMessagesInfo(boolean increase);

    void removeWebClients();

    void removeWebClient(int id);

    String[] listChatUsers(int chatId);

    void setNotificationSound(String sound);

    void setIncomingCallSound(String sound);

    String[] getCoreVersion();

    void useNextNode();

    boolean isCallRunning();

    Contact[] getBlacklist();

    /**
     * There are two decryption entry points: this one returns a String, while decryptMediaFile
     * returns the decrypted bytes in memory.
     */
    String decryptChatFileToFile(String fileUrl);

    byte[] decryptMediaFile(String fileUrl);

    /**
     * A single hide flag applies to every id in itemIds.
     */
    void hideMenuItems(Menu menu, int[] itemIds, boolean hide);
}
