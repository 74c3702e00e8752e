package io.rollout.roxx;

import static org.junit.Assert.*;

import io.rollout.logging.Logger;
import io.rollout.logging.Logging;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.properties.roxx.PropertiesExtensions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ParserTest {
    private final Parser parser = new Parser();

    private Object eval(String expression) {
        return parser.evaluateExpression(expression).value();
    }

    @Test
    public void evaluatesTheOperatorSet() {
        assertEquals(true, eval("and(eq(\"a\", \"a\"), not(false))"));
        assertEquals(false, eval("or(undefined, ne(1, 1))"));
        assertEquals("low", parser.evaluateExpression("ifThen(lt(2, 10), \"low\", \"high\")").stringValue());
        assertEquals(true, eval("gte(3.0, 3)"));
        assertEquals(false, eval("gt(\"3\", 2)"));
        assertEquals(true, eval("inArray(\"b\", [\"a\", \"b\"])"));
        assertEquals(false, eval("inArray(\"c\", \"abc\")"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", eval("md5(\"abc\")"));
        assertEquals("ab", eval("concat(\"a\", \"b\")"));
        assertEquals(true, eval("isUndefined(undefined)"));
        assertEquals(false, eval("isUndefined(\"\")"));
        assertEquals(true, eval("gt(now(), 1700000000000)"));
    }

    @Test
    public void tokenizerReadsLiteralsAndAnUnknownWordGivesNull() {
        assertEquals("say \"hi\"", eval("\"say \\\"hi\\\"\""));
        assertEquals(true, eval("eq(-2.50, -2.5)"));
        assertEquals(true, eval("inArray(\"x, [y]\", [\"z\", \"x, [y]\"])"));
        assertEquals("5", parser.evaluateExpression("5.0").stringValue());
        assertNull(eval("foo(1)"));
        assertNull(eval("eq(bar, 1)"));
    }

    @Test
    public void numbersFromPropertiesEqualLiterals() {
        CustomPropertiesRepository properties = new CustomPropertiesRepository();
        properties.addCustomProperty(new CustomProperty<>("int", CustomProperty.Type.INT, 5));
        properties.addCustomProperty(new CustomProperty<>("double", CustomProperty.Type.DOUBLE, 5.0));
        new PropertiesExtensions(parser, properties).extend();
        assertEquals(true, eval("inArray(property(\"int\"), [4, 5])"));
        assertEquals(true, eval("eq(property(\"double\"), property(\"int\"))"));
        assertEquals(true, eval("lte(property(\"double\"), 5)"));
        assertEquals(true, eval("isUndefined(property(\"missing\"))"));
    }

    @Test
    public void comparesVersionsAndMatchesPatterns() {
        assertEquals(true, eval("semverGt(\"1.10.0\", \"1.9.2\")"));
        assertEquals(true, eval("semverEq(\"1.2\", \"1.2.0\")"));
        assertEquals(true, eval("semverLte(\"1.2.0\", \"1.2.0\")"));
        assertEquals(false, eval("semverLt(\"1.x\", \"2.0\")"));
        assertEquals(false, eval("semverNe(1, \"2\")"));
        assertEquals(true, eval("match(\"Hello\", \"^h\", \"i\")"));
        assertEquals(false, eval("match(\"Hello\", \"^h\", \"\")"));
        assertEquals(true, eval("match(\"a\nb\", \"^b\", \"m\")"));
        assertEquals(true, eval("match(\"a\nb\", \"a.b\", \"s\")"));
        assertEquals(false, eval("match(5, \"5\", \"\")"));
    }

    @Test
    public void aFailingExpressionIsLoggedToTheLoggerSet() {
        final List<String> warnings = new ArrayList<>();
        Logger previous = Logging.getLogger();
        Logging.setLogger(new Logger() {
            public void debug(String message) { }
            public void warn(String message, Throwable throwable) { warnings.add(message); }
            public void error(String message) { }
            public void error(String message, Throwable throwable) { }
        });
        try {
            assertNull(eval("and(1, 2)"));
            assertEquals("[Roxx exception]", warnings.toString());
        } finally {
            Logging.setLogger(previous);
        }
    }
}
