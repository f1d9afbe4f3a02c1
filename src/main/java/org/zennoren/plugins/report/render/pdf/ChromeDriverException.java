package org.zennoren.plugins.report.render.pdf;

import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.report.render.RenderException;

/**
 * The browser did not render the page; the message ends with the browser's log lines when there
 * are any.
 */
public class ChromeDriverException extends RenderException {
    public ChromeDriverException(String message, Optional<List<String>> browserLogs, Throwable cause) {
        super(browserLogs.filter(logs -> !logs.isEmpty())
                .map(logs -> message + " Browser logs:\n" + String.join("\n", logs))
                .orElse(message), cause);
    }
}
