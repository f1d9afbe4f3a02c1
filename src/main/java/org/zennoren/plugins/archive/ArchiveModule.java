/*
 * Wires the archive plug-in into the host's injector. getConfigBeans hands the host two settings
 * beans; configure registers REST resources, assisted-inject factories, the Jackson subtypes of
 * backend settings, a set of settings validators and the restore job with the scheduler.
 */
package org.zennoren.plugins.archive;

import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;

import java.util.Set;

import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.archive.backends.OutputTemplate;
import org.zennoren.plugins.archive.backends.fs.FSBackend;
import org.zennoren.plugins.archive.backends.fs.FSBackendSettingsDTO;
import org.zennoren.plugins.archive.backends.gcs.ArchiveGcsConfiguration;
import org.zennoren.plugins.archive.backends.gcs.GcsBackendSettingsDTOV1;
import org.zennoren.plugins.archive.backends.gcs.GcsBackendSettingsValidator;
import org.zennoren.plugins.archive.rest.ArchiveRestoreJob;
import org.zennoren.plugins.archive.rest.ArchivesResource;
import org.zennoren.plugins.archive.rest.ClusterArchivesResource;
import org.zennoren.plugins.archive.validation.BackendSettingsValidator;

/**
 * Registers the cluster archive resource and this node's archive resource that answers it, the
 * archive and GCS settings, the file-system backend and output template factories, the backend
 * settings types and their validators, and the restore job.
 */
public class ArchiveModule extends PluginModule {
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // New bean instances on each call, holding their field defaults, for example
        // archive_scroll_batch_size 500, until set from configuration.
        return Set.of(new ArchivePluginConfiguration(), new ArchiveGcsConfiguration());
    }

    @Override
    protected void configure() {
        addRestResource(ClusterArchivesResource.class);
        addRestResource(ArchivesResource.class);

        // Guice generates each factory's implementation; OutputTemplate.Factory.create passes its
        // job id and time to the @Assisted constructor parameters.
        install(new FactoryModuleBuilder().build(FSBackend.Factory.class));
        install(new FactoryModuleBuilder().build(OutputTemplate.Factory.class));

        // Registering each settings subtype under its TYPE_NAME lets Jackson choose the class from
        // the "type" property; a backend type left out here cannot be read back.
        registerJacksonSubtype(FSBackendSettingsDTO.class, FSBackendSettingsDTO.TYPE_NAME);
        registerJacksonSubtype(GcsBackendSettingsDTOV1.class, GcsBackendSettingsDTOV1.TYPE_NAME);
        // Only the GCS validator joins this set; the file-system settings get none here.
        Multibinder.newSetBinder(binder(), BackendSettingsValidator.class).addBinding().to(GcsBackendSettingsValidator.class);

        // The scheduler gets the job type name together with the job class, its factory and its
        // config and data types.
        addSchedulerJob(ArchiveRestoreJob.TYPE_NAME, ArchiveRestoreJob.class, ArchiveRestoreJob.Factory.class,
                ArchiveRestoreJob.Config.class, ArchiveRestoreJob.Data.class);
    }
}
