/*
 * Schedules periodic disk checks for the active data warehouse backend, but only when that backend
 * is a file-system one. start reads the active backend id from the config and looks the backend
 * up. For a file-system backend it registers a task on the shared daemon scheduler that calls
 * FSBackendMonitor; stop cancels that task. Other backend types, or no backend matching the id,
 * schedule nothing.
 */
package org.zennoren.plugins.datawarehouse.backendaccess;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.zennoren.plugins.datawarehouse.DataLakeBackendService;
import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendConfig;
import org.zennoren.plugins.datawarehouse.backend.DataLakeBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.backend.FSBackendSettingsDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to automatically monitor the active backend system.
 */
public class BackendMonitorService {
    private static final Logger LOG = LoggerFactory.getLogger(BackendMonitorService.class);
    private final DataWarehouseConfig dataWarehouseConfig;
    private final DataLakeBackendService backendService;
    private final FSBackendMonitor fsBackendMonitor;
    private final ScheduledExecutorService schedulerExecutorService;
    /**
     * Handle of the scheduled check. It stays null when start scheduled nothing, which is the case
     * stop guards against.
     */
    private ScheduledFuture<?> runningTask = null;

    @Inject
    public BackendMonitorService(@Assisted DataWarehouseConfig dataWarehouseConfig, DataLakeBackendService backendService, FSBackendMonitor fsBackendMonitor, @Named("daemonScheduler") ScheduledExecutorService schedulerExecutorService) {
        this.dataWarehouseConfig = dataWarehouseConfig;
        this.backendService = backendService;
        this.fsBackendMonitor = fsBackendMonitor;
        this.schedulerExecutorService = schedulerExecutorService;
    }

    public void start() {
        // Empty when no backend matches the configured id, in which case no check is ever
        // scheduled.
        Optional<DataLakeBackendConfig> activeBackend = backendService.getBackend(dataWarehouseConfig.activeBackend());
        activeBackend.ifPresent(backend -> {
            DataLakeBackendSettingsDTO settings = backend.settings();

            if(settings instanceof FSBackendSettingsDTO fsBackendSettings) {
                LOG.debug("Detected file system backend, scheduling backend check");
                // The first check runs at once, then every minute. checkBackendSystem logs an I/O
                // failure, as a run that throws would make the executor suppress all later runs.
                runningTask = schedulerExecutorService.scheduleAtFixedRate(
                        () -> fsBackendMonitor.checkBackendSystem(backend.title(), fsBackendSettings),
                        0, 1, TimeUnit.MINUTES);
            }
        });
    }

    /**
     * Cancels the task and interrupts a check that is running. The scheduler is shared, so it is
     * not shut down here.
     */
    public void stop() {
        if (runningTask != null) {
            runningTask.cancel(true);
        }
    }

    public interface Factory {
        BackendMonitorService create(DataWarehouseConfig dataWarehouseConfig);
    }
}
