/*
 * EventBus message; a started BiometricActivity that receives one logs its text and finishes.
 */
package de.telrotra.mv.tcmv.plugin.biometric;

public class BiometricMessageEvent {
    public final String message;

    public BiometricMessageEvent(String message) {
        this.message = message;
    }
}
