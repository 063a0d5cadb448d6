package com.cytenor.expression;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A node in a mathematical expression tree.
 *
 * <p>Because the implementing types are {@code sealed}, an exhaustive {@code switch}
 * can handle every possible expression shape.
 */
public sealed interface Expression permits
        ConstantExpression, NamedConstantExpression, VariableExpression,
        UnaryExpression, BinaryExpression,
        FunctionExpression, HistoryExpression, HistoryFunctionExpression,
        TemplatePlaceholderExpression {

    /**
     * Evaluates this expression against the supplied context.
     *
     * @param context the scope used to resolve variables and invoke functions
     * @return the numeric result
     */
    double evaluate(EvaluationContext context);

    /**
     * Evaluates this expression once for each context in the supplied array,
     * returning an array of results in the same order as the inputs.
     */
    default double[] evaluateAll(EvaluationContext[] contexts) {
        double[] results = new double[contexts.length];
        for (int i = 0; i < contexts.length; i++) {
            results[i] = evaluate(contexts[i]);
        }
        return results;
    }

    /** The complexity of this expression tree. */
    int complexity();

    /** The maximum nesting depth of this expression tree. */
    int maximumDepth();

    /** The number of constant nodes in this expression tree. */
    int constantCount();

    /**
     * Adds the name of every variable referenced anywhere in this tree to
     * {@code destination}.
     */
    void collectVariables(Set<String> destination);

    /** The de-duplicated set of variable names referenced by this tree. */
    default Set<String> variableNames() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        collectVariables(names);
        return Set.copyOf(names);
    }

    /** Returns the simplified form of this expression. */
    default Expression simplify() {
        return ExpressionSimplifier.simplify(this);
    }

    /** Renders this expression as text. */
    default String toText() {
        return ExpressionFormatter.format(this);
    }
}
