// Host stand-in: a parameter of a search: a name its query strings use as "$name$", its default value, and a binding
// giving its value.
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

public record Parameter(@JsonProperty("name") String name,
                        @JsonProperty("default_value") @Nullable Object defaultValue,
                        @JsonProperty("binding") @Nullable Binding binding) {
    /** A value given for a parameter; a binding of type "value" holds the value itself. */
    public record Binding(@JsonProperty("type") String type, @JsonProperty("value") @Nullable Object value) {
    }
}
