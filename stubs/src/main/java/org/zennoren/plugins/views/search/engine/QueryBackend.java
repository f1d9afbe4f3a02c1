// Host stand-in: a backend that runs the queries of one backend query type, registered by that type's name.
package org.zennoren.plugins.views.search.engine;

public interface QueryBackend {
}
