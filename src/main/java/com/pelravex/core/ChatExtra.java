package com.pelravex.core;

import java.util.HashMap;

/**
 * Named extra values of a chat message, e.g. "duration" of a voice message or "name" of a document.
 */
public class ChatExtra extends HashMap<String, String> {
}
