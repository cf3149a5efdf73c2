package com.welvevel.webdav.server.util;

/**
 * Class that take care of parameters and arguments checking.
 */
public class ArgumentUtil {
    /**
     * Throws an exception if argument is null.
     * @param argument Argument to check.
     * @param argumentName Argument's name to show in exception description.
     * @throws NullPointerException if argument is null.
     */
    public static void checkArgumentNotNull(Object argument, String argumentName) {
        // The message names the argument, for example "token can not be null.".
        if (argument == null) {
            throw new NullPointerException(argumentName + " can not be null.");
        }
    }

    /**
     * Throws an exception if expression result is <code>false</code>.
     * @param expression Expression to be checked.
     * @param description Expression description to show in exception message.
     * @throws IllegalArgumentException if result is false.
     */
    public static void checkArgument(boolean expression, String description) {
        // An unchecked exception, so callers need no throws clause.
        if (!expression) {
            throw new IllegalArgumentException(description);
        }
    }
}
