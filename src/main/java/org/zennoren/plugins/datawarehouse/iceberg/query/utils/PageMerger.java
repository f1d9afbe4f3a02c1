package org.zennoren.plugins.datawarehouse.iceberg.query.utils;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.zennoren.plugins.datawarehouse.iceberg.query.DataLakeRow;

/**
 * Merges the rows gathered so far with the rows of the next file into one sorted page.
 */
@Singleton
public class PageMerger {
    @Inject
    public PageMerger() {
    }

    /**
     * Returns the rows of both pages sorted by {@code comparator}, cut to the first {@code limit}.
     */
    public List<DataLakeRow> mergeSortAndLimitPages(final List<DataLakeRow> page,
                                                    final List<DataLakeRow> otherPage,
                                                    final Comparator<DataLakeRow> comparator,
                                                    final int limit) {
        return Stream.concat(page.stream(), otherPage.stream())
                .sorted(comparator)
                .limit(limit)
                .toList();
    }
}
