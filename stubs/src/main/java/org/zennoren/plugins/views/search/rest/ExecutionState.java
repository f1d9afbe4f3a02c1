// Host stand-in: how one run of a search goes: the values bound to its parameters, additional parameters ("now": the
// time relative ranges end at) and the global override.
package org.zennoren.plugins.views.search.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import org.zennoren.plugins.views.search.Parameter;

public record ExecutionState(@JsonProperty("parameter_bindings") Map<String, Parameter.Binding> parameterBindings,
                             @JsonProperty("additional_parameters") Map<String, Object> additionalParameters,
                             @JsonProperty("global_override") ExecutionStateGlobalOverride globalOverride) {
    public ExecutionState {
        parameterBindings = parameterBindings == null ? Map.of() : parameterBindings;
        additionalParameters = additionalParameters == null ? Map.of() : additionalParameters;
        globalOverride = globalOverride == null ? ExecutionStateGlobalOverride.builder().build() : globalOverride;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<String, Parameter.Binding> parameterBindings = new HashMap<>();
        private final Map<String, Object> additionalParameters = new HashMap<>();
        private ExecutionStateGlobalOverride globalOverride;

        public Builder addAdditionalParameter(String name, Object value) {
            additionalParameters.put(name, value);
            return this;
        }

        public Builder setGlobalOverride(ExecutionStateGlobalOverride globalOverride) {
            this.globalOverride = globalOverride;
            return this;
        }

        /** Binds each named parameter to its value; a null map binds none. */
        public Builder withParameterBindings(Map<String, Parameter.Binding> bindings) {
            if (bindings != null) {
                parameterBindings.putAll(bindings);
            }
            return this;
        }

        public ExecutionState build() {
            return new ExecutionState(Map.copyOf(parameterBindings), Map.copyOf(additionalParameters), globalOverride);
        }
    }
}
