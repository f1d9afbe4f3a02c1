package org.zennoren.plugins.report.render.pdf;

/**
 * A page of the front end that the browser opens and prints.
 */
public interface RemoteBrowserRendering {
    /**
     * The page's address, relative to the render URI.
     */
    String constructUrl();

    PrintOptions getPrintOptions();
}
