// Host stand-in: resolves views that a plug-in serves under its own name.
package org.zennoren.plugins.views.search.views;

public interface ViewResolver {
}
