// Host stand-in: a reason why a search cannot run.
package org.zennoren.plugins.views.search.errors;

public interface SearchError {
    String description();
}
