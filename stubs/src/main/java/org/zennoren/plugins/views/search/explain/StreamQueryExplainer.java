// Host stand-in: explains to the user how a search over streams is run (the stand-in offers no explanations).
package org.zennoren.plugins.views.search.explain;

public interface StreamQueryExplainer {
}
