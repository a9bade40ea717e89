/*
 * Checks XMLManipulation, taken from TorriDex.xmldoc after a TorriDex is constructed, against the
 * connection log file in the working directory. log rebuilds that file from scratch with one
 * saveConfig call per kind, time and server triple. The first test parses the file back with DOM
 * and asks ParicularNodeValue for one kind of entry per server and day; the second checks which
 * time window InsertDataToCRM queries by finding its query text in the captured output.
 */
package torridex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** The connection log: what saveConfig keeps, what ParicularNodeValue finds, which window InsertDataToCRM fetches. */
class XMLManipulationTest {

    static final String IP = "127.0.0.1";
    static XMLManipulation xml;

    @BeforeAll
    static void prepare() throws Exception {
        TestSupport.prepare();
        new TorriDex();
        xml = TorriDex.xmldoc;
    }

    static void log(String... entries) throws Exception {
        Files.deleteIfExists(Paths.get("SynapseAPIConnectionLogs.xml"));
        // Entries come in threes, kind, time and server; a count not divisible by three runs past
        // the end of the array.
        for (int i = 0; i < entries.length; i += 3) {
            xml.saveConfig(entries[i], entries[i + 1], entries[i + 2]);
        }
    }

    @Test
    void saveConfigAppendsConnectionsAndKeepsOneLastCallUpdatePerPbx() throws Exception {
        log(XMLManipulation.CONNECTIONTIME, "2026-12-17 09:05:00", IP,
                XMLManipulation.CONNECTIONTIME, "2026-12-17 10:00:00", IP,
                XMLManipulation.CONNECTIONTIME, "2026-12-17 08:59:59", IP,
                XMLManipulation.CONNECTIONTIME, "2026-12-17 11:00:00", "127.0.0.9",
                XMLManipulation.LASTCALLUPDATETIME, "2026-12-17 09:00:00", IP,
                XMLManipulation.LASTCALLUPDATETIME, "2026-12-17 09:30:00", IP,
                XMLManipulation.LASTCALLUPDATETIME, "2026-12-17 09:45:00", "127.0.0.9");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("SynapseAPIConnectionLogs.xml"));
        // Entries are grouped under the day they were written, not the day in their value, so the
        // lookup uses today's date.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Connection times are all kept and come back latest first: writes of 09:05, 10:00 and
        // 08:59:59 read back as 10:00, 09:05, 08:59:59.
        assertEquals(Arrays.asList("2026-12-17 10:00:00", "2026-12-17 09:05:00", "2026-12-17 08:59:59"),
                xml.ParicularNodeValue(today, XMLManipulation.CONNECTIONTIME, doc, IP));
        // A second last-call update for a server replaces the first, and another server's is kept
        // apart.
        assertEquals(Arrays.asList("2026-12-17 09:30:00"), xml.ParicularNodeValue(today, XMLManipulation.LASTCALLUPDATETIME, doc, IP));
        assertEquals(Arrays.asList("2026-12-17 09:45:00"), xml.ParicularNodeValue(today, XMLManipulation.LASTCALLUPDATETIME, doc, "127.0.0.9"));
        // A day with no entries gives an empty list.
        assertEquals(Arrays.asList(), xml.ParicularNodeValue("2026-12-16", XMLManipulation.CONNECTIONTIME, doc, IP));
    }

    static void assertWindow(String from, String to) {
        // Only the printed query text is checked, and since output only grows, a window printed
        // earlier also passes.
        xml.InsertDataToCRM(IP, IP + "/asteriskcdrdb", "torridex", "torridex", null);
        assertTrue(TestSupport.output.toString().contains("calldate between '" + from + "' and '" + to + "'"), from + " to " + to);
    }

    @Test
    void missedCallsAreFetchedFromTheLaterOfLastCallAndDisconnectionToTheConnection() throws Exception {
        // The window starts at the later of last call update and disconnection and ends at the
        // connection: 10:00 to 11:00 with no disconnection, 10:00 when the last call follows a
        // 09:00 disconnection, 09:00 when the disconnection follows an 08:00 last call.
        log(XMLManipulation.LASTCALLUPDATETIME, "2020-01-01 10:00:00", IP,
                XMLManipulation.CONNECTIONTIME, "2020-01-01 11:00:00", IP);
        assertWindow("2020-01-01 10:00:00", "2020-01-01 11:00:00");
        log(XMLManipulation.DISCONNECTIONTIME, "2020-01-02 09:00:00", IP,
                XMLManipulation.LASTCALLUPDATETIME, "2020-01-02 10:00:00", IP,
                XMLManipulation.CONNECTIONTIME, "2020-01-02 11:00:00", IP);
        assertWindow("2020-01-02 10:00:00", "2020-01-02 11:00:00");
        log(XMLManipulation.LASTCALLUPDATETIME, "2020-01-03 08:00:00", IP,
                XMLManipulation.DISCONNECTIONTIME, "2020-01-03 09:00:00", IP,
                XMLManipulation.CONNECTIONTIME, "2020-01-03 11:00:00", IP);
        assertWindow("2020-01-03 09:00:00", "2020-01-03 11:00:00");
    }
}
