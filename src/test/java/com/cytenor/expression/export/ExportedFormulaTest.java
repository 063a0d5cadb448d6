/*
 * Checks that ExportedFormula copies its helper map at construction and returns that copy as
 * unmodifiable. It also checks that a null formula or a null map is refused with
 * NullPointerException.
 */
package com.cytenor.expression.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ExportedFormulaTest {
    @Test
    void holdsAnUnmodifiableCopyOfItsHelpers() {
        Map<String, String> helpers = new HashMap<>(Map.of("safe_div", "a / b"));
        ExportedFormula formula = new ExportedFormula("safe_div(x, y)", helpers);
        // Changing the caller's map after construction must not show through the formula.
        helpers.put("other", "");
        assertEquals(Map.of("safe_div", "a / b"), formula.helperImplementations());
        assertThrows(UnsupportedOperationException.class, () -> formula.helperImplementations().clear());
        assertThrows(NullPointerException.class, () -> new ExportedFormula("x", null));
        assertThrows(NullPointerException.class, () -> new ExportedFormula(null, Map.of()));
    }
}
