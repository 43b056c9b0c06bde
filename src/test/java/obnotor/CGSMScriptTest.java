/*
 * JUnit tests that drive CGSMScript mostly through the helper run, which builds a script,
 * registers named Java objects and runs it. Results are checked through getVar, captured standard
 * output or thrown exceptions. Other tests interpret commands one at a time, round-trip a script
 * through Java serialization, and call AbstractClassInvocation directly.
 */
package obnotor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import org.junit.jupiter.api.Test;

class CGSMScriptTest {

    /**
     * Object the scripts call: got records the argument of put, self allows chained calls, and
     * boom throws so failure handling can be checked.
     */
    public static class Box {
        Object got;

        public int twice(int n) {
            return 2 * n;
        }

        public Box self() {
            return this;
        }

        public void put(Object o) {
            got = o;
        }

        public void boom() {
            throw new IllegalStateException("boom");
        }
    }

    /**
     * namedObjects alternates name, object, name, object; an odd count throws
     * ArrayIndexOutOfBoundsException at k + 1. Objects are included in argument order, which the
     * getObjects check relies on.
     */
    private static CGSMScript run(String script, Object... namedObjects) {
        CGSMScript s = new CGSMScript(script);
        for (int k = 0; k < namedObjects.length; k += 2) {
            s.includeObjectInScript(namedObjects[k + 1], (String) namedObjects[k]);
        }
        s.run();
        return s;
    }

    /**
     * Swaps System.out for an in-memory stream; the finally block restores it even when the task
     * throws.
     */
    private static String output(Runnable task) {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            task.run();
        } finally {
            System.setOut(old);
        }
        return bytes.toString();
    }

    @Test
    void variablesFromLiteralsOtherVariablesAndArithmetic() {
        // The expectations show integer division for a / 2 (5 gives 2) against 2.5 for a / 2.0,
        // and precedence in mixed: 2 + 5 * 3 - 4 / 2 = 15. The whitespace-only line must be
        // skipped, and c keeps 5 after a later becomes 7.
        CGSMScript s = run("int a = 5;\n"
                + "long l = 1234567890123;\n"
                + "double d = 2.5;\n"
                + "string s = \"two words\";\n"
                + "boolean b = true;\n"
                + "int c = a;\n"
                + "int sum = a + 3 - 2;\n"
                + "double prod = d * 2;\n"
                + "int half = a / 2;\n"
                + "double exact = a / 2.0;\n"
                + " \t \n"
                + "int mixed = 2 + a * 3 - 4 / 2;\n"
                + "long big = l * 1000;\n"
                + "int neg = -3;\n"
                + "int negProd = a * -2;\n"
                + "boolean copy = b;\n"
                + "int interval = 1;\n"
                + "interval = 2;\n"
                + "a = 7;\n");
        assertEquals("7", s.getVar("a"));
        assertEquals("1234567890123", s.getVar("l"));
        assertEquals("2.5", s.getVar("d"));
        assertEquals("two words", s.getVar("s"));
        assertEquals("true", s.getVar("b"));
        assertEquals("5", s.getVar("c"));
        assertEquals("6", s.getVar("sum"));
        assertEquals("5.0", s.getVar("prod"));
        assertEquals("2", s.getVar("half"));
        assertEquals("2.5", s.getVar("exact"));
        assertEquals("15", s.getVar("mixed"));
        assertEquals("1234567890123000", s.getVar("big"));
        assertEquals("-3", s.getVar("neg"));
        assertEquals("-10", s.getVar("negProd"));
        assertEquals("true", s.getVar("copy"));
        assertEquals("2", s.getVar("interval"));
        // A name never declared reads back as null rather than throwing.
        assertNull(s.getVar("never"));
    }

    @Test
    void printAndPrintlnWriteTheValue() {
        // println adds a line separator and print does not, so the captured output ends with 5.
        String out = output(() -> run("string s = \"two words\";\nint n = 2 + 3;\nprintln s;\nprint n;\n"));
        assertTrue(out.contains("two words" + System.lineSeparator()), out);
        assertTrue(out.endsWith("5"), out);
    }

    @Test
    void ifElseTakesTheRightBranch() {
        // Pairs of condition and expected r with a = 3: 1 means the if branch ran, 2 the else
        // branch, covering ==, !=, >, <, bare boolean variables, string equality and a long
        // compared with an int.
        String[][] cases = {{"a == 3", "1"}, {"a == 4", "2"}, {"a != 4", "1"}, {"a != 3", "2"},
            {"a > 2", "1"}, {"a > 3", "2"}, {"a < 4", "1"}, {"a < 3", "2"}, {"yes", "1"}, {"no", "2"},
            {"s == \"two words\"", "1"}, {"big > 3", "1"}};
        for (String[] c : cases) {
            CGSMScript s = run("int a = 3;\nboolean yes = true;\nboolean no = false;\nint r = 0;\n"
                    + "string s = \"two words\";\nlong big = 1234567890123;\n"
                    + "if (" + c[0] + ") {\n    r = 1;\n} else {\n    r = 2;\n}\nint after = 1;\n");
            assertEquals(c[1], s.getVar("r"), c[0]);
            // Checks that execution continues after the if/else, whichever branch ran.
            assertEquals("1", s.getVar("after"), c[0]);
        }
    }

    @Test
    void whileRepeatsUntilItsConditionFails() {
        // i takes 0 to 4: 0 and 1 count as low (2), and 2, 3 and 4 as high (3), leaving i at 5.
        CGSMScript s = run("int i = 0;\nint low = 0;\nint high = 0;\n"
                + "while (i < 5) {\n"
                + "    if (i < 2) {\n        low = low + 1;\n    } else {\n        high = high + 1;\n    }\n"
                + "    i = i + 1;\n"
                + "}\nint after = i;\n");
        assertEquals("2", s.getVar("low"));
        assertEquals("3", s.getVar("high"));
        assertEquals("5", s.getVar("after"));
    }

    @Test
    void storedFunctionRunsOnEachCall() {
        // n ends at 2, so defining step does not run its body; only the two calls do.
        CGSMScript s = run("int n = 0;\nfunction step() {\n    n = n + 1;\n}\nstep();\nstep();\n");
        assertEquals("2", s.getVar("n"));
        // A call to an undefined function returns false instead of throwing.
        assertFalse(s.interpretNativeCommand("undefined();", null));
    }

    @Test
    void sleepPausesTheScript() {
        long start = System.nanoTime();
        run("SLEEP(200);\n");
        // 200 ms is 200_000_000 ns.
        assertTrue(System.nanoTime() - start >= 200_000_000L);
    }

    @Test
    void includedObjectsAreCalledWithScriptVariables() {
        Box box = new Box();
        StringBuilder other = new StringBuilder();
        // With t = 4, twice gives 8 directly and through self(); doubleValue is called on the
        // boxed result, giving 8.0. The put call passes another included object, which assertSame
        // confirms.
        CGSMScript s = run("int t = 4;\n"
                + "int r = box.twice(t);\n"
                + "int chained = box.self().twice(t);\n"
                + "string unboxed = box.twice(t).doubleValue();\n"
                + "box.put(other);\n", "box", box, "other", other);
        assertEquals("8", s.getVar("r"));
        assertEquals("8", s.getVar("chained"));
        assertEquals("8.0", s.getVar("unboxed"));
        assertSame(other, box.got);
        // getObjects yields the included objects in inclusion order: box, then other.
        Iterator objects = s.getObjects();
        assertSame(box, objects.next());
        assertSame(other, objects.next());
        assertFalse(objects.hasNext());
    }

    @Test
    void failingCallIsReportedOnce() {
        // Runs under a 5-second preemptive timeout so a hang fails the test. The first script
        // expects boom's exception not to stop the script, since x is still printed; the others
        // expect a string passed to an int parameter and a chained void call to throw.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            String out = output(() -> run("int x = 1;\nbox.boom();\nprintln x;\n", "box", new Box()));
            assertTrue(List.of(out.split(System.lineSeparator())).contains("1"), out);
            assertThrows(RuntimeException.class, () -> run("string w = \"a\";\nint r = box.twice(w);\n", "box", new Box()));
            assertThrows(IllegalArgumentException.class, () -> run("string p = box.self().boom();\n", "box", new Box()));
        });
    }

    @Test
    void serializedScriptHidesItsTextAndRunsTheSame() throws Exception {
        String script = "int a = 2;\nstring word = \"secret\";\nint b = a * 21;\n";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new CGSMScript(script));
        }
        // ISO_8859_1 maps each byte to one char, so the search looks for the plain script text
        // among the raw serialized bytes.
        assertFalse(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1).contains(script));
        CGSMScript copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (CGSMScript) in.readObject();
        }
        // The deserialized copy runs like the original: b = 2 * 21 = 42.
        copy.run();
        assertEquals("42", copy.getVar("b"));
        assertEquals("secret", copy.getVar("word"));
    }

    @Test
    void commandsInterpretedOneAtATime() {
        // An empty script; each command acts on the same variables and returns true on success,
        // while assigning to an undeclared name returns false.
        CGSMScript s = new CGSMScript("");
        assertTrue(s.interpretNativeCommand("int a = 1;", null));
        assertTrue(s.interpretNativeCommand("a = a + 1;", null));
        assertEquals("2", s.getVar("a"));
        assertFalse(s.interpretNativeCommand("undeclared = 3;", null));
    }

    @Test
    void invokeMethodByName() throws Exception {
        AbstractClassInvocation aci = new AbstractClassInvocation(new Box());
        // Returns the method's result; a missing name, the partial name wice and a wrong argument
        // count all give null.
        assertEquals(6, aci.invokeMethod("twice", new Object[]{3}));
        assertNull(aci.invokeMethod("missing", new Object[]{3}));
        assertNull(aci.invokeMethod("wice", new Object[]{3}));
        assertNull(aci.invokeMethod("twice", new Object[]{3, 4}));
    }

    @Test
    void mistakesTheCodeChecks() {
        CGSMScript s = new CGSMScript("");
        // A missing semicolon throws rather than returning false.
        assertThrows(IllegalArgumentException.class, () -> s.interpretNativeCommand("int a = 1", null));
        CGSMScript failed = new CGSMScript("println nope;\n");
        // Printing an undeclared variable makes run throw, and afterwards isRunning reports false.
        assertThrows(UnsupportedOperationException.class, failed::run);
        assertFalse(failed.isRunning());
    }
}
