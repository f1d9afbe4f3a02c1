package org.zennoren.plugins.datawarehouse.iceberg;

import java.util.Map;

import org.zennoren.plugins.datawarehouse.backend.FSBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.backend.GCSBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.backend.S3BackendSettingsDTO;

/**
 * What the Iceberg catalog needs of the active backend: its id, its storage type, the location
 * tables live under and the Iceberg properties of its storage client.
 */
public record DataLakeIcebergSettings(String backendId,
                                      Type type,
                                      String location,
                                      Map<String, String> icebergProperties) {

    public DataLakeIcebergSettings {
        icebergProperties = Map.copyOf(icebergProperties);
    }

    public enum Type {
        FS,
        S3,
        GCS,
        UNKNOWN;

        /**
         * Maps a backend settings type name ("fs-1", "s3-1", "gcs-1") to its storage type; any
         * other name gives UNKNOWN.
         */
        public static Type fromBackendType(String backendType) {
            if (FSBackendSettingsDTO.TYPE_NAME.equals(backendType)) {
                return FS;
            }
            if (S3BackendSettingsDTO.TYPE_NAME.equals(backendType)) {
                return S3;
            }
            if (GCSBackendSettingsDTO.TYPE_NAME.equals(backendType)) {
                return GCS;
            }
            return UNKNOWN;
        }
    }
}
