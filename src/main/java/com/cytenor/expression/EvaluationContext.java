package com.cytenor.expression;

import java.util.List;

/**
 * The scope an {@link Expression} is evaluated against: variables, named constants, functions and past values.
 */
public interface EvaluationContext {

    /** The current value of the named variable, or {@link Double#NaN} where it is unknown. */
    double variable(String name);

    /** The value of the named constant, or {@link Double#NaN} where it is unknown. */
    default double namedConstant(String name) {
        return Double.NaN;
    }

    /**
     * Calls the named function; by default the {@link BuiltInFunction} with that id, or {@link Double#NaN} where
     * none has it or the count of arguments is not its arity.
     */
    default double function(String name, List<Double> arguments) {
        return BuiltInFunction.find(name)
                .filter(function -> function.arity() == arguments.size())
                .map(function -> function.apply(arguments))
                .orElse(Double.NaN);
    }

    /** The named variable's value {@code lag} steps back, or {@link Double#NaN} where it is not held. */
    default double valueAt(String name, int lag) {
        return Double.NaN;
    }

    /**
     * The source's value {@code age} steps back; by default the source evaluated now for age zero and
     * {@link Double#NaN} for any older age.
     */
    default double historyAt(Expression source, int age) {
        return age == 0 ? source.evaluate(this) : Double.NaN;
    }

    /** How many past steps this context holds; a negative count means unknown. */
    default int historyCount() {
        return 0;
    }
}
