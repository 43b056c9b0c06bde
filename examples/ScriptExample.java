/*
 * Runs a small script against a Java object: the script loops i from 1 to 4, calls the included
 * Calculator's square method on each, prints some results, and the caller then reads a script
 * variable back.
 */
import obnotor.CGSMScript;

/**
 * A caller's use of the library: builds a script, includes one of its own
 * objects, runs the script and reads a variable back.
 */
public class ScriptExample {

    public static class Calculator {
        public int square(int n) {
            return n * n;
        }
    }

    public static void main(String[] args) {
        String text = String.join("\n",
                "// sums the squares of 1 to 4, prints those of 1, 3 and 4, counts the 2",
                "int i = 1;",
                "int total = 0;",
                "int twos = 0;",
                "function countTwo() {",
                "    twos = twos + 1;",
                "}",
                "while (i < 5) {",
                "    int sq = calc.square(i);",
                "    total = total + sq;",
                "    if (i == 2) {",
                "        countTwo();",
                "    } else {",
                "        println sq;",
                "    }",
                "    i = i + 1;",
                "}",
                "println total;");

        CGSMScript script = new CGSMScript(text);
        // Registered under the name calc before run, because the script's loop calls calc.square.
        script.includeObjectInScript(new Calculator(), "calc");
        script.run();
        // The squares 1, 4, 9 and 16 sum to 30; the square of 2 goes to countTwo and is not
        // printed.
        System.out.println("total read back: " + script.getVar("total"));
    }
}
