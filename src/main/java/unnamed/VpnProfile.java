/*
 * Keeps one profile's settings in fields, OptionMap options and lists, and turns them into XML,
 * copies and service intents. The parser constructor walks the root's children in any order,
 * passes unknown tags to readElement and skips what is left. writeXml emits the same tags with
 * writeElements last, so a written profile parses back. copyFrom underlies clone2 and newInstance,
 * and Helper exports a clone2 copy. Every control method builds its intent through serviceIntent
 * and hands it to startService, which uses a foreground start only for connect. Stored credentials
 * can be sealed under the fingerprint key through getCipher, encryptSecrets and decryptSecrets.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import it.valrevan.certutils.CertUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import androidx.fragment.app.FragmentManager;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * One VPN profile: its identity, its typed options (kept in the OptionMap by option id), its
 * server connections, lists and credentials. Profiles are stored by ConfigStore as the XML that
 * writeXml produces, and read back through the (XmlPullParser) constructor of the registered
 * subclass; the root tag is the type key the subclass is registered under.
 *
 * Connection control is done by intents to the VPN service (SERVICE_CLASS). Every intent carries
 * the profile uuid in "P01"; the reason text, when there is one, is in "P02".
 */
public abstract class VpnProfile extends OptionMap {

    /**
     * getLabel returns the constant's name, so renaming a constant changes the label shown in the
     * profile list.
     */
    public enum ProfileType {
        SSTP,
        OVPN,
        OPNC
    }

    /** The VPN service that runs the sessions (started by explicit intents). */
    public static final String SERVICE_CLASS = "it.valrevan.vpnservice.VpnClientService";

    /** Service actions; extras: P01 uuid, P02 reason. */
    public static final String ACTION_CONNECT = "VCS.A01";
    public static final String ACTION_DISCONNECT = "VCS.A02";
    public static final String ACTION_PAUSE = "VCS.A03";
    public static final String ACTION_RESUME = "VCS.A04";
    /** Reconnect with the saved settings (after an edit of a connected profile). */
    public static final String ACTION_RECONFIGURE = "VCS.A05";
    /** Show the pending password request again. */
    public static final String ACTION_SHOW_PASSWORD_REQUEST = "VCS.A06";
    /** Show the pending server certificate request again. */
    public static final String ACTION_SHOW_SERVER_CERT_REQUEST = "VCS.A07";
    /** Extras: P03 single secret, P04 username, P05 password, P06 remember, P07 always. */
    public static final String ACTION_CREDENTIALS = "VCS.A08";
    /** Extras: P03 reply text, P06 flag. */
    public static final String ACTION_PROMPT_REPLY = "VCS.A09";

    /**
     * One shared Helper instance; it has no fields, so every caller can use it.
     */
    public static final Helper helper = new Helper();

    /**
     * The uuid drives equals, hashCode, the log file name and the P01 extra of every service
     * intent; after construction only copyFrom with identity and newInstance replace it.
     */
    private String uuid;
    private String profileName = "";
    private String owner = "";
    private long usageTimestamp;
    private boolean preferred;
    private boolean enabled = true;
    /**
     * revision is copied by copyFrom but neither written by writeXml nor read by the parser, so a
     * profile read from XML starts at 0.
     */
    private long revision;

    private String username;
    private String password;
    private String keyPassword;
    /** username/password/keyPassword encrypted with the fingerprint key, Base64 "iv:data". */
    private String secrets;
    private String privateKey;

    /**
     * Setters and copyFrom replace these lists rather than change them, so a list taken from a
     * getter before such a call no longer belongs to the profile afterwards.
     */
    private ArrayList<BaseConnection> connections = new ArrayList<>();
    private ArrayList<WifiSsid> wifiSsids = new ArrayList<>();
    private ArrayList<String> appFilters = new ArrayList<>();
    private ArrayList<Route3> ipv4Routes = new ArrayList<>();
    private ArrayList<Route3> ipv6Routes = new ArrayList<>();
    private ArrayList<OnDemandEntry> onDemandRoutes = new ArrayList<>();

    /** Session-only values; never written. */
    private transient String currentKeyPassword;
    /**
     * Created on first use by getStateTracker; copyFrom with identity makes two profiles share one
     * instance.
     */
    private transient ConnectionState stateTracker;

    /**
     * Every new profile gets a random uuid; clone2 calls this constructor reflectively, so it must
     * stay public, and copyFrom then overwrites the uuid.
     */
    public VpnProfile() {
        uuid = UUID.randomUUID().toString();
    }

    public VpnProfile(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The root name is read rather than expected, so any subclass's type key passes; require
        // only checks that the parser stands on a start tag.
        String root = parser.getName();
        parser.require(XmlPullParser.START_TAG, null, root);
        // Each case must leave the parser on the END_TAG of the child it read; if one stopped
        // earlier, that child's END_TAG would end this loop and the remaining children would be
        // lost.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "Uuid": uuid = DialogUtils.readText(parser); break;
                case "Name": profileName = DialogUtils.readText(parser); break;
                case "Owner": owner = DialogUtils.readText(parser); break;
                // Long.parseLong throws NumberFormatException out of the constructor for
                // non-numeric text, while parseBoolean treats anything other than "true", in any
                // case, as false.
                case "Usage": usageTimestamp = Long.parseLong(DialogUtils.readText(parser)); break;
                case "Preferred": preferred = Boolean.parseBoolean(DialogUtils.readText(parser)); break;
                case "Enabled": enabled = Boolean.parseBoolean(DialogUtils.readText(parser)); break;
                case "Username": username = DialogUtils.readText(parser); break;
                case "Password": password = DialogUtils.readText(parser); break;
                case "KeyPassword": keyPassword = DialogUtils.readText(parser); break;
                case "Secrets": secrets = DialogUtils.readText(parser); break;
                case "PrivateKey": privateKey = DialogUtils.readText(parser); break;
                case "Options": readOption(parser); break;
                // The inner loop runs to the wrapper's END_TAG; each child constructor has to
                // finish on its own END_TAG, or the inner loop would end early.
                case "Connections":
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            connections.add(new BaseConnection(parser));
                        }
                    }
                    break;
                case "WifiSSIDs":
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            wifiSsids.add(new WifiSsid(parser));
                        }
                    }
                    break;
                case "AppFilters":
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            appFilters.add(DialogUtils.readText(parser));
                        }
                    }
                    break;
                case "IPv4Routes": readRoutes(parser, ipv4Routes); break;
                case "IPv6Routes": readRoutes(parser, ipv6Routes); break;
                case "OnDemandRoutes":
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            onDemandRoutes.add(new OnDemandEntry(parser));
                        }
                    }
                    break;
                // A tag that neither this class nor readElement knows is skipped with its whole
                // subtree, so unknown content does not stop the parse.
                default:
                    if (!readElement(parser)) {
                        DialogUtils.skip(parser);
                    }
                    break;
            }
        }
        // A missing or empty Uuid element gets a fresh random uuid, so equals and hashCode never
        // meet a null uuid on a parsed profile.
        if (uuid == null || uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
        }
    }

    /**
     * Appends Route3 children to list up to the wrapper's END_TAG; list is the field being filled,
     * so entries add to what it already holds.
     */
    private static void readRoutes(XmlPullParser parser, List<Route3> list)
            throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                list.add(new Route3(parser));
            }
        }
    }

    /**
     * Reads an element of a subclass; the parser stands on its START_TAG and must be left on the
     * matching END_TAG. Returns false for an element the subclass does not know.
     */
    protected boolean readElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        return false;
    }

    /** Writes the elements of a subclass, inside the root tag. */
    protected void writeElements(XmlSerializer serializer) throws IOException {
    }

    /** The type key this class is registered under in ConfigStore; also the XML root tag. */
    public abstract String getTypeKey();

    public abstract ProfileType getType();

    /**
     * A null value writes no element, so when read back the field keeps its initial value:
     * username stays null and owner stays "".
     */
    private static void tag(XmlSerializer serializer, String name, String value) throws IOException {
        if (value != null) {
            serializer.startTag(null, name);
            serializer.text(value);
            serializer.endTag(null, name);
        }
    }

    /**
     * Scalar fields come first, then the options, then the list wrappers, then writeElements, all
     * inside one root tag named by getTypeKey; the parser accepts them in any order.
     */
    public void writeXml(XmlSerializer serializer) throws IOException {
        String root = getTypeKey();
        serializer.startTag(null, root);
        tag(serializer, "Uuid", uuid);
        tag(serializer, "Name", profileName);
        tag(serializer, "Owner", owner);
        // Usage, Preferred and Enabled are always written because their text forms are never null;
        // Long.toString gives the decimal text that parseLong reads back.
        tag(serializer, "Usage", Long.toString(usageTimestamp));
        tag(serializer, "Preferred", Boolean.toString(preferred));
        tag(serializer, "Enabled", Boolean.toString(enabled));
        // Credential fields are written only when non-null; a copy exported by Helper without
        // secrets has them nulled and so carries none.
        tag(serializer, "Username", username);
        tag(serializer, "Password", password);
        tag(serializer, "KeyPassword", keyPassword);
        tag(serializer, "Secrets", secrets);
        tag(serializer, "PrivateKey", privateKey);
        writeOptions(serializer);
        // The list wrappers are written even when empty, so an empty list reads back as an empty
        // list.
        serializer.startTag(null, "Connections");
        for (BaseConnection c : connections) {
            c.write(serializer);
        }
        serializer.endTag(null, "Connections");
        serializer.startTag(null, "WifiSSIDs");
        for (WifiSsid w : wifiSsids) {
            w.writeXml(serializer);
        }
        serializer.endTag(null, "WifiSSIDs");
        serializer.startTag(null, "AppFilters");
        for (String app : appFilters) {
            // The reader takes the text of any child under AppFilters, so the App tag name itself
            // is not checked on reading.
            tag(serializer, "App", app);
        }
        serializer.endTag(null, "AppFilters");
        serializer.startTag(null, "IPv4Routes");
        for (Route3 r : ipv4Routes) {
            r.write(serializer);
        }
        serializer.endTag(null, "IPv4Routes");
        serializer.startTag(null, "IPv6Routes");
        for (Route3 r : ipv6Routes) {
            r.write(serializer);
        }
        serializer.endTag(null, "IPv6Routes");
        serializer.startTag(null, "OnDemandRoutes");
        for (OnDemandEntry e : onDemandRoutes) {
            e.write(serializer);
        }
        serializer.endTag(null, "OnDemandRoutes");
        writeElements(serializer);
        serializer.endTag(null, root);
    }

    // ---- identity and persistence

    public String getUuid() {
        return uuid;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String name) {
        // null becomes "", so a name set here is never null and the Name element is always
        // written.
        profileName = name != null ? name : "";
    }

    /** The list label: the profile type, e.g. "SSTP". */
    public String getLabel() {
        return getType().name();
    }

    public String getOwner() {
        return owner;
    }

    public long getUsageTimestamp() {
        return usageTimestamp;
    }

    /** Marks the profile as just used (the list can be sorted by it). */
    public void setUsageTimestamp(long time) {
        usageTimestamp = time;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public void setPreferred(boolean preferred) {
        this.preferred = preferred;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    /**
     * The server entries, in the order they are tried; at least one entry (an empty one when none
     * is set), so the first one can always stand for the profile in lists.
     */
    public List<BaseConnection> getServerList() {
        // A copy is returned, so adding to it leaves connections unchanged, and the placeholder
        // entry for an empty profile is never stored.
        List<BaseConnection> list = new ArrayList<>(connections);
        if (list.isEmpty()) {
            list.add(new BaseConnection());
        }
        return list;
    }

    /** The first server in use; with withPort its port is added when set. */
    public String getCurrentServerName(boolean withPort) {
        BaseConnection c = getServerList().get(0);
        // Without withPort a null host gives "", so that branch never returns null; with withPort
        // the text comes from BaseConnection.toString.
        return withPort ? c.toString() : c.getHost() != null ? c.getHost() : "";
    }

    /**
     * Takes over every stored value of other; the uuid (and with it the live session state) too
     * only with withIdentity.
     */
    public void copyFrom(VpnProfile other, boolean withIdentity) {
        // uuid and stateTracker move together, so the copy reports the same live session as other.
        if (withIdentity) {
            uuid = other.uuid;
            // The getter is used rather than the field, so a tracker is created if other had none
            // and both profiles end up holding the same instance.
            stateTracker = other.getStateTracker();
        }
        profileName = other.profileName;
        owner = other.owner;
        usageTimestamp = other.usageTimestamp;
        preferred = other.preferred;
        enabled = other.enabled;
        revision = other.revision;
        username = other.username;
        password = other.password;
        keyPassword = other.keyPassword;
        secrets = other.secrets;
        privateKey = other.privateKey;
        // Clearing first drops options that only this profile had, so afterwards the options equal
        // other's exactly.
        getOptions().clear();
        getOptions().putAll(other.getOptions());
        // Server entries are copied through BaseConnection's copy constructor, so editing the
        // copy's entries leaves other's alone.
        connections = new ArrayList<>();
        for (BaseConnection c : other.connections) {
            connections.add(new BaseConnection(c));
        }
        // wifiSsids and appFilters get new lists holding the same element objects, so adding or
        // removing entries on one profile leaves the other's lists intact.
        wifiSsids = new ArrayList<>(other.wifiSsids);
        appFilters = new ArrayList<>(other.appFilters);
        ipv4Routes = copyRoutes(other.ipv4Routes);
        ipv6Routes = copyRoutes(other.ipv6Routes);
        // On-demand entries are rebuilt from their address and prefix length.
        onDemandRoutes = new ArrayList<>();
        for (OnDemandEntry e : other.onDemandRoutes) {
            onDemandRoutes.add(new OnDemandEntry(e.getAddress(), e.getPrefixLength()));
        }
    }

    private static ArrayList<Route3> copyRoutes(List<Route3> routes) {
        ArrayList<Route3> list = new ArrayList<>();
        for (Route3 r : routes) {
            list.add(r.copy());
        }
        return list;
    }

    /** A deep copy with the same uuid, to edit without touching this instance. */
    public VpnProfile clone2() {
        try {
            // getConstructor finds only a public no-argument constructor; a subclass without one
            // makes this fail, and the failure is rethrown as IllegalStateException.
            VpnProfile p = getClass().getConstructor().newInstance();
            p.copyFrom(this, true);
            return p;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new profile (with its own uuid) holding a copy of this one's settings. */
    public VpnProfile newInstance() {
        VpnProfile p = clone2();
        // Only the uuid is replaced, so the new profile carries the same name and settings and is
        // not equal to this one.
        p.uuid = UUID.randomUUID().toString();
        return p;
    }

    @Override
    public boolean equals(Object other) {
        // Identity is the uuid alone: a clone2 copy equals its source even after edits, and a
        // profile with the same settings but another uuid does not.
        return other instanceof VpnProfile && uuid.equals(((VpnProfile) other).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return profileName;
    }

    /**
     * Stores the profile (file and database row, listeners told) and refreshes the home-screen
     * widgets, which show its name and state.
     */
    public void refreshState(Context context) {
        // The save is called before the widget update, so the widgets are refreshed after the
        // profile has been handed to ConfigStore.
        ConfigStore.Companion.instance().save(this);
        SstpApp.Companion.updateWidgets(SstpApp.companion, context, null, null, null, 14);
    }

    /** Removes the stored profile, its log file and its usage records. */
    public void delete2(final Context context) {
        ConfigStore.Companion.instance().delete(this);
        // File.delete returns false without throwing when there is no log file, and that result is
        // not checked, so a profile that never logged still deletes.
        getLogFile(context).delete();
        SstpApp.companion.submitTask(new ClearSessionTask(this));
        SstpApp.Companion.updateWidgets(SstpApp.companion, context, null, null, null, 14);
    }

    /** Stores the row again with the current usage time. */
    public void postUpdate() {
        ConfigStore.Companion.instance().queueSave(this);
    }

    public File getLogFile(Context context) {
        // The name is the uuid plus ".log" in AppUtils.getLogDir, so a profile from newInstance
        // gets its own log and delete2 removes exactly this file.
        return new File(AppUtils.getLogDir(context), uuid + ".log");
    }

    // ---- connection control

    /** The live state of this profile's session; the VPN service updates it. */
    public synchronized ConnectionState getStateTracker() {
        // synchronized so that two threads asking at the same time get one shared tracker instead
        // of each creating its own.
        if (stateTracker == null) {
            stateTracker = new ConnectionState(null);
        }
        return stateTracker;
    }

    private Intent serviceIntent(Context context, String action, String reason) {
        Intent intent = new Intent(action);
        // setClassName with the context uses this app's own package, so the intent is explicit and
        // goes to SERVICE_CLASS there.
        intent.setClassName(context, SERVICE_CLASS);
        intent.putExtra("P01", uuid);
        // A null reason leaves P02 out, so the service sees no such extra rather than a null
        // value.
        if (reason != null) {
            intent.putExtra("P02", reason);
        }
        return intent;
    }

    private static void startService(Context context, Intent intent, boolean foreground) {
        // From Android 8 (O), a start that may come from the background must use
        // startForegroundService, after which the service has to call startForeground promptly;
        // only connect passes true here.
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * The create methods only build intents; connect, pause and the other methods below send them.
     */
    public Intent createConnectIntent(Context context, String reason) {
        return serviceIntent(context, ACTION_CONNECT, reason);
    }

    /** Pause. */
    public Intent createPauseIntent(Context context, String reason) {
        return serviceIntent(context, ACTION_PAUSE, reason);
    }

    /** Resume. */
    public Intent createResumeIntent(Context context, String reason) {
        return serviceIntent(context, ACTION_RESUME, reason);
    }

    /** Disconnect. */
    public Intent createDisconnectIntent(Context context, String reason) {
        return serviceIntent(context, ACTION_DISCONNECT, reason);
    }

    /** Shows the pending server certificate request again. */
    public Intent createShowServerCertRequestIntent(Context context) {
        return serviceIntent(context, ACTION_SHOW_SERVER_CERT_REQUEST, null);
    }

    /** Shows the pending password request again. */
    public Intent createShowPasswordRequestIntent(Context context) {
        return serviceIntent(context, ACTION_SHOW_PASSWORD_REQUEST, null);
    }

    /**
     * The edit screen registered for this profile's type; with interactive it applies the
     * settings and connects as soon as it opens.
     */
    public Intent createIntent(Context context, boolean interactive) {
        // The editor class is looked up in ConfigStore's editActivities by this object's runtime
        // class, so each subclass needs an entry there.
        Intent intent = new Intent(context, ConfigStore.Companion.instance().editActivities.get(getClass()));
        // A new profile has no stored copy the editor could load by uuid, so it goes whole (P02).
        if (ConfigStore.findProfile(uuid, true) != null)
            intent.putExtra("P01", uuid);
        else
            intent.putExtra("P02", this);
        intent.putExtra("P03", interactive);
        return intent;
    }

    public void connect(Context context, String reason) {
        startService(context, createConnectIntent(context, reason), true);
    }

    public void disconnect(Context context, String reason) {
        startService(context, createDisconnectIntent(context, reason), false);
    }

    public void pause(Context context, String reason) {
        startService(context, createPauseIntent(context, reason), false);
    }

    public void resume(Context context, String reason) {
        startService(context, createResumeIntent(context, reason), false);
    }

    /** Reconnects so that saved changes take effect. */
    public void reconfigure(Context context, String reason) {
        startService(context, serviceIntent(context, ACTION_RECONFIGURE, reason), false);
    }

    public void handlePasswordRequest(Context context) {
        startService(context, createShowPasswordRequestIntent(context), false);
    }

    public void handleServerCertRequest(Context context) {
        startService(context, createShowServerCertRequestIntent(context), false);
    }

    /**
     * Answers a credentials request of the running session: a single secret, or a username and
     * password; remember stores them in the profile, always keeps asking disabled.
     */
    public void sendCredentials(Context context, String secret, String username, String password,
            boolean remember, boolean always) {
        if (secret != null && !secret.isEmpty()) {
            // Only a non-empty secret replaces currentKeyPassword, so a later call with just a
            // username and password keeps the earlier secret; the field is transient and never
            // reaches writeXml.
            currentKeyPassword = secret;
        }
        Intent intent = serviceIntent(context, ACTION_CREDENTIALS, null);
        // The raw secret goes into P03 even when empty, and username and password are sent as
        // given, null included.
        intent.putExtra("P03", secret);
        intent.putExtra("P04", username);
        intent.putExtra("P05", password);
        intent.putExtra("P06", remember);
        intent.putExtra("P07", always);
        startService(context, intent, false);
    }

    public void sendPromptReply(Context context, String reply, boolean flag) {
        // The reply in P03 and the flag in P06 reuse extra names from the credentials intent; the
        // action tells the two apart.
        Intent intent = serviceIntent(context, ACTION_PROMPT_REPLY, null);
        intent.putExtra("P03", reply);
        intent.putExtra("P06", flag);
        startService(context, intent, false);
    }

    // ---- credentials

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    /** The secret given during the running session (not stored). */
    public String getCurrentKeyPassword() {
        return currentKeyPassword;
    }

    /**
     * The getSaved getters return the same fields as getKeyPassword, getUsername and
     * getUserPassword.
     */
    public String getSavedKeyPassword() {
        return keyPassword;
    }

    public String getSavedUsername() {
        return username;
    }

    public String getSavedPassword() {
        return password;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public boolean hasPrivateKey() {
        // null and "" are treated alike: an empty key counts as none.
        return privateKey != null && !privateKey.isEmpty();
    }

    /**
     * A cipher over the fingerprint key: mode 1 (Cipher.ENCRYPT_MODE) to store the secrets, mode 2
     * (Cipher.DECRYPT_MODE) to read them back, with the IV they were stored with.
     */
    public Cipher getCipher(int mode) throws Exception {
        // A null cipher from CertUtils is passed on as null, so callers must check it before
        // encryptSecrets or decryptSecrets.
        Cipher cipher = CertUtils.INSTANCE.createCipher();
        if (cipher == null) {
            return null;
        }
        if (mode == Cipher.ENCRYPT_MODE) {
            // The key is created before it is fetched, so encryption always has one; without an IV
            // parameter the cipher picks its own, which encryptSecrets reads with getIV.
            CertUtils.createFingerprintKey();
            cipher.init(Cipher.ENCRYPT_MODE, CertUtils.INSTANCE.getFingerprintKey());
        } else {
            // The IV is the Base64 text before the first ':' in secrets, so decryption needs
            // secrets in the form encryptSecrets writes; for "X:Y" it decodes X.
            byte[] iv = Base64.decode(secrets.substring(0, secrets.indexOf(':')), Base64.NO_WRAP);
            cipher.init(Cipher.DECRYPT_MODE, CertUtils.INSTANCE.getFingerprintKey(), new IvParameterSpec(iv));
        }
        return cipher;
    }

    /**
     * Stores username, password and key password encrypted with cipher (from getCipher(1)); the
     * key password is kept as "" to mark that the secrets are under the fingerprint key.
     */
    public void encryptSecrets(Cipher cipher) throws Exception {
        // The array order is keyPassword, username, password, and decryptSecrets reads indexes 0,
        // 1 and 2, so both must change together; null fields are stored as "" and come back as "".
        JSONArray array = new JSONArray();
        array.put(keyPassword != null ? keyPassword : "");
        array.put(username != null ? username : "");
        array.put(password != null ? password : "");
        // The JSON text is encrypted as UTF-8 bytes in a single doFinal call.
        byte[] data = cipher.doFinal(array.toString().getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps line breaks out, and the Base64 alphabet has no ':', so the first ':'
        // always separates the IV from the ciphertext.
        secrets = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Reads back what encryptSecrets stored, with cipher from getCipher(2). */
    public void decryptSecrets(Cipher cipher) throws Exception {
        // Everything after the first ':' is the ciphertext, and the decrypted bytes are read back
        // as the UTF-8 JSON array that encryptSecrets wrote.
        byte[] data = Base64.decode(secrets.substring(secrets.indexOf(':') + 1), Base64.NO_WRAP);
        JSONArray array = new JSONArray(new String(cipher.doFinal(data), StandardCharsets.UTF_8));
        keyPassword = array.getString(0);
        username = array.getString(1);
        password = array.getString(2);
    }

    /**
     * Drops the plain secrets when they are stored encrypted, so only the encrypted form is kept;
     * without encrypted secrets nothing changes.
     */
    public void clearSecrets() {
        // After this, username and password are null and keyPassword is "", so
        // getCredentialsDigest returns "".
        if (secrets != null) {
            keyPassword = "";
            username = null;
            password = null;
        }
    }

    /** A digest of the plain secrets, "" when there are none; tells whether they changed. */
    public CharSequence getCredentialsDigest() {
        // "" means there are no plain secrets: username and password both null and keyPassword
        // null or empty. A username "u" with everything else null still gets a digest.
        if (username == null && password == null && (keyPassword == null || keyPassword.isEmpty())) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // String.valueOf writes null as the text "null", and the zero bytes separate the
            // parts, so keyPassword "ab" with username "c" digests differently from "a" with "bc".
            md.update(String.valueOf(keyPassword).getBytes(StandardCharsets.UTF_8));
            md.update((byte) 0);
            md.update(String.valueOf(username).getBytes(StandardCharsets.UTF_8));
            md.update((byte) 0);
            md.update(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
            // The 32-byte SHA-256 result is returned as 44 Base64 characters.
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- lists

    public List<BaseConnection> getConnections() {
        // The live list is returned, unlike getServerList's copy; changing it changes the profile
        // until a setter or copyFrom swaps the list.
        return connections;
    }

    public void setConnections(List<BaseConnection> list) {
        // Stores a copy of list, so later changes to the caller's list do not reach the profile.
        connections = new ArrayList<>(list);
    }

    /**
     * Opens the editor of one server entry (a new one when connection is null); on OK the edited
     * entry goes to callback.
     */
    public void resolveConnection(FragmentManager fm, BaseConnection connection,
            final Function1<? super BaseConnection, ?> callback) {
        // A null connection is replaced by a new empty BaseConnection for the editor; "ECDF" is
        // the fragment tag passed to show.
        ProfileEditFragment.Companion.getFACTORY().create(connection != null ? connection : new BaseConnection(),
                new ResultCallback<ProfileEditFragment>() {
                    @Override
                    public void onResult(ProfileEditFragment result) {
                        // callback runs only after a positive click and gets whatever
                        // result.getProfile returns; otherwise nothing is called.
                        if (result.isPositiveClicked()) {
                            callback.invoke(result.getProfile());
                        }
                    }
                }).show(fm, "ECDF");
    }

    public List<WifiSsid> getWifiSsids() {
        return wifiSsids;
    }

    public void setWifiSsids(List<WifiSsid> list) {
        wifiSsids = new ArrayList<>(list);
    }

    public void clearWifiSsids() {
        // Empties the live list, so a list obtained earlier from getWifiSsids empties as well.
        wifiSsids.clear();
    }

    /**
     * Whether Wi-Fi auto-connect (option 80090) applies to the given networks: in block mode
     * (80120) when none of them is in the profile's list, otherwise when one of them is, or when
     * the list is empty.
     */
    public boolean matchesWifi(List<WifiSsid> current) {
        // A null or false option 80090 turns the match off for every list of networks, whatever
        // the SSID list holds.
        if (!Boolean.TRUE.equals(getBoolOption80090())) {
            return false;
        }
        boolean listed = false;
        // null entries in current are skipped; matching uses WifiSsid's equals through contains,
        // and the loop stops at the first hit.
        for (WifiSsid w : current) {
            if (w != null && wifiSsids.contains(w)) {
                listed = true;
                break;
            }
        }
        // A true option 80120 inverts the result; null or false uses the normal rule below.
        if (Boolean.TRUE.equals(getBoolOption80120())) {
            return !listed;
        }
        // Example with the list {A}: current {A, B} gives true and current {C} gives false, while
        // block mode inverts both; an empty list gives true in both modes, since nothing can be
        // listed.
        return listed || wifiSsids.isEmpty();
    }

    public List<String> getAppFilters() {
        return appFilters;
    }

    public void setAppFilters(List<String> list) {
        appFilters = new ArrayList<>(list);
    }

    public void clearAppFilters() {
        appFilters.clear();
    }

    public List<Route3> getIpv4Routes() {
        return ipv4Routes;
    }

    public void setIpv4Routes(List<Route3> list) {
        ipv4Routes = new ArrayList<>(list);
    }

    public List<Route3> getIpv6Routes() {
        return ipv6Routes;
    }

    public void setIpv6Routes(List<Route3> list) {
        ipv6Routes = new ArrayList<>(list);
    }

    public List<OnDemandEntry> getOnDemandRoutes() {
        return onDemandRoutes;
    }

    public void setOnDemandRoutes(List<OnDemandEntry> list) {
        onDemandRoutes = new ArrayList<>(list);
    }

    // ---- typed options; a missing option reads as null, and setting null removes it

    protected Boolean getBoolOption(int id) {
        // The hasKey check lets null mean unset, as opposed to a stored false; the int, string and
        // Uri getters below work the same way.
        return hasKey(id) ? getBoolean(id, false) : null;
    }

    protected void setBoolOption(int id, Boolean value) {
        if (value == null) {
            // Removing the key is what makes a later read return null rather than false.
            remove(id);
        } else {
            putBoolean(id, value);
        }
    }

    protected Integer getIntOption(int id) {
        // An unset option gives null, not the 0 default handed to getInt.
        return hasKey(id) ? Integer.valueOf(getInt(id, 0)) : null;
    }

    protected void setIntOption(int id, Integer value) {
        if (value == null) {
            remove(id);
        } else {
            putInt(id, value);
        }
    }

    protected String getStringOption(int id) {
        return hasKey(id) ? getString(id) : null;
    }

    protected void setStringOption(int id, String value) {
        if (value == null) {
            remove(id);
        } else {
            putString(id, value);
        }
    }

    protected Uri getUriOption(int id) {
        // Reads back the toString form stored by setUriOption; Uri.parse does not validate, so any
        // stored text yields a Uri.
        return hasKey(id) ? Uri.parse(getString(id)) : null;
    }

    protected void setUriOption(int id, Uri value) {
        // null clears the option through setStringOption; otherwise the Uri is stored as its
        // toString text.
        setStringOption(id, value != null ? value.toString() : null);
    }

    /** Per-profile override of the global usage option; null when the global setting applies. */
    public Boolean getOptionOverride() {
        return getBoolOption(20020);
    }

    /**
     * Each pair below maps one option id onto the typed helpers, so passing null removes that
     * option and an unset option reads as null.
     */
    public Boolean getBoolOption20010() { return getBoolOption(20010); }
    public void setBoolOption20010(Boolean v) { setBoolOption(20010, v); }
    public Boolean getBoolOption30060() { return getBoolOption(30060); }
    public void setBoolOption30060(Boolean v) { setBoolOption(30060, v); }
    public Boolean getBoolOption30200() { return getBoolOption(30200); }
    public void setBoolOption30200(Boolean v) { setBoolOption(30200, v); }
    public Boolean getBoolOption30210() { return getBoolOption(30210); }
    public void setBoolOption30210(Boolean v) { setBoolOption(30210, v); }
    public Boolean getBoolOption30220() { return getBoolOption(30220); }
    public void setBoolOption30220(Boolean v) { setBoolOption(30220, v); }
    public Boolean getBoolOption30230() { return getBoolOption(30230); }
    public void setBoolOption30230(Boolean v) { setBoolOption(30230, v); }
    public Boolean getBoolOption50100() { return getBoolOption(50100); }
    public void setBoolOption50100(Boolean v) { setBoolOption(50100, v); }
    public Boolean getBoolOption50110() { return getBoolOption(50110); }
    public void setBoolOption50110(Boolean v) { setBoolOption(50110, v); }
    public Boolean getBoolOption50170() { return getBoolOption(50170); }
    public void setBoolOption50170(Boolean v) { setBoolOption(50170, v); }
    public Boolean getBoolOption50180() { return getBoolOption(50180); }
    public void setBoolOption50180(Boolean v) { setBoolOption(50180, v); }
    public Boolean getBoolOption50300() { return getBoolOption(50300); }
    public void setBoolOption50300(Boolean v) { setBoolOption(50300, v); }
    public Boolean getBoolOption50330() { return getBoolOption(50330); }
    public void setBoolOption50330(Boolean v) { setBoolOption(50330, v); }
    public Boolean getBoolOption50350() { return getBoolOption(50350); }
    public void setBoolOption50350(Boolean v) { setBoolOption(50350, v); }
    public Boolean getBoolOption50360() { return getBoolOption(50360); }
    public void setBoolOption50360(Boolean v) { setBoolOption(50360, v); }
    public Boolean getBoolOption50390() { return getBoolOption(50390); }
    public void setBoolOption50390(Boolean v) { setBoolOption(50390, v); }
    public Boolean getBoolOption50400() { return getBoolOption(50400); }
    public void setBoolOption50400(Boolean v) { setBoolOption(50400, v); }
    public Boolean getBoolOption50410() { return getBoolOption(50410); }
    public void setBoolOption50410(Boolean v) { setBoolOption(50410, v); }
    public Boolean getBoolOption50430() { return getBoolOption(50430); }
    public void setBoolOption50430(Boolean v) { setBoolOption(50430, v); }
    public Boolean getBoolOption50440() { return getBoolOption(50440); }
    public void setBoolOption50440(Boolean v) { setBoolOption(50440, v); }
    public Boolean getBoolOption50450() { return getBoolOption(50450); }
    public void setBoolOption50450(Boolean v) { setBoolOption(50450, v); }
    public Boolean getBoolOption60010() { return getBoolOption(60010); }
    public void setBoolOption60010(Boolean v) { setBoolOption(60010, v); }
    public Boolean getBoolOption60020() { return getBoolOption(60020); }
    public void setBoolOption60020(Boolean v) { setBoolOption(60020, v); }
    public Boolean getBoolOption60030() { return getBoolOption(60030); }
    public void setBoolOption60030(Boolean v) { setBoolOption(60030, v); }
    public Boolean getBoolOption70010() { return getBoolOption(70010); }
    public void setBoolOption70010(Boolean v) { setBoolOption(70010, v); }
    public Boolean getBoolOption70020() { return getBoolOption(70020); }
    public void setBoolOption70020(Boolean v) { setBoolOption(70020, v); }
    public Boolean getBoolOption80010() { return getBoolOption(80010); }
    public void setBoolOption80010(Boolean v) { setBoolOption(80010, v); }
    public Boolean getBoolOption80020() { return getBoolOption(80020); }
    public void setBoolOption80020(Boolean v) { setBoolOption(80020, v); }
    public Boolean getBoolOption80030() { return getBoolOption(80030); }
    public void setBoolOption80030(Boolean v) { setBoolOption(80030, v); }
    public Boolean getBoolOption80040() { return getBoolOption(80040); }
    public void setBoolOption80040(Boolean v) { setBoolOption(80040, v); }
    public Boolean getBoolOption80050() { return getBoolOption(80050); }
    public void setBoolOption80050(Boolean v) { setBoolOption(80050, v); }
    public Boolean getBoolOption80060() { return getBoolOption(80060); }
    public void setBoolOption80060(Boolean v) { setBoolOption(80060, v); }
    public Boolean getBoolOption80070() { return getBoolOption(80070); }
    public void setBoolOption80070(Boolean v) { setBoolOption(80070, v); }
    public Boolean getBoolOption80080() { return getBoolOption(80080); }
    public void setBoolOption80080(Boolean v) { setBoolOption(80080, v); }
    public Boolean getBoolOption80090() { return getBoolOption(80090); }
    public void setBoolOption80090(Boolean v) { setBoolOption(80090, v); }
    public Boolean getBoolOption80100() { return getBoolOption(80100); }
    public void setBoolOption80100(Boolean v) { setBoolOption(80100, v); }
    public Boolean getBoolOption80110() { return getBoolOption(80110); }
    public void setBoolOption80110(Boolean v) { setBoolOption(80110, v); }
    public Boolean getBoolOption80120() { return getBoolOption(80120); }
    public void setBoolOption80120(Boolean v) { setBoolOption(80120, v); }
    public Boolean getBoolOption90010() { return getBoolOption(90010); }
    public void setBoolOption90010(Boolean v) { setBoolOption(90010, v); }
    public Boolean getBoolOption120010() { return getBoolOption(120010); }
    public void setBoolOption120010(Boolean v) { setBoolOption(120010, v); }
    public Boolean getBoolOption120020() { return getBoolOption(120020); }
    public void setBoolOption120020(Boolean v) { setBoolOption(120020, v); }

    /**
     * The Integer pairs box through getIntOption, so an unset id gives null, not 0.
     */
    public Integer getIntOption30050() { return getIntOption(30050); }
    public void setIntOption30050(Integer v) { setIntOption(30050, v); }
    public Integer getIntOption50120() { return getIntOption(50120); }
    public void setIntOption50120(Integer v) { setIntOption(50120, v); }
    public Integer getIntOption50130() { return getIntOption(50130); }
    public void setIntOption50130(Integer v) { setIntOption(50130, v); }
    public Integer getIntOption50310() { return getIntOption(50310); }
    public void setIntOption50310(Integer v) { setIntOption(50310, v); }
    public Integer getIntOption50320() { return getIntOption(50320); }
    public void setIntOption50320(Integer v) { setIntOption(50320, v); }
    public Integer getIntOption50340() { return getIntOption(50340); }
    public void setIntOption50340(Integer v) { setIntOption(50340, v); }
    public Integer getIntOption50370() { return getIntOption(50370); }
    public void setIntOption50370(Integer v) { setIntOption(50370, v); }
    public Integer getIntOption50380() { return getIntOption(50380); }
    public void setIntOption50380(Integer v) { setIntOption(50380, v); }
    public Integer getIntOption50420() { return getIntOption(50420); }
    public void setIntOption50420(Integer v) { setIntOption(50420, v); }
    public Integer getIntOption110010() { return getIntOption(110010); }
    public void setIntOption110010(Integer v) { setIntOption(110010, v); }

    public String getStringOption30100() { return getStringOption(30100); }
    public void setStringOption30100(String v) { setStringOption(30100, v); }
    public String getStringOption30110() { return getStringOption(30110); }
    public void setStringOption30110(String v) { setStringOption(30110, v); }
    public String getStringOption50190() { return getStringOption(50190); }
    public void setStringOption50190(String v) { setStringOption(50190, v); }
    public String getStringOption50200() { return getStringOption(50200); }
    public void setStringOption50200(String v) { setStringOption(50200, v); }
    public String getStringOption50210() { return getStringOption(50210); }
    public void setStringOption50210(String v) { setStringOption(50210, v); }
    public String getStringOption100010() { return getStringOption(100010); }
    public void setStringOption100010(String v) { setStringOption(100010, v); }
    public String getStringOption100020() { return getStringOption(100020); }
    public void setStringOption100020(String v) { setStringOption(100020, v); }
    public String getStringOption100030() { return getStringOption(100030); }
    public void setStringOption100030(String v) { setStringOption(100030, v); }

    public Uri getUriOption100040() { return getUriOption(100040); }
    public void setUriOption100040(Uri v) { setUriOption(100040, v); }

    // ---- notification settings (sound, vibration, lights per event)

    public Uri getConnectedSound() { return getUriOption(120110); }
    /**
     * The notification settings use the same helpers, so each sound, vibrate and lights value
     * stays null until it is set.
     */
    public void setConnectedSound(Uri v) { setUriOption(120110, v); }
    public Boolean getConnectedVibrate() { return getBoolOption(120120); }
    public void setConnectedVibrate(Boolean v) { setBoolOption(120120, v); }
    public Boolean getConnectedLights() { return getBoolOption(120130); }
    public void setConnectedLights(Boolean v) { setBoolOption(120130, v); }
    public Uri getDisconnectedSound() { return getUriOption(120210); }
    public void setDisconnectedSound(Uri v) { setUriOption(120210, v); }
    public Boolean getDisconnectedVibrate() { return getBoolOption(120220); }
    public void setDisconnectedVibrate(Boolean v) { setBoolOption(120220, v); }
    public Boolean getDisconnectedLights() { return getBoolOption(120230); }
    public void setDisconnectedLights(Boolean v) { setBoolOption(120230, v); }
    public Uri getPasswordRequestSound() { return getUriOption(120310); }
    public void setPasswordRequestSound(Uri v) { setUriOption(120310, v); }
    public Boolean getPasswordRequestVibrate() { return getBoolOption(120320); }
    public void setPasswordRequestVibrate(Boolean v) { setBoolOption(120320, v); }
    public Boolean getPasswordRequestLights() { return getBoolOption(120330); }
    public void setPasswordRequestLights(Boolean v) { setBoolOption(120330, v); }

    /** Export of a profile to a document. */
    public static final class Helper {

        /**
         * Writes the profile's XML to uri; withSecrets false leaves out the stored credentials and
         * private key.
         */
        public void writeTo(VpnProfile profile, Context context, Uri uri, boolean withSecrets) throws Exception {
            // Working on a clone2 copy means that blanking the secrets below never changes the
            // profile being exported.
            VpnProfile copy = profile.clone2();
            if (!withSecrets) {
                // secrets is cleared too, so neither plain nor encrypted credentials reach the
                // file; since tag skips nulls, those elements are absent rather than empty.
                copy.username = null;
                copy.password = null;
                copy.keyPassword = null;
                copy.secrets = null;
                copy.privateKey = null;
            }
            // The stream is closed in finally even when serializing throws, so a failed export can
            // leave a partial document behind.
            OutputStream out = context.getContentResolver().openOutputStream(uri);
            try {
                // A new serializer comes from XmlPullParserFactory on every call, so two exports
                // never share one.
                XmlSerializer serializer = org.xmlpull.v1.XmlPullParserFactory.newInstance().newSerializer();
                // The encoding named in setOutput and in startDocument must agree; true writes
                // standalone="yes" into the XML declaration.
                serializer.setOutput(out, "utf-8");
                serializer.startDocument("utf-8", true);
                copy.writeXml(serializer);
                serializer.endDocument();
                // flush pushes the serializer's buffered output into the stream before it is
                // closed.
                serializer.flush();
            } finally {
                out.close();
            }
        }
    }
}
