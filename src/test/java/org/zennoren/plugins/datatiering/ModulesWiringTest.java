/*
 * Boots the shared test server's injector and checks what the data-tiering and index-set modules
 * bind. It covers the orchestrator and status-service implementations, the rollover factory, the
 * plugin REST resource set, the Jackson subtype names, and the exact sets of open index-set filter
 * factories and index-set template requirements.
 */
package org.zennoren.plugins.datatiering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.datatiering.DataTieringOrchestrator;
import org.graylog2.indexer.indexset.template.requirement.IndexSetTemplateRequirement;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.system.indices.DataTieringStatusService;
import org.graylog2.rest.resources.system.indexer.OpenIndexSetFilterFactory;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.TestServer;
import org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringOrchestrator;
import org.zennoren.plugins.datatiering.repository.rest.WarmTierRepositoryResource;
import org.zennoren.plugins.datatiering.rollover.Rollover;
import org.zennoren.plugins.indexset.filter.IlluminateIndexSetFilterFactory;
import org.zennoren.plugins.indexset.filter.InvestigationsIndexSetFilterFactory;
import org.zennoren.plugins.indexset.template.EnterpriseLicenseRequirement;

class ModulesWiringTest {
    @Test
    void startsWithTheDataTieringAndIndexSetRegistrations() throws Exception {
        final Injector injector = TestServer.injector();
        // Each check asks the injector for the interface type and verifies the concrete class it
        // resolves to.
        assertInstanceOf(HotWarmDataTieringOrchestrator.class, injector.getInstance(DataTieringOrchestrator.class));
        assertInstanceOf(DataTieringStatusServiceImpl.class, injector.getInstance(DataTieringStatusService.class));
        // Rollover is obtained from its Factory binding, and create() is called without arguments.
        assertInstanceOf(Rollover.class, injector.getInstance(Rollover.Factory.class).create());
        // The warm-tier repository REST resource must be absent from the plugin resource set under
        // this injector's configuration.
        assertFalse(injector.getInstance(Key.get(new TypeLiteral<Set<Class<? extends PluginRestResource>>>() {}))
                .contains(WarmTierRepositoryResource.class));
        // containsAll rather than equals: other subtypes may also be registered, and only these
        // five names have to be present.
        assertTrue(injector.getInstance(Key.get(new TypeLiteral<Set<NamedType>>() {}))
                .stream().map(NamedType::getName).collect(Collectors.toSet()).containsAll(Set.of("hot_warm", "fs", "s3", "gcs", "hdfs")));

        // These two checks compare with equals, so any extra or missing filter factory or template
        // requirement fails the test.
        assertEquals(Set.of(IlluminateIndexSetFilterFactory.class, InvestigationsIndexSetFilterFactory.class),
                injector.getInstance(Key.get(new TypeLiteral<Set<OpenIndexSetFilterFactory>>() {})).stream()
                        .map(Object::getClass).collect(Collectors.toSet()));
        assertEquals(Set.of(EnterpriseLicenseRequirement.class),
                injector.getInstance(Key.get(new TypeLiteral<Set<IndexSetTemplateRequirement>>() {})).stream()
                        .map(Object::getClass).collect(Collectors.toSet()));
    }
}
