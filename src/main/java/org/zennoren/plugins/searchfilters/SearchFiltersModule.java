package org.zennoren.plugins.searchfilters;

import com.google.inject.multibindings.Multibinder;

import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.contentpacks.facade.SearchFilterFacade;
import org.zennoren.plugins.searchfilters.db.PreDeleteFilterHook;
import org.zennoren.plugins.searchfilters.db.SearchFilterService;

/**
 * Binds the search filter service with its set of pre-delete hooks, and lets content packs hold
 * search filters.
 */
public class SearchFiltersModule extends PluginModule {
    @Override
    protected void configure() {
        bind(SearchFilterService.class).asEagerSingleton();
        Multibinder.newSetBinder(binder(), PreDeleteFilterHook.class);
        addEntityFacade(SearchFilterFacade.TYPE_V1, SearchFilterFacade.class);
    }
}
