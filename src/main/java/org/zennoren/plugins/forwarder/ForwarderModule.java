package org.zennoren.plugins.forwarder;

import java.util.Set;

import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.forwarder.migrations.V20200918000000_AddForwarderUser;
import org.zennoren.plugins.forwarder.permissions.ForwarderPermissions;
import org.zennoren.plugins.forwarder.rest.resources.ForwardersResource;

/**
 * Registers the forwarder REST resource, its permissions and the migration that adds the
 * forwarder user named by the forwarder_user setting.
 */
public class ForwarderModule extends PluginModule {
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Set.of(new ForwarderConfiguration());
    }

    @Override
    protected void configure() {
        addRestResource(ForwardersResource.class);
        addPermissions(ForwarderPermissions.class);
        addMigration(V20200918000000_AddForwarderUser.class);
    }
}
