/*
 * Binds ChatListCell rows to the chat list layout. The cells list is swapped by update, and the
 * owner must notify the adapter afterwards. Each getView sets every field of the recycled view, so
 * no state leaks between rows. Avatars come from the app icon for the system chat, otherwise from
 * ContactColorizer with a colour keyed by chat or user.
 */
package com.obtenex.chat;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenex.MainInterface;
import com.obtenex.R;
import com.obtenex.contacts.ContactColorizer;

import java.util.ArrayList;

/**
 * Rows of the chat list: avatar, title, date, last message, unread count and muted mark.
 */
public class ChatListAdapter extends BaseAdapter {

    private ArrayList<ChatListCell> cells;
    private final MainInterface iMain;

    public ChatListAdapter(ArrayList<ChatListCell> cells, MainInterface iMain) {
        this.cells = cells;
        this.iMain = iMain;
    }

    /**
     * Only replaces the list; notifyDataSetChanged is left to the caller.
     */
    public void update(ArrayList<ChatListCell> cells) {
        this.cells = cells;
    }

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
        // The chat id doubles as the stable item id.
        return cells.get(position).chatId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled views are reused; every field below is set again, so stale values are
        // overwritten.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat_list, parent, false);
        }
        ChatListCell cell = cells.get(position);

        TextView name = view.findViewById(R.id.view_name);
        name.setText(cell.name);
        // a chat with someone who is not in the contacts shows the name in italics
        name.setTypeface(null, cell.isUnsaved && !cell.isGroupChat && !cell.isSystemChat ? Typeface.ITALIC : Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.chat_date)).setText(cell.date);
        ((TextView) view.findViewById(R.id.chat_last_message)).setText(cell.lastMessage);

        TextView unread = view.findViewById(R.id.chat_unread);
        unread.setText(String.valueOf(cell.unread));
        // Zero unread hides the badge instead of showing "0".
        unread.setVisibility(cell.unread > 0 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.chat_muted).setVisibility(cell.isMuted ? View.VISIBLE : View.GONE);

        ImageView avatar = view.findViewById(R.id.view_avatar);
        if (cell.isSystemChat) {
            // A recycled view may still carry another row's tint, so it is cleared before the
            // plain app icon is set.
            avatar.clearColorFilter();
            avatar.setImageResource(parent.getContext().getApplicationInfo().icon);
        } else {
            // Group chats are coloured by chat id, others by the peer's username, so a peer keeps
            // one colour across chats.
            int color = cell.isGroupChat ? iMain.getAvatarColorFilter(cell.chatId) : iMain.getAvatarColorFilter(cell.username);
            ContactColorizer.setAvatar(avatar, cell.avatar, color);
        }
        return view;
    }
}
