/*
 * Unit tests of the static request helpers in ResourceUtils: field presence and format checks on
 * JSON bodies, address and port checks, paging links, and ISO-8601 date and time range parsing.
 * Each test calls the helpers directly on bodies built by the json helper. It checks inputs that
 * must pass and, for refused ones, the exception type and sometimes the message.
 */
package com.hp.sdn.app.sentinel.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.rs.customerrors.InvalidAddressException;
import com.hp.sdn.app.sentinel.rs.customerrors.MissingJsonArgumentException;
import com.hp.util.ip.IpAddress;

import org.joda.time.DateTime;
import org.junit.Test;

public class ResourceUtilsTest {

    private final ObjectMapper mapper = new ObjectMapper();

    private JsonNode json(String text) throws Exception {
        // Lets JSON be written with single quotes inside Java strings; every apostrophe becomes a
        // double quote, so a test value cannot contain one.
        return mapper.readTree(text.replace('\'', '"'));
    }

    @Test
    public void fieldsMustBeKnownAndRequiredOnesPresent() throws Exception {
        String[] req = {"a", "b"};
        String[] opt = {"c"};
        // The two-argument form allows only the required names.
        ResourceUtils.validateFields(req, json("{'a':1,'b':2}"));
        // Field order does not matter, and the next line shows that optional names may be left
        // out.
        ResourceUtils.validateFields(req, opt, json("{'b':1,'a':2,'c':3}"));
        ResourceUtils.validateFields(req, opt, json("{'a':1,'b':2}"));

        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
                () -> ResourceUtils.validateFields(req, opt, json("{'a':1,'b':2,'x':3}")));
        assertEquals("Parameter x is invalid", unknown.getMessage());
        // Without the optional list, c counts as an unknown field.
        assertThrows(IllegalArgumentException.class,
                () -> ResourceUtils.validateFields(req, json("{'a':1,'b':2,'c':3}")));
        // the first missing required field is reported, in the order of the required names
        MissingJsonArgumentException missing = assertThrows(MissingJsonArgumentException.class,
                () -> ResourceUtils.validateFields(req, opt, json("{'c':1}")));
        assertEquals("Parameter a is required", missing.getMessage());
    }

    @Test
    public void formatMatchesTheDeclaredClasses() throws Exception {
        // Names and classes are paired by index, so the arrays must have the same length.
        String[] names = {"i", "l", "f", "b", "s", "arr", "obj", "ip"};
        Class<?>[] classes = {Integer.class, Long.class, Float.class, Boolean.class, String.class,
            ArrayNode.class, ObjectNode.class, IpAddress.class};
        // A numeric string such as '300' passes for Integer, and 9999999999, beyond int range,
        // passes for Long.
        ResourceUtils.validateFormat(names, classes, json(
                "{'i':'300','l':9999999999,'f':2.0,'b':true,'s':'x','arr':[],'obj':{},'ip':'10.0.0.1'}"));
        // fields not declared are not checked here
        ResourceUtils.validateFormat(names, classes, json("{'i':1,'other':[1]}"));

        // Each body breaks one pairing: non-numeric text or 2147483648 (one past
        // Integer.MAX_VALUE) for Integer, non-numeric text for Long, an integral number for Float,
        // a string for Boolean, a number or null for String, the wrong container kind, and an IP
        // field that is not an address string.
        String[] bad = {"{'i':'abc'}", "{'i':'2147483648'}", "{'l':'x1'}", "{'f':2}", "{'b':'true'}",
            "{'s':1}", "{'arr':{}}", "{'obj':[]}", "{'ip':'not-an-ip'}", "{'ip':10}", "{'s':null}"};
        for (String b : bad) {
            // The failing body is the assertion message, so a failure names its case.
            assertThrows(b, InvalidFormatException.class,
                    () -> ResourceUtils.validateFormat(names, classes, json(b)));
        }

        // optional fields must also have the right format
        String[] opt = {"o"};
        Class<?>[] optCls = {Boolean.class};
        // The five-argument form takes required pairs and then optional pairs; here there are no
        // required fields and one optional Boolean.
        ResourceUtils.validateFormat(new String[0], new Class<?>[0], opt, optCls, json("{'o':false}"));
        assertThrows(InvalidFormatException.class, () -> ResourceUtils.validateFormat(
                new String[0], new Class<?>[0], opt, optCls, json("{'o':1}")));

        // programming errors: unpaired arrays and unsupported classes
        assertThrows(IllegalArgumentException.class, () -> ResourceUtils.validateFormat(
                names, new Class<?>[] {Integer.class}, json("{}")));
        // An optional name without a matching class is refused like an unpaired required name.
        assertThrows(IllegalArgumentException.class, () -> ResourceUtils.validateFormat(
                new String[0], new Class<?>[0], opt, new Class<?>[0], json("{}")));
        // Double is not among the accepted classes, so even a well-formed 1.5 throws.
        assertThrows(IllegalArgumentException.class, () -> ResourceUtils.validateFormat(
                new String[] {"d"}, new Class<?>[] {Double.class}, json("{'d':1.5}")));
    }

    @Test
    public void addressesFollowTheAllowedKinds() throws Exception {
        // The first flag allows IP literals, IPv4 as well as IPv6, and the second allows domain
        // names.
        ResourceUtils.validateAddress(true, false, "192.168.1.1");
        ResourceUtils.validateAddress(true, false, "fe80::1");
        ResourceUtils.validateAddress(false, true, "mail.example.com");
        // The domain check also accepts a URL with a scheme.
        ResourceUtils.validateAddress(false, true, "https://feed.example.org");
        ResourceUtils.validateAddress(true, true, "10.1.2.3");
        ResourceUtils.validateAddress(true, true, "example.com");
        // With both flags false, any string passes.
        ResourceUtils.validateAddress(false, false, "anything at all");

        // {canBeIp, canBeDomainName} flags and an address they must refuse
        Object[][] bad = {{true, false, "example.com"}, {true, false, "300.1.1.1"},
            {false, true, "10.1.2.3"}, {false, true, "localhost"}, {true, true, "not an address"}};
        for (Object[] b : bad) {
            assertThrows((String) b[2], InvalidAddressException.class, () -> ResourceUtils
                    .validateAddress((Boolean) b[0], (Boolean) b[1], (String) b[2]));
        }
    }

    @Test
    public void portsAreNumericAndInRange() {
        // 0 and 65535 are the accepted ends of the range.
        for (String ok : new String[] {"0", "25", "8443", "65535"}) {
            ResourceUtils.validatePort(ok);
        }
        // Leading spaces, decimals, empty text and null are all refused, not parsed leniently.
        for (String bad : new String[] {"-1", "65536", "abc", "", " 25", "2.5", null}) {
            assertThrows(String.valueOf(bad), IllegalArgumentException.class,
                    () -> ResourceUtils.validatePort(bad));
        }
    }

    @Test
    public void pagingLinksPointToPreviousAndNextPages() {
        // The template takes start and then length; the numeric arguments are the total, the
        // current start and the page length.
        String tpl = "/items?start=%s&length=%s";
        // A single page that starts at 0 gets no links, even when the total equals the length.
        assertEquals("[]", ResourceUtils.serializeLinks(mapper, 5, 0, 10, tpl).toString());
        assertEquals("[]", ResourceUtils.serializeLinks(mapper, 10, 0, 10, tpl).toString());

        ArrayNode first = ResourceUtils.serializeLinks(mapper, 25, 0, 10, tpl);
        assertEquals(1, first.size());
        assertEquals("next", first.get(0).get("rel").asText());
        assertEquals("/items?start=10&length=10", first.get(0).get("href").asText());

        ArrayNode middle = ResourceUtils.serializeLinks(mapper, 25, 10, 10, tpl);
        assertEquals(2, middle.size());
        assertEquals("previous", middle.get(0).get("rel").asText());
        assertEquals("/items?start=0&length=10", middle.get(0).get("href").asText());
        // The next page is cut to what remains: 25 - 20 = 5 items.
        assertEquals("/items?start=20&length=5", middle.get(1).get("href").asText());

        ArrayNode last = ResourceUtils.serializeLinks(mapper, 25, 5, 10, tpl);
        // The previous page cannot start below 0, so from start 5 it starts at 0 and covers only
        // the 5 skipped items; the next page starts at 5 + 10 = 15.
        assertEquals("/items?start=0&length=5", last.get(0).get("href").asText());
        assertEquals("/items?start=15&length=10", last.get(1).get("href").asText());
        // From start 20 the page reaches the end (20 + 10 ≥ 25), so only the previous link
        // remains.
        assertEquals(1, ResourceUtils.serializeLinks(mapper, 25, 20, 10, tpl).size());
    }

    @Test
    public void datesAndTimeRangesAreChecked() {
        // Millis are compared because Joda's DateTime.equals also compares the chronology and
        // zone.
        assertEquals(new DateTime("2015-03-01T10:00:00Z").getMillis(),
                ResourceUtils.parseIso8601Date("2015-03-01T10:00:00Z").getMillis());
        // Text that cannot be parsed, and null, give null rather than an exception.
        assertNull(ResourceUtils.parseIso8601Date("yesterday"));
        assertNull(ResourceUtils.parseIso8601Date(null));

        DateTime now = DateTime.now();
        String past = now.minusDays(2).toString();
        assertEquals(now.minusDays(2).getMillis(),
                ResourceUtils.getTimeBoundaries(past, null).getFirst().getMillis());
        DateTime defStart = ResourceUtils.getTimeBoundaries(null, null).getFirst();
        // With no bounds, the default start falls on a whole hour, with minutes and seconds at
        // zero.
        assertEquals(0, defStart.getMinuteOfHour() + defStart.getSecondOfMinute());

        // Refused are an unparseable start or end, a start in the future, an end before the start,
        // and an end in the future.
        assertThrows(IllegalArgumentException.class,
                () -> ResourceUtils.getTimeBoundaries("bad", null));
        assertThrows(IllegalArgumentException.class,
                () -> ResourceUtils.getTimeBoundaries(null, "bad"));
        assertThrows(IllegalArgumentException.class,
                () -> ResourceUtils.getTimeBoundaries(now.plusHours(1).toString(), null));
        assertThrows(IllegalArgumentException.class,
                () -> ResourceUtils.getTimeBoundaries(past, now.minusDays(3).toString()));
        assertThrows(IllegalArgumentException.class,
                () -> ResourceUtils.getTimeBoundaries(past, now.plusMinutes(10).toString()));
    }
}
