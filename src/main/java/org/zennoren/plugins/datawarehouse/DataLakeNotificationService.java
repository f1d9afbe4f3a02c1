/*
 * Each public method stands for one fixed key and severity. It either publishes a generic
 * notification that carries a title and the caller's description, or marks that key as fixed. The
 * disk usage warning has no matching resolve method in this class.
 */
package org.zennoren.plugins.datawarehouse;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;

/**
 * Raises and resolves the Data Lake's system notifications: a runtime that failed to start, a
 * failed optimization, and a filesystem backend at its disk usage threshold. Each kind is one
 * keyed notification, published once until it is resolved.
 */
@Singleton
public class DataLakeNotificationService {
    /**
     * resolve matches a notification by the GENERIC type and one of these keys, so publish and
     * resolve must keep using the same type and key.
     */
    static final String KEY_RUNTIME_STARTUP_ERROR = "data-lake-runtime-startup-error";
    static final String KEY_OPTIMIZATION_WARNING = "data-lake-optimization-warning";
    static final String KEY_FS_BACKEND_USAGE_WARNING = "data-lake-fs-backend-usage-warning";

    private final NotificationService notificationService;

    @Inject
    public DataLakeNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    /**
     * Raised as urgent; resolveRuntimeStartupError clears it.
     */
    public void runtimeStartupError(String description) {
        publish(KEY_RUNTIME_STARTUP_ERROR, Notification.Severity.URGENT, "Data Lake failed to start", description);
    }

    public void resolveRuntimeStartupError() {
        resolve(KEY_RUNTIME_STARTUP_ERROR);
    }

    /**
     * Raised with normal severity, below the urgent level of the other two kinds.
     */
    public void optimizationWarning(String description) {
        publish(KEY_OPTIMIZATION_WARNING, Notification.Severity.NORMAL, "Data Lake optimization", description);
    }

    public void resolveOptimizationWarning() {
        resolve(KEY_OPTIMIZATION_WARNING);
    }

    /**
     * Urgent like the startup error, but this class offers no call that clears it.
     */
    public void fsBackendUsageThresholdWarning(String description) {
        publish(KEY_FS_BACKEND_USAGE_WARNING, Notification.Severity.URGENT, "Data Lake backend disk usage threshold reached", description);
    }

    /**
     * The notification is built with its type, key, severity and the title and description
     * details, and then goes to publishIfFirst.
     */
    private void publish(String key, Notification.Severity severity, String title, String description) {
        final Notification notification = notificationService.buildNow()
                .addType(Notification.Type.GENERIC)
                .addKey(key)
                .addSeverity(severity)
                .addDetail("title", title)
                .addDetail("description", description);
        notificationService.publishIfFirst(notification);
    }

    private void resolve(String key) {
        // Clears only the notification with the GENERIC type and this key, the same pair that
        // publish uses.
        notificationService.fixed(Notification.Type.GENERIC, key);
    }
}
