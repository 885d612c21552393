/*
 * Keeps a server entry as options of the inherited OptionMap under fixed integer ids, plus a
 * separate list of HTTP headers that the map does not hold. Typed getters and setters go through
 * three private pairs, str, num and flag, which check hasKey first so a missing option reads as
 * null and not as a default. The XML constructor reads a Connection element with Options and
 * Header children, and write emits that same shape. The copy constructor duplicates both the map
 * and the header list.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * One server entry of a profile. Every setting is an option of the map, nullable: a getter gives
 * null for an option that is not set, and a setter given null removes it.
 */
public class BaseConnection extends OptionMap {

    /**
     * These ids are the keys that every accessor pair uses in the inherited map. Each pair owns
     * exactly one id, so two pairs sharing an id would overwrite each other.
     */
    private static final int NAME = 10010;
    private static final int HOST = 10020;
    private static final int PORT = 10030;
    private static final int LOCAL_PORT = 10040;
    private static final int MTU = 10050;
    private static final int MSS = 10060;
    private static final int KEEP_ALIVE = 10070;
    private static final int RETRIES = 10080;
    private static final int TIMEOUT = 10090;
    private static final int PASSWORD = 10100;
    private static final int PORT_KNOCKING = 10110;
    private static final int TRUST_DISABLED = 10120;
    private static final int EXTRA_OPTION = 10130;
    private static final int CHECKED = 10150;
    private static final int PRIMARY_HOST = 10160;
    private static final int PRIMARY_PORT = 10170;
    private static final int PRIMARY_ENABLED = 10190;
    private static final int PRIMARY_EXTRA_VALUE = 10200;
    private static final int PRIMARY_EXTRA_TEXT = 10220;
    private static final int PRIMARY_TAG = 10230;
    private static final int SECONDARY_HOST = 10260;
    private static final int SECONDARY_PORT = 10290;
    private static final int SECONDARY_ENABLED = 10300;
    private static final int SECONDARY_EXTRA_VALUE = 10330;
    private static final int SECONDARY_EXTRA_TEXT = 10340;

    /** HTTP headers sent with the connection request. */
    private ArrayList<NameValuePair> httpHeaders = new ArrayList<>();

    public BaseConnection() {
        super();
    }

    /**
     * Copies the options through the parent constructor and makes a new header list, so adding or
     * removing headers on the copy leaves the original alone. The NameValuePair objects themselves
     * are shared between the two.
     */
    public BaseConnection(BaseConnection other) {
        super(other);
        httpHeaders = new ArrayList<>(other.httpHeaders);
    }

    /**
     * The parser must stand on a Connection start tag, or require throws an
     * XmlPullParserException.
     */
    public BaseConnection(XmlPullParser parser) throws XmlPullParserException, IOException {
        super();
        parser.require(XmlPullParser.START_TAG, null, "Connection");
        // Each child handler must leave the parser on its own element's end tag. Otherwise a
        // nested end tag would stop this loop before Connection's end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text and other events between children are passed over.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "Options":
                    readOption(parser);
                    break;
                case "Header":
                    // Each Header child becomes one NameValuePair built from its text, kept in
                    // document order.
                    httpHeaders.add(new NameValuePair(DialogUtils.readText(parser)));
                    break;
                default:
                    // Unknown children are skipped with their content, so files with other
                    // elements still load.
                    DialogUtils.skip(parser);
                    break;
            }
        }
    }

    /**
     * Writes options before headers. Each header is written through toString, so that text form
     * must be what NameValuePair's String constructor parses back.
     */
    public void write(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "Connection");
        writeOptions(serializer);
        for (NameValuePair header : httpHeaders) {
            serializer.startTag(null, "Header");
            serializer.text(header.toString());
            serializer.endTag(null, "Header");
        }
        serializer.endTag(null, "Connection");
    }

    /**
     * Checks hasKey first, so a missing option gives null instead of the map's default.
     */
    private String str(int id) {
        return hasKey(id) ? getString(id) : null;
    }

    private void str(int id, String value) {
        // null clears the option, so the matching getter returns null again.
        if (value == null) {
            remove(id);
        } else {
            putString(id, value);
        }
    }

    private Integer num(int id) {
        // The 0 default is never returned, since hasKey has already confirmed that the option
        // exists.
        return hasKey(id) ? Integer.valueOf(getInt(id, 0)) : null;
    }

    private void num(int id, Integer value) {
        if (value == null) {
            remove(id);
        } else {
            putInt(id, value);
        }
    }

    private Boolean flag(int id) {
        // Likewise, the false default is never returned here.
        return hasKey(id) ? Boolean.valueOf(getBoolean(id, false)) : null;
    }

    private void flag(int id, Boolean value) {
        if (value == null) {
            remove(id);
        } else {
            putBoolean(id, value);
        }
    }

    /**
     * Each property maps to one id. For example, setPort(443) stores 443 under PORT, and
     * setPort(null) removes it, after which getSummary drops the port part.
     */
    public String getName() { return str(NAME); }
    public void setName(String v) { str(NAME, v); }
    public String getHost() { return str(HOST); }
    public void setHost(String v) { str(HOST, v); }
    public Integer getPort() { return num(PORT); }
    public void setPort(Integer v) { num(PORT, v); }
    public Integer getLocalPort() { return num(LOCAL_PORT); }
    public void setLocalPort(Integer v) { num(LOCAL_PORT, v); }
    public Integer getMtu() { return num(MTU); }
    public void setMtu(Integer v) { num(MTU, v); }
    public Integer getMss() { return num(MSS); }
    public void setMss(Integer v) { num(MSS, v); }
    public Integer getKeepAlive() { return num(KEEP_ALIVE); }
    public void setKeepAlive(Integer v) { num(KEEP_ALIVE, v); }
    public Integer getRetries() { return num(RETRIES); }
    public void setRetries(Integer v) { num(RETRIES, v); }
    public Integer getTimeout() { return num(TIMEOUT); }
    public void setTimeout(Integer v) { num(TIMEOUT, v); }
    public String getPassword() { return str(PASSWORD); }
    public void setPassword(String v) { str(PASSWORD, v); }
    public String getPortKnocking() { return str(PORT_KNOCKING); }
    public void setPortKnocking(String v) { str(PORT_KNOCKING, v); }
    public Boolean getTrustDisabled() { return flag(TRUST_DISABLED); }
    public void setTrustDisabled(Boolean v) { flag(TRUST_DISABLED, v); }
    public String getExtraOption() { return str(EXTRA_OPTION); }
    public void setExtraOption(String v) { str(EXTRA_OPTION, v); }
    public Boolean getChecked() { return flag(CHECKED); }
    public void setChecked(Boolean v) { flag(CHECKED, v); }

    /**
     * The primary and secondary groups follow the same pattern, and PRIMARY_TAG has no secondary
     * counterpart.
     */
    public String getPrimaryHost() { return str(PRIMARY_HOST); }
    public void setPrimaryHost(String v) { str(PRIMARY_HOST, v); }
    public Integer getPrimaryPort() { return num(PRIMARY_PORT); }
    public void setPrimaryPort(Integer v) { num(PRIMARY_PORT, v); }
    public Boolean getPrimaryEnabled() { return flag(PRIMARY_ENABLED); }
    public void setPrimaryEnabled(Boolean v) { flag(PRIMARY_ENABLED, v); }
    public String getPrimaryExtraValue() { return str(PRIMARY_EXTRA_VALUE); }
    public void setPrimaryExtraValue(String v) { str(PRIMARY_EXTRA_VALUE, v); }
    public String getPrimaryExtraText() { return str(PRIMARY_EXTRA_TEXT); }
    public void setPrimaryExtraText(String v) { str(PRIMARY_EXTRA_TEXT, v); }
    public String getPrimaryTag() { return str(PRIMARY_TAG); }
    public void setPrimaryTag(String v) { str(PRIMARY_TAG, v); }

    public String getSecondaryHost() { return str(SECONDARY_HOST); }
    public void setSecondaryHost(String v) { str(SECONDARY_HOST, v); }
    public Integer getSecondaryPort() { return num(SECONDARY_PORT); }
    public void setSecondaryPort(Integer v) { num(SECONDARY_PORT, v); }
    public Boolean getSecondaryEnabled() { return flag(SECONDARY_ENABLED); }
    public void setSecondaryEnabled(Boolean v) { flag(SECONDARY_ENABLED, v); }
    public String getSecondaryExtraValue() { return str(SECONDARY_EXTRA_VALUE); }
    public void setSecondaryExtraValue(String v) { str(SECONDARY_EXTRA_VALUE, v); }
    public String getSecondaryExtraText() { return str(SECONDARY_EXTRA_TEXT); }
    public void setSecondaryExtraText(String v) { str(SECONDARY_EXTRA_TEXT, v); }

    /** The live list; the edit dialog clears it and sets it again. */
    public List<NameValuePair> getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(List<NameValuePair> list) {
        // Stores a copy, so later changes to the caller's list do not reach this connection. A
        // null list throws from the ArrayList constructor.
        httpHeaders = new ArrayList<>(list);
    }

    /** "host:port", or the host alone without a port. */
    public String getSummary() {
        // A missing host counts as empty. No host with port 443 gives ":443", and neither host nor
        // port gives an empty string.
        String host = getHost() != null ? getHost() : "";
        return getPort() != null ? host + ":" + getPort() : host;
    }

    /** The name given by the user, else the summary. */
    public String getDisplayName() {
        // An empty name is still returned, since only null falls back to the summary.
        return getName() != null ? getName() : getSummary();
    }

    @Override
    public String toString() {
        // An ArrayAdapter of connections therefore shows host:port and not the user's name.
        return getSummary();
    }
}
