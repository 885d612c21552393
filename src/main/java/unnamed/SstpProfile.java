/*
 * Adds SSTP settings to VpnProfile and links them to its XML form: readElement takes the elements
 * named after these fields, and writeElements emits one element per set field. Null fields are not
 * written, so they read back as null, and certificates travel as the JSON text of
 * CertUtils.CertificateData. copyFrom copies the fields only from another SstpProfile, after the
 * base copy.
 */
package unnamed;

import it.valrevan.certutils.CertUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The SSTP profile, registered as type "sstp": the common profile plus its certificate and
 * authentication settings. Every setting is nullable; null means "not set".
 */
public class SstpProfile extends VpnProfile {

    /**
     * The only list: each entry becomes its own UserCertificate element, and reading appends them
     * in document order, so order and duplicates round-trip.
     */
    private ArrayList<CertUtils.CertificateData> userCertificates = new ArrayList<>();
    private CertUtils.CertificateData caCertificate;
    private CertUtils.CertificateData pkcs12Certificate;
    private String pkcs12Password;
    private String privateKeyPassword;
    /**
     * Boxed so that null, meaning not set, stays apart from false and is left out of the XML.
     */
    private Boolean useDefaultCa;
    private Boolean keyRsa;
    private Boolean keyEc;
    private Boolean keyDsa;
    private Boolean keyEd;
    private String identity;
    private String identityExtra;
    private Integer counter;
    private Boolean export;
    private String fingerprintPrompt;
    private String fingerprintHint;
    private String fingerprintHint2;
    private String fingerprintData;

    public SstpProfile() {
        super();
    }

    public SstpProfile(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    public String getTypeKey() {
        return "sstp";
    }

    @Override
    public ProfileType getType() {
        return ProfileType.SSTP;
    }

    /**
     * Boolean.valueOf gives TRUE only for "true" in any case; other text, and null, give FALSE, so
     * a flag that was read is never null.
     */
    private static Boolean bool(String s) {
        return Boolean.valueOf(s);
    }

    /**
     * Expects the parser on a start tag; returns true when the element was consumed here and false
     * to leave it to the caller. Names match exactly, case included.
     */
    @Override
    protected boolean readElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        switch (parser.getName()) {
            case "UserCertificate":
                // UserCertificate appends while every other element overwrites, so a repeated
                // CaCertificate keeps the last one.
                userCertificates.add(CertUtils.CertificateData.JsonParser.fromJson(DialogUtils.readText(parser)));
                return true;
            case "CaCertificate":
                caCertificate = CertUtils.CertificateData.JsonParser.fromJson(DialogUtils.readText(parser));
                return true;
            case "Pkcs12Certificate":
                pkcs12Certificate = CertUtils.CertificateData.JsonParser.fromJson(DialogUtils.readText(parser));
                return true;
            case "Pkcs12Password": pkcs12Password = DialogUtils.readText(parser); return true;
            case "PrivateKeyPassword": privateKeyPassword = DialogUtils.readText(parser); return true;
            case "UseDefaultCa": useDefaultCa = bool(DialogUtils.readText(parser)); return true;
            case "KeyRsa": keyRsa = bool(DialogUtils.readText(parser)); return true;
            case "KeyEc": keyEc = bool(DialogUtils.readText(parser)); return true;
            case "KeyDsa": keyDsa = bool(DialogUtils.readText(parser)); return true;
            case "KeyEd": keyEd = bool(DialogUtils.readText(parser)); return true;
            case "Identity": identity = DialogUtils.readText(parser); return true;
            case "IdentityExtra": identityExtra = DialogUtils.readText(parser); return true;
            // Non-numeric text makes Integer.valueOf throw NumberFormatException, which is not
            // caught here.
            case "Counter": counter = Integer.valueOf(DialogUtils.readText(parser)); return true;
            case "Export": export = bool(DialogUtils.readText(parser)); return true;
            case "FingerprintPrompt": fingerprintPrompt = DialogUtils.readText(parser); return true;
            case "FingerprintHint": fingerprintHint = DialogUtils.readText(parser); return true;
            case "FingerprintHint2": fingerprintHint2 = DialogUtils.readText(parser); return true;
            case "FingerprintData": fingerprintData = DialogUtils.readText(parser); return true;
            default:
                return false;
        }
    }

    /**
     * A null value writes nothing, so an unset field leaves no element and reads back as null. A
     * CertificateData is written as its toJson text, the form readElement hands to
     * JsonParser.fromJson; anything else uses toString, so Boolean.TRUE gives "true" and a counter
     * of 3 gives "3".
     */
    private static void tag(XmlSerializer serializer, String name, Object value) throws IOException {
        if (value != null) {
            serializer.startTag(null, name);
            serializer.text(value instanceof CertUtils.CertificateData
                    ? ((CertUtils.CertificateData) value).toJson() : value.toString());
            serializer.endTag(null, name);
        }
    }

    /**
     * Writes only this class's elements; their order need not match reading, since readElement
     * dispatches by name, and an empty certificate list writes no UserCertificate element.
     */
    @Override
    protected void writeElements(XmlSerializer serializer) throws IOException {
        for (CertUtils.CertificateData c : userCertificates) {
            tag(serializer, "UserCertificate", c);
        }
        tag(serializer, "CaCertificate", caCertificate);
        tag(serializer, "Pkcs12Certificate", pkcs12Certificate);
        tag(serializer, "Pkcs12Password", pkcs12Password);
        tag(serializer, "PrivateKeyPassword", privateKeyPassword);
        tag(serializer, "UseDefaultCa", useDefaultCa);
        tag(serializer, "KeyRsa", keyRsa);
        tag(serializer, "KeyEc", keyEc);
        tag(serializer, "KeyDsa", keyDsa);
        tag(serializer, "KeyEd", keyEd);
        tag(serializer, "Identity", identity);
        tag(serializer, "IdentityExtra", identityExtra);
        tag(serializer, "Counter", counter);
        tag(serializer, "Export", export);
        tag(serializer, "FingerprintPrompt", fingerprintPrompt);
        tag(serializer, "FingerprintHint", fingerprintHint);
        tag(serializer, "FingerprintHint2", fingerprintHint2);
        tag(serializer, "FingerprintData", fingerprintData);
    }

    /**
     * The base copy runs for every profile type; the fields below change only when other is an
     * SstpProfile and otherwise keep their current values. withIdentity reaches only
     * super.copyFrom, so identity and identityExtra are copied whichever it is.
     */
    @Override
    public void copyFrom(VpnProfile other, boolean withIdentity) {
        super.copyFrom(other, withIdentity);
        if (other instanceof SstpProfile) {
            SstpProfile o = (SstpProfile) other;
            // A new list, so adding to or clearing either profile's list leaves the other alone;
            // the CertificateData objects themselves are shared.
            userCertificates = new ArrayList<>(o.userCertificates);
            caCertificate = o.caCertificate;
            pkcs12Certificate = o.pkcs12Certificate;
            pkcs12Password = o.pkcs12Password;
            privateKeyPassword = o.privateKeyPassword;
            useDefaultCa = o.useDefaultCa;
            keyRsa = o.keyRsa;
            keyEc = o.keyEc;
            keyDsa = o.keyDsa;
            keyEd = o.keyEd;
            identity = o.identity;
            identityExtra = o.identityExtra;
            counter = o.counter;
            export = o.export;
            fingerprintPrompt = o.fingerprintPrompt;
            fingerprintHint = o.fingerprintHint;
            fingerprintHint2 = o.fingerprintHint2;
            fingerprintData = o.fingerprintData;
        }
    }

    /**
     * The live list, not a copy: changes through it alter the profile and what writeElements
     * emits.
     */
    public List<CertUtils.CertificateData> getUserCertificates() {
        return userCertificates;
    }

    /**
     * Duplicates are kept, each written as its own element.
     */
    public void addUserCertificate(CertUtils.CertificateData data) {
        userCertificates.add(data);
    }

    /**
     * Clears in place, so a list obtained earlier from getUserCertificates empties too.
     */
    public void clearUserCertificates() {
        userCertificates.clear();
    }

    /**
     * Plain accessors; passing null to a setter marks the setting as not set, and writeElements
     * then omits it.
     */
    public CertUtils.CertificateData getCaCertificate() { return caCertificate; }
    public void setCaCertificate(CertUtils.CertificateData v) { caCertificate = v; }
    public CertUtils.CertificateData getPkcs12Certificate() { return pkcs12Certificate; }
    public void setPkcs12Certificate(CertUtils.CertificateData v) { pkcs12Certificate = v; }
    public String getPkcs12Password() { return pkcs12Password; }
    public void setPkcs12Password(String v) { pkcs12Password = v; }
    public String getPrivateKeyPassword() { return privateKeyPassword; }
    public void setPrivateKeyPassword(String v) { privateKeyPassword = v; }
    public Boolean getUseDefaultCa() { return useDefaultCa; }
    public void setUseDefaultCa(Boolean v) { useDefaultCa = v; }
    public Boolean getKeyRsa() { return keyRsa; }
    public void setKeyRsa(Boolean v) { keyRsa = v; }
    public Boolean getKeyEc() { return keyEc; }
    public void setKeyEc(Boolean v) { keyEc = v; }
    public Boolean getKeyDsa() { return keyDsa; }
    public void setKeyDsa(Boolean v) { keyDsa = v; }
    public Boolean getKeyEd() { return keyEd; }
    public void setKeyEd(Boolean v) { keyEd = v; }
    public String getIdentity() { return identity; }
    public void setIdentity(String v) { identity = v; }
    public String getIdentityExtra() { return identityExtra; }
    public void setIdentityExtra(String v) { identityExtra = v; }
    public Integer getCounter() { return counter; }
    public void setCounter(Integer v) { counter = v; }
    public Boolean getExport() { return export; }
    public void setExport(Boolean v) { export = v; }
    public String getFingerprintPrompt() { return fingerprintPrompt; }
    public void setFingerprintPrompt(String v) { fingerprintPrompt = v; }
    public String getFingerprintHint() { return fingerprintHint; }
    public void setFingerprintHint(String v) { fingerprintHint = v; }
    public String getFingerprintHint2() { return fingerprintHint2; }
    public void setFingerprintHint2(String v) { fingerprintHint2 = v; }
    public String getFingerprintData() { return fingerprintData; }
    public void setFingerprintData(String v) { fingerprintData = v; }

    /** Clears the fingerprint prompt, hints and data. */
    public void resetFingerprintData() {
        // Afterwards writeElements emits none of the four fingerprint elements.
        fingerprintPrompt = null;
        fingerprintHint = null;
        fingerprintHint2 = null;
        fingerprintData = null;
    }
}
