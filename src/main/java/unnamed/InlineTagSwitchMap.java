/*
 * A static table, filled once when the class loads, that gives seven InlineTag constants the case
 * numbers 1 to 7 in the order listed.
 */
package unnamed;

// Maps inline tag ordinals to switch case indices.
public final class InlineTagSwitchMap {
    /**
     * Indexed by ordinal and sized to every enum constant. Any constant not assigned below keeps
     * 0, which matches no case number.
     */
    public static final int[] $SwitchMap$unnamed$ConfigParser$InlineTag = new int[ConfigParser.InlineTag.values().length];

    static {
        $SwitchMap$unnamed$ConfigParser$InlineTag[ConfigParser.InlineTag.CA.ordinal()] = 1;
        $SwitchMap$unnamed$ConfigParser$InlineTag[ConfigParser.InlineTag.EXTRA_CERTS.ordinal()] = 2;
        $SwitchMap$unnamed$ConfigParser$InlineTag[ConfigParser.InlineTag.CERT.ordinal()] = 3;
        $SwitchMap$unnamed$ConfigParser$InlineTag[ConfigParser.InlineTag.KEY.ordinal()] = 4;
        $SwitchMap$unnamed$ConfigParser$InlineTag[ConfigParser.InlineTag.TLS_AUTH.ordinal()] = 5;
        $SwitchMap$unnamed$ConfigParser$InlineTag[ConfigParser.InlineTag.TLS_CRYPT.ordinal()] = 6;
        $SwitchMap$unnamed$ConfigParser$InlineTag[ConfigParser.InlineTag.SECRET.ordinal()] = 7;
    }
}
