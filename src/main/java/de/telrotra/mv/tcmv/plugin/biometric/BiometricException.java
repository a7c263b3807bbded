/*
 * Checked exception for failures while preparing the key and cipher or storing and reading
 * credentials, with an optional cause.
 */
package de.telrotra.mv.tcmv.plugin.biometric;

public class BiometricException extends Exception {
    public BiometricException(String message) {
        super(message);
    }

    public BiometricException(String message, Throwable cause) {
        super(message, cause);
    }
}
