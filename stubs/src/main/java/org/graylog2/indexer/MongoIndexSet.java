// Host stand-in: an index set on the search cluster stand-in, its indices named <prefix>_<number>.
package org.graylog2.indexer;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indices.IndicesAdapter;
import org.graylog2.storage.providers.ElasticsearchVersionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * setUp and cycle first ask the set's template provider (by the config's template type) for the template and
 * store it; a new index takes its mappings from the stored template.
 */
public class MongoIndexSet implements IndexSet {
    private static final Logger LOG = LoggerFactory.getLogger(MongoIndexSet.class);

    private final IndexSetConfig config;
    private final Factory factory;

    private MongoIndexSet(IndexSetConfig config, Factory factory) {
        this.config = config;
        this.factory = factory;
    }

    @Override
    public String getIndexPrefix() {
        return config.indexPrefix();
    }

    @Override
    public IndexSetConfig getConfig() {
        return config;
    }

    /** Stores the template and creates the first index unless the set has one. */
    @Override
    public void setUp() {
        updateTemplate();
        if (factory.indicesAdapter.indexNames(indexPattern()).isEmpty()) {
            createIndex(0);
        }
    }

    /** Stores the template and starts the next index, which becomes the write index. */
    @Override
    public void cycle() {
        updateTemplate();
        final int last = factory.indicesAdapter.indexNames(indexPattern()).stream()
                .map(name -> name.substring(config.indexPrefix().length() + 1))
                .filter(number -> number.matches("\\d+"))
                .mapToInt(Integer::parseInt)
                .max().orElse(-1);
        // The new index counts as the write index only by being the highest number. No deflector
        // alias is moved to it, unlike the host's index set, which points its deflector alias at
        // the new index on each cycle.
        createIndex(last + 1);
    }

    private String indexPattern() {
        return config.indexPrefix() + "_*";
    }

    @SuppressWarnings("unchecked")
    private void createIndex(int number) {
        final Object mappings = factory.indicesAdapter.getIndexTemplate(config.indexTemplateName()).get("mappings");
        final String name = config.indexPrefix() + "_" + number;
        factory.indicesAdapter.create(name, mappings instanceof Map ? (Map<String, Object>) mappings : new LinkedHashMap<>());
        LOG.info("Created index <{}> of index set <{}>", name, config.title());
    }

    @SuppressWarnings("unchecked")
    private void updateTemplate() {
        final IndexTemplateProvider<?> provider = config.indexTemplateType().map(factory.templateProviders::get).orElse(null);
        if (provider == null) {
            return;
        }
        try {
            final Object template = provider.create(factory.versionProvider.get(), config);
            factory.indicesAdapter.ensureIndexTemplate(config.indexTemplateName(), indexPattern(),
                    factory.objectMapper.convertValue(template, Map.class));
        } catch (IgnoreIndexTemplate e) {
            LOG.info("Index set <{}> gets no <{}> template <{}>: {}", config.indexPrefix(),
                    e.getIndexTemplateType(), e.getIndexTemplateName(), e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "MongoIndexSet{" + config.id() + ", " + config.indexPrefix() + ", " + config.title() + "}";
    }

    public static class Factory {
        private final IndicesAdapter indicesAdapter;
        private final Map<String, IndexTemplateProvider> templateProviders;
        private final ElasticsearchVersionProvider versionProvider;
        private final ObjectMapper objectMapper;

        @Inject
        public Factory(IndicesAdapter indicesAdapter,
                       Map<String, IndexTemplateProvider> templateProviders,
                       ElasticsearchVersionProvider versionProvider,
                       ObjectMapper objectMapper) {
            this.indicesAdapter = indicesAdapter;
            this.templateProviders = templateProviders;
            this.versionProvider = versionProvider;
            this.objectMapper = objectMapper;
        }

        public MongoIndexSet create(IndexSetConfig config) {
            return new MongoIndexSet(config, this);
        }
    }
}
