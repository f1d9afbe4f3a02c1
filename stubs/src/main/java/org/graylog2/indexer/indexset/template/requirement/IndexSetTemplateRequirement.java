// Host stand-in: a requirement that an index set template must meet before it can be used.
package org.graylog2.indexer.indexset.template.requirement;

public interface IndexSetTemplateRequirement {
}
