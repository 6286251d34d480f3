/*
 * Shows who is calling on a call screen fragment: the caller's name (or several names) and an
 * avatar, taken from the fragment's arguments and the host screen's contact lookup. Subclasses
 * call inflate from onCreateView. The host activity is bound in onAttach, which must happen before
 * inflate runs.
 */
package com.obtenex.call;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.obtenex.R;
import com.obtenex.contacts.ContactColorizer;
import com.pelravex.core.Contact;

/**
 * A call screen fragment with the caller's name and avatar on top: the contact's for one user, the
 * chat's image and the names joined for several (caller_username "a,b").
 */
abstract class CallerFragment extends Fragment {

    /**
     * The host activity, cast in onAttach; an activity that does not implement ICallScreen makes
     * the cast throw ClassCastException.
     */
    protected ICallScreen screen;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        screen = (ICallScreen) context;
    }

    /**
     * Splits caller_username on commas and looks up each trimmed login, so "a, b" is shown as
     * "Alice, b" when only a is a contact; with more than one login the avatar comes from
     * extra_chat_image, otherwise from contact_avatar.
     */
    protected View inflate(LayoutInflater inflater, ViewGroup container, int layout) {
        View view = inflater.inflate(layout, container, false);
        // Missing arguments fall back to an empty bundle, so caller is "" and split gives one
        // empty login, which takes the single-caller path.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String caller = args.getString("caller_username", "");
        String[] logins = caller.split(",");
        String avatar = logins.length > 1 ? args.getString("extra_chat_image") : args.getString("contact_avatar");

        StringBuilder names = new StringBuilder();
        for (String login : logins) {
            Contact contact = screen.getContact(login.trim());
            if (names.length() > 0) names.append(", ");
            names.append(contact != null ? contact.name() : login.trim());
            // The contact's own icon is a fallback only for a single caller whose arguments carry
            // no contact_avatar.
            if (avatar == null && logins.length == 1 && contact != null) avatar = contact.icon();
        }

        ((TextView) view.findViewById(R.id.view_name)).setText(names);
        // The colour filter is keyed on the whole caller string, for example "a,b", not on one
        // login.
        ContactColorizer.setAvatar(view.findViewById(R.id.view_avatar), avatar,
                screen.getAvatarColorFilter(caller));
        return view;
    }
}
