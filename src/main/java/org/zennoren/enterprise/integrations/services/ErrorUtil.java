package org.zennoren.enterprise.integrations.services;

import java.io.IOException;

import okhttp3.ResponseBody;

public final class ErrorUtil {
    private ErrorUtil() {
    }

    /** The text of an error answer's body, or why it could not be read. */
    public static String getError(ResponseBody errorBody) {
        if (errorBody == null) {
            return "No error body";
        }
        try {
            return errorBody.string();
        } catch (IOException e) {
            return "Unable to read error body: " + e.getMessage();
        }
    }
}
