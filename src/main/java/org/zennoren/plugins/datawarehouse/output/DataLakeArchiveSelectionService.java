/*
 * Answers which enabled data lake archiving configurations apply to a message's streams, using
 * cached state instead of a lookup per call. The cache is a snapshot of enabled configurations
 * plus two flags: backend enabled and archive license valid. The snapshot and the backend flag are
 * reloaded at construction and on every config update or delete event. A backend update event sets
 * the backend flag alone. The license flag is refreshed by a task scheduled every 10 minutes,
 * which is cancelled when the server lifecycle reaches HALTING. Queries return an empty set
 * whenever either flag is false.
 */
package org.zennoren.plugins.datawarehouse.output;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.zennoren.plugins.archive.license.ArchiveLicenseCheck;
import org.zennoren.plugins.datawarehouse.DataLakeArchivingConfigUpdateEvent;
import org.zennoren.plugins.datawarehouse.DataLakeBackendService;
import org.zennoren.plugins.datawarehouse.DataLakeConfigDeleteEvent;
import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendUpdateEvent;
import org.zennoren.plugins.datawarehouse.rest.DataLakeArchivingConfiguration;
import org.zennoren.plugins.datawarehouse.rest.DataLakeConfigurationService;
import org.graylog2.plugin.database.Persisted;
import org.graylog2.plugin.lifecycles.Lifecycle;
import org.graylog2.plugin.streams.Stream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DataLakeArchiveSelectionService {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeArchiveSelectionService.class);

    private final DataLakeConfigurationService dataLakeConfigurationService;
    private final DataLakeBackendService dataLakeBackendService;
    private final ArchiveLicenseCheck archiveLicenseCheck;
    /**
     * Null until the constructor's first refresh. The whole set is swapped on each refresh, so
     * readers see either the old set or the new one, never a mix.
     */
    private final AtomicReference<Set<DataLakeArchivingConfiguration>> archivingEnabled = new AtomicReference<>();
    /**
     * Written by both the config refresh and backend events; whichever write comes last wins.
     */
    private final AtomicBoolean dataLakeBackendReady = new AtomicBoolean(false);
    private final ScheduledFuture<?> archiveLicenseCheckFuture;
    /**
     * Starts false and stays false until the first scheduled check completes on the executor
     * thread. Calls made before then get an empty set.
     */
    private volatile boolean archivingLicenseIsValid;

    @Inject
    public DataLakeArchiveSelectionService(DataLakeConfigurationService dataLakeConfigurationService,
                                           EventBus serverEventBus,
                                           DataLakeBackendService dataLakeBackendService,
                                           ArchiveLicenseCheck archiveLicenseCheck,
                                           @Named("daemonScheduler") ScheduledExecutorService scheduledExecutorService) {
        this.dataLakeConfigurationService = dataLakeConfigurationService;
        this.dataLakeBackendService = dataLakeBackendService;
        this.archiveLicenseCheck = archiveLicenseCheck;
        // Zero initial delay: the first check runs at once, then every 10 minutes. The future is
        // kept so shutdown can cancel it.
        this.archiveLicenseCheckFuture = scheduledExecutorService.scheduleAtFixedRate(this::setArchiveLicenseValid, 0, 10, TimeUnit.MINUTES);
        // Loads the initial state before event registration, because events posted before
        // registering are never delivered here.
        updateEnabledConfigSet();
        serverEventBus.register(this);
    }

    public Set<DataLakeArchivingConfiguration> getEligibleArchiveConfigs(Collection<Stream> messageStreams) {
        // Checked before any stream work. If either flag is false, no configuration applies.
        if (!archivingLicenseIsValid || !dataLakeBackendReady.get()) {
            return Set.of();
        }

        // Streams are matched by ID. For example, streams {a, b} and configurations for a and c
        // give only the configuration for a.
        final Set<String> messageStreamIds = messageStreams.stream()
                .map(Persisted::getId)
                .collect(Collectors.toSet());
        // Read once, so the filter works on a single snapshot even if a refresh swaps it
        // concurrently.
        final Set<DataLakeArchivingConfiguration> dataLakeArchivingConfigurations = archivingEnabled.get();

        return dataLakeArchivingConfigurations.stream()
                .filter(configuration -> messageStreamIds.contains(configuration.streamId()))
                .collect(Collectors.toSet());
    }

    @Subscribe
    public void handleConfigChange(DataLakeArchivingConfigUpdateEvent ignored) {
        updateEnabledConfigSet();
    }

    @Subscribe
    public void handleConfigDelete(DataLakeConfigDeleteEvent ignored) {
        updateEnabledConfigSet();
    }

    @Subscribe
    public void handleBackendChange(DataLakeBackendUpdateEvent event) {
        LOG.debug("Handling backend update: {}", event);
        // Takes the flag straight from the event without reloading configurations.
        dataLakeBackendReady.set(event.enabled());
    }

    private void updateEnabledConfigSet() {
        // Also re-reads the backend state, so any config event resynchronizes the flag with the
        // service.
        dataLakeBackendReady.set(dataLakeBackendService.isEnabled());
        archivingEnabled.set(dataLakeConfigurationService.getEnabledConfigurations());
    }

    private void setArchiveLicenseValid() {
        // If isValid() throws, the scheduled executor suppresses later runs and the flag keeps its
        // last value.
        archivingLicenseIsValid = archiveLicenseCheck.isValid();
    }

    @Subscribe
    private void handleServerShutdown(Lifecycle lifecycle) {
        // Other lifecycle values are ignored. cancel(true) also interrupts a check that is running
        // at that moment.
        if (Lifecycle.HALTING == lifecycle) {
            archiveLicenseCheckFuture.cancel(true);
        }
    }
}
