/*
 * Checked exception for configuration errors, built from a message only.
 */
package com.melvirel.bre.exceptions;

public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }
}
