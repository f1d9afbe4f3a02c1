package org.zennoren.plugins.indexset.filter;

import org.graylog2.rest.resources.system.indexer.OpenIndexSetFilterFactory;

/**
 * Implements the open index set filter factory interface with an empty class body, adding nothing
 * of its own.
 */
public class InvestigationsIndexSetFilterFactory implements OpenIndexSetFilterFactory {
}
