/*
 * Scans an expression once, left to right, into a flat list of nodes. Quoted strings, true, false,
 * undefined and numbers become operands, words in the given operator set become operators, and
 * other words stay unknown. While a '[' is open, nodes go into that pending list instead of the
 * token list.
 */
package io.rollout.roxx;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Splits an expression into nodes in source order. Parentheses and commas only separate; the
 * literals of "[a, b]" become one ArrayList operand.
 */
public class TokenizedExpression {
    private static final String DELIMITERS = "()[],\"";

    private final List<Node> tokens = new ArrayList<>();

    public TokenizedExpression(String expression, Set<String> operators) {
        // Non-null only between '[' and ']'. While it is set, add puts plain values into it.
        List<Object> array = null;
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            if (c == '"') {
                StringBuilder text = new StringBuilder();
                for (i++; i < expression.length() && expression.charAt(i) != '"'; i++) {
                    // A backslash makes the next character literal, so \" inside a string does not
                    // end it.
                    if (expression.charAt(i) == '\\') {
                        i++;
                    }
                    text.append(expression.charAt(i));
                }
                // Steps past the closing quote.
                i++;
                add(new Node(Node.Type.Rand, text.toString()), array);
            } else if (c == '[') {
                array = new ArrayList<>();
                i++;
            } else if (c == ']') {
                tokens.add(new Node(Node.Type.Rand, array));
                array = null;
                i++;
            } else if (Character.isWhitespace(c) || DELIMITERS.indexOf(c) >= 0) {
                i++;
            } else {
                int start = i;
                // A word runs up to whitespace or a delimiter, so single quotes stay inside the
                // word.
                while (i < expression.length() && !Character.isWhitespace(expression.charAt(i))
                        && DELIMITERS.indexOf(expression.charAt(i)) < 0) {
                    i++;
                }
                add(word(expression.substring(start, i), operators), array);
            }
        }
    }

    private void add(Node node, List<Object> array) {
        if (array != null) {
            // Inside a list only the value is kept, so [1, "b"] yields one operand holding the
            // normalized 1 and "b".
            array.add(node.getValue());
        } else {
            tokens.add(node);
        }
    }

    private static Node word(String word, Set<String> operators) {
        if (word.equals("true") || word.equals("false")) {
            return new Node(Node.Type.Rand, Boolean.valueOf(word));
        }
        if (word.equals("undefined")) {
            return new Node(Node.Type.Rand, TokenType.UNDEFINED);
        }
        // Only plain decimals match: "-2" and "3.5" are numbers, while ".5" or "1e3" fall through
        // to the operator check.
        if (word.matches("-?\\d+(\\.\\d+)?")) {
            return new Node(Node.Type.Rand, CoreStack.normalize(new BigDecimal(word)));
        }
        return new Node(operators.contains(word) ? Node.Type.Rator : Node.Type.Unknown, word);
    }

    public List<Node> getTokens() {
        return tokens;
    }
}
