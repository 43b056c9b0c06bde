package obnotor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * The following script allows the developer to execute commands native to this
 * service. It supports int, long, double, string and boolean variables,
 * included java objects, printing, "if" and "while" statements, stored
 * functions and sleeping.
 */
public abstract class CustomScript implements Runnable {

    /**
     * The inner maps are raw, so every read casts or uses toString.
     */
    private HashMap<String, HashMap> variables;

    /**
     * Creates a new CustomScript
     *
     * @throws IllegalArgumentException throws if there was an error
     */
    public CustomScript() throws IllegalArgumentException {
        // One map per type name, holding values of that type keyed by variable name. "function"
        // holds raw body lines.
        variables = new HashMap<>();
        for (int k = 0; k < 7; k++) {
            switch (k) {
                case 0:
                    variables.put("int", new HashMap<String, Integer>());
                    break;
                case 1:
                    variables.put("long", new HashMap<String, Long>());
                    break;
                case 2:
                    variables.put("double", new HashMap<String, Double>());
                    break;
                case 3:
                    variables.put("string", new HashMap<String, String>());
                    break;
                case 4:
                    variables.put("object", new HashMap<String, AbstractClassInvocation>());
                    break;
                case 5:
                    variables.put("boolean", new HashMap<String, Boolean>());
                    break;
                default:
                    variables.put("function", new HashMap<String, LinkedList<String>>());
                    break;
            }
        }
    }

    /**
     * Process the command given in the form of a String. This will process the
     * command as it would be native to this service.
     *
     * @param info The info that will be interpreted
     * @param br The buffered reader in case there is no more remaining info
     * @return true if the command was processed, false if a referenced element
     * was not found
     * @throws IllegalArgumentException throws if there was an error while
     * interpreting or precompiling the information
     * @throws UnsupportedOperationException throws if the variable was
     * unidentified
     */
    public boolean interpretNativeCommand(String info, BufferedReader br) throws IllegalArgumentException, UnsupportedOperationException {
        String virgin = info;
        info = removeFirstWhiteSpaces(info);
        System.out.println("On command: \"" + info + "\"");
        if (info.length() == 0) {
            return true;
        }

        // Only lines ending in ';', '{' or '}' are accepted. A lone "}" is too short and throws,
        // so block handlers consume closing lines themselves.
        char lastChar = info.charAt(info.length() - 1);
        // Only whole-line comments are recognised, and only after leading indentation.
        if (info.length() >= 2 && info.charAt(0) == '/' && info.charAt(1) == '/') {
            //This is just a comment.
            return true;
        } else if (info.length() >= 2 && (lastChar == ';' || lastChar == '{' || lastChar == '}')) {
            //Valid

            if (info.length() >= 4 && info.substring(0, 4).equals("int ")) {
                // The substring keeps the space after the keyword. For example, "int x = 5;"
                // passes " x = 5;", and inputInt strips every space.
                inputInt(info.substring(3));
                return true;
            } else if (info.length() >= 5 && info.substring(0, 5).equals("long ")) {
                inputLong(info.substring(4));
                return true;
            } else if (info.length() >= 7 && info.substring(0, 7).equals("double ")) {
                inputDouble(info.substring(6));
                return true;
            } else if (info.length() >= 7 && info.substring(0, 7).equals("string ")) {
                inputString(info.substring(6));
                return true;
            } else if (info.length() >= 8 && info.substring(0, 8).equals("boolean ")) {
                inputBoolean(info.substring(7));
                return true;
            } else if (info.length() >= 8 && info.substring(0, 8).equals("println ")) {
                printValue(info.substring(7), true);
                return true;
            } else if (info.length() >= 6 && info.substring(0, 6).equals("print ")) {
                printValue(info.substring(5), false);
                return true;
            } else if (info.length() >= 3 && (info.substring(0, 3).equals("if ") || info.substring(0, 3).equals("if("))) {
                ifStatement(info, br);
                return true;
            } else if (info.length() >= 6 && (info.substring(0, 6).equals("while ") || info.substring(0, 6).equals("while("))) {
                whileStatement(info, br);
                return true;
            } else if (info.length() >= 9 && info.substring(0, 9).equals("function ")) {
                storeFunction(info, br);
                return true;
            } else if (info.length() >= 6 && info.substring(0, 6).equals("SLEEP(")) {
                sleepStatement(info.substring(6));
                return true;
            } else {
                // Only the fallback branch catches NoSuchElementException. An unknown name inside
                // a typed declaration above propagates to the caller.
                try {
                    String where;
                    // '=' is tested before '.', so in a = o.m(); the type comes from the name on
                    // the left.
                    if (info.indexOf('=') >= 0) {
                        where = getVariableLocation(info.substring(0, info.indexOf('=')).replace(" ", ""));
                    } else if (info.indexOf('.') >= 0) {
                        where = getVariableLocation(info.substring(0, info.indexOf('.')));
                    } else {
                        // A line with neither '=' nor '.' is taken as a call to a stored function.
                        // An unknown function ends up in the catch below and returns false.
                        System.out.println("function: " + info);
                        functionStatement(info);
                        return true;
                    }

                    if (where.equals("int")) {
                        inputInt(info);
                    } else if (where.equals("double")) {
                        inputDouble(info);
                    } else if (where.equals("long")) {
                        inputLong(info);
                    } else if (where.equals("string")) {
                        inputString(info);
                    } else if (where.equals("object")) {
                        try {
                            analyseObject(info);
                        } catch (IllegalArgumentException e) {
                            //a bare call that failed is reported and the script goes on
                            System.err.println(e.fillInStackTrace());
                        }
                    } else {
                        inputBoolean(info);
                    }
                    return true;
                } catch (NoSuchElementException e) {
                    System.out.println("Error on command: \"" + info + "\", no such element");
                    return false;
                }
            }

        } else {
            System.out.println("Error on command: [" + info + "]");
            // The message carries the line as it was received, before indentation was removed.
            throw new IllegalArgumentException("[" + virgin + "]");
        }
    }

    /**
     * Includes the object programed on this variable namespace
     *
     * @param object The Object that will be included
     * @param name The name of the instance
     */
    protected void includeObject(Object object, String name) {
        // An object already included under the same name is replaced.
        variables.get("object").put(name, new AbstractClassInvocation(object));
    }

    /**
     * Gets the variable on the namespace of the script
     *
     * @param name the name of the variable
     * @return a String with the value
     */
    protected String getVariable(String name) {
        try {
            return getVariableValue(name);
        } catch (NoSuchElementException e) {
            // null means no variable of that name exists.
            return null;
        }
    }

    /**
     * Removes all the initial whitespaces from a string
     *
     * @param info the string that will be refined
     * @return a string with every initial whitespace removed
     */
    private String removeFirstWhiteSpaces(String info) {
        for (int k = 0; k < info.length(); k++) {
            if (info.charAt(k) == ' ' || info.charAt(k) == '\t') {
                //This is a whitespace, continue
            } else {
                // Only spaces and tabs are removed. A blank line yields "".
                return info.substring(k);
            }
        }
        return "";
    }

    /**
     * Verifies weather the information given is a number on string
     * representation.
     *
     * @param info The string that will be verified
     * @return true if it is a number
     */
    private boolean isANumber(String info) {
        int dots = 0;
        for (int k = 0; k < info.length(); k++) {
            // Digits, at most one '.', and a leading '-' are allowed. For example, "-3.5" passes,
            // while "1.2.3" and "3-2" fail. An empty string passes.
            if (!Character.isDigit(info.charAt(k)) && !(info.charAt(k) == '.') && !(k == 0 && info.charAt(k) == '-')) {
                return false;
            } else if (dots == 1 && info.charAt(k) == '.') {
                return false;
            } else if (info.charAt(k) == '.') {
                dots++;
            }
        }
        return true;
    }

    /**
     * Verifies if the following expression has any arithmetic operations
     *
     * @param expression The string that will be verifyieng
     * @return true if the string was a mathematical expression
     */
    private boolean isExpressionArithmetic(String expression) {
        for (int k = 0; k < expression.length(); k++) {
            if (isCharArithmetic(expression.charAt(k))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Inputs and int into the script variable namespace
     *
     * @param information The information that will be processed
     * @throws IllegalArgumentException if it doesnt know how to process the
     * following request
     */
    private void inputInt(String information) throws IllegalArgumentException {
        String info = information.replace(" ", "");
        // The name is taken before the first '=', and the value between that '=' and the last ';'.
        int nameEndingIndex = (info.indexOf("="));
        String name = info.substring(0, nameEndingIndex);

        String value = info.substring(nameEndingIndex + 1, info.lastIndexOf(';'));
        // The value is resolved in this order: a numeric literal, then arithmetic, then an object
        // call if it contains '.', then a variable name. Arithmetic wins over a call, so o.m()+1
        // is computed as arithmetic.
        if (!isANumber(value)) {
            if (isExpressionArithmetic(value)) {
                value = arithmetic(value);
            } else if (value.contains(".")) {
                value = analyseObject(value).toString();
            } else {
                value = getVariableValue(value);
            }
        }
        variables.get("int").put(name, Integer.parseInt(value));
    }

    /**
     * Inputs and long into the script variables namespace
     *
     * @param information the information that will be processed
     * @throws IllegalArgumentException if it doesnt know how to process the
     * following request
     */
    private void inputLong(String information) throws IllegalArgumentException {
        String info = information.replace(" ", "");
        int nameEndingIndex = (info.indexOf("="));
        String name = info.substring(0, nameEndingIndex);

        String value = info.substring(nameEndingIndex + 1, info.lastIndexOf(';'));
        if (!isANumber(value)) {
            if (isExpressionArithmetic(value)) {
                value = arithmetic(value);
            } else if (value.contains(".")) {
                value = analyseObject(value).toString();
            } else {
                value = getVariableValue(value);
            }
        }
        variables.get("long").put(name, Long.parseLong(value));
    }

    /**
     * Inputs a double value into the namespace of the variables.
     *
     * @param information the information that will contain the command
     * @throws IllegalArgumentException if it doesnt know how to process the
     * following request
     */
    private void inputDouble(String information) throws IllegalArgumentException {
        String info = information.replace(" ", "");
        int nameEndingIndex = (info.indexOf("="));
        String name = info.substring(0, nameEndingIndex);
        String value = info.substring(nameEndingIndex + 1, info.lastIndexOf(';'));
        if (!isANumber(value)) {
            if (isExpressionArithmetic(value)) {
                value = arithmetic(value);
            } else if (value.contains(".")) {
                value = analyseObject(value).toString();
            } else {
                value = getVariableValue(value);
            }
        }
        variables.get("double").put(name, Double.parseDouble(value));
    }

    /**
     * Inputs a string on the script namespace.
     *
     * @param information the information containing the following command
     */
    private void inputString(String information) {
        String info = information.replace(" ", "");
        if (info.charAt(info.length() - 1) != ';') {
            System.err.println("Error while inputing a string with the following command:" + information);
        } else {
            int equalIndex = info.indexOf('=');
            String name = info.substring(0, equalIndex);
            String value;
            int firstComma = information.indexOf("\"");
            int secondComma = information.lastIndexOf("\"");
            // A single quote mark counts as unquoted.
            if (firstComma < 0 || firstComma == secondComma) {
                // An unquoted value is stored literally and not looked up as a variable. For
                // example, string s = abc; stores "abc".
                value = info.substring(equalIndex + 1, info.length() - 1);
            } else {
                // Reads from the unstripped text, so spaces between the first and last quote
                // survive. For example, "a b" is stored as a b.
                value = information.substring(information.indexOf("\"") + 1, information.lastIndexOf("\""));
            }
            // An unquoted value containing '.' that is not a number is taken as an object call,
            // and its result is stored as text. "1.5" is kept as written.
            if (!(firstComma == -1 && secondComma == -1 && value.contains(".") && !isANumber(value))) {
                value = value + "";
            } else {
                value = analyseObject(value).toString();
            }

            variables.get("string").put(name, value);
        }
    }

    /**
     * Analyses a java object that has been included at the begining of the
     * script.
     *
     * @param info the info containing either another object or the method
     * invocation that calls it
     * @return the result of the last invoked method
     * @throws IllegalArgumentException if it doesnt know how to process the
     * following request
     */
    private Object analyseObject(String info) throws IllegalArgumentException {
        try {
            info = info + ";";//just to have the ending character
            int index = info.indexOf('.');
            String name = info.substring(0, index);
            info = info.substring(index + 1);
            // An unknown object name leaves aci null. The first invocation then fails and surfaces
            // as the IllegalArgumentException below.
            AbstractClassInvocation aci = AbstractClassInvocation.class.cast(variables.get("object").get(name));
            Object r = null;
            index = info.indexOf('.');
            if (index < 0) {//there is no further '.', so this invocation ends the string
                index = info.lastIndexOf(';');
            }
            // Each pass invokes one segment of a chain such as o.a(x).b(). The segments are split
            // at '.', so argument text must not contain a '.'.
            while (index >= 0) {
                Object[] values = null;
                String methodInvocation = info.substring(0, index);
                // The argument text lies between the segment's first '(' and last ')', with spaces
                // removed.
                String[] paramethers = getParamethers(methodInvocation.substring(methodInvocation.indexOf('(') + 1, methodInvocation.lastIndexOf(')')).replace(" ", ""));
                if (paramethers != null) {
                    values = new Object[paramethers.length];
                }
                methodInvocation = methodInvocation.substring(0, methodInvocation.indexOf('(') + 1);
                if (paramethers != null) {
                    for (int k = 0; k < paramethers.length; k++) {
                        methodInvocation += paramethers[k].substring(0, paramethers[k].indexOf('['));
                        String variable = paramethers[k].substring(paramethers[k].indexOf('[') + 1, paramethers[k].indexOf(']'));
                        values[k] = transformVariableInObject(variable);
                        if (k != paramethers.length - 1) {
                            methodInvocation += ",";
                        }
                    }
                }
                methodInvocation += ")";
                try {
                    r = aci.invokeMethod(methodInvocation.substring(0, methodInvocation.indexOf('(')), values);
                    info = info.substring(index + 1);
                    index = info.indexOf('.');
                    // The next segment is invoked on the result of this one.
                    aci = new AbstractClassInvocation(r);
                    if (index < 0) {//there is no further '.', so this invocation ends the string
                        index = info.lastIndexOf(';');
                    }
                } catch (Exception e) {
                    System.err.println(e.fillInStackTrace());
                    throw e;
                }
            }

            return r;
        } catch (Exception e) {
            // Every failure, including an unknown argument name, leaves as an
            // IllegalArgumentException carrying the text still unprocessed.
            throw new IllegalArgumentException(e + ", " + info);
        }
    }

    /**
     * Retrieve the analysis of the paramethers verifying where the variables
     * are the what type are they
     *
     * @param text The string containing the paramethers
     * @return An array with the analysis of each paramether
     */
    private String[] getParamethers(String text) {
        // No text means no arguments, and the caller then passes a null value array.
        if (text.length() == 0) {
            return null;
        }
        // Each argument must be an existing variable name, since literals are not looked up. For
        // example, with x an int and s a string, "x,s" becomes int[x] and java.lang.String[s].
        String[] r = text.split(",");
        for (int k = 0; k < r.length; k++) {
            String where = getVariableLocation(r[k]);
            switch (where) {
                case ("int"):
                    r[k] = "int[" + r[k] + "]";
                    break;
                case ("long"):
                    r[k] = "long[" + r[k] + "]";
                    break;
                case ("double"):
                    r[k] = "double[" + r[k] + "]";
                    break;
                case ("object"):
                    r[k] = "java.lang.Object[" + r[k] + "]";
                    break;
                case ("string"):
                    r[k] = "java.lang.String[" + r[k] + "]";
                    break;
                default:
                    r[k] = "boolean[" + r[k] + "]";
                    break;
            }
        }
        return r;
    }

    /**
     * Transforms the variable into an object and returns it with the object
     * sense
     *
     * @param variable The variable that will be transformed
     * @return the object with the object sense
     */
    private Object transformVariableInObject(String variable) {
        switch (getVariableLocation(variable)) {
            case ("int"):
                return Integer.parseInt(getVariableValue(variable));
            case ("long"):
                return Long.parseLong(getVariableValue(variable));
            case ("double"):
                return Double.parseDouble(getVariableValue(variable));
            case ("boolean"):
                return Boolean.parseBoolean(getVariableValue(variable));
            case ("object"):
                // Included objects are passed unwrapped, not as their AbstractClassInvocation.
                return AbstractClassInvocation.class.cast(variables.get("object").get(variable)).getIncludedObject();
            default:
                return getVariableValue(variable);

        }
    }

    /**
     * Inputs a boolean value into the variables
     *
     * @param information the information that contains the command
     */
    private void inputBoolean(String information) {
        String info = information.replace(" ", "");
        if (info.charAt(info.length() - 1) != ';') {
            System.err.println("Error while inputing a boolean with the following command:" + information);
        } else {
            int equalIndex = info.indexOf('=');
            String value = info.substring(equalIndex + 1, info.lastIndexOf(';'));
            String name = info.substring(0, equalIndex);
            try {
                // A value that names a variable takes that variable's value. Otherwise it is
                // parsed as a literal.
                value = getVariableValue(value);
            } catch (NoSuchElementException e) {
            }
            // Boolean.parseBoolean yields true only for "true" in any case. Every other text
            // stores false.
            variables.get("boolean").put(name, Boolean.parseBoolean(value));
        }
    }

    /**
     * This will process the following if statement. In case a main if fails, it
     * will look for an else statement
     *
     * @param information the command information containing the if info
     * @param br the buffered reader in case an if was in the script at another
     * level
     */
    private void ifStatement(String information, BufferedReader br) {
        try {
            if (compareValues(information.substring(information.indexOf('(') + 1, information.lastIndexOf(')')))) {
                String r;
                while ((r = br.readLine()) != null) {
                    // A line containing a quote is always interpreted, even if it holds '}'.
                    // Nested statements consume their own closing lines, so the first brace line
                    // reached here closes this branch.
                    if (r.contains("\"") || !r.contains("}")) {
                        interpretNativeCommand(r, br);
                    } else {
                        break;
                    }
                }
                // The true branch's closing line, such as "} else {", means the else block must be
                // skipped.
                if (r != null && r.contains("else")) {
                    skip(br);
                }
            } else {
                // skip returns the false branch's closing line. An else on that line starts the
                // block that runs instead.
                String r = skip(br);
                if ((!r.contains("\"")) & r.contains("else")) {
                    while ((r = br.readLine()) != null) {
                        if (r.contains("\"") || !r.contains("}")) {
                            interpretNativeCommand(r, br);
                        } else {
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            System.err.println(e.fillInStackTrace());
        }
    }

    /**
     * Consumes a scope on the buffered reader over the if statement
     *
     * @param br the buffered reader that will be consumed
     * @return The last read string
     * @throws IOException
     */
    private String skip(BufferedReader br) throws IOException {
        // Starts at one because the line that opened the block has already been read. Expects the
        // block's closing line to be present in the reader.
        int bracets = 1;
        String r = "";
        while (bracets != 0) {
            r = br.readLine();
            // The decrement is tested before the increment, so a "} else {" line at depth one
            // closes the block and is returned to the caller. At deeper levels the same line nets
            // zero.
            if (!r.contains("\"") && r.contains("}")) {
                bracets--;
            }
            if (bracets == 0) {
                break;
            }
            if (!r.contains("\"") && r.contains("{")) {
                bracets++;
            }
            if (bracets == 0) {
                break;
            }
        }
        return r;
    }

    /**
     * This will process the following while statement over this BufferedReader
     *
     * @param information the information that contains the while statement
     * @param br the buffered reader with the containing information for the
     * while loop
     */
    private void whileStatement(String information, BufferedReader br) {
        LinkedList<String> insideCommands = new LinkedList<>();
        insideCommands.add(information);
        int bracket = 0;
        try {
            String info;
            while ((info = br.readLine()) != null) {
                // A line holding both '{' and '}' nets zero. Lines containing a quote never change
                // the depth.
                if (info.contains("{") && !info.contains("\"")) {
                    bracket++;
                }
                if (info.contains("}") && !info.contains("\"")) {
                    bracket--;
                }

                // The depth starts at zero because the header's '{' is not counted. Going negative
                // marks the loop's own closing line, which is consumed but not kept.
                if (bracket >= 0) {
                    insideCommands.add(info);
                } else {
                    break;
                }
            }
            whileStatement(insideCommands);
        } catch (IOException e) {
            System.err.println(e.fillInStackTrace());
        }
    }

    /**
     * This will process the following while command using the command
     * information and the following commands in the buffered reader
     *
     * @param commands the commands that contain the information
     */
    private void whileStatement(LinkedList<String> commands) {
        String condition = commands.pop();
        String insideCommands = "";
        Iterator<String> i = commands.iterator();
        while (i.hasNext()) {
            insideCommands = insideCommands + i.next();
            if (i.hasNext()) {
                insideCommands += "\n";
            }
        }

        // The condition is re-read from the header line before every pass. The loop ends only when
        // the body changes the variables it tests.
        while (compareValues(condition.substring(condition.indexOf('(') + 1, condition.lastIndexOf(')')))) {
            // A fresh reader on each pass lets nested if, while and function statements consume
            // their inner lines from the body.
            BufferedReader br = new BufferedReader(new StringReader(insideCommands));
            try {
                String command;
                while ((command = br.readLine()) != null) {
                    interpretNativeCommand(command, br);
                }
            } catch (IOException ex) {
                System.err.println(ex.fillInStackTrace());
            }
        }
    }

    /**
     * Prints a value to the standart output
     *
     * @param information the information that contains print command
     * @param ln true in case a println was chosen
     * @throws UnsupportedOperationException thows in case the variable couldn't
     * be identified
     */
    private void printValue(String information, boolean ln) throws UnsupportedOperationException {
        String info = information.replace(" ", "");
        // The name is the text before the first ';', with spaces removed. Only variables can be
        // printed, and a literal throws below.
        String name = info.substring(0, info.indexOf(';'));
        boolean found;
        try {
            if (ln) {
                System.out.println(getVariableValue(name));
            } else {
                System.out.print(getVariableValue(name));
            }
            found = true;
        } catch (NoSuchElementException e) {
            found = false;
        }

        if (!found) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Verifies the type of a given number on String representation
     *
     * @param type the string number with a dot to indicate if the number is a
     * double
     * @return "int" if was an integer, or "double" if it wasn't
     */
    private String typeOfNumber(String type) {
        for (int k = 0; k < type.length(); k++) {
            if (type.charAt(k) == '.') {
                // Any '.' makes the value a double. For example, "3" is int and "3.0" is double.
                return "double";
            }
        }
        return "int";
    }

    /**
     * Splits a String that contains information regarding the mathematical
     * expression
     *
     * @param info the information crudely entered
     * @return a linked list with the values divided
     */
    private LinkedList<String> splitInformationArithmetically(String info) {
        LinkedList<String> r = new LinkedList<>();
        int begin = 0;
        for (int k = 0; k < info.length(); k++) {
            // A sign '-' is not a split point. For example, a*-2+b splits into a, -2 and b.
            if (isOperationAt(info, k)) {
                r.add(info.substring(begin, k));
                begin = k + 1;
            }
        }
        r.add(info.substring(begin));
        return r;
    }

    /**
     * This will process and verify the information on the command to perform
     * arithmetic operations such as +,-,*,/
     *
     * @param expression the information that contains the math command
     * @return a String with the answer, it could either be an int (int) or a
     * double
     * @throws IllegalArgumentException thows in case it didn't know how to
     * process the following information
     */
    private String arithmetic(String expression) throws IllegalArgumentException {
        String info = expression.replace(" ", "");

        LinkedList<String> valuesList = new LinkedList<>();
        valuesList.addAll(splitInformationArithmetically(info));

        // Holds one fewer operator than there are operands.
        char[] operation = new char[valuesList.size() - 1];
        int index = 0;

        for (int k = 0; k < info.length(); k++) {
            if (isOperationAt(info, k)) {
                if (index >= operation.length) {
                    throw new IllegalArgumentException();
                } else {
                    operation[index] = info.charAt(k);
                    index++;
                }
            }
        }

        // Operands that are not numeric literals are replaced by variable values. An unknown name
        // throws NoSuchElementException.
        for (int k = 0; k < valuesList.size(); k++) {
            if (!isANumber(valuesList.get(k))) {
                valuesList.set(k, getVariableValue(valuesList.get(k)));
            }
        }

        String r = valuesList.pop();
        String parseTo = typeOfNumber(r);
        double sum = 0;
        // '*' and '/' fold into the running term r, while '+' and '-' move r into sum first. This
        // gives them the usual precedence. For example, 2+3*4-1: sum=2, r=12.0, then sum=14,
        // r=-1.0, and the result is 13.
        for (int k = 0; k < operation.length; k++) {
            String next = valuesList.pop();
            if (parseTo.equals("int")) {
                // Once any operand contains '.', the result stays double.
                parseTo = typeOfNumber(next);
            }
            switch (operation[k]) {
                case '+':
                    sum += Double.parseDouble(r);
                    r = next;
                    break;
                case '*':
                    r = (Double.parseDouble(r) * Double.parseDouble(next)) + "";
                    break;
                case '-':
                    sum += Double.parseDouble(r);
                    r = -Double.parseDouble(next) + "";
                    break;
                case '/':
                    r = (Double.parseDouble(r) / Double.parseDouble(next)) + "";
                    break;
            }
        }
        r = (sum + Double.parseDouble(r)) + "";

        if (parseTo.equals("int")) {
            // Integer results are truncated toward zero through a long cast. For example, 7/2
            // gives 3.5, which returns "3".
            return ((long) Double.parseDouble(r)) + "";
        } else {
            return r;
        }
    }

    /**
     * Compares two values and returns the conclusion of this analysis
     *
     * @param information the information that contains the command
     * @return a boolean that either will be true or false if the comparison
     * failed or not
     * @throws IllegalArgumentException throws in case there was an excessive use
     * of arguments
     */
    private boolean compareValues(String information) throws IllegalArgumentException {
        // Removes only spaces that lie outside double quotes: the lookahead requires an even
        // number of quotes to follow. For example, x == "a b" becomes x=="a b".
        String info = information.replaceAll(" (?=([^\"]*\"[^\"]*\")*[^\"]*$)", "");
        int equalIndex = info.lastIndexOf('=');
        int biggerIndex = info.lastIndexOf('>');
        int lesserIndex = info.lastIndexOf('<');

        // A condition without any operator must name a boolean variable.
        if (equalIndex == -1 && biggerIndex == -1 && lesserIndex == -1 && getVariableLocation(info).equals("boolean")) {
            return Boolean.parseBoolean(getVariableValue(info));
        } else if (equalIndex != -1) {
            // The character before the last '=' must be '=' or '!', so only "==" and "!=" are
            // accepted; ">=" and "<=" are rejected here with an IllegalArgumentException.
            if (info.charAt(equalIndex - 1) != '=' && info.charAt(equalIndex - 1) != '!') {
                throw new IllegalArgumentException();
            } else {
                String value1 = info.substring(0, equalIndex - 1);
                String value2 = info.substring(equalIndex + 1, info.length());
                String operation = info.substring(equalIndex - 1, equalIndex + 1);
                if (operation.equals("==")) {
                    return compareTwoValues(value1, value2, CompareType.Equals);
                } else {
                    return compareTwoValues(value1, value2, CompareType.NotEqual);
                }
            }
        } else if (biggerIndex != -1) {
            String value1 = info.substring(0, biggerIndex);
            String value2 = info.substring(biggerIndex + 1, info.length());
            return compareTwoValues(value1, value2, CompareType.Bigger);
        } else {
            String value1 = info.substring(0, lesserIndex);
            String value2 = info.substring(lesserIndex + 1, info.length());
            return compareTwoValues(value1, value2, CompareType.Lesser);
        }
    }

    /**
     * Compares two values
     *
     * @param value1 the first string to compare the second to
     * @param value2 the second string to compare the first to
     * @param ctype the comparison type
     * @return returns a boolean that will be the answer to the comparison
     */
    private boolean compareTwoValues(String value1, String value2, CompareType ctype) {
        // A side that names a variable is replaced by its value. Otherwise it is kept as a
        // literal.
        try {
            value1 = getVariableValue(value1);
        } catch (NoSuchElementException e) {
        }

        try {
            value2 = getVariableValue(value2);
        } catch (NoSuchElementException e) {
        }

        if (ctype == CompareType.Equals) {
            // The left side decides the kind of comparison: a number, then a boolean, then a
            // string. When the left side has no '.', the right side must parse as a long too.
            if (isANumber(value1)) {
                String type = typeOfNumber(value1);
                if (type.equals("int")) {
                    return Long.parseLong(value1) == Long.parseLong(value2);
                } else {
                    return Double.parseDouble(value1) == Double.parseDouble(value2);
                }
            } else {
                // This is a substring test, so any left value containing "true" or "false" is
                // compared as a boolean.
                if (value1.contains("true") || value1.contains("false")) {
                    return Boolean.parseBoolean(value1) == Boolean.parseBoolean(value2);
                } else {
                    // Strips the first and last character only when the value starts with a quote,
                    // so "abc" compares equal to abc.
                    if (value1.charAt(0) == '"') {
                        value1 = value1.substring(1, value1.length() - 1);
                    }
                    if (value2.charAt(0) == '"') {
                        value2 = value2.substring(1, value2.length() - 1);
                    }
                    return value1.equals(value2);
                }
            }
        } else if (ctype == CompareType.NotEqual) {
            if (isANumber(value1)) {
                String type = typeOfNumber(value1);
                if (type.equals("int")) {
                    return Long.parseLong(value1) != Long.parseLong(value2);
                } else {
                    return Double.parseDouble(value1) != Double.parseDouble(value2);
                }
            } else {
                if (value1.contains("true") || value1.contains("false")) {
                    return Boolean.parseBoolean(value1) != Boolean.parseBoolean(value2);
                } else {
                    if (value1.charAt(0) == '"') {
                        value1 = value1.substring(1, value1.length() - 1);
                    }
                    if (value2.charAt(0) == '"') {
                        value2 = value2.substring(1, value2.length() - 1);
                    }
                    return !value1.equals(value2);
                }
            }
        } else if (ctype == CompareType.Bigger) {
            // Ordering comparisons are always numeric, with long or double chosen by the left
            // side. For example, x>2 with x holding 5 is true.
            String type = typeOfNumber(value1);
            if (type.equals("int")) {
                return Long.parseLong(value1) > Long.parseLong(value2);
            } else {
                return Double.parseDouble(value1) > Double.parseDouble(value2);
            }
        } else {
            String type = typeOfNumber(value1);
            if (type.equals("int")) {
                return Long.parseLong(value1) < Long.parseLong(value2);
            } else {
                return Double.parseDouble(value1) < Double.parseDouble(value2);
            }
        }
    }

    /**
     * Returns true if the following char was an arithmetic operation
     *
     * @param c - + , - , * , /
     * @return true if the following over the char was an arithmetic operarion
     */
    private boolean isCharArithmetic(char c) {
        return (c == '*' || c == '+' || c == '-' || c == '/');
    }

    /**
     * Returns true if the char at k operates on the values around it; a '-'
     * that starts the expression or follows an operation is a number's sign
     *
     * @param info the expression without spaces
     * @param k the index of the char
     * @return true if the char at k is an arithmetic operation
     */
    private boolean isOperationAt(String info, int k) {
        return isCharArithmetic(info.charAt(k)) && k > 0 && !isCharArithmetic(info.charAt(k - 1));
    }

    /**
     * Get the variable value using the name of the variable
     *
     * @param name the name of the variable
     * @return the value of the variable as an String
     * @throws NoSuchElementException
     */
    private String getVariableValue(String name) throws NoSuchElementException {
        // Returns the stored boxed value's toString. For example, a double 2.0 yields "2.0".
        return variables.get(getVariableLocation(name)).get(name).toString();
    }

    /**
     * Gets the location of the variable using it's namespace
     *
     * @param name The name of the variable
     * @return the variable location on the variables namespace
     * @throws NoSuchElementException
     */
    private String getVariableLocation(String name) throws NoSuchElementException {
        // Names are searched in this order, and the first map holding the name wins. Functions are
        // never found here, so they cannot be printed, compared or assigned.
        for (int k = 0; k < 6; k++) {
            String where;
            switch (k) {
                case (0):
                    where = "int";
                    break;
                case (1):
                    where = "long";
                    break;
                case (2):
                    where = "double";
                    break;
                case (3):
                    where = "string";
                    break;
                case (4):
                    where = "object";
                    break;
                default:
                    where = "boolean";
                    break;
            }

            Iterator<String> i = variables.get(where).keySet().iterator();
            while (i.hasNext()) {
                String n = i.next();
                if (n.equals(name)) {
                    return where;
                }
            }
        }
        throw new NoSuchElementException(name);
    }

    @Override
    /**
     * This will start the use of the CustomScript service.
     */
    public abstract void run();

    /**
     * Stores a function using the following scope. Used with Buffered Reader
     * only
     *
     * @param command the commands that has the name of the function
     * @param br the buffered reader, for script thats main class uses a
     * bufferedreader
     */
    private void storeFunction(String command, BufferedReader br) {
        // The name is the second space-separated token up to '('. For example, "function foo() {"
        // gives foo, and no space is allowed before the '('.
        String name = command.split(" ")[1];
        name = name.replace(" ", "");
        name = name.substring(0, name.indexOf('('));
        LinkedList<String> functionContent = new LinkedList<>();
        // Starts at one for the header's '{'. The closing line is not stored.
        int bracets = 1;

        try {
            String info;
            while ((info = br.readLine()) != null && bracets != 0) {
                if (info.contains("{") && !info.contains("\"")) {
                    bracets++;
                }
                if (info.contains("}") && !info.contains("\"")) {
                    bracets--;
                }
                if (bracets == 0) {
                    break;
                }
                System.out.println("storing:" + info);
                functionContent.add(info);
            }
        } catch (IOException e) {
            System.err.println(e.fillInStackTrace());
        }

        // A function with the same name is replaced. The body is kept as raw lines and is only
        // interpreted when called.
        variables.get("function").put(name, functionContent);
    }

    /**
     * Process the function call to an stored function
     *
     * @param command the command that holds the function info
     * @throws NoSuchElementException thows in case that function was not stored
     */
    private void functionStatement(String command) throws NoSuchElementException {
        // The name is taken before the first '('. For example, foo(); calls foo.
        String name = command.substring(0, command.indexOf('('));

        LinkedList<String> functionContent = (LinkedList<String>) variables.get("function").get(name);
        String s = "";
        if (functionContent != null) {
            Iterator<String> i = functionContent.iterator();
            while (i.hasNext()) {
                s += i.next() + "\n";
            }
            // The body runs in its own reader but shares every variable with the caller.
            BufferedReader br = new BufferedReader(new StringReader(s));
            try {
                while (((s = br.readLine()) != null)) {
                    interpretNativeCommand(s, br);
                }
                br.close();
            } catch (IOException e) {
                System.err.println(e.fillInStackTrace());
            }
        } else {
            // interpretNativeCommand catches this and returns false.
            throw new NoSuchElementException(command);
        }
    }

    /**
     * Sleeps the thread following the command
     *
     * @param command the command that contains the milliseconds to sleep
     * @throws IllegalArgumentException
     */
    private void sleepStatement(String command) throws IllegalArgumentException {
        try {
            // Receives the text after "SLEEP(". For example, "250);" sleeps 250 ms. Non-numeric
            // text throws NumberFormatException.
            long value = Long.parseLong(command.substring(0, command.indexOf(')')));
            try {
                Thread.sleep(value);
            } catch (InterruptedException e) {
                // The interrupt status is not restored, so the script carries on.
                System.err.println("WARNING: Sleep was interrupted.");
            }
        } catch (IndexOutOfBoundsException e) {
            // Only a missing ')' is reported this way.
            throw new IllegalArgumentException("Invalid sleep value.");
        }
    }

    /**
     * Chosen by compareValues from the operator found in the condition.
     */
    private enum CompareType {

        Equals, NotEqual, Bigger, Lesser
    }
}
