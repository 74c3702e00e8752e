/*
 * Every constructor reduces its value source to one generator that takes a context, and getValue
 * calls that generator. A fixed value is returned as the same object each time. A context-free
 * generator is called on every read, and the context is ignored.
 */
package io.rollout.properties;

import io.rollout.context.Context;

/**
 * A named value for targeting: fixed, computed, or computed from the evaluation's context.
 */
public class CustomProperty<T> {
    /**
     * Each type has a lower-case text, returned by toString, and an external type name. INT and
     * DOUBLE share "Number".
     */
    public enum Type {
        STRING("string", "String"),
        SEMVER("semver", "Semver"),
        BOOL("bool", "Boolean"),
        INT("int", "Number"),
        DOUBLE("double", "Number");

        private final String text;
        private final String externalType;

        Type(String text, String externalType) {
            this.text = text;
            this.externalType = externalType;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private final String name;
    private final Type type;
    private final CustomPropertyGeneratorWithContext<T> generator;

    public CustomProperty(String name, Type type, final T value) {
        // Captures the value, which is returned for every context.
        this(name, type, new CustomPropertyGeneratorWithContext<T>() {
            @Override
            public T generateProperty(Context context) {
                return value;
            }
        });
    }

    public CustomProperty(String name, Type type, final CustomPropertyGenerator<T> generator) {
        this(name, type, new CustomPropertyGeneratorWithContext<T>() {
            @Override
            public T generateProperty(Context context) {
                // Called anew on each getValue; the context is not passed on.
                return generator.generateProperty();
            }
        });
    }

    public CustomProperty(String name, Type type, CustomPropertyGeneratorWithContext<T> generator) {
        this.name = name;
        this.type = type;
        this.generator = generator;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public String getExternalType() {
        return type.externalType;
    }

    /**
     * Runs the generator on every call; nothing is cached.
     */
    public T getValue(Context context) {
        return generator.generateProperty(context);
    }
}
