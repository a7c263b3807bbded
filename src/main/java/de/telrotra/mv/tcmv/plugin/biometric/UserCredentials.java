package de.telrotra.mv.tcmv.plugin.biometric;

/**
 * Username and password that BiometricActivity encrypts or hands back after decryption.
 */
public class UserCredentials {
    private final String username;
    private final String password;

    public UserCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
