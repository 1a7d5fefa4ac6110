/*
 * Checked exception with a message; DeviceConfiguration throws it when the handset model is
 * missing.
 */
package com.rscja.deviceapi.exception;

/**
 * Thrown when no configuration can be built for a module on this handset.
 */
public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
