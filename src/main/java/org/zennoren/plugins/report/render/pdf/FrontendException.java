package org.zennoren.plugins.report.render.pdf;

/**
 * The front end showed a render error; the message is the error text it showed.
 */
public class FrontendException extends RuntimeException {
    public FrontendException(String message) {
        super(message);
    }
}
