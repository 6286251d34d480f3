/*
 * Passes a click on a chat-screen context-menu button to
 * ChatScreenFragment.handleContextMenuClick, with the username, cell, position and dialog captured
 * at construction and the clicked view; all five fields are public and final.
 */
package com.obtenex.chat;

import android.app.Dialog;
import android.view.View;

public final class ChatScreenContextClickListener implements View.OnClickListener {

    public final ChatScreenFragment fragment;
    public final String username;
    public final ChatCell cell;
    public final int position;
    public final Dialog dialog;

    public ChatScreenContextClickListener(ChatScreenFragment fragment, String username, ChatCell cell, int position, Dialog dialog) {
        this.fragment = fragment;
        this.username = username;
        this.cell = cell;
        this.position = position;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        fragment.handleContextMenuClick(username, cell, position, dialog, v);
    }

}
