// Host stand-in: the kinds of condition expressions that event definitions store (kept as values, not evaluated here).
package org.zennoren.events.conditions;

public final class Expr {
    private Expr() {
    }

    public record NumberReference(String ref) implements Expression<Double> {
        public static NumberReference create(String ref) {
            return new NumberReference(ref);
        }
    }

    public record NumberValue(double value) implements Expression<Double> {
        public static NumberValue create(double value) {
            return new NumberValue(value);
        }
    }

    public record Lesser(Expression<Double> left, Expression<Double> right) implements Expression<Boolean> {
        public static Lesser create(Expression<Double> left, Expression<Double> right) {
            return new Lesser(left, right);
        }
    }

    public record LesserEqual(Expression<Double> left, Expression<Double> right) implements Expression<Boolean> {
        public static LesserEqual create(Expression<Double> left, Expression<Double> right) {
            return new LesserEqual(left, right);
        }
    }

    public record Greater(Expression<Double> left, Expression<Double> right) implements Expression<Boolean> {
        public static Greater create(Expression<Double> left, Expression<Double> right) {
            return new Greater(left, right);
        }
    }

    public record GreaterEqual(Expression<Double> left, Expression<Double> right) implements Expression<Boolean> {
        public static GreaterEqual create(Expression<Double> left, Expression<Double> right) {
            return new GreaterEqual(left, right);
        }
    }

    public record Equal(Expression<Double> left, Expression<Double> right) implements Expression<Boolean> {
        public static Equal create(Expression<Double> left, Expression<Double> right) {
            return new Equal(left, right);
        }
    }

    public record And(Expression<Boolean> left, Expression<Boolean> right) implements Expression<Boolean> {
        public static And create(Expression<Boolean> left, Expression<Boolean> right) {
            return new And(left, right);
        }
    }
}
