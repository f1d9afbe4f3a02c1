// Host stand-in: the module base class of plug-ins that add to the host's views and events: each add* call feeds a
// binder that the host reads.
package org.zennoren.plugins.views;

import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import org.graylog2.database.entities.EntityScope;
import org.graylog2.plugin.PluginModule;
import org.zennoren.events.processor.modifier.EventModifier;
import org.zennoren.events.search.EventQuerySearchTypeSupplier;
import org.zennoren.plugins.views.search.db.StaticReferencedSearch;
import org.zennoren.plugins.views.search.engine.QueryBackend;
import org.zennoren.plugins.views.search.engine.validation.SearchValidator;
import org.zennoren.plugins.views.search.views.ViewResolver;

public abstract class ViewsModule extends PluginModule {
    protected void installViewResolver(String name, Class<? extends ViewResolver> resolverClass) {
        MapBinder.newMapBinder(binder(), String.class, ViewResolver.class).addBinding(name).to(resolverClass);
    }

    protected void addEventQuerySearchTypeSupplier(Class<? extends EventQuerySearchTypeSupplier> supplierClass) {
        Multibinder.newSetBinder(binder(), EventQuerySearchTypeSupplier.class).addBinding().to(supplierClass);
    }

    protected void addEventModifier(Class<? extends EventModifier> modifierClass) {
        Multibinder.newSetBinder(binder(), EventModifier.class).addBinding().to(modifierClass);
    }

    protected void addStaticReferencedSearch(StaticReferencedSearch search) {
        Multibinder.newSetBinder(binder(), StaticReferencedSearch.class).addBinding().toInstance(search);
    }

    /** The search backends by query type name; the host runs a query of that type with its backend. */
    protected MapBinder<String, QueryBackend> queryBackendBinder() {
        return MapBinder.newMapBinder(binder(), String.class, QueryBackend.class);
    }

    protected void registerSearchValidator(Class<? extends SearchValidator> validatorClass) {
        Multibinder.newSetBinder(binder(), SearchValidator.class).addBinding().to(validatorClass);
    }
}
