/*
 * Keeps a ranked list of named priorities in step with the priority numbers stored on assets.
 * Creating a priority places it at rank 1 and shifts every stored priority and every asset
 * priority up by one. Reordering rewrites only the changed priorities and moves the assets that
 * held each old number to its new one. Deleting resets the deleted priority's assets to 0 and
 * renumbers what remains through the same reordering path. Text must be unique, which is checked
 * by a lookup before each create or rename.
 */
package org.zennoren.plugins.securityapp.asset;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.securityapp.asset.model.DBPriorityService;
import org.zennoren.plugins.securityapp.common.model.Priority;
import org.zennoren.plugins.securityapp.common.rest.PrioritizeRequest;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.utilities.StringUtils;

public class PriorityService {
    private final DBPriorityService dbPriorityService;
    private final AssetService assetService;

    @Inject
    public PriorityService(DBPriorityService dbPriorityService, AssetService assetService) {
        this.dbPriorityService = dbPriorityService;
        this.assetService = assetService;
    }

    public PaginatedList<Priority> findPaginated(String query, int page, int perPage, SortOrder order, String sortByField, Predicate<Priority> filter) {
        return dbPriorityService.findPaginated(query, page, perPage, order.toBsonSort(sortByField), filter);
    }

    /**
     * Rejects duplicate text, then shifts existing priorities and asset priorities up before
     * saving. With ranks 1 and 2 present, they become 2 and 3 and the new text takes 1.
     */
    public Priority create(String value) {
        Optional<Priority> existingValue = dbPriorityService.getByText(value);
        if (existingValue.isPresent()) {
            throw new BadRequestException(StringUtils.f("Priority '%s' already exists", value));
        }
        dbPriorityService.incrementAll();
        assetService.incrementAllPriorities();
        return dbPriorityService.save(Priority.builder().priority(1).text(value).build());
    }

    /**
     * Throws NotFound for an unknown id. Renaming to the text the priority already has returns it
     * unchanged with no write; text held by another priority is rejected.
     */
    public Priority update(String id, String value) {
        Priority existingPriority = dbPriorityService.get(id).orElseThrow(
                () -> new NotFoundException("Unable to find priority to update")
        );
        Optional<Priority> priorityByText = dbPriorityService.getByText(value);
        if (priorityByText.isPresent()) {
            // Existing value found with same name
            // Allow renaming to original name, otherwise throw exception
            if (!id.equals(priorityByText.get().id())) {
                throw new BadRequestException(StringUtils.f("Priority '%s' already exists", value));
            }
            return existingPriority;
        } else {
            dbPriorityService.updateText(id, value);
            // The returned value is rebuilt locally with the new text rather than reread from the
            // database.
            return existingPriority.toBuilder().text(value).build();
        }
    }

    /**
     * The request must list every stored priority by id, otherwise it fails with BadRequest.
     * Changed entries are keyed by their old number and mapped to the requested priority.
     */
    public void updatePriorities(PrioritizeRequest request) {
        try (Stream<Priority> prioritiesStream = dbPriorityService.streamAllOrdered()) {
            List<Priority> existingPriorities = prioritiesStream.toList();
            if (existingPriorities.size() != request.priorities().size()) {
                throw new BadRequestException("");
            }
            // only update priorities which have different values
            Map<Integer, Priority> updatedPriorityValues = existingPriorities.stream()
                    .filter(existingPriority -> {
                        Priority matchedPriority = request.priorities().stream()
                                .filter(p -> Objects.equals(p.id(), existingPriority.id()))
                                .findFirst()
                                .orElseThrow(() -> new BadRequestException("Attempted to update invalid priority."));

                        return existingPriority.priority() != matchedPriority.priority();
                    })
                    .collect(Collectors.toMap(
                            Priority::priority,
                            existingPriority -> request.priorities().stream()
                                    .filter(p -> Objects.equals(p.id(), existingPriority.id()))
                                    .findFirst()
                                    .orElseThrow(() -> new BadRequestException("Attempted to update invalid priority."))
                    ));

            // All asset ids are gathered for every old number before any asset is written.
            // Swapping 2 and 3 this way moves the assets at 2 to 3 and those at 3 to 2. Updating
            // assets inside the loop would let the assets just moved to 3 be found again and sent
            // back to 2.
            Map<String, Integer> assetsToUpdate = new java.util.HashMap<>();
            for (Map.Entry<Integer, Priority> entry : updatedPriorityValues.entrySet()) {
                Integer oldValue = entry.getKey();
                Priority newPriority = entry.getValue();
                try (Stream<String> assetIds = assetService.streamIdsWithPriority(oldValue)) {
                    assetIds.forEach(id -> assetsToUpdate.put(id, newPriority.priority()));
                }
            }

            updatedPriorityValues.forEach((oldPriority, updatedPriority) ->
                    dbPriorityService.updatePriority(updatedPriority.id(), updatedPriority.priority())
            );

            assetsToUpdate.forEach(assetService::updatePriority);
        }
    }

    /**
     * Assets holding the deleted number drop to 0 before the record is removed. The remaining
     * priorities are renumbered by position: with three left, in streamAllOrdered order they get
     * 3, 2 and 1. updatePriorities then moves any assets whose number changed.
     */
    public void delete(String id) {
        Priority priority = dbPriorityService.get(id).orElseThrow(() -> new NotFoundException("Unable to find priority to delete"));
        try (Stream<String> assetsWithPriority = assetService.streamIdsWithPriority(priority.priority())) {
            assetsWithPriority.forEach(invId -> assetService.updatePriority(invId, 0));
        }
        dbPriorityService.delete(id);
        List<Priority> all = getAll();
        List<Priority> orderedPriorities = all.stream().map(p -> p.toBuilder().priority(all.size() - all.indexOf(p)).build()).toList();
        updatePriorities(new PrioritizeRequest(orderedPriorities));
    }

    /**
     * Materializes the list inside try-with-resources so the database stream is closed before
     * returning.
     */
    public List<Priority> getAll() {
        try (Stream<Priority> stream = dbPriorityService.streamAllOrdered()) {
            return stream.toList();
        }
    }
}
