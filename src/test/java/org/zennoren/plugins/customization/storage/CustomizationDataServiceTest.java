/*
 * Runs a customization record store through save, update, lookup by id and by type, single-of-type
 * replacement and deletion, against a freshly emptied collection.
 */
package org.zennoren.plugins.customization.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zennoren.plugins.TestServer.collection;

import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;

class CustomizationDataServiceTest {
    @Test
    void storesReadsAndDeletesRecords() throws Exception {
        collection(CustomizationDataService.COLLECTION_NAME).deleteMany(new Document());
        final CustomizationDataService service = TestServer.injector().getInstance(CustomizationDataService.class);

        final CustomizationDataRecord logo = service.save(CustomizationDataRecord.builder().type("logo").data(Map.of("url", "a.png")).build());
        assertEquals("a.png", service.getById(logo.id()).orElseThrow().data().get("url"));
        // Saving a record that keeps its id updates it in place instead of adding a second logo,
        // so two logos are counted below.
        service.save(logo.toBuilder().data(Map.of("url", "b.png")).build());
        final String fixedId = new ObjectId().toHexString();
        // A caller-chosen ObjectId hex string is kept as the record's id, so that record can be
        // deleted by the same id later.
        service.save(CustomizationDataRecord.builder().id(fixedId).type("logo").build());
        assertEquals(2, service.getAllByType("logo").size());
        assertEquals("b.png", service.getById(logo.id()).orElseThrow().data().get("url"));

        service.saveOnlyOfType(CustomizationDataRecord.builder().type("theme").data(Map.of("color", "red")).build());
        // saveOnlyOfType replaces any existing record of its type, so after red and then blue only
        // the blue theme remains.
        service.saveOnlyOfType(CustomizationDataRecord.builder().type("theme").data(Map.of("color", "blue")).build());
        assertEquals("blue", service.getAllByType("theme").get(0).data().get("color"));
        assertEquals(1, service.getAllByType("theme").size());

        // deleteOne returns the number of records removed: 1 the first time, 0 once the record is
        // gone.
        assertEquals(1, service.deleteOne(fixedId));
        assertEquals(0, service.deleteOne(fixedId));
        // Only the updated logo remains at this point, so deleting all logos removes one record.
        assertEquals(1, service.deleteAllByType("logo"));
        assertTrue(service.getAllByType("logo").isEmpty());
    }
}
