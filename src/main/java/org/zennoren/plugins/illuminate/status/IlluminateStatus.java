package org.zennoren.plugins.illuminate.status;

import java.util.List;

import org.joda.time.DateTime;

/**
 * The Illuminate installation as stored: the enabled, cached (latest) and previous bundle versions, the enabled
 * packs of the enabled bundle, and when this was read.
 */
public record IlluminateStatus(String activeVersion,
                               String cachedVersion,
                               String previousVersion,
                               List<String> enabledProcessingPacks,
                               List<String> enabledSpotlightPacks,
                               DateTime checkedAt) {
}
