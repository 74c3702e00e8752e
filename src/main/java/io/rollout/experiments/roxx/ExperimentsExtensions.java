/*
 * Adds five operators to the Parser for experiment conditions: building a seed string, hashing a
 * seed into a percentage bucket, checking target group membership, and reading another flag's
 * value. Each handler pops its operands from the stack, top first, and pushes one result. extend
 * must run before any condition that uses these names is evaluated.
 */
package io.rollout.experiments.roxx;

import io.rollout.context.Context;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.experiments.TargetGroupModel;
import io.rollout.experiments.TargetGroupsRepository;
import io.rollout.flags.BaseVariant;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FeatureFlagsSetter;
import io.rollout.hashing.MD5;
import io.rollout.roxx.Parser;
import io.rollout.roxx.TokenType;

import java.math.BigDecimal;
import java.util.Stack;

/**
 * mergeSeed, isInPercentage, isInPercentageRange, isInTargetGroup and flagValue.
 */
public class ExperimentsExtensions {
    private final Parser parser;
    private final TargetGroupsRepository targetGroupsRepository;
    private final TargetGroupLinkArchiver targetGroupLinkArchiver;
    private final FeatureFlagsRepository featureFlagsRepository;
    private final FeatureFlagsSetter featureFlagsSetter;

    public ExperimentsExtensions(Parser parser, TargetGroupsRepository targetGroupsRepository, TargetGroupLinkArchiver targetGroupLinkArchiver,
                                 FeatureFlagsRepository featureFlagsRepository, FeatureFlagsSetter featureFlagsSetter) {
        this.parser = parser;
        this.targetGroupsRepository = targetGroupsRepository;
        this.targetGroupLinkArchiver = targetGroupLinkArchiver;
        this.featureFlagsRepository = featureFlagsRepository;
        this.featureFlagsSetter = featureFlagsSetter;
    }

    public void extend() {
        parser.addOperator("mergeSeed", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack operands, Context context) {
                // The top operand goes before the dot: with a on top and b below, the result is
                // a.b.
                Object first = operands.pop();
                Object second = operands.pop();
                operands.push(first + "." + second);
            }
        });
        parser.addOperator("isInPercentage", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack operands, Context context) {
                // The percentage must be a BigDecimal on top, with the seed below it. With 0.25, a
                // seed whose bucket is 0.1 is in and one at exactly 0.25 is out, since the test is
                // strict.
                double percentage = ((BigDecimal) operands.pop()).doubleValue();
                operands.push(bucket(operands.pop()) < percentage);
            }
        });
        parser.addOperator("isInPercentageRange", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack operands, Context context) {
                // low is on top, high beneath it and the seed under both. The range includes low
                // and excludes high, so 0 to 0.5 and 0.5 to 1 split every seed without overlap.
                double low = ((BigDecimal) operands.pop()).doubleValue();
                double high = ((BigDecimal) operands.pop()).doubleValue();
                double bucket = bucket(operands.pop());
                operands.push(low <= bucket && bucket < high);
            }
        });
        parser.addOperator("isInTargetGroup", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack operands, Context context) {
                String id = (String) operands.pop();
                TargetGroupModel targetGroup = targetGroupsRepository.getTargetGroup(id);
                // A link in the archive wins without evaluating anything. Otherwise an unknown id
                // gives false, and a known group's condition is evaluated with the same context
                // and may itself call these operators.
                operands.push(targetGroupLinkArchiver != null && targetGroupLinkArchiver.isLinked(id)
                        || targetGroup != null && parser.evaluateExpression(targetGroup.getCondition(), context).boolValue());
            }
        });
        parser.addOperator("flagValue", new Parser.OperatorHandler() {
            @Override
            public void handle(Parser parser, Stack operands, Context context) {
                String name = (String) operands.pop();
                BaseVariant flag = featureFlagsRepository.getFeatureFlagByName(name);
                // A registered flag is read through getValue, so it also fires an impression; an
                // unregistered name goes to the setter, and a null result becomes UNDEFINED.
                String value = flag != null ? flag.getValue(context) : featureFlagsSetter.evaluate(name, context);
                operands.push(value != null ? value : TokenType.UNDEFINED);
            }
        });
    }

    /**
     * The seed's MD5, its first 32 bits mapped into [0, 1).
     */
    private static double bucket(Object seed) {
        // The first 8 hex digits give a number from 0 to 4294967295, which is divided by 2^32;
        // digits 40000000 give 0.25. The same seed always lands in the same bucket.
        return Long.parseLong(MD5.hash(String.valueOf(seed)).substring(0, 8), 16) / (double) (1L << 32);
    }
}
