// Host stand-in: which authentication service backend is active, kept in the cluster config.
package org.zennoren.security.authservice;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;

import org.graylog2.plugin.cluster.ClusterConfigService;

public class GlobalAuthServiceConfig {
    private final ClusterConfigService clusterConfigService;
    private final DBAuthServiceBackendService dbService;
    private final Map<String, AuthServiceBackend.Factory<? extends AuthServiceBackend>> factories;

    public record Data(@JsonProperty("active_backend") String activeBackend) {
    }

    @Inject
    public GlobalAuthServiceConfig(ClusterConfigService clusterConfigService, DBAuthServiceBackendService dbService,
                                   Map<String, AuthServiceBackend.Factory<? extends AuthServiceBackend>> factories) {
        this.clusterConfigService = clusterConfigService;
        this.dbService = dbService;
        this.factories = factories;
    }

    public Optional<AuthServiceBackend> getActiveBackend() {
        return Optional.ofNullable(clusterConfigService.get(Data.class))
                .flatMap(data -> dbService.get(data.activeBackend()))
                .flatMap(backend -> Optional.ofNullable(factories.get(backend.config().type())).map(factory -> factory.create(backend)));
    }

    public void setActiveBackend(String backendId) {
        clusterConfigService.write(new Data(backendId));
    }
}
