package org.zennoren.plugins.illuminate.processing;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollections;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateCSVFileDataAdapter;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateOverrideProvider;

/**
 * Lists the installed Illuminate CSV file data adapters and keeps their override values through the
 * override provider.
 */
public class CSVFileDataAdapterOverrideService {

    private final MongoCollection<DataAdapterDto> dataAdapters;
    private final IlluminateOverrideProvider overrideProvider;

    @Inject
    public CSVFileDataAdapterOverrideService(MongoCollections mongoCollections,
                                             IlluminateOverrideProvider overrideProvider) {
        this.dataAdapters = mongoCollections.collection(DataAdapterDto.COLLECTION_NAME, DataAdapterDto.class);
        this.overrideProvider = overrideProvider;
    }

    /** Every stored data adapter of type "illuminate_csv". */
    public Set<DataAdapterDto> getInstalledDataAdapters() {
        return dataAdapters.find(isIlluminateCsv()).into(new LinkedHashSet<>());
    }

    /** Replaces the overrides of an installed Illuminate CSV data adapter; an unknown id is refused. */
    public void setOverridesForDataAdapter(String dataAdapterId, Map<String, String> overrides) {
        checkInstalled(dataAdapterId);
        overrideProvider.setOverrides(dataAdapterId, overrides == null ? Map.of() : overrides);
    }

    /** The overrides of an installed Illuminate CSV data adapter; an unknown id is refused. */
    public Map<String, String> getOverridesForAdapter(String dataAdapterId) {
        checkInstalled(dataAdapterId);
        return overrideProvider.getOverrides(dataAdapterId);
    }

    private void checkInstalled(String dataAdapterId) {
        if (dataAdapterId == null || !ObjectId.isValid(dataAdapterId)
                || dataAdapters.countDocuments(Filters.and(Filters.eq("_id", new ObjectId(dataAdapterId)), isIlluminateCsv())) == 0) {
            throw new IllegalArgumentException("No installed Illuminate CSV data adapter with id " + dataAdapterId);
        }
    }

    private static Bson isIlluminateCsv() {
        return Filters.eq("config.type", IlluminateCSVFileDataAdapter.NAME);
    }
}
