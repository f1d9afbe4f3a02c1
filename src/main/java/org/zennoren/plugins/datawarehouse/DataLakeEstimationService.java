package org.zennoren.plugins.datawarehouse;

import java.util.Set;

import org.zennoren.plugins.datawarehouse.archive.SizeEstimatesOverview;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataLakeFilter;

/**
 * Estimates how much data a retrieval of the given streams and filter would bring back. Reading
 * the table statistics for it comes with the Iceberg data path, which is not in this build.
 */
public class DataLakeEstimationService {

    /**
     * An empty set of streams has nothing to estimate and gives an empty overview; any stream
     * needs the Iceberg data path.
     */
    public SizeEstimatesOverview estimateSize(Set<String> streamIds, DataLakeFilter dataLakeFilter) {
        if (streamIds.isEmpty()) {
            return SizeEstimatesOverview.empty();
        }
        throw new UnsupportedOperationException("Data lake size estimates are not in this build");
    }
}
