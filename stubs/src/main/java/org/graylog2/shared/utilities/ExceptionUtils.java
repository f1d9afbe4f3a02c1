// Host stand-in: helpers that turn an exception into a message.
package org.graylog2.shared.utilities;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /** The message of the exception's deepest cause. */
    public static String getRootCauseMessage(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getMessage();
    }

    /** The exception's message, followed by its root cause's message where it has another cause. */
    public static String formatMessageCause(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root == t ? t.getMessage() : StringUtils.f("%s (caused by: %s)", t.getMessage(), root.getMessage());
    }
}
