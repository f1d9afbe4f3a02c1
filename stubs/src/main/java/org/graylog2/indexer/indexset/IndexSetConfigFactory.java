// Host stand-in: starts the settings of a new index set from the host's defaults.
package org.graylog2.indexer.indexset;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

public class IndexSetConfigFactory {
    /** A builder for a regular set created now; the caller names it. */
    public IndexSetConfig.Builder createDefault() {
        return IndexSetConfig.builder()
                .isRegular(true)
                .creationDate(ZonedDateTime.now(ZoneOffset.UTC));
    }
}
