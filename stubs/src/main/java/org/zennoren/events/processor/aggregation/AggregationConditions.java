// Host stand-in: the conditions of an aggregation event definition: one expression over its series.
package org.zennoren.events.processor.aggregation;

import javax.annotation.Nullable;

import org.zennoren.events.conditions.Expression;

public record AggregationConditions(@Nullable Expression<Boolean> expression) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Expression<Boolean> expression;

        public Builder expression(Expression<Boolean> expression) {
            this.expression = expression;
            return this;
        }

        public AggregationConditions build() {
            return new AggregationConditions(expression);
        }
    }
}
