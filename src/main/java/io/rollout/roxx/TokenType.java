/*
 * A marker enum; TokenizedExpression turns the word undefined into its one constant.
 */
package io.rollout.roxx;

public enum TokenType {
    /**
     * The value of an undefined operand.
     */
    UNDEFINED
}
