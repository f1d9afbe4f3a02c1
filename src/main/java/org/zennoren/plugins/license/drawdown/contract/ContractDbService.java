/*
 * Stores drawdown contracts in the MongoDB "contracts" collection and finds which contracts are in
 * force at a given instant. Deleting a contract also removes its remaining-traffic records through
 * RemainingTrafficDbService, so that cascade depends on calling delete here.
 */
package org.zennoren.plugins.license.drawdown.contract;

import com.google.common.base.Preconditions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.license.drawdown.traffic.RemainingTrafficDbService;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

public class ContractDbService {

    public static final String COLLECTION_NAME = "contracts";

    private final MongoCollection<ContractDto> collection;
    private final MongoUtils<ContractDto> mongoUtils;
    private final RemainingTrafficDbService remainingTrafficDbService;

    @Inject
    public ContractDbService(MongoCollections mongoCollections, RemainingTrafficDbService remainingTrafficDbService) {
        collection = mongoCollections.collection(COLLECTION_NAME, ContractDto.class);
        // Because of the unique index on token_subject, an insertOne with a subject that is
        // already stored fails with a duplicate-key error instead of adding a second contract.
        collection.createIndex(Indexes.ascending("token_subject"), new IndexOptions().unique(true));
        mongoUtils = mongoCollections.utils(collection);
        this.remainingTrafficDbService = remainingTrafficDbService;
    }

    public ContractDto save(@NotNull ContractDto contract) {
        // The object passed in keeps a null id; only the rebuilt copy returned here carries the id
        // MongoDB generated on insert.
        return contract.toBuilder().id(MongoUtils.insertedIdAsString(collection.insertOne(contract))).build();
    }

    public boolean update(@NotNull ContractDto contract) {
        Preconditions.checkNotNull(contract.id());
        // The boolean is the write acknowledgement, which is separate from whether a document with
        // this id was matched and replaced.
        return collection.replaceOne(MongoUtils.idEq(contract.id()), contract).wasAcknowledged();
    }

    public boolean contractWithTokenSubjectExists(String subject) {
        return collection.find(Filters.eq("token_subject", subject)).first() != null;
    }

    public Optional<ContractDto> get(String id) {
        return mongoUtils.getById(id);
    }

    public List<ContractDto> get() {
        return collection.find().into(new ArrayList<>());
    }

    public long delete(String id) {
        final long deletedCount = collection.deleteOne(MongoUtils.idEq(id)).getDeletedCount();
        // Remaining-traffic rows are removed only when a contract document was actually deleted,
        // so an unknown id leaves them untouched and returns 0.
        if(deletedCount > 0) {
            remainingTrafficDbService.deleteByContractId(id);
        }
        return deletedCount;
    }

    /**
     * Takes the first live contract in the order the collection returns them, and is empty when no
     * contract covers now.
     */
    public Optional<ContractDto> getActiveContract(ZonedDateTime now) {
        return getLiveContracts(now)
                .stream()
                .findFirst();
    }

    public Collection<ContractDto> getLiveContracts(ZonedDateTime now) {
        // Every contract is loaded and filtered in memory, and both bounds are strict, so a
        // contract whose start or end equals now is not live.
        return MongoUtils.stream(collection.find())
                .filter(c -> c.startDate().isBefore(now))
                .filter(c -> c.endDate().isAfter(now))
                .toList();
    }
}
