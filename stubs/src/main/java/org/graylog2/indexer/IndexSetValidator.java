// Host stand-in: checks the settings of a new index set before it is saved.
package org.graylog2.indexer;

import jakarta.inject.Inject;

import java.util.Optional;

import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetService;

public class IndexSetValidator {
    private final IndexSetService indexSetService;

    @Inject
    public IndexSetValidator(IndexSetService indexSetService) {
        this.indexSetService = indexSetService;
    }

    /** The first problem found: a prefix that is not a valid index name, or that overlaps another set's prefix. */
    public Optional<Violation> validate(IndexSetConfig config) {
        final String prefix = config.indexPrefix();
        if (prefix == null || !prefix.matches("[a-z0-9][a-z0-9_+-]*")) {
            return Optional.of(new Violation("Index prefix <" + prefix + "> must start with a lower-case letter or digit and hold only lower-case letters, digits, '_', '-' and '+'"));
        }
        return indexSetService.findAll().stream()
                .filter(other -> config.id() == null || !config.id().equals(other.id()))
                .filter(other -> other.indexPrefix().startsWith(prefix) || prefix.startsWith(other.indexPrefix()))
                .findFirst()
                .map(other -> new Violation("Index prefix <" + prefix + "> would conflict with the prefix <" + other.indexPrefix() + "> of index set <" + other.title() + ">"));
    }

    public record Violation(String message) {
    }
}
