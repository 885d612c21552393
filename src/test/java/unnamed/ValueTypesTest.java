/*
 * Checks the value types a profile holds and how they sort, match and print. Subnet and Route
 * cover IPv4; Ipv6Prefix and Route2 cover IPv6. It also checks that OptionMap, Group and WifiSsid
 * read back the XML they write and that NameValuePair parses its own text. parserOf and
 * serializerTo wrap a StringWriter, and parserOf leaves the parser on the first start tag.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The address, route and small model types, and their XML as the profile files hold it. */
@RunWith(RobolectricTestRunner.class)
public class ValueTypesTest {

    @Test
    public void ipv4SubnetsAndRoutesMatchAndSortMostSpecificFirst() throws Exception {
        Subnet lan = new Subnet("192.168.1.77", 24);
        assertEquals(0xC0A80100L, lan.network);
        assertEquals(0xC0A801FFL, lan.broadcast);
        assertTrue(lan.contains(new Subnet("192.168.1.200", 32)));
        assertFalse(lan.contains(new Subnet("192.168.2.1", 32)));
        // A wider /16 is never inside a /24, even when its network address is.
        assertFalse(lan.contains(new Subnet("192.168.0.0", 16)));
        assertTrue(new Subnet("0.0.0.0", 0).contains(new Subnet("200.1.2.3", 32)));
        // 200.x is above 2^31: the address stays unsigned
        assertEquals("200.1.2.3/32", new Subnet("200.1.2.3", 40).toString());

        Route host = new Route(new Subnet("10.0.0.1", 32), "10.0.0.254", 0);
        Route net = new Route(new Subnet("10.0.0.0", 8), 0, 5);
        Route sameNetLowerMetric = new Route(new Subnet("10.0.0.0", 8), 0, 1);
        List<Route> routes = new ArrayList<>(Arrays.asList(net, host, sameNetLowerMetric));
        Collections.sort(routes);
        // Sorting puts the /32 host route before the /8 routes; between equal prefixes, metric 1
        // comes before metric 5.
        assertEquals(Arrays.asList(host, sameNetLowerMetric, net), routes);
        // A zero metric and a zero gateway are left out of the text.
        assertEquals("10.0.0.1/32 via 10.0.0.254", host.toString());
        assertEquals("10.0.0.0/8 metric 5", net.toString());
    }

    @Test
    public void ipv6PrefixesBoundsMatchingAndRoutes() throws Exception {
        Ipv6Prefix p = new Ipv6Prefix("2001:db8:1234:5678::1", 60);
        // A /60 keeps 60 bits, so the fourth group 5678 becomes 5670; upper sets the remaining 68
        // bits, giving 567f:ffff:ffff:ffff:ffff.
        assertArrayEquals(InetAddress.getByName("2001:db8:1234:5670::").getAddress(), p.network);
        assertArrayEquals(InetAddress.getByName("2001:db8:1234:567f:ffff:ffff:ffff:ffff").getAddress(), p.upper);
        Ipv6Prefix doc = new Ipv6Prefix("2001:db8::", 32);
        assertTrue(doc.contains(p));
        assertFalse(p.contains(doc));
        assertFalse(doc.contains(new Ipv6Prefix("2001:db9::", 48)));
        // A positive result puts the wider /32 after the /60, so more specific prefixes sort
        // first.
        assertTrue(doc.compareTo(p) > 0);

        Route2 route = new Route2(p, "fe80::1", 5);
        // The text keeps the address as given (…::1), not the network, and writes groups
        // uncompressed.
        assertEquals("2001:db8:1234:5678:0:0:0:1/60 via fe80:0:0:0:0:0:0:1 metric 5", route.toString());
        // A gateway of "::" is stored as null.
        assertEquals(null, new Route2(doc, "::", 0).gateway);
        // The byte[] cast selects the overload that takes a raw address, here none.
        List<Route2> routes = new ArrayList<>(Arrays.asList(new Route2(doc, (byte[]) null, 0), route));
        Collections.sort(routes);
        assertEquals(route, routes.get(0));
    }

    private static XmlPullParser parserOf(StringWriter xml) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml.toString()));
        parser.nextTag();
        return parser;
    }

    private static XmlSerializer serializerTo(StringWriter xml) throws Exception {
        XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
        serializer.setOutput(xml);
        return serializer;
    }

    @Test
    public void optionsGroupsAndSsidsReadBackWhatTheyWrite() throws Exception {
        OptionMap options = new OptionMap();
        // Options are keyed by number; the string value holds XML special characters to check
        // escaping on the way out and back.
        options.putInt(50120, 3);
        options.putBoolean(80020, true);
        options.putString(30030, "a<b&c");
        StringWriter xml = new StringWriter();
        XmlSerializer out = serializerTo(xml);
        options.writeOptions(out);
        out.flush();
        OptionMap read = new OptionMap();
        read.readOption(parserOf(xml));
        assertEquals(options.getOptions(), read.getOptions());
        assertEquals(3, read.getInt(50120, 0));
        assertTrue(read.getBoolean(80020, false));
        // getInt on the key that holds a string gives back the default 7.
        assertEquals(7, read.getInt(30030, 7));

        xml = new StringWriter();
        out = serializerTo(xml);
        new Group("g1", "First group").write(out);
        out.flush();
        Group group = new Group(parserOf(xml));
        assertEquals("g1", group.getValue());
        assertEquals("First group", group.getDescription());
        // The surrounding spaces and the trailing comma are dropped, leaving x as the description.
        assertEquals("x", Group.GroupFactory.parse(" x, ").getDescription());

        xml = new StringWriter();
        out = serializerTo(xml);
        out.startTag(null, "list");
        new WifiSsid("\"Home\"", "aa:bb:cc:dd:ee:ff").writeXml(out);
        new WifiSsid("Cafe", null).writeXml(out);
        out.endTag(null, "list");
        out.flush();
        XmlPullParser in = parserOf(xml);
        // Steps from the list tag onto the first entry; the WifiSsid constructor reads from the
        // tag it is given.
        in.nextTag();
        WifiSsid home = new WifiSsid(in);
        in.nextTag();
        WifiSsid cafe = new WifiSsid(in);
        // The quotes around the SSID are not shown in the text.
        assertEquals("Home (aa:bb:cc:dd:ee:ff)", home.toString());
        // with a BSSID on both sides the BSSID decides; otherwise the SSID
        assertEquals(home, new WifiSsid("Other", "aa:bb:cc:dd:ee:ff"));
        assertEquals(cafe, new WifiSsid("Cafe", null));
        // SSIDs compare case-sensitively when no BSSID is present.
        assertFalse(cafe.equals(new WifiSsid("cafe", null)));

        // Split at the colon with the following space dropped; spaces inside the value are kept.
        NameValuePair header = new NameValuePair("X-Token: abc def");
        assertEquals("X-Token", header.getName());
        assertEquals("abc def", header.getValue());
        // toString gives back the form the constructor parses, so the pair round-trips to an equal
        // one.
        assertEquals(header, new NameValuePair(header.toString()));
    }
}
