/*
 * Builds the tree x * 2 + sin(y) from node objects and evaluates it against two variable maps. It
 * then wraps the tree as 1 * tree + 0 and prints the simplified text. Finally it defines a
 * one-parameter function, twice(a) = a * 2, and calls it through a CustomContext layered over a
 * map holding x. Each evaluation reads its variables from the context it is given, so the same
 * tree gives a different result for each map.
 */
import com.cytenor.expression.BinaryExpression;
import com.cytenor.expression.BinaryOperator;
import com.cytenor.expression.ConstantExpression;
import com.cytenor.expression.Expression;
import com.cytenor.expression.FunctionExpression;
import com.cytenor.expression.MapEvaluationContext;
import com.cytenor.expression.VariableExpression;
import com.cytenor.expression.custom.CustomContext;
import com.cytenor.expression.custom.CustomFunctionDefinition;

import java.util.List;
import java.util.Map;

/** Builds x * 2 + sin(y) by hand, evaluates it twice, simplifies it and calls a custom function. */
public class Example {
    public static void main(String[] args) {
        Expression x = new VariableExpression("x");
        Expression y = new VariableExpression("y");
        Expression tree = new BinaryExpression(BinaryOperator.ADD,
                new BinaryExpression(BinaryOperator.MULTIPLY, x, new ConstantExpression(2)),
                new FunctionExpression("sin", y));

        // For x = 1.5 and y = 0 the tree gives 1.5 * 2 + sin 0 = 3. For x = -2 and y = π/2 it
        // gives -4 + 1 = -3.
        for (Map<String, Double> variables : List.of(Map.of("x", 1.5, "y", 0.0), Map.of("x", -2.0, "y", Math.PI / 2))) {
            System.out.println(variables + " -> " + tree.evaluate(new MapEvaluationContext(variables)));
        }

        // Multiplying by one and adding zero are identities that the simplifier tests expect to be
        // dropped.
        Expression redundant = new BinaryExpression(BinaryOperator.ADD,
                new BinaryExpression(BinaryOperator.MULTIPLY, new ConstantExpression(1), tree), new ConstantExpression(0));
        System.out.println("simplified: " + redundant.simplify().toText());

        CustomFunctionDefinition twice = new CustomFunctionDefinition("twice", List.of("a"),
                new BinaryExpression(BinaryOperator.MULTIPLY, new VariableExpression("a"), new ConstantExpression(2)));
        // The CustomContext wraps the map context, gets an empty list and the twice definition.
        // The body a * 2, applied to x = 3, works out to 6.
        CustomContext custom = new CustomContext(new MapEvaluationContext(Map.of("x", 3.0)), List.of(), List.of(twice));
        System.out.println("twice(x) with x = 3 -> " + new FunctionExpression("twice", x).evaluate(custom));
    }
}
