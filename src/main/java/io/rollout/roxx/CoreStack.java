/*
 * Stack whose push rewrites numbers so that equal values compare equal.
 */
package io.rollout.roxx;

import java.math.BigDecimal;
import java.util.Stack;

/**
 * The operand stack. Every number pushed becomes one BigDecimal form, so Integer 5, Double 5.0 and
 * the literal 5 are equal operands.
 */
public class CoreStack extends Stack<Object> {
    @Override
    public Object push(Object item) {
        return super.push(normalize(item));
    }

    static Object normalize(Object item) {
        // stripTrailingZeros is needed because BigDecimal.equals compares scale: 5.0 has scale 1,
        // so without it Double 5.0 would not equal Integer 5. A Double NaN or infinity makes the
        // BigDecimal constructor throw NumberFormatException.
        return item instanceof Number ? new BigDecimal(item.toString()).stripTrailingZeros() : item;
    }
}
