/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package it.valrevan.certutils;

/**
 * A key store (PKCS#12) that cannot be read without its password, or with the one given. Thrown
 * by the native certutils library from CertUtils.parseBundle.
 */
public class PasswordException extends Exception {
    public PasswordException(String message) {
        super(message);
    }
}
