// Host stand-in: the Guice module base class of the plug-in API; each add* call feeds a binder that the host reads at start.
package org.graylog2.plugin;

import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.google.common.util.concurrent.Service;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.util.Set;

import org.graylog2.audit.AuditEventTypes;
import org.graylog2.contentpacks.facades.EntityFacade;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.messageprocessors.MessageProcessor;
import org.graylog2.plugin.periodical.Periodical;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.plugin.security.PluginPermissions;
import org.zennoren.events.notifications.EventNotification;
import org.zennoren.events.notifications.EventNotificationConfig;
import org.zennoren.events.processor.EventProcessor;
import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.events.processor.EventProcessorParameters;
import org.zennoren.grn.GRNDescriptorProvider;
import org.zennoren.grn.GRNType;
import org.zennoren.scheduler.Job;
import org.zennoren.security.authservice.AuthServiceBackend;
import org.zennoren.security.authservice.AuthServiceBackendConfig;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobTriggerData;

public abstract class PluginModule extends AbstractModule {
    public static final String NON_API_RESOURCES = "non_api_resources";
    public static final String FILTERED_MESSAGE_OUTPUTS = "filtered_message_outputs";
    public static final String PLUGIN_UI_SETTINGS_PROVIDERS = "plugin_ui_settings_providers";
    public static final String STREAM_DELETION_GUARDS = "stream_deletion_guards";

    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Set.of();
    }

    protected void addEntityScope(Class<? extends org.graylog2.database.entities.EntityScope> entityScopeClass) {
        Multibinder.newSetBinder(binder(), org.graylog2.database.entities.EntityScope.class).addBinding().to(entityScopeClass);
    }

    protected void addPeriodical(Class<? extends Periodical> periodicalClass) {
        Multibinder.newSetBinder(binder(), Periodical.class).addBinding().to(periodicalClass);
    }

    /** A message processor and its descriptor, each into the host's set of them. */
    protected void addMessageProcessor(Class<? extends MessageProcessor> processorClass,
                                       Class<? extends MessageProcessor.Descriptor> descriptorClass) {
        Multibinder.newSetBinder(binder(), MessageProcessor.class).addBinding().to(processorClass);
        Multibinder.newSetBinder(binder(), MessageProcessor.Descriptor.class).addBinding().to(descriptorClass);
    }

    protected void addMigration(Class<? extends Migration> migrationClass) {
        Multibinder.newSetBinder(binder(), Migration.class).addBinding().to(migrationClass);
    }

    protected void addPermissions(Class<? extends PluginPermissions> permissionsClass) {
        Multibinder.newSetBinder(binder(), PluginPermissions.class).addBinding().to(permissionsClass);
    }

    protected void addRestResource(Class<? extends PluginRestResource> restResourceClass) {
        Multibinder.newSetBinder(binder(), new TypeLiteral<Class<? extends PluginRestResource>>() {})
                .addBinding().toInstance(restResourceClass);
    }

    protected void addAuditEventTypes(Class<? extends AuditEventTypes> auditEventTypesClass) {
        Multibinder.newSetBinder(binder(), AuditEventTypes.class).addBinding().to(auditEventTypesClass);
    }

    protected void registerJacksonSubtype(Class<?> subtype, String name) {
        Multibinder.newSetBinder(binder(), NamedType.class).addBinding().toInstance(new NamedType(subtype, name));
    }

    /** A Jackson subtype under the name of its own @JsonTypeName. */
    protected void registerJacksonSubtype(Class<?> subtype) {
        Multibinder.newSetBinder(binder(), NamedType.class).addBinding().toInstance(new NamedType(subtype));
    }

    protected void addEntityFacade(ModelType modelType, Class<? extends EntityFacade<?>> facadeClass) {
        MapBinder.newMapBinder(binder(), ModelType.class, EntityFacade.class).addBinding(modelType).to(facadeClass);
    }

    protected Multibinder<Class<? extends DynamicFeature>> jerseyDynamicFeatureBinder() {
        return Multibinder.newSetBinder(binder(), new TypeLiteral<Class<? extends DynamicFeature>>() {});
    }

    /** The host's managed services: the start starts each of them and stops them at the end. */
    protected Multibinder<Service> serviceBinder() {
        return Multibinder.newSetBinder(binder(), Service.class);
    }

    /** A scheduler job type: its factory under the type name, and its config as the Jackson subtype of that name. */
    protected void addSchedulerJob(String type, Class<? extends Job> jobClass,
                                   Class<? extends Job.Factory<? extends Job>> factoryClass,
                                   Class<? extends JobDefinitionConfig> configClass) {
        install(new FactoryModuleBuilder().implement(Job.class, jobClass).build(factoryClass));
        MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), new TypeLiteral<Job.Factory<? extends Job>>() {})
                .addBinding(type).to(factoryClass);
        registerJacksonSubtype(configClass, type);
    }

    /** A scheduler job type whose triggers carry data: the data class is the Jackson subtype of the same name too. */
    protected void addSchedulerJob(String type, Class<? extends Job> jobClass,
                                   Class<? extends Job.Factory<? extends Job>> factoryClass,
                                   Class<? extends JobDefinitionConfig> configClass,
                                   Class<? extends JobTriggerData> dataClass) {
        addSchedulerJob(type, jobClass, factoryClass, configClass);
        registerJacksonSubtype(dataClass, type);
    }

    /** A message output under its name, made by the injector when the start asks for the outputs. */
    protected void addFilteredMessageOutput(String name, Class<?> outputClass) {
        MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), TypeLiteral.get(Object.class), Names.named(FILTERED_MESSAGE_OUTPUTS))
                .addBinding(name).to(outputClass);
    }

    /** A provider of a plug-in's settings for the web interface, under its key. */
    protected void addPluginUISettingsProvider(String key, Class<?> providerClass) {
        MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), TypeLiteral.get(Object.class), Names.named(PLUGIN_UI_SETTINGS_PROVIDERS))
                .addBinding(key).to(providerClass);
    }

    /** A guard that the host asks before it deletes a stream. */
    protected void addStreamDeletionGuard(Class<?> guardClass) {
        Multibinder.newSetBinder(binder(), TypeLiteral.get(Object.class), Names.named(STREAM_DELETION_GUARDS)).addBinding().to(guardClass);
    }

    /** An initializer is a managed service, one instance, that the start starts. */
    protected void addInitializer(Class<? extends Service> initializerClass) {
        serviceBinder().addBinding().to(initializerClass).in(Scopes.SINGLETON);
    }

    protected void addJerseyExceptionMapper(Class<? extends ExceptionMapper<?>> mapperClass) {
        Multibinder.newSetBinder(binder(), new TypeLiteral<Class<? extends ExceptionMapper<?>>>() {}).addBinding().toInstance(mapperClass);
    }

    /** A notification type: its handler's factory under the type name, and its config as the Jackson subtype of that name. */
    protected void addNotificationType(String name, Class<? extends EventNotificationConfig> configClass,
                                       Class<? extends EventNotification> handlerClass,
                                       Class<? extends EventNotification.Factory> factoryClass) {
        install(new FactoryModuleBuilder().implement(EventNotification.class, handlerClass).build(factoryClass));
        MapBinder.newMapBinder(binder(), String.class, EventNotification.Factory.class).addBinding(name).to(factoryClass);
        registerJacksonSubtype(configClass, name);
    }

    /** A resource that the host serves outside the API path, under its @NonApiResource prefix, made per request. */
    protected void addNonApiResource(Class<?> resourceClass) {
        Multibinder.newSetBinder(binder(), new TypeLiteral<Class<?>>() {}, Names.named(NON_API_RESOURCES)).addBinding().toInstance(resourceClass);
    }

    /** An authentication service backend: its factory under the config type, and its config as that Jackson subtype. */
    protected void addAuthServiceBackend(String type, Class<? extends AuthServiceBackend> backendClass,
                                         Class<? extends AuthServiceBackend.Factory<? extends AuthServiceBackend>> factoryClass,
                                         Class<? extends AuthServiceBackendConfig> configClass) {
        install(new FactoryModuleBuilder().implement(AuthServiceBackend.class, backendClass).build(factoryClass));
        MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), new TypeLiteral<AuthServiceBackend.Factory<? extends AuthServiceBackend>>() {})
                .addBinding(type).to(factoryClass);
        registerJacksonSubtype(configClass, type);
    }

    /** An event processor type: its factory under the name, and its config and parameters as Jackson subtypes of that name. */
    protected void addEventProcessor(String name, Class<? extends EventProcessor> processorClass,
                                     Class<? extends EventProcessor.Factory<? extends EventProcessor>> factoryClass,
                                     Class<? extends EventProcessorConfig> configClass,
                                     Class<? extends EventProcessorParameters> parametersClass) {
        install(new FactoryModuleBuilder().implement(EventProcessor.class, processorClass).build(factoryClass));
        MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), new TypeLiteral<EventProcessor.Factory<? extends EventProcessor>>() {})
                .addBinding(name).to(factoryClass);
        registerJacksonSubtype(configClass, name);
        registerJacksonSubtype(parametersClass, name);
    }

    /** A GRN type of the host's sharing, with the provider that describes its entities. */
    protected void addGRNType(GRNType type, Class<? extends GRNDescriptorProvider> descriptorProviderClass) {
        MapBinder.newMapBinder(binder(), TypeLiteral.get(GRNType.class), TypeLiteral.get(GRNDescriptorProvider.class))
                .addBinding(type).to(descriptorProviderClass);
    }
}
