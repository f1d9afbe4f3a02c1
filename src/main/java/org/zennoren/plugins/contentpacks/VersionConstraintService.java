package org.zennoren.plugins.contentpacks;

import java.util.Set;

import org.graylog2.contentpacks.model.constraints.Constraint;
import org.graylog2.contentpacks.model.constraints.GraylogVersionConstraint;
import org.graylog2.plugin.Version;

/**
 * The constraints that content pack entities of this server carry: the running server's version.
 */
public class VersionConstraintService {
    public Set<Constraint> findVersionConstraints(Class<?> entityClass) {
        return Set.of(GraylogVersionConstraint.of(Version.CURRENT_CLASSPATH));
    }
}
