package org.zennoren.plugins.securityapp.asset.scheduling;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;

/**
 * The scheduler job that syncs the assets of an asset source; registered as "asset-source-sync-v1", with no body in this build.
 */
public class AssetSourceSyncJob implements Job {
    public static final String TYPE_NAME = "asset-source-sync-v1";

    public interface Factory extends Job.Factory<AssetSourceSyncJob> {
        @Override
        AssetSourceSyncJob create(JobDefinitionDto jobDefinition);
    }

    @Inject
    public AssetSourceSyncJob(@Assisted JobDefinitionDto jobDefinition) {
    }

    public record Config() implements JobDefinitionConfig {
        @Override
        public String type() {
            return TYPE_NAME;
        }
    }
}
