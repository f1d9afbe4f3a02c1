package org.zennoren.plugins.report.render;

/**
 * A report or widget could not be rendered into its file.
 */
public class RenderException extends Exception {
    public RenderException(String message, Throwable cause) {
        super(message, cause);
    }
}
