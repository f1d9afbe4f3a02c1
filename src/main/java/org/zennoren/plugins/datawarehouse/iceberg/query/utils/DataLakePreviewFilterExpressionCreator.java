/*
 * Builds Iceberg filter expressions and DataLakeFilter objects for data lake reads through
 * DataLakeFilterFactory. Single-message requests use the message timestamp as both time bounds,
 * plus an id filter. Query requests and explicit parameters use the given time range, field
 * filters, inclusion type and operator. The expression variants can add a search-after condition
 * for paging.
 */
package org.zennoren.plugins.datawarehouse.iceberg.query.utils;

import jakarta.inject.Singleton;

import java.time.Instant;
import java.util.Set;

import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.Expressions;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataLakeFilter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataLakeFilterFactory;
import org.zennoren.plugins.datawarehouse.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.DataLakeQueryRequest;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.SearchAfter;
import org.zennoren.plugins.datawarehouse.iceberg.query.request.SingleMessageQueryRequest;
import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

@Singleton
public class DataLakePreviewFilterExpressionCreator {
	/**
	 * Both bounds are the message timestamp; e.g. 5000 ms gives from = to = 5000 ms. The inclusion
	 * type is BOTH, and the message id is the only field filter.
	 */
	public Expression prepareExpression(final SingleMessageQueryRequest request) {
		return DataLakeFilterFactory
				.create(Instant.ofEpochMilli(request.timestamp().getMillis()),
						Instant.ofEpochMilli(request.timestamp().getMillis()), IcebergFilter.InclusionType.BOTH,
						Set.of(new RetrievalFilter("id", request.messageId())), RetrievalFilter.Operator.AND)
				.icebergFilter()
				.toExpression();
	}

	/**
	 * Builds the same filter as the single-message prepareExpression, but returns it unconverted.
	 */
	public DataLakeFilter prepareDataLakeFilter(final SingleMessageQueryRequest request) {
		return DataLakeFilterFactory
				.create(Instant.ofEpochMilli(request.timestamp().getMillis()),
						Instant.ofEpochMilli(request.timestamp().getMillis()), IcebergFilter.InclusionType.BOTH,
						Set.of(new RetrievalFilter("id", request.messageId())), RetrievalFilter.Operator.AND);
	}

	/**
	 * The bounds of the request's time range become Instants through their epoch milliseconds.
	 * Filters, inclusion type and operator pass through unchanged.
	 */
	public DataLakeFilter prepareDataLakeFilter(final DataLakeQueryRequest request) {
		return DataLakeFilterFactory.create(Instant.ofEpochMilli(request.timerange().getFrom().getMillis()),
				Instant.ofEpochMilli(request.timerange().getTo().getMillis()), request.inclusionType(),
				request.retrievalFieldFilters(), request.operator());
	}

	public Expression prepareExpression(final TimeRange timeRange, final Set<RetrievalFilter> retrievalFilters,
			final IcebergFilter.InclusionType inclusionType, final SearchAfter searchAfter,
			final RetrievalFilter.Operator operator) {
		final Expression dataLakeFilter = DataLakeFilterFactory
				.create(Instant.ofEpochMilli(timeRange.getFrom().getMillis()),
						Instant.ofEpochMilli(timeRange.getTo().getMillis()), inclusionType, retrievalFilters, operator)
				.icebergFilter()
				.toExpression();
		// A null searchAfter means no paging cursor, so the base filter is returned alone.
		if (searchAfter != null) {
			return Expressions.and(dataLakeFilter, prepareSearchAfterExpression(searchAfter));
		} else {
			return dataLakeFilter;
		}
	}

	public Expression prepareExpression(final DataLakeFilter dataLakeFilter, final SearchAfter searchAfter) {
		if (searchAfter != null) {
			return Expressions.and(dataLakeFilter.icebergFilter()
					.toExpression(), prepareSearchAfterExpression(searchAfter));
		} else {
			return dataLakeFilter.icebergFilter()
					.toExpression();
		}
	}

	/**
	 * Keeps rows strictly after the cursor in (timestamp, id) order. With cursor (1000, "b"), rows
	 * (1000, "c") and (1001, "a") match, while (1000, "b") and (1000, "a") do not, so the cursor
	 * row is not returned again.
	 */
	private Expression prepareSearchAfterExpression(final SearchAfter searchAfter) {
		return Expressions.or(
				Expressions.greaterThan("timestamp", searchAfter.timestamp()),
				Expressions.and(Expressions.equal("timestamp", searchAfter.timestamp()),
						Expressions.greaterThan("id", searchAfter.id())));
	}
}
