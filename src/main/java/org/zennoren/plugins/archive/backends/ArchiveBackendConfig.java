/*
 * One stored backend, mapped both by Jackson and by MongoJack; its id is the store's ObjectId held
 * as a string and may be null.
 */
package org.zennoren.plugins.archive.backends;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A stored archive backend: its title and description, and the settings of its type.
 */
public record ArchiveBackendConfig(@Id @ObjectId @Nullable @JsonProperty(FIELD_ID) String id,
                                   @JsonProperty(FIELD_TITLE) String title,
                                   @JsonProperty(FIELD_DESCRIPTION) String description,
                                   @JsonProperty(FIELD_SETTINGS) ArchiveBackendSettingsDTO settings) {
    /**
     * These constants name the JSON fields of the record components; renaming one changes the key
     * each value is read from and written to.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_SETTINGS = "settings";
}
