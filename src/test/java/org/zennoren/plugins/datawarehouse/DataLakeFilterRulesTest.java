/*
 * Tests how DataLakeFilterFactory splits retrieval filters into an Iceberg expression and
 * in-memory filters, by applying both to five fixed records placed around a one-hour window.
 * matching() builds the filter, keeps the records that the Iceberg Evaluator accepts, then applies
 * the in-memory filters joined by the filter's operator, and returns the ids it kept. The records
 * sit just before, exactly at, inside, exactly at and just after the bounds, so each inclusion
 * type shows which bounds it keeps. toPreviousHour is checked as well.
 */
package org.zennoren.plugins.datawarehouse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.InternalRecordWrapper;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.expressions.Evaluator;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.datawarehouse.archive.ArchiveUtils;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergTableProvider;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataLakeFilter;
import org.zennoren.plugins.datawarehouse.iceberg.filter.DataLakeFilterFactory;
import org.zennoren.plugins.datawarehouse.iceberg.filter.IcebergFilter.InclusionType;
import org.zennoren.plugins.datawarehouse.iceberg.filter.InMemoryFilter;
import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter;
import org.zennoren.plugins.datawarehouse.rest.RetrievalFilter.Operator;

/** The filter rules, applied to records as a table scan applies them: the Iceberg expression, then the in-memory filters. */
class DataLakeFilterRulesTest {
    static final Instant FROM = Instant.parse("2024-05-01T10:00:00Z"), TO = Instant.parse("2024-05-01T11:00:00Z");
    /**
     * at-to has null streams, so no stream filter can match it; after has s2 but lies outside the
     * range.
     */
    static final List<Record> RECORDS = List.of(
            record("before", FROM.minusMillis(1), "web", List.of("s1")),
            record("at-from", FROM, "web", List.of("s1", "s2")),
            record("inside", FROM.plusSeconds(60), "db", List.of("s2")),
            record("at-to", TO, "db", null),
            record("after", TO.plusMillis(1), "web", List.of("s2")));

    static Record record(String id, Instant timestamp, String source, List<String> streams) {
        final Record record = GenericRecord.create(IcebergTableProvider.SCHEMA);
        record.setField("id", id);
        // Timestamps are stored as UTC OffsetDateTime, the value type a generic record holds for
        // this column.
        record.setField("timestamp", timestamp.atOffset(ZoneOffset.UTC));
        record.setField("source", source);
        record.setField("streams", streams);
        return record;
    }

    static Set<String> matching(InclusionType inclusion, Operator operator, RetrievalFilter... filters) {
        final DataLakeFilter filter = DataLakeFilterFactory.create(FROM, TO, inclusion, Set.of(filters), operator);
        final Evaluator evaluator = new Evaluator(IcebergTableProvider.SCHEMA.asStruct(), filter.icebergFilter().toExpression());
        // InternalRecordWrapper turns the generic values, such as OffsetDateTime, into Iceberg's
        // internal form before the Evaluator compares them.
        final InternalRecordWrapper wrapper = new InternalRecordWrapper(IcebergTableProvider.SCHEMA.asStruct());
        final Set<InMemoryFilter> inMemory = filter.inMemoryFilters();
        return RECORDS.stream()
                .filter(r -> evaluator.eval(wrapper.wrap(r)))
                .filter(r -> inMemory.isEmpty() || (filter.operator() == Operator.AND
                        ? inMemory.stream().allMatch(f -> f.filter(r)) : inMemory.stream().anyMatch(f -> f.filter(r))))
                .map(r -> (String) r.getField("id"))
                .collect(Collectors.toSet());
    }

    @Test
    void inclusionTypesDecideWhichBoundsBelongToTheRange() {
        // BOTH keeps both bound records, FROM only the lower one, TO only the upper one and NONE
        // neither; a null inclusion and operator give the same result as BOTH here.
        assertEquals(Set.of("at-from", "inside", "at-to"), matching(InclusionType.BOTH, Operator.AND));
        assertEquals(Set.of("at-from", "inside"), matching(InclusionType.FROM, Operator.AND));
        assertEquals(Set.of("inside", "at-to"), matching(InclusionType.TO, Operator.AND));
        assertEquals(Set.of("inside"), matching(InclusionType.NONE, Operator.AND));
        assertEquals(Set.of("at-from", "inside", "at-to"), matching(null, null));
    }

    @Test
    void columnFiltersNarrowTheScanAndListFieldsAreFilteredInMemory() {
        // source is matched in the Iceberg expression, while streams is a list field filtered in
        // memory.
        final RetrievalFilter web = new RetrievalFilter("source", "web"), s2 = new RetrievalFilter("streams", "s2");
        assertEquals(Set.of("at-from"), matching(InclusionType.BOTH, Operator.AND, web));
        // s2 keeps at-from and inside; after also has s2 but is out of range, and at-to has null
        // streams.
        assertEquals(Set.of("at-from", "inside"), matching(InclusionType.BOTH, Operator.AND, s2));
        assertEquals(Set.of("at-from"), matching(InclusionType.BOTH, Operator.AND, web, s2));
        // OR with an in-memory filter: a row matching only the list field is kept too, never one out of range
        assertEquals(Set.of("at-from", "inside"), matching(InclusionType.BOTH, Operator.OR, web, s2));
        // web OR db covers every in-range record: at-from is web, and inside and at-to are db.
        assertEquals(Set.of("at-from", "inside", "at-to"), matching(InclusionType.BOTH, Operator.OR, web, new RetrievalFilter("source", "db")));
        // A record has one source, so AND of two different sources matches nothing.
        assertEquals(Set.of(), matching(InclusionType.BOTH, Operator.AND, web, new RetrievalFilter("source", "db")));
        // after matches its id filter but is out of range, so only inside remains.
        assertEquals(Set.of("inside"), matching(InclusionType.BOTH, Operator.OR, new RetrievalFilter("id", "inside"), new RetrievalFilter("id", "after")));

        final DataLakeFilter mixed = DataLakeFilterFactory.create(FROM, TO, InclusionType.BOTH, Set.of(web, s2), Operator.AND);
        // Only the list-field filter becomes an in-memory filter; the source filter goes into the
        // expression.
        assertEquals(Set.of(new InMemoryFilter.FieldValueFilter("streams", "s2")), mixed.inMemoryFilters());
        assertEquals(Set.of(), DataLakeFilterFactory.create(FROM, TO, InclusionType.BOTH, Set.of(web), Operator.OR).inMemoryFilters());
        // A field the factory does not map, here message, is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> DataLakeFilterFactory.create(FROM, TO, InclusionType.BOTH, Set.of(new RetrievalFilter("message", "x")), Operator.AND));
    }

    @Test
    void previousHourIsTheLastFullHour() {
        // The time is truncated to the start of its hour, and an exact hour stays unchanged.
        assertEquals(Instant.parse("2024-05-01T10:00:00Z"), ArchiveUtils.toPreviousHour(Instant.parse("2024-05-01T10:37:12.5Z")));
        assertEquals(Instant.parse("2024-05-01T10:00:00Z"), ArchiveUtils.toPreviousHour(Instant.parse("2024-05-01T10:00:00Z")));
    }
}
