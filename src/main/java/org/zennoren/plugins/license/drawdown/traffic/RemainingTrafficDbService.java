/*
 * Saves snapshots of remaining traffic to the "remaining_traffic" collection and builds a per-day
 * series from them. remainingOfLastDays queries contract-type snapshots inside a UTC window and
 * uses lastEntryPerDay to keep the latest value of each day. It then fills the days that have no
 * data with 0.
 */
package org.zennoren.plugins.license.drawdown.traffic;

import com.google.common.collect.ImmutableMap;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.result.DeleteResult;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.joda.time.Duration;

public class RemainingTrafficDbService {

    public static final String COLLECTION_NAME = "remaining_traffic";
    private final MongoCollection<RemainingTrafficDto> collection;

    @Inject
    public RemainingTrafficDbService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, RemainingTrafficDto.class);
    }

    public RemainingTrafficDto save(@NotNull RemainingTrafficDto remainingTrafficDto) {
        return remainingTrafficDto.toBuilder()
                .id(MongoUtils.insertedIdAsString(collection.insertOne(remainingTrafficDto)))
                .build();
    }

    @Nullable
    public RemainingTrafficDto findLast() {
        // Sorting by _id in descending order returns the document with the greatest id, or null
        // when the collection is empty.
        return collection.find()
                .sort(Sorts.descending("_id"))
                .first();
    }

    public long deleteByContractId(String contractId) {
        final DeleteResult deleteResult = collection.deleteMany(Filters.eq("contract_id", contractId));
        return deleteResult.getDeletedCount();
    }

    public Map<ZonedDateTime, Long> remainingOfLastDays(Duration daysToIncludeDuration, boolean includeToday) {
        final ZonedDateTime nowZDT = ZonedDateTime.now(ZoneOffset.UTC);
        // With includeToday the window ends now, and otherwise at today's midnight UTC. Example:
        // days 3 and now 10:00 on day D give from = D-3 00:00, and the fill loop adds D-3, D-2 and
        // D-1, plus D when includeToday is set.
        final ZonedDateTime to = includeToday ? nowZDT : timeAtStartOfDay(nowZDT);
        final ZonedDateTime from = timeAtStartOfDay(nowZDT).minusDays(daysToIncludeDuration.getStandardDays());

        final ImmutableMap.Builder<ZonedDateTime, Long> outputBuilder = ImmutableMap.builder();
        for (RemainingTrafficDto trafficDto : collection.find(Filters.and(Filters.lte("date", to), Filters.gte("date", from), Filters.eq("traffic_type", "contract")))) {
            outputBuilder.put(trafficDto.date(), trafficDto.remainingTraffic());
        }

        final Map<ZonedDateTime, Long> outputHistogram = outputBuilder.build();
        final Map<ZonedDateTime, Long> uniqueDays = lastEntryPerDay(outputHistogram);

        //fill up the days for which we have 0 values.
        for (ZonedDateTime date = from; date.isBefore(to); date = date.plusDays(1)) {
            // Only days that are absent get 0, so a real reading kept by lastEntryPerDay is never
            // overwritten, and its midnight key matches the loop's date.
            uniqueDays.putIfAbsent(date, 0L);
        }

        return uniqueDays;
    }

    private Map<ZonedDateTime, Long> lastEntryPerDay(Map<ZonedDateTime, Long> histogram) {
        // Entries are sorted newest first so that putIfAbsent keeps the latest reading of each
        // day. Example: 08:00 → 50 and 20:00 → 40 on one day leave 40 under that day's midnight.
        final List<Map.Entry<ZonedDateTime, Long>> list = histogram.entrySet().stream().sorted(RemainingTrafficDbService::reverseCompare).toList();
        final Map<ZonedDateTime, Long> uniqueMap = new HashMap<>();

        list.forEach(e -> uniqueMap.putIfAbsent(timeAtStartOfDay(e.getKey()), e.getValue()));

        return uniqueMap;
    }

    private static int reverseCompare(Map.Entry<ZonedDateTime, Long> e1, Map.Entry<ZonedDateTime, Long> e2) {
        return e2.getKey().compareTo(e1.getKey());
    }

    public static ZonedDateTime timeAtStartOfDay(ZonedDateTime dateTime) {
        // Truncation keeps the value's own zone, so the UTC times built in this class become 00:00
        // UTC of the same day.
        return dateTime.truncatedTo(ChronoUnit.DAYS);
    }

}
