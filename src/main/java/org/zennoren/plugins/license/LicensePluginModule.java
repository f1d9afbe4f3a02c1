/*
 * Wires the license plugin into Guice: it binds the signing-key locator, JWT parser, license
 * service and default license manager, then registers four periodicals, REST permissions and a
 * resource, audit event types and a Jersey dynamic feature, and exposes two configuration beans.
 */
package org.zennoren.plugins.license;

import com.google.common.collect.ImmutableSet;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.OptionalBinder;

import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Locator;

import java.security.Key;
import java.util.Set;

import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseService;
import org.zennoren.plugins.license.audit.LicenseAuditEventTypes;
import org.zennoren.plugins.license.drawdown.DrawdownLicenseCheckoutPeriodical;
import org.zennoren.plugins.license.drawdown.DrawdownLicenseConfiguration;
import org.zennoren.plugins.license.drawdown.traffic.DrawdownLicenseTrafficPeriodical;
import org.zennoren.plugins.license.jwt.JwtParserProvider;
import org.zennoren.plugins.license.permissions.LicenseRestPermissions;
import org.zennoren.plugins.license.rest.LicenseResource;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;

public class LicensePluginModule extends PluginModule {
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // New bean instances are returned on every call, in an immutable set.
        return ImmutableSet.of(new LicenseReportConfig(), new DrawdownLicenseConfiguration());
    }

    @Override
    protected void configure() {
        // The key locator is bound under the LicenseSigningKey annotation and created eagerly at
        // injector startup rather than on first use.
        bind(new TypeLiteral<Locator<Key>>() {}).annotatedWith(LicenseSigningKey.class).to(LicenseSigningKeyLocator.class).asEagerSingleton();
        bind(JwtParser.class).toProvider(JwtParserProvider.class);
        bind(LicenseService.class).to(LicenseServiceImpl.class);
        // OptionalBinder with setDefault lets another module replace DefaultLicenseManager by
        // setting its own binding; the default is built eagerly.
        OptionalBinder.newOptionalBinder(binder(), LicenseManager.class).setDefault().to(DefaultLicenseManager.class).asEagerSingleton();

        addPeriodical(LicenseManagerPeriodical.class);
        addPeriodical(LicenseReportPeriodical.class);
        addPeriodical(DrawdownLicenseCheckoutPeriodical.class);
        addPeriodical(DrawdownLicenseTrafficPeriodical.class);

        addPermissions(LicenseRestPermissions.class);

        addRestResource(LicenseResource.class);

        addAuditEventTypes(LicenseAuditEventTypes.class);

        // Registers the feature class itself as the bound value.
        jerseyDynamicFeatureBinder()
                .addBinding()
                .toInstance(CheckLicenseDynamicFeature.class);
    }
}
