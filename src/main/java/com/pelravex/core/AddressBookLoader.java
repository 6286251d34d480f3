/*
 * Queries the phone-number rows of the contacts provider and hands each one to the listener as a
 * Contact, synchronously on the calling thread. A person with several numbers yields one Contact
 * per number, and the icon is always null. A missing contacts permission only logs a warning and
 * delivers nothing.
 */
package com.pelravex.core;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * Reads the device address book: one Contact (name, phone number) per phone entry.
 */
public class AddressBookLoader {
    public interface OnContactLoaded {
        void onContactLoaded(Contact contact);
    }

    private final ContentResolver mResolver;

    public AddressBookLoader(ContentResolver resolver) {
        mResolver = resolver;
    }

    public void load(OnContactLoaded listener) {
        // The projection order fixes the column indexes used below: 0 is the display name and 1
        // the number.
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor cursor = mResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, null)) {
            // A null cursor means the provider gave no result, so nothing is delivered.
            if (cursor == null) return;
            while (cursor.moveToNext()) {
                String number = cursor.getString(1);
                if (number == null) continue;
                // Spaces, parentheses and hyphens are stripped, so "+1 (555) 010-2030" becomes
                // "+15550102030".
                listener.onContactLoaded(new Contact(cursor.getString(0), number.replaceAll("[\\s()-]", ""), null));
            }
        } catch (SecurityException e) {
            Log.w("-- address book not readable: ", e.getMessage());
        }
    }
}
