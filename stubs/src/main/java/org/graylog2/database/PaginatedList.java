// Host stand-in: one page of a list, with what is needed to page through the rest.
package org.graylog2.database;

import com.google.common.collect.ForwardingList;

import java.util.List;
import java.util.Optional;

public class PaginatedList<E> extends ForwardingList<E> {
    private final List<E> delegate;
    private final PaginationInfo paginationInfo;
    private final Long grandTotal;

    public static <E> PaginatedList<E> emptyList(int page, int perPage) {
        return new PaginatedList<>(List.of(), 0, page, perPage);
    }

    public PaginatedList(List<E> delegate, int total, int page, int perPage) {
        this(delegate, total, page, perPage, null);
    }

    public PaginatedList(List<E> delegate, int total, int page, int perPage, Long grandTotal) {
        this.delegate = delegate;
        this.paginationInfo = new PaginationInfo(total, delegate.size(), page, perPage);
        this.grandTotal = grandTotal;
    }

    @Override
    public List<E> delegate() {
        return delegate;
    }

    public PaginationInfo pagination() {
        return paginationInfo;
    }

    /** Every entry before query and access filters, where the list counted it. */
    public Optional<Long> grandTotal() {
        return Optional.ofNullable(grandTotal);
    }

    public record PaginationInfo(int total, int count, int page, int perPage) {
    }
}
