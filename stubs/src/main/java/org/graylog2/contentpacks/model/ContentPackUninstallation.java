// Host stand-in: what uninstalling a content pack installation removed.
package org.graylog2.contentpacks.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.graylog2.contentpacks.model.entities.NativeEntityDescriptor;
import org.zennoren.security.GrantDTO;

/**
 * @param entities      the native entities deleted
 * @param entityObjects the deleted native entities, by the content pack entity id they were made from
 * @param entityGrants  the grants the deleted entities had, by the same id
 */
public record ContentPackUninstallation(Set<NativeEntityDescriptor> entities,
                                        Map<ModelId, Object> entityObjects,
                                        Map<ModelId, List<GrantDTO>> entityGrants) {
}
