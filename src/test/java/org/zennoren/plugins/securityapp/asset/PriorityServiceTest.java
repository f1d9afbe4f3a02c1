/*
 * Tests PriorityService against the test database: creating, renaming, reordering and deleting
 * priorities, and how the priority numbers stored on assets follow those changes. The asset
 * collections are emptied before each test. An asset refers to its priority by number, so every
 * renumbering has to be mirrored on the assets.
 */
package org.zennoren.plugins.securityapp.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.zennoren.plugins.securityapp.asset.AssetServiceTest.machine;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.securityapp.common.model.Priority;
import org.zennoren.plugins.securityapp.common.rest.PrioritizeRequest;

class PriorityServiceTest {
    private PriorityService priorities;
    private AssetService assets;

    @BeforeEach
    void setUp() {
        priorities = TestServer.injector().getInstance(PriorityService.class);
        assets = TestServer.injector().getInstance(AssetService.class);
        AssetServiceTest.clean();
    }

    /**
     * Maps each priority's text to its current number; Collectors.toMap throws if two priorities
     * share a text.
     */
    private Map<String, Integer> numbers() {
        return priorities.getAll().stream().collect(Collectors.toMap(Priority::text, Priority::priority));
    }

    private String assetWith(Priority priority) {
        return assets.createAsset(machine("m-" + priority.text(), List.of("m"), null, null).toBuilder().priority(priority.priority()).build()).id();
    }

    @Test
    void createsRenamesReordersAndDeletesPriorities() {
        // Each new priority takes number 1 and pushes the existing ones down. Low goes from 1 to 2
        // to 3, and High from 1 to 2. Assets created earlier move with their priority, so the Low
        // asset ends at 3 and the High asset at 2. A duplicate text is rejected.
        final Priority low = priorities.create("Low");
        final String lowAsset = assetWith(low);
        final Priority high = priorities.create("High");
        final String highAsset = assetWith(high);
        final Priority urgent = priorities.create("Urgent");
        assertEquals(Map.of("Low", 3, "High", 2, "Urgent", 1), numbers());
        assertEquals(3, assets.getAsset(lowAsset).priority());
        assertEquals(2, assets.getAsset(highAsset).priority());
        assertThrows(BadRequestException.class, () -> priorities.create("Low"));

        // Renaming a priority to its own current text succeeds repeatedly, while taking another
        // priority's text is rejected.
        assertEquals("Highest", priorities.update(high.id(), "Highest").text());
        assertEquals("Highest", priorities.update(high.id(), "Highest").text());
        assertThrows(BadRequestException.class, () -> priorities.update(high.id(), "Low"));
        assertThrows(NotFoundException.class, () -> priorities.update(new ObjectId().toHexString(), "Other"));

        // Relies on getAll returning Low, Highest and Urgent in that order, which here is
        // descending number.
        final Priority lowNow = priorities.getAll().get(0);
        final Priority highNow = priorities.getAll().get(1);
        final Priority urgentNow = priorities.getAll().get(2);
        // Swaps Highest and Urgent to 1 and 2, and the asset on Highest follows to 1.
        priorities.updatePriorities(new PrioritizeRequest(List.of(lowNow, highNow.toBuilder().priority(1).build(), urgentNow.toBuilder().priority(2).build())));
        assertEquals(Map.of("Low", 3, "Highest", 1, "Urgent", 2), numbers());
        assertEquals(1, assets.getAsset(highAsset).priority());
        // A reorder request must list every existing priority, so a partial list or an unknown id
        // is rejected.
        assertThrows(BadRequestException.class, () -> priorities.updatePriorities(new PrioritizeRequest(List.of(lowNow))));
        assertThrows(BadRequestException.class, () -> priorities.updatePriorities(new PrioritizeRequest(
                List.of(lowNow, highNow, urgentNow.toBuilder().id(new ObjectId().toHexString()).build()))));

        // Deleting Urgent, at 2, moves Low from 3 to 2 along with its asset. Deleting Highest, at
        // 1, clears the priority on its asset and moves Low to 1. Deleting Highest a second time
        // raises NotFoundException.
        priorities.delete(urgent.id());
        assertEquals(Map.of("Low", 2, "Highest", 1), numbers());
        assertEquals(2, assets.getAsset(lowAsset).priority());
        priorities.delete(high.id());
        assertNull(assets.getAsset(highAsset).priority());
        assertEquals(Map.of("Low", 1), numbers());
        assertEquals(1, assets.getAsset(lowAsset).priority());
        assertThrows(NotFoundException.class, () -> priorities.delete(high.id()));
    }
}
