/*
 * Wires SAML sign-in into the plugin's injector. It registers the SAML config resource as a REST
 * resource and SAMLResource as a non-API resource. It builds the factories that create SAML parts
 * with arguments given at call time, registers the backend under its config type name, and
 * registers the team sync config as a Jackson subtype.
 */
package org.zennoren.plugins.security.authservice;

import com.google.inject.assistedinject.FactoryModuleBuilder;

import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthServiceBackend;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthServiceBackendConfig;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthnResponseHandler;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLMessageBuilder;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLTeamSyncBackend;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLTeamSyncBackendConfig;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLValidator;
import org.zennoren.plugins.security.authservice.rest.saml.SAMLConfigResource;
import org.zennoren.plugins.security.authservice.rest.saml.SAMLResource;

/**
 * Registers SAML sign-in: its configuration resource, its sign-in endpoints outside the API, the SAML backend and
 * the factories its parts are made by.
 */
public class AuthServiceModule extends PluginModule {
    @Override
    protected void configure() {
        addRestResource(SAMLConfigResource.class);
        addNonApiResource(SAMLResource.class);
        // Each FactoryModuleBuilder generates an implementation of the given Factory interface.
        // That implementation combines injected dependencies with the @Assisted arguments passed
        // when a factory method is called.
        install(new FactoryModuleBuilder().build(SAMLMessageBuilder.Factory.class));
        install(new FactoryModuleBuilder().build(SAMLValidator.Factory.class));
        install(new FactoryModuleBuilder().build(SAMLAuthnResponseHandler.Factory.class));
        install(new FactoryModuleBuilder().build(SAMLTeamSyncBackend.Factory.class));
        // Ties the type name to the backend class, its factory and its config class, so a stored
        // backend of that type is built through SAMLAuthServiceBackend.Factory.
        addAuthServiceBackend(SAMLAuthServiceBackendConfig.TYPE_NAME, SAMLAuthServiceBackend.class, SAMLAuthServiceBackend.Factory.class,
                SAMLAuthServiceBackendConfig.class);
        // Lets JSON carrying this type name be read as a SAMLTeamSyncBackendConfig.
        registerJacksonSubtype(SAMLTeamSyncBackendConfig.class, SAMLTeamSyncBackendConfig.TYPE_NAME);
    }
}
