// Host stand-in: makes the index template of an index set of one template type (bound by type name in a map).
package org.graylog2.indexer;

import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.storage.SearchVersion;

public interface IndexTemplateProvider<T> {
    /** The template for this search version and index set; IgnoreIndexTemplate when it has none. */
    T create(SearchVersion searchVersion, IndexSetConfig indexSetConfig) throws IgnoreIndexTemplate;
}
