// Host stand-in: the module base class of plug-ins that add functions to the host's processing pipelines.
package org.zennoren.plugins.pipelineprocessor.functions;

import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;

import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.pipelineprocessor.ast.functions.Function;

public abstract class ProcessorFunctionsModule extends PluginModule {
    protected void addMessageProcessorFunction(String name, Class<? extends Function<?>> functionClass) {
        MapBinder.newMapBinder(binder(), TypeLiteral.get(String.class), new TypeLiteral<Function<?>>() {})
                .addBinding(name).to(functionClass);
    }
}
