/*
 * Registers a match operator on the given Parser once extend is called. The handler pops three
 * operands and pushes one boolean, the result of a java.util.regex search.
 */
package io.rollout.roxx;

import io.rollout.context.Context;

import java.util.Stack;
import java.util.regex.Pattern;

/**
 * match(string, pattern, flags): whether the pattern is found in the string. Flag letters i, m and s
 * turn on case-insensitive, multi-line and dot-all matching; non-string operands give false.
 */
public class RegularExpressionExtensions {
    private final Parser parser;

    public RegularExpressionExtensions(Parser parser) {
        this.parser = parser;
    }

    public void extend() {
        parser.addOperator("match", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack operands, Context context) {
                // The first pop is the text, so the text must be on top of the stack, then the
                // pattern, then the flags. All three are removed even when false is pushed.
                Object text = operands.pop();
                Object pattern = operands.pop();
                Object flags = operands.pop();
                if (!(text instanceof String && pattern instanceof String && flags instanceof String)) {
                    operands.push(false);
                    return;
                }
                int options = 0;
                String letters = (String) flags;
                if (letters.contains("i")) {
                    options |= Pattern.CASE_INSENSITIVE;
                }
                if (letters.contains("m")) {
                    options |= Pattern.MULTILINE;
                }
                if (letters.contains("s")) {
                    options |= Pattern.DOTALL;
                }
                // find searches anywhere in the text, so match("abc", "B", "i") is true. The
                // pattern is compiled again on every call.
                operands.push(Pattern.compile((String) pattern, options).matcher((String) text).find());
            }
        });
    }
}
