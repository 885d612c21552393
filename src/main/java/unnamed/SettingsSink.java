/*
 * Receives one string value keyed by an int id.
 */
package unnamed;

/**
 * Result of a consume request: the store's response code and the purchase token.
 */
public interface SettingsSink {
    void setStoredValue(int id, String value);
}
