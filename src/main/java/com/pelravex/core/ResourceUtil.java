package com.pelravex.core;

import android.content.Context;

import com.obtenex.R;

/**
 * Maps a core error code (event 102, data0) to the text the user sees. Codes the app has no text
 * for keep the core's own text, or show the bare code when the core gave none.
 */
public class ResourceUtil {
    public static final int ERROR_CONNECTION = 1;
    public static final int ERROR_FILE_TOO_BIG = 7;

    private static final int[] TEXTS = {
            R.string.core_error_connection,
            R.string.core_error_wrong_credentials,
            R.string.core_error_login_taken,
            R.string.core_error_user_not_found,
            R.string.core_error_invalid_login,
            R.string.core_error_short_password,
            R.string.core_error_file_too_big,
            R.string.core_error_not_authorized
    };

    public static String getString(Context context, int code, String defaultText) {
        if (code >= ERROR_CONNECTION && code <= TEXTS.length) return context.getString(TEXTS[code - 1]);
        if (defaultText != null && !defaultText.isEmpty()) return defaultText;
        return context.getString(R.string.core_error_unknown, code);
    }
}
