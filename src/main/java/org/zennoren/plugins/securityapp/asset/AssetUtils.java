package org.zennoren.plugins.securityapp.asset;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

public final class AssetUtils {
    private AssetUtils() {
    }

    /** The ids that are valid ObjectIds; the others are left out. */
    public static Set<ObjectId> parseValidAssetIds(Collection<String> ids) {
        return ids.stream().filter(ObjectId::isValid).map(ObjectId::new).collect(Collectors.toSet());
    }
}
