// Host stand-in: one page of a list, with what is needed to page through the rest.
package org.graylog2.database;

import com.google.common.collect.ForwardingList;

import java.util.List;

public class PaginatedList<E> extends ForwardingList<E> {
    private final List<E> delegate;
    private final PaginationInfo paginationInfo;

    public PaginatedList(List<E> delegate, int total, int page, int perPage) {
        this.delegate = delegate;
        this.paginationInfo = new PaginationInfo(total, delegate.size(), page, perPage);
    }

    @Override
    protected List<E> delegate() {
        return delegate;
    }

    public PaginationInfo pagination() {
        return paginationInfo;
    }

    public record PaginationInfo(int total, int count, int page, int perPage) {
    }
}
