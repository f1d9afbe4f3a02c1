// Host stand-in: the one short program that does the host server's part for the plug-ins.
package org.graylog2.standin;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.github.joschi.jadconfig.JadConfig;
import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.repositories.PropertiesRepository;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;
import com.google.inject.name.Names;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.mail.Session;

import okhttp3.OkHttpClient;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.mgt.DefaultSubjectDAO;
import org.apache.shiro.session.mgt.DefaultSessionManager;
import org.bson.Document;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpContainer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.spi.Container;
import org.glassfish.jersey.server.spi.ContainerLifecycleListener;
import org.graylog2.Configuration;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.cluster.lock.RefreshingLockService;
import org.graylog2.cluster.nodes.NodeService;
import org.graylog2.cluster.nodes.ServerNodeDto;
import org.graylog2.cluster.nodes.ServerNodeService;
import org.graylog2.database.MongoConnection;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.lifecycles.Lifecycle;
import org.graylog2.plugin.periodical.Periodical;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.security.AccessTokenService;
import org.graylog2.security.MongoDBSessionService;
import org.graylog2.shared.rest.NonApiResource;
import org.graylog2.shared.users.UserService;
import org.graylog2.streams.StreamService;
import org.graylog2.utilities.IpSubnet;
import org.jvnet.hk2.guice.bridge.api.GuiceBridge;
import org.jvnet.hk2.guice.bridge.api.GuiceIntoHK2Bridge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.plugins.views.search.engine.QueryBackend;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobSchedulerService;
import org.zennoren.security.UserContext;
import org.zennoren.security.authservice.AuthServiceBackend;

import standin.anomaly.AnomalyDetectionStandIn;
import standin.gcs.GcsStandIn;
import standin.illuminatehub.IlluminateHubStandIn;
import standin.saml.SamlIdpStandIn;

public final class HostServer {
    private static final Logger LOG = LoggerFactory.getLogger(HostServer.class);

    private final Injector injector;
    private final URI uri;
    private final List<AutoCloseable> closeables;

    private HostServer(Injector injector, URI uri, List<AutoCloseable> closeables) {
        this.injector = injector;
        this.uri = uri;
        this.closeables = closeables;
    }

    public static void main(String[] args) throws Exception {
        final HostServer server = start(new File(args.length > 0 ? args[0] : "server.conf"));
        LOG.info("Serving the plug-ins' REST API at {}", server.uri());
        Thread.currentThread().join();
    }

    public Injector injector() {
        return injector;
    }

    public URI uri() {
        return uri;
    }

    public void stop() throws Exception {
        for (AutoCloseable closeable : closeables) {
            closeable.close();
        }
    }

    @SuppressWarnings("unchecked")
    public static HostServer start(File settingsFile) throws Exception {
        final HostConfiguration configuration = new HostConfiguration();
        final Configuration serverConfiguration = new Configuration();
        new JadConfig(new PropertiesRepository(settingsFile), configuration, serverConfiguration).process();
        final Injector bootstrap = Guice.createInjector(binder -> {
            binder.bind(HostConfiguration.class).toInstance(configuration);
            binder.bind(Configuration.class).toInstance(serverConfiguration);
            binder.bind(FeatureFlags.class).in(Singleton.class);
            bindParameters(binder, List.of(configuration, serverConfiguration));
        });
        final FeatureFlags featureFlags = bootstrap.getInstance(FeatureFlags.class);
        final List<PluginModule> modules = new ArrayList<>();
        for (Plugin plugin : ServiceLoader.load(Plugin.class)) {
            plugin.modules().forEach(moduleClass -> modules.add(bootstrap.getInstance(moduleClass)));
            modules.addAll(plugin.modules(serverConfiguration, featureFlags));
        }
        final List<Object> beans = new ArrayList<>(List.of(configuration, serverConfiguration));
        modules.forEach(module -> beans.addAll(module.getConfigBeans()));
        new JadConfig(new PropertiesRepository(settingsFile), beans.subList(2, beans.size()).toArray()).process();
        final NodeId nodeId = new NodeId(readOrCreateNodeId(serverConfiguration.getNodeIdFile()));

        final List<AutoCloseable> closeables = new ArrayList<>();
        String mongodbUri = configuration.getMongodbUri();
        // A blank MongoDB URI starts an in-memory MongoDB server on the bind address and the
        // MongoDB port, which Graylog does not do; Graylog connects to the MongoDB server that its
        // settings name.
        if (mongodbUri.isBlank()) {
            final MongoServer mongoServer = new MongoServer(new MemoryBackend());
            mongoServer.bind(configuration.getHttpBindAddress(), configuration.getMongodbPort());
            closeables.add(mongoServer::shutdownNow);
            mongodbUri = "mongodb://" + configuration.getHttpBindAddress() + ":" + configuration.getMongodbPort();
        }
        final MongoClient mongoClient = MongoClients.create(mongodbUri);
        closeables.add(0, mongoClient);
        final MongoDatabase database = mongoClient.getDatabase(configuration.getMongodbDatabase());
        final MongoConnection mongoConnection = new MongoConnection(database);
        // The cluster's id, made once at the first start.
        final ClusterConfigService clusterConfig = new ClusterConfigService(mongoConnection, objectMapper());
        if (clusterConfig.get(ClusterId.class) == null) {
            clusterConfig.write(new ClusterId(UUID.randomUUID().toString()));
        }
        final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4, runnable -> {
            final Thread thread = new Thread(runnable, "daemon-scheduler");
            thread.setDaemon(true);
            return thread;
        });
        closeables.add(0, scheduler::shutdownNow);
        // The calls that resources pass on to the leader node (this node) run here while the request waits.
        final ExecutorService proxiedRequests = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "proxied-requests");
            thread.setDaemon(true);
            return thread;
        });
        closeables.add(0, proxiedRequests::shutdownNow);

        // The mail server: GreenMail on this machine, unless the settings name another SMTP host.
        final GreenMail greenMail = List.of("127.0.0.1", "localhost").contains(configuration.getTransportEmailHostname())
                ? new GreenMail(new ServerSetup(configuration.getTransportEmailPort(), configuration.getTransportEmailHostname(), ServerSetup.PROTOCOL_SMTP))
                : null;
        if (greenMail != null) {
            greenMail.start();
            closeables.add(greenMail::stop);
        }

        final ClusterEventBus eventBus = new ClusterEventBus();
        final List<Module> allModules = new ArrayList<>(modules);
        allModules.add(new AbstractModule() {
            @Override
            protected void configure() {
                bind(HostConfiguration.class).toInstance(configuration);
                bind(Configuration.class).toInstance(serverConfiguration);
                bind(FeatureFlags.class).toInstance(featureFlags);
                bind(MongoConnection.class).toInstance(mongoConnection);
                // One event bus for the whole server: the local bus and the cluster bus are the same instance.
                bind(ClusterEventBus.class).toInstance(eventBus);
                bind(EventBus.class).toInstance(eventBus);
                bind(ScheduledExecutorService.class).annotatedWith(Names.named("daemonScheduler")).toInstance(scheduler);
                bind(ExecutorService.class).annotatedWith(Names.named("proxiedRequestsExecutorService")).toInstance(proxiedRequests);
                // Resources are made once: their request headers are those of the request the thread serves.
                bind(HttpHeaders.class).toInstance(new RequestHeaders());
                bind(MetricRegistry.class).toInstance(new MetricRegistry());
                // The plug-ins' mails go through one SMTP session at the transport_email_* settings.
                final Properties mailProperties = new Properties();
                mailProperties.put("mail.smtp.host", configuration.getTransportEmailHostname());
                mailProperties.put("mail.smtp.port", String.valueOf(configuration.getTransportEmailPort()));
                bind(Session.class).toInstance(Session.getInstance(mailProperties));
                bind(new TypeLiteral<NodeService<ServerNodeDto>>() {}).to(ServerNodeService.class);
                install(new FactoryModuleBuilder().build(RefreshingLockService.Factory.class));
                bind(AuditEventSender.class).asEagerSingleton();
                if (greenMail != null) {
                    bind(GreenMail.class).toInstance(greenMail);
                }
                Multibinder.newSetBinder(binder(), NamedType.class);
                Multibinder.newSetBinder(binder(), Migration.class);
                Multibinder.newSetBinder(binder(), Periodical.class);
                Multibinder.newSetBinder(binder(), Service.class).addBinding().to(JobSchedulerService.class);
                MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), new TypeLiteral<Job.Factory<? extends Job>>() {});
                MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), TypeLiteral.get(Object.class), Names.named(PluginModule.FILTERED_MESSAGE_OUTPUTS));
                MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), TypeLiteral.get(Object.class), Names.named(PluginModule.PLUGIN_UI_SETTINGS_PROVIDERS));
                Multibinder.newSetBinder(binder(), TypeLiteral.get(Object.class), Names.named(PluginModule.STREAM_DELETION_GUARDS));
                MapBinder.newMapBinder(binder(), String.class, QueryBackend.class);
                Multibinder.newSetBinder(binder(), new TypeLiteral<Class<? extends PluginRestResource>>() {});
                Multibinder.newSetBinder(binder(), new TypeLiteral<Class<? extends DynamicFeature>>() {});
                Multibinder.newSetBinder(binder(), new TypeLiteral<Class<? extends ExceptionMapper<?>>>() {});
                Multibinder.newSetBinder(binder(), new TypeLiteral<Class<?>>() {}, Names.named(PluginModule.NON_API_RESOURCES));
                MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), new TypeLiteral<AuthServiceBackend.Factory<? extends AuthServiceBackend>>() {});
                bind(Clock.class).toInstance(Clock.systemUTC());
                bind(NodeId.class).toInstance(nodeId);
                bind(OkHttpClient.class).toInstance(new OkHttpClient());
                bindParameters(binder(), beans);
                beans.subList(2, beans.size()).forEach(bean -> bind((Class<Object>) bean.getClass()).toInstance(bean));
            }

            /**
             * Shiro's security manager: the host realm, and native sessions kept in MongoDB. Whoever makes a session
             * puts its user's id in it (MongoDbSession.USER_ID_ATTRIBUTE), so that the session's id signs the user
             * in again; a request's subject, built with its cookie's session, signs in anew each time.
             */
            @Provides
            @Singleton
            DefaultSecurityManager securityManager(UserService userService, MongoDBSessionService sessionService,
                                                   AccessTokenService accessTokenService) {
                final DefaultSessionManager sessionManager = new DefaultSessionManager();
                sessionManager.setSessionDAO(sessionService);
                sessionManager.setSessionValidationSchedulerEnabled(false);
                final DefaultSecurityManager securityManager = new DefaultSecurityManager(
                        new HostRealm(configuration, database.getCollection("users"), userService, sessionService, accessTokenService));
                securityManager.setSessionManager(sessionManager);
                // A request signs in anew from its credentials or its session cookie, so no subject is kept in the session.
                ((DefaultSubjectDAO) securityManager.getSubjectDAO()).setSessionStorageEvaluator(subject -> false);
                return securityManager;
            }

            @Provides
            @Singleton
            @Named("trusted_proxies")
            Set<IpSubnet> trustedProxies() throws UnknownHostException {
                final Set<IpSubnet> subnets = new HashSet<>();
                for (String subnet : configuration.getTrustedProxies().split(",")) {
                    if (!subnet.isBlank()) {
                        subnets.add(new IpSubnet(subnet));
                    }
                }
                return subnets;
            }

            @Provides
            @Singleton
            ObjectMapper objectMapper(Set<NamedType> subtypes) {
                final ObjectMapper objectMapper = HostServer.objectMapper();
                objectMapper.registerSubtypes(subtypes.toArray(NamedType[]::new));
                return objectMapper;
            }
        });
        final Injector injector = Guice.createInjector(allModules);
        // This node reports itself alive in the node registry now and every few seconds.
        final ServerNodeService nodeService = injector.getInstance(ServerNodeService.class);
        nodeService.markAsAlive();
        scheduler.scheduleAtFixedRate(nodeService::markAsAlive, 5, 5, TimeUnit.SECONDS);

        runMigrations(injector.getInstance(Key.get(new TypeLiteral<Set<Migration>>() {})), database.getCollection("migrations"));
        final ServiceManager services = new ServiceManager(injector.getInstance(Key.get(new TypeLiteral<Set<Service>>() {})));
        services.startAsync().awaitHealthy();
        services.servicesByState().values().forEach(service -> LOG.info("Started service {}", service));
        closeables.add(0, () -> services.stopAsync().awaitStopped());
        closeables.add(0, () -> eventBus.post(Lifecycle.HALTING));
        for (Periodical periodical : injector.getInstance(Key.get(new TypeLiteral<Set<Periodical>>() {}))) {
            // Every periodical is scheduled at a fixed rate here, unlike Graylog, which runs a
            // periodical that runs forever only once on its own thread and skips periodicals that
            // are not meant to start on this node.
            scheduler.scheduleAtFixedRate(() -> {
                try {
                    periodical.run();
                } catch (RuntimeException e) {
                    LOG.warn("Periodical {} failed", periodical.getClass().getSimpleName(), e);
                }
            }, periodical.getInitialDelaySeconds(), periodical.getPeriodSeconds(), TimeUnit.SECONDS);
            LOG.info("Scheduled periodical {} every {}s", periodical.getClass().getSimpleName(), periodical.getPeriodSeconds());
        }

        final HttpServer licenseServer = RefusingLicenseServer.start(configuration.getHttpBindAddress(), configuration.getLicenseServerStandinPort());
        closeables.add(0, () -> licenseServer.stop(0));

        final AnomalyDetectionStandIn anomalyDetection = AnomalyDetectionStandIn.start(configuration.getHttpBindAddress(),
                configuration.getAnomalyDetectionStandinPort());
        closeables.add(0, anomalyDetection);
        LOG.info("Search cluster anomaly-detection stand-in at {}", anomalyDetection.baseUrl());
        final SamlIdpStandIn samlIdp = SamlIdpStandIn.start(configuration.getHttpBindAddress(), configuration.getSamlIdpStandinPort());
        closeables.add(0, samlIdp);
        LOG.info("SAML identity provider stand-in at {}", samlIdp.metadataUrl());
        final GcsStandIn gcs = GcsStandIn.start(configuration.getHttpBindAddress(), configuration.getGcsStandinPort());
        closeables.add(0, gcs);
        configuration.setGcsStandinPort(gcs.port());
        LOG.info("Google Cloud Storage stand-in at {}", gcs.baseUrl());
        final IlluminateHubStandIn illuminateHub = IlluminateHubStandIn.start(configuration.getHttpBindAddress(),
                configuration.getIlluminateHubStandinPort(), Path.of(configuration.getIlluminateHubStandinDir()), "index.json");
        closeables.add(0, illuminateHub);
        LOG.info("Illuminate hub stand-in at {} serving {}", illuminateHub.baseUrl(), configuration.getIlluminateHubStandinDir());

        final URI uri = URI.create("http://" + configuration.getHttpBindAddress() + ":" + configuration.getHttpPort() + "/api/");
        final DefaultSecurityManager securityManager = injector.getInstance(DefaultSecurityManager.class);
        SecurityUtils.setSecurityManager(securityManager);
        final org.glassfish.grizzly.http.server.HttpServer httpServer =
                GrizzlyHttpServerFactory.createHttpServer(uri, resourceConfig(injector, injector.getInstance(ObjectMapper.class), securityManager), false);
        // Resources outside the API are served per request under their prefix, made by HK2 with the injector's bindings.
        for (Class<?> resource : injector.getInstance(Key.get(new TypeLiteral<Set<Class<?>>>() {}, Names.named(PluginModule.NON_API_RESOURCES)))) {
            final ResourceConfig config = new ResourceConfig()
                    .register(resource)
                    .register(new ShiroSecurityFeature(securityManager, injector.getInstance(AuditEventSender.class), false))
                    .register(new ContainerLifecycleListener() {
                        @Override
                        public void onStartup(Container container) {
                            final ServiceLocator locator = container.getApplicationHandler().getInjectionManager().getInstance(ServiceLocator.class);
                            GuiceBridge.getGuiceBridge().initializeGuiceBridge(locator);
                            locator.getService(GuiceIntoHK2Bridge.class).bridgeGuiceInjector(injector);
                        }

                        @Override
                        public void onReload(Container container) {
                        }

                        @Override
                        public void onShutdown(Container container) {
                        }
                    });
            httpServer.getServerConfiguration().addHttpHandler(
                    ContainerFactory.createContainer(GrizzlyHttpContainer.class, config), resource.getAnnotation(NonApiResource.class).prefix());
        }
        // The web front end's pages, at the root; the setting report_render_uri names it for the report renderer.
        httpServer.getServerConfiguration().addHttpHandler(new FrontendStandIn(securityManager), "/");
        httpServer.start();
        closeables.add(0, httpServer::shutdownNow);
        return new HostServer(injector, uri, closeables);
    }

    private static ResourceConfig resourceConfig(Injector injector, ObjectMapper objectMapper, DefaultSecurityManager securityManager) {
        final ResourceConfig config = new ResourceConfig()
                .register(JacksonFeature.withoutExceptionMappers())
                .register(new ContextResolver<ObjectMapper>() {
                    @Override
                    public ObjectMapper getContext(Class<?> type) {
                        return objectMapper;
                    }
                })
                .register(new WebApplicationExceptionMapper())
                .register(new ExceptionMapper<JsonProcessingException>() {
                    @Override
                    public Response toResponse(JsonProcessingException exception) {
                        return new WebApplicationExceptionMapper().toResponse(new BadRequestException(exception.getMessage()));
                    }
                })
                .register(new RequestHeaders.Filter())
                .register(new AbstractBinder() {
                    @Override
                    protected void configure() {
                        // The signed-in user of the request, for @Context UserContext and @Context SearchUser.
                        bindFactory(() -> new UserContext((User) SecurityUtils.getSubject().getPrincipal())).to(UserContext.class);
                        bindFactory(() -> new SearchUser((User) SecurityUtils.getSubject().getPrincipal(),
                                injector.getInstance(StreamService.class)::loadAllIds)).to(SearchUser.class);
                    }
                })
                .register(new ShiroSecurityFeature(securityManager, injector.getInstance(AuditEventSender.class), true));
        injector.getInstance(Key.get(new TypeLiteral<Set<Class<? extends PluginRestResource>>>() {}))
                .forEach(resource -> config.register(injector.getInstance(resource)));
        injector.getInstance(Key.get(new TypeLiteral<Set<Class<? extends DynamicFeature>>>() {}))
                .forEach(feature -> config.register(injector.getInstance(feature)));
        injector.getInstance(Key.get(new TypeLiteral<Set<Class<? extends ExceptionMapper<?>>>>() {}))
                .forEach(mapper -> config.register(injector.getInstance(mapper)));
        return config;
    }

    /** This node's id from its file; a new one is made and kept there at the first start. */
    private static String readOrCreateNodeId(Path nodeIdFile) throws IOException {
        if (Files.exists(nodeIdFile)) {
            return Files.readString(nodeIdFile, StandardCharsets.UTF_8).trim();
        }
        final String nodeId = UUID.randomUUID().toString();
        Files.createDirectories(nodeIdFile.getParent());
        Files.writeString(nodeIdFile, nodeId, StandardCharsets.UTF_8);
        return nodeId;
    }

    private static void runMigrations(Set<Migration> migrations, MongoCollection<Document> done) {
        // Each migration runs only once, after which its class name is kept in the migrations
        // collection and checked at each start, unlike Graylog, which calls upgrade on every
        // migration at each start and leaves each migration to tell whether it has already run.
        migrations.stream().sorted(Comparator.comparing(Migration::createdAt)).forEach(migration -> {
            final String name = migration.getClass().getName();
            if (done.find(Filters.eq("name", name)).first() == null) {
                LOG.info("Running migration {}", name);
                migration.upgrade();
                done.insertOne(new Document("name", name));
            }
        });
    }

    /** Binds each settings parameter by its name, so that code can ask for it with @Named. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void bindParameters(com.google.inject.Binder binder, List<Object> beans) {
        for (Object bean : beans) {
            for (Class<?> type = bean.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    final Parameter parameter = field.getAnnotation(Parameter.class);
                    if (parameter == null) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        final Object value = field.get(bean);
                        if (value != null) {
                            binder.bind((Key) Key.get(field.getGenericType(), Names.named(parameter.value()))).toInstance(value);
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    public static ObjectMapper objectMapper() {
        return new ObjectMapper()
                .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .registerModule(new Jdk8Module())
                .registerModule(new GuavaModule())
                .registerModule(new JodaModule())
                .registerModule(new JavaTimeModule());
    }
}
