// Host stand-in: a saved view of the host's search UI; the plug-ins use its kinds.
package org.zennoren.plugins.views.search.views;

public class ViewDTO {
    public enum Type {
        SEARCH, DASHBOARD
    }
}
