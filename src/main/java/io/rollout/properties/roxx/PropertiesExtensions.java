/*
 * Adds a property operator to the parser that looks up a custom property by name in the repository
 * at evaluation time.
 */
package io.rollout.properties.roxx;

import io.rollout.context.Context;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.roxx.Parser;
import io.rollout.roxx.TokenType;

import java.util.Stack;

/**
 * property(name): that custom property's value for the evaluation's context, or UNDEFINED when
 * there is no such property or it has no value.
 */
public class PropertiesExtensions {
    private final Parser parser;
    private final CustomPropertiesRepository customPropertiesRepository;

    public PropertiesExtensions(Parser parser, CustomPropertiesRepository customPropertiesRepository) {
        this.parser = parser;
        this.customPropertiesRepository = customPropertiesRepository;
    }

    /**
     * Must run before any expression using property is evaluated. The lookup happens on each
     * evaluation, so properties added later are found.
     */
    public void extend() {
        parser.addOperator("property", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack operands, Context context) {
                // The operand on top of the stack is the property name and must be a String.
                CustomProperty property = customPropertiesRepository.getCustomPropertyByName((String) operands.pop());
                Object value = property == null ? null : property.getValue(context);
                // A missing property and a null value both push the same UNDEFINED token, so the
                // expression cannot tell them apart.
                operands.push(value == null ? TokenType.UNDEFINED : value);
            }
        });
    }
}
