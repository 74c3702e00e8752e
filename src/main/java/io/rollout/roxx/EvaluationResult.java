/*
 * Wraps the value an expression produced and offers string and boolean views of it.
 */
package io.rollout.roxx;

import java.math.BigDecimal;

public class EvaluationResult {
    private final Object value;

    public EvaluationResult(Object value) {
        this.value = value;
    }

    public Object value() {
        return value;
    }

    /**
     * The string form a flag or remote variable gets: true gives "true", 5 gives "5"; null for an
     * undefined or absent value.
     */
    public String stringValue() {
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent form: a stack value of 5E+2 gives "500".
            return ((BigDecimal) value).toPlainString();
        }
        return value instanceof String || value instanceof Boolean ? value.toString() : null;
    }

    public boolean boolValue() {
        // Only Boolean.TRUE counts; null, the string "true" and numbers all give false.
        return Boolean.TRUE.equals(value);
    }
}
