/*
 * Keeps the Data Lake write path running on one dedicated thread, and rebuilds it when a backend
 * update event arrives or shutdown is requested. Each pass of the run loop reads the current
 * backend config and creates an Iceberg catalog. It then checks that each listed table loads, and
 * starts a journal reader that writes through an IcebergWriter, a catalog refresh service and a
 * backend monitor. The thread then blocks until it is interrupted by handleBackendChange or
 * triggerShutdown, tears everything down, and begins the next pass. Other threads read the current
 * catalog through activeCatalog(), which is backed by atomic references the loop fills and clears.
 */
package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.common.util.concurrent.Service;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.iceberg.exceptions.NotFoundException;
import org.zennoren.plugins.datawarehouse.archive.DataLakeReader;
import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendUpdateEvent;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendMonitorService;
import org.zennoren.plugins.datawarehouse.iceberg.DataLakeIcebergSettingsProvider;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalogFactory;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergTableProvider;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergWriter;
import org.zennoren.plugins.datawarehouse.output.DataLakeJournalReader;
import org.graylog2.cluster.leader.LeaderElectionService;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DataLakeRuntimeService extends AbstractExecutionThreadService {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeRuntimeService.class);

    private final DataLakeBackendService backendService;
    private final DataLakeService dataLakeService;
    private final DataLakeJournalReader.Factory journalReaderFactory;
    private final DataLakeIcebergSettingsProvider icebergSettingsProvider;
    private final DataLakeNotificationService notificationService;
    private final IcebergCatalogFactory icebergCatalogFactory;
    private final IcebergTableProvider icebergTableProvider;
    private final EventBus eventBus;
    private final LeaderElectionService leaderElectionService;

    private final DataLakeCatalogRefreshService.Factory refreshServiceFactory;

    private final DataLakeReader.Factory dataLakeReaderFactory;
    private final BackendMonitorService.Factory backendMonitorFactory;
    /**
     * Upper bound for each awaitTerminated call in stopService; derived from the injected
     * millisecond count.
     */
    private final Duration shutdownTimeout;
    /**
     * Runs the ServiceLoggingListener callbacks for this service and for every child service
     * started through startService.
     */
    private final ScheduledExecutorService executorService;

    private final ObjectMapper objectMapper;

    /**
     * Set in startUp, so it is the thread that later runs run() and shutDown(); triggerShutdown
     * and handleBackendChange interrupt it to end the current wait.
     */
    private Thread executionThread;

    /**
     * These references hold the parts of the current pass so teardown and activeCatalog() can
     * reach them; each is reset to null when its part is stopped.
     */
    private final AtomicReference<IcebergCatalog> icebergCatalogRef = new AtomicReference<>();
    private final AtomicReference<DataLakeJournalReader> journalReaderRef = new AtomicReference<>();
    private final AtomicReference<DataLakeCatalogRefreshService> refreshServiceRef = new AtomicReference<>();
    private final AtomicReference<BackendMonitorService> backendMonitorRef = new AtomicReference<>();

    @Inject
    public DataLakeRuntimeService(DataLakeBackendService backendService, DataLakeService dataLakeService,
                                  DataLakeJournalReader.Factory journalReaderFactory,
                                  DataLakeIcebergSettingsProvider icebergSettingsProvider,
                                  DataLakeNotificationService notificationService,
                                  IcebergCatalogFactory icebergCatalogFactory,
                                  IcebergTableProvider icebergTableProvider,
                                  EventBus eventBus,
                                  final LeaderElectionService leaderElectionService,
                                  DataLakeCatalogRefreshService.Factory refreshServiceFactory,
                                  DataLakeReader.Factory dataLakeReaderFactory,
                                  BackendMonitorService.Factory backendMonitorFactory,
                                  ObjectMapper objectMapper,
                                  @Named("shutdown_timeout") int shutdownTimeout,
                                  @Named("daemonScheduler") ScheduledExecutorService executorService) {
        this.backendService = backendService;
        this.dataLakeService = dataLakeService;
        this.journalReaderFactory = journalReaderFactory;
        this.icebergSettingsProvider = icebergSettingsProvider;
        this.notificationService = notificationService;
        this.icebergCatalogFactory = icebergCatalogFactory;
        this.icebergTableProvider = icebergTableProvider;
        this.eventBus = eventBus;
        this.leaderElectionService = leaderElectionService;
        this.refreshServiceFactory = refreshServiceFactory;
        this.dataLakeReaderFactory = dataLakeReaderFactory;
        this.backendMonitorFactory = backendMonitorFactory;
        this.objectMapper = objectMapper;
        // The injected value is read as milliseconds, so 30000 gives a 30 second stop wait.
        this.shutdownTimeout = Duration.ofMillis(shutdownTimeout);
        this.executorService = executorService;

        // Registered in the constructor so this service's own transitions are logged from the very
        // first start.
        addListener(new ServiceLoggingListener(this), executorService);
    }

    @Override
    protected void startUp() throws Exception {
        LOG.info("Starting runtime service");

        // Must be set before registering on the event bus, so an update event never finds this
        // field null.
        executionThread = Thread.currentThread();
        eventBus.register(this);
    }

    @Override
    protected void triggerShutdown() {
        LOG.info("Trigger shutdown for runtime service");
        // Only wakes the run loop; the loop then tears down the current pass and exits because
        // isRunning() is no longer true once a stop has been requested.
        executionThread.interrupt();
    }

    /**
     * @return returns the active catalog if available
     */
    public Optional<IcebergCatalog> activeCatalog() {
        // Empty while the backend is disabled, between teardown and the next start, or after a
        // start that failed.
        return Optional.ofNullable(icebergCatalogRef.get());
    }

    @Override
    protected void run() throws Exception {
        while (isRunning()) {
            final var dataLakeConfig = backendService.getConfig();
            // Held locally rather than read from icebergCatalogRef, because the shared reference
            // is only set on a fully successful start while the catalog must be closed in either
            // case.
            IcebergCatalog startedCatalog = null;

            // Only the leader node schedules automatic optimization, and it does so on every pass
            // with the freshly read config, even when the backend is disabled.
            if (leaderElectionService.isLeader()) {
                dataLakeService.scheduleAutomaticOptimize(dataLakeConfig);
            }

            if (backendService.isEnabled(dataLakeConfig)) {
                try {
                    LOG.info("Starting Iceberg catalog");
                    final IcebergCatalog icebergCatalog = icebergCatalogFactory.create(icebergSettingsProvider.get());
                    startedCatalog = icebergCatalog;

                    LOG.debug("Loading all existing table to check access");
                    // Loading each listed table up front makes storage or permission problems fail
                    // the start here (for example as NotFoundException) instead of later inside
                    // the writer.
                    icebergCatalog.listTables().forEach(name -> {
                        LOG.debug("Loading table: {}", name);
                        icebergCatalog.loadTable(name);
                    });

                    LOG.info("Starting journal reader");
                    // The writer takes its target file size from the same config snapshot as the
                    // reader, so both stay consistent until the next rebuild.
                    final DataLakeJournalReader journalReader = journalReaderFactory.create(new IcebergWriter(
                            icebergCatalog,
                            icebergTableProvider,
                            objectMapper, dataLakeConfig.icebergTargetFileSize()
                    ), dataLakeConfig);
                    // Published before start so teardown can stop the reader even if waiting for
                    // it to run throws.
                    journalReaderRef.set(journalReader);
                    startService(journalReader);

                    LOG.info("Starting Iceberg catalog refresh service");
                    final DataLakeCatalogRefreshService refreshService = refreshServiceFactory.create(
                            icebergCatalog, dataLakeReaderFactory.create(icebergCatalog)
                    );
                    refreshServiceRef.set(refreshService);
                    startService(refreshService);

                    // The monitor is created from the same config snapshot; its reference is only
                    // stored after the start steps complete.
                    final BackendMonitorService backendMonitor = backendMonitorFactory.create(dataLakeConfig);
                    backendMonitor.start();

                    // The catalog is published only after every start step succeeded, so after a
                    // failed start activeCatalog() stays empty; teardown still stops what started.
                    icebergCatalogRef.set(icebergCatalog);
                    backendMonitorRef.set(backendMonitor);
                    // Clears any startup error notification left by an earlier failed pass.
                    notificationService.resolveRuntimeStartupError();
                } catch (final NotFoundException e) {
                    LOG.error("Couldn't load Iceberg table from storage", e);
                    notificationService.runtimeStartupError(StringUtils.f("Couldn't load Iceberg table from storage: %s", e.getMessage()));
                } catch (final Exception e) {
                    LOG.error("Couldn't start Data Lake services", e);
                    notificationService.runtimeStartupError(StringUtils.f("An error occurred during startup: %s", e.getMessage()));
                }
            } else {
                LOG.info("No active Data Lake backend found");
            }

            try {
                LOG.info("Waiting for configuration event");
                // The latch is never counted down, so only an interrupt ends this wait; if the
                // interrupt flag is already set on entry, await throws at once and a change made
                // during startup is not lost.
                new CountDownLatch(1).await();
            } catch (InterruptedException ignored) {
            }

            // The setup/backend config might have changed, the configuration update subscriber will interrupt
            // this thread and all configurations/services will be recreated.

            TimeoutException stopTimeout = null;
            // A reader that is no longer running is skipped here; its reference stays until the
            // next pass overwrites it.
            if (journalReaderRef.get() != null && journalReaderRef.get().isRunning()) {
                LOG.info("Stopping journal reader");
                try {
                    // A stop timeout is held back instead of thrown, so the remaining services and
                    // the catalog are still closed before the failure surfaces.
                    stopService(journalReaderRef.get());
                } catch (TimeoutException e) {
                    stopTimeout = e;
                }
                journalReaderRef.set(null);
            } else {
                LOG.info("Journal reader not running");
            }

            // Stopped whenever present, even if it already failed, because stopService swallows
            // the failed-state exception.
            if (refreshServiceRef.get() != null) {
                LOG.info("Stopping refresh service");
                stopService(refreshServiceRef.get());
                refreshServiceRef.set(null);
            } else {
                LOG.info("Refresh service not running");
            }

            if (startedCatalog != null) {
                try {
                    LOG.info("Closing Iceberg catalog");
                    startedCatalog.close();
                } catch (Exception e) {
                    LOG.warn("Couldn't close Iceberg catalog", e);
                } finally {
                    // Cleared in finally so a catalog that failed to close is never exposed by
                    // activeCatalog().
                    icebergCatalogRef.set(null);
                }
            }

            // The monitor is not a Guava Service, so it is stopped directly instead of through
            // stopService.
            if (backendMonitorRef.get() != null) {
                backendMonitorRef.get().stop();
                backendMonitorRef.set(null);
            }

            // Rethrowing ends run() with an exception, which ends the loop and moves this service
            // into the failed state instead of starting another pass.
            if (stopTimeout != null) {
                throw stopTimeout;
            }
        }
    }

    @Subscribe
    public void handleBackendChange(DataLakeBackendUpdateEvent event) {
        LOG.info("Handling backend change: {}", event);
        // Ends the run loop's wait so the whole pipeline is rebuilt from the new config; the event
        // contents are only logged.
        executionThread.interrupt();
    }

    @Override
    protected void shutDown() throws Exception {
        LOG.info("Shutdown runtime service");
        // Unregistering here, on the execution thread after run() returns, stops later events from
        // interrupting a thread that has finished.
        eventBus.unregister(this);
    }

    private void startService(Service service) throws TimeoutException {
        // The listener is added before startAsync so the starting transition is logged as well.
        service.addListener(new ServiceLoggingListener(service), executorService);
        // Waits at most 5 seconds; a TimeoutException, or an IllegalStateException if the service
        // fails while starting, propagates to the startup catch in run().
        service.startAsync().awaitRunning(Duration.ofSeconds(5));
    }

    private void stopService(Service service) throws TimeoutException {
        try {
            // Waits up to shutdownTimeout; a TimeoutException still reaches the caller, while a
            // failed service ends the wait quietly so teardown can continue.
            service.stopAsync().awaitTerminated(shutdownTimeout);
        } catch (IllegalStateException ignored) {
            // Thrown when the service has failed
        }
    }


    /**
     * Logs lifecycle transitions under the service's simple class name; only failures are logged
     * at error level.
     */
    private static class ServiceLoggingListener extends Service.Listener {
        private final String serviceName;

        public ServiceLoggingListener(Service service) {
            // The name is captured once at construction, so callbacks need no reference to the
            // service itself.
            this.serviceName = Objects.requireNonNull(service).getClass().getSimpleName();
        }

        @Override
        public void starting() {
            LOG.debug("Service <{}> is starting", serviceName);
        }

        @Override
        public void running() {
            LOG.debug("Service <{}> is running", serviceName);
        }

        @Override
        public void stopping(@Nonnull Service.State from) {
            LOG.debug("Service <{}> is stopping from state <{}>", serviceName, from);
        }

        @Override
        public void terminated(@Nonnull Service.State from) {
            LOG.debug("Service <{}> is terminated from state <{}>", serviceName, from);
        }

        @Override
        public void failed(@Nonnull Service.State from, @Nonnull Throwable failure) {
            // The failure is passed as the last argument so SLF4J logs its stack trace along with
            // the message.
            LOG.error("Service <{}> has failed from state <{}>", serviceName, from, failure);
        }
    }
}
