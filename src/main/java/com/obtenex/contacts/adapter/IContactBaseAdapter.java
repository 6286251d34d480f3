package com.obtenex.contacts.adapter;

/**
 * What a contact list adapter asks of its host.
 */
public interface IContactBaseAdapter {
    int getAvatarColorFilter(String login);
}
