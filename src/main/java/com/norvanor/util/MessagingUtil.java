package com.norvanor.util;

import android.content.Context;
import android.util.Log;

/**
 * Utility class for logging error messages.
 * 
 */
public class MessagingUtil {
    /**
     * Logs the given message as an error.
     * 
     * @param value
     *            the error message. Cannot be null.
     */
    static public void error(final Context context, final String value) {
        // Only the message is checked; a null message fails before logging.
        if (value == null) {
            throw new IllegalArgumentException("This method does not accept null parameters");
        }

        Log.e(MessagingUtil.class.getSimpleName(), value);
    }
}
