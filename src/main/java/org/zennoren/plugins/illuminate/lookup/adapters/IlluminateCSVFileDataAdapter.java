package org.zennoren.plugins.illuminate.lookup.adapters;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;

/**
 * The "illuminate_csv" data adapter of a lookup table that a processing pack installs from a CSV file of its bundle.
 */
public class IlluminateCSVFileDataAdapter extends LookupDataAdapter {
    public static final String NAME = "illuminate_csv";

    @Inject
    public IlluminateCSVFileDataAdapter(@Assisted("dto") DataAdapterDto dto) {
        super(dto.id(), dto.name(), dto.config());
    }

    public interface Factory extends LookupDataAdapter.Factory2 {
    }

    /**
     * Where the adapter's data is: the CSV file (path below the pack's folder) of a processing pack in a bundle
     * version, and the columns holding keys and values.
     */
    public record Config(@JsonProperty("type") String type,
                         @JsonProperty("bundle_version") String bundleVersion,
                         @JsonProperty("pack_id") String packId,
                         @JsonProperty("file") String file,
                         @JsonProperty("key_column") String keyColumn,
                         @JsonProperty("value_column") String valueColumn) implements LookupDataAdapterConfiguration {
        public static Config create(String bundleVersion, String packId, String file, String keyColumn, String valueColumn) {
            return new Config(NAME, bundleVersion, packId, file, keyColumn, valueColumn);
        }
    }
}
