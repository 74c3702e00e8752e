/*
 * Adds numeric and version comparison operators to the Parser when extend is called. Each handler
 * pops two operands and turns their order into a sign through compareTo or compareVersions. holds
 * then maps that sign to the boolean it pushes for its relation name.
 */
package io.rollout.roxx;

import io.rollout.context.Context;

import java.math.BigDecimal;
import java.util.Stack;

/**
 * lt, lte, gt, gte on numbers and semverEq ... semverGte on dotted version strings. Any other
 * operand gives false.
 */
public class ValueCompareExtensions {
    private final Parser parser;

    public ValueCompareExtensions(Parser parser) {
        this.parser = parser;
    }

    public void extend() {
        for (final String relation : new String[]{"lt", "lte", "gt", "gte"}) {
            parser.addOperator(relation, new Parser.OperatorHandler() {
                @Override
                public void handle(Parser parser, Stack operands, Context context) {
                    // The first pop is the left side, so lt pushes true when the operand on top of
                    // the stack is smaller. BigDecimal compareTo ignores scale, so 2.50 and 2.5
                    // compare equal.
                    Object left = operands.pop();
                    Object right = operands.pop();
                    operands.push(left instanceof BigDecimal && right instanceof BigDecimal
                            && holds(relation, ((BigDecimal) left).compareTo((BigDecimal) right)));
                }
            });
        }
        for (final String relation : new String[]{"eq", "ne", "lt", "lte", "gt", "gte"}) {
            // Builds names such as semverEq and semverGte from the relation.
            String name = "semver" + Character.toUpperCase(relation.charAt(0)) + relation.substring(1);
            parser.addOperator(name, new Parser.OperatorHandler() {
                @Override
                public void handle(Parser parser, Stack operands, Context context) {
                    Object left = operands.pop();
                    Object right = operands.pop();
                    operands.push(isVersion(left) && isVersion(right)
                            && holds(relation, compareVersions((String) left, (String) right)));
                }
            });
        }
    }

    /**
     * Any relation not listed, which here can only be gte, falls to the default.
     */
    private static boolean holds(String relation, int comparison) {
        switch (relation) {
            case "eq": return comparison == 0;
            case "ne": return comparison != 0;
            case "lt": return comparison < 0;
            case "lte": return comparison <= 0;
            case "gt": return comparison > 0;
            default: return comparison >= 0;
        }
    }

    private static boolean isVersion(Object operand) {
        // Accepts only digits separated by single dots, so "1.2-beta", "v1" and "1..2" give false.
        return operand instanceof String && ((String) operand).matches("\\d+(\\.\\d+)*");
    }

    /**
     * Compares part by part as whole numbers; a missing part counts as 0, so "1.2" equals "1.2.0".
     */
    private static int compareVersions(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        // Walks to the longer length. "1.10.0" against "1.9.2" stops at the second part with 10 >
        // 9, a positive result that plain string order would have reversed.
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            int l = i < leftParts.length ? Integer.parseInt(leftParts[i]) : 0;
            int r = i < rightParts.length ? Integer.parseInt(rightParts[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }
}
