package org.zennoren.plugins.securityapp.asset.scheduling;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;

/**
 * The scheduler job that syncs a vulnerability scanner's results; registered as "vulnerability-scanner-sync-v1", with no body in this build.
 */
public class ScannerSyncJob implements Job {
    public static final String TYPE_NAME = "vulnerability-scanner-sync-v1";

    public interface Factory extends Job.Factory<ScannerSyncJob> {
        @Override
        ScannerSyncJob create(JobDefinitionDto jobDefinition);
    }

    @Inject
    public ScannerSyncJob(@Assisted JobDefinitionDto jobDefinition) {
    }

    public record Config() implements JobDefinitionConfig {
        @Override
        public String type() {
            return TYPE_NAME;
        }
    }
}
