/*
 * Exception for an invalid expression; without an argument it uses a fixed default message.
 */
package com.melvirel.bre.exceptions;

public class InvalidExpressionException extends Exception {

    public InvalidExpressionException() {
        super("The expression is not valid");
    }

    public InvalidExpressionException(String expression) {
        super(expression);
    }

}
