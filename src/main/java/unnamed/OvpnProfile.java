/*
 * Subclass of VpnProfile that only supplies its type through getTypeKey and getType. Both
 * constructors leave all field handling to VpnProfile, and the parser constructor reads the shared
 * fields from XML.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An OpenVPN profile, stored under the type key "ovpn". It adds nothing to the common profile.
 */
public class OvpnProfile extends VpnProfile {

    public OvpnProfile() {
        super();
    }

    public OvpnProfile(XmlPullParser parser) throws XmlPullParserException, IOException {
        super(parser);
    }

    @Override
    public String getTypeKey() {
        return "ovpn";
    }

    @Override
    public ProfileType getType() {
        return ProfileType.OVPN;
    }
}
