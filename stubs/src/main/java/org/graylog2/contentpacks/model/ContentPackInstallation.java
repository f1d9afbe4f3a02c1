// Host stand-in: the record of one installed content pack revision, a document of "content_packs_installations".
package org.graylog2.contentpacks.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;
import java.util.Set;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.NativeEntityDescriptor;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/** @param entities the native entities the installation made, each with the content pack entity it came from */
public record ContentPackInstallation(@Id @ObjectId @Nullable @JsonProperty("id") String id,
                                      @JsonProperty("content_pack_id") ModelId contentPackId,
                                      @JsonProperty("content_pack_revision") int contentPackRevision,
                                      @JsonProperty("entities") Set<NativeEntityDescriptor> entities,
                                      @JsonProperty("comment") String comment,
                                      @JsonProperty("created_at") ZonedDateTime createdAt,
                                      @JsonProperty("created_by") String createdBy) {
}
