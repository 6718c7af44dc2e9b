/*
 * Checked exception for rule execution failures, with an extra flag that tells callers whether to
 * abort.
 */
package com.melvirel.bre.engine.exception;

public class RuleExecutionException extends Exception {

    /**
     * False unless the (String, boolean) constructor set it; every other constructor leaves the
     * default.
     */
    private boolean isAbortAction;

    public RuleExecutionException() {
        super();
    }

    public RuleExecutionException(String message) {
        super(message);
    }

    public RuleExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    public RuleExecutionException(Throwable cause) {
        super(cause);
    }

    public RuleExecutionException(String message, boolean isAbortAction) {
        super(message);
        this.isAbortAction = isAbortAction;
    }

    public boolean isAbortAction() {
        return isAbortAction;
    }
}
