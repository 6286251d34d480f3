package com.obtenex.contacts.adapter;

import com.pelravex.core.Contact;

import java.util.ArrayList;

/**
 * A row of a contact list: a first-letter header or a contact.
 */
public abstract class ContactBaseCell {

    public abstract boolean isSection();

    /**
     * Contacts (sorted by name) under a header for each change of first letter.
     */
    public static ArrayList<ContactBaseCell> sections(Contact[] contacts) {
        ArrayList<ContactBaseCell> cells = new ArrayList<>();
        String prevLetter = "";
        for (Contact contact : contacts) {
            String letter = contact.name().isEmpty() ? "" : contact.name().substring(0, 1).toUpperCase();
            if (!letter.equals(prevLetter)) {
                cells.add(new ContactSectionCell(letter));
            }
            cells.add(new ContactCell(contact.name(), contact.number(), contact.icon()));
            prevLetter = letter;
        }
        return cells;
    }

    public static class ContactSectionCell extends ContactBaseCell {
        public final String title;

        public ContactSectionCell(String title) {
            this.title = title;
        }

        @Override
        public boolean isSection() {
            return true;
        }
    }

    public static class ContactCell extends ContactBaseCell {
        public final String name;
        public final String username;
        public final String avatar;

        public ContactCell(String name, String username, String avatar) {
            this.name = name;
            this.username = username;
            this.avatar = avatar;
        }

        @Override
        public boolean isSection() {
            return false;
        }
    }

    /**
     * A conference participant: code is the participant's call state from the core, p2p whether
     * the media goes peer to peer.
     */
    public static class CallContactCell extends ContactCell {
        public final int code;
        public final boolean p2p;

        public CallContactCell(String name, String username, String avatar, int code, boolean p2p) {
            super(name, username, avatar);
            this.code = code;
            this.p2p = p2p;
        }
    }
}
