/*
 * Names the flow BiometricActivity runs; the "mode" extra must match one name exactly.
 */
package de.telrotra.mv.tcmv.plugin.biometric;

public enum BiometricActivityMode {
    ENCRYPT_FOR_LOGIN,
    ENCRYPT_FOR_ACTIVATION,
    DECRYPT,
    CHECK_AVAILABILITY
}
