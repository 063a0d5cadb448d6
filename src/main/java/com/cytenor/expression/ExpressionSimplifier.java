/*
 * Rewrites an expression tree bottom-up into a simpler form: simplify dispatches on the node kind
 * and recurses into children first, so every rule sees operands that are already simplified.
 * Binary nodes try constant folding, then identity rules, then negation rules, then a text-based
 * ordering of commutative operands, and finally an affine collapse. Function calls try constant
 * evaluation, then rules for nested calls and signed arguments, then argument-specific rules. The
 * affine collapse rewrites a subtree as scale times a core plus an offset using AffineForm, and
 * keeps the rebuilt tree only when its complexity is lower. No state is shared between calls; the
 * only field is the message for the null check.
 */
package com.cytenor.expression;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Rewrites expressions into simpler equivalent forms using constant folding
 * and bounded algebraic identities.
 */
public final class ExpressionSimplifier {
    /**
     * The message is built once at class load by passing toMaskedChars output through decodeText
     * with seed 38.
     */
    private static final String nullMessage = decodeText(38, toMaskedChars(""));

    private ExpressionSimplifier() { }

    /**
     * A pattern switch with no default must cover every Expression subtype, so adding a subtype
     * forces a new case here. Leaf nodes are returned as the same instance. Composite nodes are
     * rebuilt from simplified children.
     */
    public static Expression simplify(Expression expression) {
        Expression current = Objects.requireNonNull(expression, nullMessage);
        return switch (current) {
            case ConstantExpression constant -> constant;
            case NamedConstantExpression named -> named;
            case VariableExpression variable -> variable;
            case HistoryExpression history -> history;
            case HistoryFunctionExpression historyFunction -> simplifyHistory(historyFunction);
            case TemplatePlaceholderExpression placeholder -> placeholder;
            case UnaryExpression unary -> simplifyUnary(unary);
            case BinaryExpression binary -> simplifyBinary(binary);
            case FunctionExpression function -> simplifyFunction(function);
        };
    }

    /**
     * The operand is simplified before any rule runs, so nested negations collapse from the inside
     * out. A POSITIVE node disappears entirely.
     */
    private static Expression simplifyUnary(UnaryExpression expression) {
        Expression operand = simplify(expression.operand());
        if (expression.operator() == UnaryOperator.POSITIVE) {
            return operand;
        }

        // Any other operator applied to a negation returns the inner operand, so the operator and
        // the operand's NEGATE cancel.
        if (operand instanceof UnaryExpression inner
                && inner.operator() == UnaryOperator.NEGATE) {
            return inner.operand();
        }

        // A constant operand folds immediately, so applying this to 3 yields the constant -3.
        if (operand instanceof ConstantExpression constant) {
            return new ConstantExpression(-constant.value());
        }

        return new UnaryExpression(expression.operator(), operand);
    }

    /**
     * Both sides are simplified first, so the folding and identity checks below see constants that
     * came from deeper folding. For example, (1+2)*x becomes 3*x.
     */
    private static Expression simplifyBinary(BinaryExpression expression) {
        Expression left = simplify(expression.left());
        Expression right = simplify(expression.right());

        if (left instanceof ConstantExpression a && right instanceof ConstantExpression b) {
            double value = expression.operator().apply(a.value(), b.value());
            // A result that is not finite, such as 1/0, is not folded, so the division stays in
            // the tree for later evaluation.
            if (Double.isFinite(value)) {
                return new ConstantExpression(value);
            }
        }

        Expression identity = foldIdentity(expression.operator(), left, right);
        if (identity != null) return identity;

        Expression negation = foldNegation(expression.operator(), left, right);
        if (negation != null) return negation;

        // Commutative operands are sorted by their text, so y+x and x+y rebuild as the same tree.
        // This ordering runs only after the identity and negation rules have had their chance.
        if (expression.operator().commutative()
                && left.toText().compareTo(right.toText()) > 0) {
            Expression swap = left;
            left = right;
            right = swap;
        }

        return simplifyAffine(new BinaryExpression(expression.operator(), left, right));
    }

    /**
     * Returns null when no identity applies, so the caller can fall through to the next rule.
     * MODULO has no identity here. The case 0-x is handled by foldNegation instead.
     */
    private static Expression foldIdentity(BinaryOperator operator,
                                           Expression left,
                                           Expression right) {
        return switch (operator) {
            case ADD -> {
                if (isZero(left)) yield right;
                yield isZero(right) ? left : null;
            }
            case SUBTRACT -> isZero(right) ? left : null;
            case MULTIPLY -> {
                if (isOne(left)) yield right;
                yield isOne(right) ? left : null;
            }
            case DIVIDE -> isOne(right) ? left : null;
            case POWER -> isOne(right) ? left : null;
            case MODULO -> null;
        };
    }

    /**
     * Turns sign patterns into plainer operators: 0-x becomes -x, a-(-b) becomes a+b with ordered
     * operands, a+(-b) becomes a-b, (-a)+b becomes b-a, -1*x or x*-1 becomes -x, and x/-1 becomes
     * -x. Returns null when nothing matches.
     */
    private static Expression foldNegation(BinaryOperator operator,
                                           Expression left,
                                           Expression right) {
        return switch (operator) {
            case SUBTRACT -> {
                if (isZero(left)) yield negate(right);
                if (right instanceof UnaryExpression unary
                        && unary.operator() == UnaryOperator.NEGATE) {
                    // ADD is commutative, so makeOrderedBinary sorts the operands the same way
                    // simplifyBinary does.
                    yield makeOrderedBinary(BinaryOperator.ADD, left, unary.operand());
                }
                yield null;
            }
            case ADD -> {
                if (right instanceof UnaryExpression unary
                        && unary.operator() == UnaryOperator.NEGATE) {
                    yield new BinaryExpression(BinaryOperator.SUBTRACT, left, unary.operand());
                }
                if (left instanceof UnaryExpression unary
                        && unary.operator() == UnaryOperator.NEGATE) {
                    yield new BinaryExpression(BinaryOperator.SUBTRACT, right, unary.operand());
                }
                yield null;
            }
            case MULTIPLY -> isMinusOne(left)
                    ? negate(right)
                    : isMinusOne(right) ? negate(left) : null;
            case DIVIDE -> isMinusOne(right) ? negate(left) : null;
            default -> null;
        };
    }

    /**
     * Arguments are simplified before lookup. Unknown function names keep their simplified
     * arguments and skip every built-in rule.
     */
    private static Expression simplifyFunction(FunctionExpression expression) {
        List<Expression> arguments = expression.arguments().stream()
            .map(ExpressionSimplifier::simplify)
            .toList();

        Optional<BuiltInFunction> function = BuiltInFunction.find(expression.functionName());
        // When every argument is a constant, the call is evaluated against an empty variable map.
        // The result is kept only if it is finite, so sqrt of -1 producing NaN stays as a call.
        if (arguments.stream().allMatch(ConstantExpression.class::isInstance)
                && function.isPresent()) {
            double value = new FunctionExpression(expression.functionName(), arguments)
                .evaluate(new MapEvaluationContext(Map.of()));
            if (Double.isFinite(value)) return new ConstantExpression(value);
        }

        if (function.isEmpty()) {
            return new FunctionExpression(expression.functionName(), arguments);
        }

        BuiltInFunction builtIn = function.orElseThrow();
        // min(e, e) and max(e, e) collapse to e. Only the first and last arguments are compared,
        // using equals.
        if ((builtIn == BuiltInFunction.MIN || builtIn == BuiltInFunction.MAX)
                && arguments.getFirst().equals(arguments.getLast())) {
            return arguments.getFirst();
        }

        // Sorting the first and last arguments by text gives min, max and hypot one canonical
        // argument order, matching the operand ordering used for commutative binaries.
        if (builtIn == BuiltInFunction.MIN
                || builtIn == BuiltInFunction.MAX
                || builtIn == BuiltInFunction.HYPOT) {
            Expression a = arguments.getFirst();
            Expression b = arguments.getLast();
            if (a.toText().compareTo(b.toText()) > 0) {
                arguments = List.of(b, a);
            }
        }

        Expression argument = arguments.getFirst();
        // Rules for single-argument functions come first; the nested-call rule is tried before the
        // sign rule, and the first non-null result wins.
        if (builtIn.arity() == 1) {
            Expression nested = simplifyNestedFunction(builtIn, argument);
            if (nested != null) return nested;

            Expression negated = foldSignedArgument(builtIn, argument);
            if (negated != null) return negated;
        }

        if (builtIn.arity() != 1) {
            Expression folded = simplifyArguments(builtIn, arguments);
            if (folded != null) return folded;
        }

        return new FunctionExpression(expression.functionName(), arguments);
    }

    /**
     * When simplification returns the identical source instance, the original node is returned,
     * which avoids allocating a new node for unchanged history calls.
     */
    private static Expression simplifyHistory(HistoryFunctionExpression expression) {
        Expression source = simplify(expression.source());
        if (source == expression.source()) return expression;
        return new HistoryFunctionExpression(
            expression.function(),
            source,
            expression.parameter(),
            expression.maximumHistory());
    }

    /**
     * A repeated call to one of abs, floor, ceil, round, sign or relu is collapsed to its inner
     * call, so abs(abs(x)) returns abs(x). abs applied to any function listed by
     * isMonotonicFunction also returns the inner call. Every other case yields null.
     */
    private static Expression simplifyNestedFunction(BuiltInFunction function, Expression argument) {
        if (!(argument instanceof FunctionExpression inner)) return null;
        Optional<BuiltInFunction> innerFunction = BuiltInFunction.find(inner.functionName());
        if (innerFunction.isEmpty()) return null;
        BuiltInFunction nested = innerFunction.orElseThrow();

        if (function == nested) {
            return switch (function) {
                case ABS -> inner;
                case FLOOR, CEIL, ROUND, SIGN -> inner;
                case RELU -> inner;
                default -> null;
            };
        }

        if (function == BuiltInFunction.ABS
                && isMonotonicFunction(nested)) {
            return inner;
        }

        return null;
    }

    /**
     * For an even function, f(-x) and f(abs(x)) become f(x). For an odd function, f(-x) becomes
     * -f(x). Unwrapping abs is allowed only for even functions. A function in neither list returns
     * null, even after unwrapping, and the rebuilt call is not simplified again.
     */
    private static Expression foldSignedArgument(BuiltInFunction function, Expression argument) {
        final Expression unwrapped;
        if (argument instanceof UnaryExpression unary
                && unary.operator() == UnaryOperator.NEGATE) {
            unwrapped = unary.operand();
        } else if (argument instanceof FunctionExpression absCall
                && absCall.functionName().equals(BuiltInFunction.ABS.id())
                && isEvenFunction(function)) {
            unwrapped = absCall.arguments().getFirst();
        } else {
            return null;
        }

        Expression inner = new FunctionExpression(function.id(), unwrapped);
        if (isEvenFunction(function)) return inner;
        if (isOddFunction(function)) return negate(inner);
        return null;
    }

    private static Expression simplifyArguments(BuiltInFunction function,
                                                List<Expression> arguments) {
        Expression first = arguments.getFirst();
        Expression last = arguments.getLast();

        // A safe division by a constant whose magnitude is at most 1e-12, or by exactly 1, returns
        // the numerator. A divisor of -1 returns the negated numerator.
        if (function == BuiltInFunction.SAFE_DIV
                && last instanceof ConstantExpression divisor) {
            if (Math.abs(divisor.value()) <= 1e-12
                    || divisor.value() == 1) {
                return first;
            }
            if (divisor.value() == -1) return negate(first);
        }

        if (function == BuiltInFunction.POW && isOne(last)) return first;
        return null;
    }

    /**
     * Only binary nodes that pass isAffineCandidate are analysed. A null form or a form whose core
     * is the whole expression means no linear structure was found. The result must be strictly
     * less complex, otherwise the input is kept. Example: 2*x + 3*x gives forms (x, 2, 0) and (x,
     * 3, 0), which combine to (x, 5, 0) and rebuild as 5*x.
     */
    private static Expression simplifyAffine(Expression expression) {
        if (!(expression instanceof BinaryExpression binary)
                || !isAffineCandidate(binary)) {
            return expression;
        }

        AffineForm form = toAffineForm(expression);
        if (form == null || form.core() == expression) return expression;
        Expression simpler = form.toExpression();
        return simpler.complexity() < expression.complexity() ? simpler : expression;
    }

    /**
     * A cheap structural pre-check that avoids building an AffineForm for nodes that cannot
     * collapse. Sums pass if either side is a scaled term, or if both sides are equal operations.
     * Products need a constant on one side, and quotients need a constant divisor.
     */
    private static boolean isAffineCandidate(BinaryExpression expression) {
        Expression left = expression.left();
        Expression right = expression.right();
        return switch (expression.operator()) {
            case ADD, SUBTRACT ->
                    left instanceof ConstantExpression && isScaledTerm(right)
                            || right instanceof ConstantExpression && isScaledTerm(left)
                            || left.equals(right) && isOperation(left)
                            || isScaledTerm(left)
                            || isScaledTerm(right);
            case MULTIPLY ->
                    left instanceof ConstantExpression && isScaledTerm(right)
                            || right instanceof ConstantExpression && isScaledTerm(left);
            case DIVIDE ->
                    right instanceof ConstantExpression && isScaledTerm(left);
            default -> false;
        };
    }

    /**
     * A scaled term is a negation, or a binary node with a constant operand where the operator
     * allows scaling or shifting. A sum of two equal operands also counts.
     */
    private static boolean isScaledTerm(Expression expression) {
        if (expression instanceof UnaryExpression unary) {
            return unary.operator() == UnaryOperator.NEGATE;
        }
        if (expression instanceof BinaryExpression binary) {
            return switch (binary.operator()) {
                case ADD, SUBTRACT ->
                        binary.left() instanceof ConstantExpression
                                || binary.right() instanceof ConstantExpression
                                || binary.left().equals(binary.right());
                case MULTIPLY ->
                        binary.left() instanceof ConstantExpression
                                || binary.right() instanceof ConstantExpression;
                case DIVIDE ->
                        binary.right() instanceof ConstantExpression;
                default -> false;
            };
        }
        return false;
    }

    private static boolean isOperation(Expression expression) {
        return expression instanceof UnaryExpression
                || expression instanceof BinaryExpression
                || expression instanceof FunctionExpression;
    }

    /**
     * A constant maps to a null core with scale 0. An unrecognised subtree becomes its own core
     * with scale 1 and offset 0. A null return anywhere propagates up through scaleAffine and
     * combineAffine.
     */
    private static AffineForm toAffineForm(Expression expression) {
        if (expression instanceof ConstantExpression constant) {
            return new AffineForm(null, 0.0, constant.value());
        }

        if (expression instanceof UnaryExpression unary
                && unary.operator() == UnaryOperator.NEGATE) {
            return scaleAffine(toAffineForm(unary.operand()), -1.0);
        }

        if (expression instanceof BinaryExpression binary) {
            return switch (binary.operator()) {
                case ADD -> combineAffine(
                    expression,
                    toAffineForm(binary.left()),
                    toAffineForm(binary.right()), 1.0);

                case SUBTRACT -> combineAffine(
                    expression,
                    toAffineForm(binary.left()),
                    toAffineForm(binary.right()), -1.0);

                case MULTIPLY ->
                    binary.left() instanceof ConstantExpression constant
                        ? scaleAffine(toAffineForm(binary.right()), constant.value())
                        : binary.right() instanceof ConstantExpression constant
                            ? scaleAffine(toAffineForm(binary.left()), constant.value())
                            : new AffineForm(expression, 1.0, 0.0);

                // Division by a nonzero constant becomes scaling by its reciprocal, so x/4 gives
                // scale 0.25. A zero divisor leaves the node opaque.
                case DIVIDE ->
                    binary.right() instanceof ConstantExpression constant
                        && constant.value() != 0
                            ? scaleAffine(toAffineForm(binary.left()), 1.0 / constant.value())
                            : new AffineForm(expression, 1.0, 0.0);
                default -> new AffineForm(expression, 1.0, 0.0);
            };
        }

        return new AffineForm(expression, 1.0, 0.0);
    }

    /**
     * Sign is 1 for ADD and -1 for SUBTRACT. When the cores differ, the whole expression becomes
     * one opaque core, which simplifyAffine then rejects. A null core on one side, meaning a pure
     * constant, takes the other side's core.
     */
    private static AffineForm combineAffine(Expression expression,
                                            AffineForm left,
                                            AffineForm right,
                                            double sign) {
        if (left == null || right == null) return null;
        if (left.core() != null && right.core() != null
                && !left.core().equals(right.core())) {
            return new AffineForm(expression, 1.0, 0.0);
        }

        Expression core = left.core() == null ? right.core() : left.core();
        return makeAffine(
            core,
            left.scale() + sign * right.scale(),
            left.offset() + sign * right.offset());
    }

    /**
     * A factor that is not finite, or a null form, yields null, which ends the affine attempt.
     */
    private static AffineForm scaleAffine(AffineForm form, double factor) {
        if (form == null || !Double.isFinite(factor)) return null;
        return makeAffine(
            form.core(),
            form.scale() * factor,
            form.offset() * factor);
    }

    /**
     * A core whose scale cancels to zero returns null. For example, (x+2)-x gives (x, 0, 2), so
     * that expression is left as it is rather than reduced to 2.
     */
    private static AffineForm makeAffine(Expression core, double scale, double offset) {
        if (!Double.isFinite(scale) || !Double.isFinite(offset)) return null;
        if (core != null && scale == 0) return null;
        return new AffineForm(core, scale, offset);
    }

    private static Expression makeOrderedBinary(BinaryOperator operator,
                                                Expression left,
                                                Expression right) {
        // Uses the same text comparison as simplifyBinary, so rebuilt sums and products have the
        // same operand order as directly simplified ones.
        if (operator.commutative() && left.toText().compareTo(right.toText()) > 0) {
            return new BinaryExpression(operator, right, left);
        }
        return new BinaryExpression(operator, left, right);
    }

    /**
     * Folds constant negation and removes a double negation before wrapping anything in a new
     * NEGATE node.
     */
    private static Expression negate(Expression expression) {
        if (expression instanceof ConstantExpression constant) {
            return new ConstantExpression(-constant.value());
        }
        if (expression instanceof UnaryExpression unary
                && unary.operator() == UnaryOperator.NEGATE) {
            return unary.operand();
        }
        return new UnaryExpression(UnaryOperator.NEGATE, expression);
    }

    private static boolean isEvenFunction(BuiltInFunction function) {
        return function == BuiltInFunction.COS
                || function == BuiltInFunction.COSH
                || function == BuiltInFunction.ABS
                || function == BuiltInFunction.SQUARE
                || function == BuiltInFunction.GAUSSIAN
                || function == BuiltInFunction.SINC
                || function == BuiltInFunction.SAFE_LOG
                || function == BuiltInFunction.SAFE_SQRT;
    }

    private static boolean isOddFunction(BuiltInFunction function) {
        return function == BuiltInFunction.SIN
                || function == BuiltInFunction.TAN
                || function == BuiltInFunction.ASIN
                || function == BuiltInFunction.ATAN
                || function == BuiltInFunction.SINH
                || function == BuiltInFunction.TANH
                || function == BuiltInFunction.CBRT
                || function == BuiltInFunction.CUBE
                || function == BuiltInFunction.SIGN
                || function == BuiltInFunction.ERF
                || function == BuiltInFunction.INV;
    }

    private static boolean isMonotonicFunction(BuiltInFunction function) {
        return function == BuiltInFunction.EXP
                || function == BuiltInFunction.SAFE_EXP
                || function == BuiltInFunction.SQRT
                || function == BuiltInFunction.SAFE_SQRT
                || function == BuiltInFunction.ABS
                || function == BuiltInFunction.SQUARE
                || function == BuiltInFunction.COSH
                || function == BuiltInFunction.SIGMOID
                || function == BuiltInFunction.SOFTPLUS
                || function == BuiltInFunction.GAUSSIAN
                || function == BuiltInFunction.RELU
                || function == BuiltInFunction.HYPOT;
    }

    private static boolean isZero(Expression expression) {
        // Uses double equality, so -0.0 also counts as zero.
        return expression instanceof ConstantExpression constant
                && constant.value() == 0;
    }

    private static boolean isOne(Expression expression) {
        return expression instanceof ConstantExpression constant
                && constant.value() == 1;
    }

    private static boolean isMinusOne(Expression expression) {
        return expression instanceof ConstantExpression constant
                && constant.value() == -1;
    }

    private record AffineForm(Expression core, double scale, double offset) {
        /**
         * A null core yields the constant offset alone. A scale of 1 or -1 avoids an explicit
         * multiplication. Example: (x, -1, 3) becomes 3 + -x with ordered operands, and (x, 5, 0)
         * becomes 5*x.
         */
        private Expression toExpression() {
            if (core == null) return new ConstantExpression(offset);

            Expression scaled;
            if (scale == 1) {
                scaled = core;
            } else if (scale == -1) {
                scaled = negate(core);
            } else {
                scaled = makeOrderedBinary(
                    BinaryOperator.MULTIPLY,
                    new ConstantExpression(scale),
                    core);
            }
            if (offset == 0) return scaled;
            return makeOrderedBinary(
                BinaryOperator.ADD,
                new ConstantExpression(offset),
                scaled);
        }
    }

    /**
     * The 0x50 XOR is applied only when the text is exactly one character long. Longer and empty
     * inputs are returned as their plain character arrays.
     */
    private static char[] toMaskedChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) chars[0] ^= 0x50;
        return chars;
    }

    /**
     * Each character is XORed with the seed and with one of seven masks chosen by index modulo 7.
     * Because XOR undoes itself, a second pass with the same seed restores the input. The result
     * is interned, so equal decoded texts share one instance.
     */
    private static String decodeText(int seed, char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int mask = switch (index % 7) {
                case 0 -> 0x0e;
                case 1 -> 0x38;
                case 2 -> 0x0a;
                case 3 -> 0x21;
                case 4 -> 0x7b;
                case 5 -> 0x68;
                default -> 0x50;
            };
            chars[index] = (char) (chars[index] ^ seed ^ mask);
        }
        return new String(chars).intern();
    }
}
