/*
 * Immutable holder that groups a name with its credentials and operation settings, all set once by
 * the constructor.
 */
package unnamed;

public class ConfigHolder {
    public final String name;
    public final Credentials credentials;
    public final Operation settings;

    public ConfigHolder(String name, Credentials credentials, Operation settings) {
        this.name = name;
        this.credentials = credentials;
        this.settings = settings;
    }
}
