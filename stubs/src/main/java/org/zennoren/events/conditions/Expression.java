// Host stand-in: a stored condition expression of an event definition, typed by its "expr" name.
package org.zennoren.events.conditions;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "expr")
@JsonSubTypes({
        @JsonSubTypes.Type(value = Expr.NumberReference.class, name = "number-ref"),
        @JsonSubTypes.Type(value = Expr.NumberValue.class, name = "number"),
        @JsonSubTypes.Type(value = Expr.Lesser.class, name = "<"),
        @JsonSubTypes.Type(value = Expr.LesserEqual.class, name = "<="),
        @JsonSubTypes.Type(value = Expr.Greater.class, name = ">"),
        @JsonSubTypes.Type(value = Expr.GreaterEqual.class, name = ">="),
        @JsonSubTypes.Type(value = Expr.Equal.class, name = "=="),
        @JsonSubTypes.Type(value = Expr.And.class, name = "&&")})
public interface Expression<T> {
}
