/*
 * Checks the rules behind call handling by feeding hand-built DialEvent and CdrEvent objects
 * straight to one SynapseEvent, with no PBX involved, and reading the results from
 * TorriDex.CurrentSynapseCall or from lines captured by TestSupport. prepare sets up the shared
 * state once: the settings files, logging, a CRM HTTP server mapped for the local server in
 * TorriDex.crmURL_map, and the handler. Call logs are posted on background threads, so each test
 * ends by waiting for those threads, and a log from one test is not mistaken for the next test's.
 */
package torridex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static torridex.TestSupport.await;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.event.CdrEvent;
import org.asteriskjava.manager.event.DialEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.CrmStandIn;

/** The rules the jobs rest on: extension status, a call's extension, number and direction, its call log. */
class EventRulesTest {

    /**
     * The asterisk-java event constructors need a source object; the tests never read it.
     */
    static final Object SOURCE = new Object();
    static SynapseEvent events;

    @BeforeAll
    static void prepare() throws Exception {
        // Runs first so the settings files are in the working directory and System.out is captured
        // before the program starts printing.
        TestSupport.prepare();
        // Built only for what its constructor sets up in TorriDex's static state; the instance is
        // not kept.
        new TorriDex();
        TorriDex.EnjayLoggerClass.EnjayLoggerConfigure();
        CrmStandIn.serve(8088);
        // Sends the local server's call logs to the CRM server started on the line before.
        TorriDex.crmURL_map.put("127.0.0.1", "http://127.0.0.1:8088/log.php");
        SynapseConfiguration settings = new SynapseConfiguration();
        settings.setIp("127.0.0.1");
        // Only the address is set, and the call-log tests rely on it matching the crmURL_map key
        // above.
        events = new SynapseEvent(settings);
    }

    @AfterEach
    void awaitCallLogs() {
        TestSupport.awaitCallLogs();
    }

    @Test
    void unreadableStatusCountsAsLiveAndIsLoggedAsWarning() {
        // A ManagerConnection whose every method throws TimeoutException, so ExtensionStatus can
        // never read the peer's status.
        ManagerConnection timingOut = (ManagerConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ManagerConnection.class}, (proxy, method, args) -> {
                    throw new TimeoutException("no answer");
                });
        assertEquals("ON|default", new ExtensionStatus(timingOut, "101").statuscheck());
        await("WARN  TorriDex - Sending status live for : 101");
    }

    /**
     * Sends the Begin sub-event of a dial straight to the handler and returns what it stored under
     * the unique id, which the tests read as number, extension, direction and destination channel.
     */
    static String[] dial(String uniqueId, String channel, String destination, String callerIdNum, String dialString) {
        DialEvent dial = new DialEvent(SOURCE);
        dial.setSubEvent("Begin");
        dial.setUniqueId(uniqueId);
        dial.setChannel(channel);
        dial.setDestination(destination);
        dial.setCallerIdNum(callerIdNum);
        dial.setDialString(dialString);
        events.onManagerEvent(dial);
        return TorriDex.CurrentSynapseCall.get(uniqueId);
    }

    /**
     * In the first case 101 from the channel is shorter than the dialled 9876543210, so 101 is the
     * extension and the call is outbound.
     */
    @Test
    void dialTakesTheShorterNumberAsTheExtension() {
        // a long dial string takes the number in the channel name, whatever the caller id
        assertArrayEquals(new String[]{"9876543210", "101", "outbound", "SIP/trunk-04"},
                dial("d2", "SIP/101-03", "SIP/trunk-04", "55", "SIP/9876543210"));
        // no caller id: the channel's number; equal lengths count as outbound
        assertArrayEquals(new String[]{"102", "101", "outbound", "SIP/102-06"},
                dial("d3", "SIP/101-05", "SIP/102-06", null, "SIP/102"));
    }

    /**
     * The start time and 42 billable seconds are fixed, so the posted log's st and du are known;
     * st is the start time with dashes, and the same day names the recording's folder and file.
     */
    static void cdr(String uniqueId, String application, String source, String channel, String destination, String destinationChannel) {
        CdrEvent cdr = new CdrEvent(SOURCE);
        cdr.setUniqueId(uniqueId);
        cdr.setSrc(source);
        cdr.setChannel(channel);
        cdr.setDestination(destination);
        cdr.setDestinationChannel(destinationChannel);
        cdr.setLastApplication(application);
        cdr.setStartTime("2026-12-17 10:00:47");
        cdr.setBillableSeconds(42);
        events.onManagerEvent(cdr);
    }

    @Test
    void cdrSourceSTakesTheChannelsNumberAndTheShorterSideIsTheExtension() {
        // the CDR of ResetCDR is not reported: the call stays tracked
        dial("c0", "SIP/trunk-01", "SIP/101-02", "9876543210", "SIP/101");
        cdr("c0", "ResetCDR", "9876543210", "SIP/trunk-01", "101", "SIP/101-02");
        assertTrue(TorriDex.CurrentSynapseCall.containsKey("c0"));
        // Source s with the extension's channel first: 101 from SIP/101-07 is shorter than the
        // destination number, so e=101 and the call is Outbound.
        cdr("c1", "Dial", "s", "SIP/101-07", "9876543210", "SIP/trunk-08");
        String log = await("CRM call log POST", "id=c1");
        assertTrue(log.contains("{e=101, c=9876543210, du=42, di=Outbound, id=c1, st=2026-12-17-10-00-47, "
                + "rl=http://127.0.0.1/callrecord/2026/December/17-12-2026/17-12-2026-c1-101-9876543210.wav}"), log);
        // Destination s: the extension comes from the destination channel SIP/102-10, and the call
        // is Inbound.
        cdr("c2", "Dial", "9876543210", "SIP/trunk-09", "s", "SIP/102-10");
        log = await("CRM call log POST", "id=c2");
        assertTrue(log.contains("e=102, c=9876543210, du=42, di=Inbound, id=c2"), log);
        // no destination: the destination channel's number
        cdr("c3", "Dial", "9876543210", "SIP/trunk-11", null, "SIP/103-12");
        log = await("CRM call log POST", "id=c3");
        assertTrue(log.contains("e=103, c=9876543210, du=42, di=Inbound, id=c3"), log);
    }

    @Test
    void conferenceLogsAndRefusedLogsLeaveTheLastCallUpdate() throws Exception {
        // Removes the connection log so the last check sees only this test's writes.
        Files.deleteIfExists(Paths.get("SynapseAPIConnectionLogs.xml"));
        // an empty source makes a conference: one log of its recording alone
        cdr("17-12-2026-conf", "Dial", new String(), "SIP/trunk-13", "9876543210", "SIP/trunk-14");
        // The conference log has an empty id and start time, and its recording is named after the
        // unique id alone.
        await("CRM call log POST", "id=, st=, rl=http://127.0.0.1/callrecord/2026/December/17-12-2026/17-12-2026-conf.wav}");
        // A server whose CRM URL is port 1 on the local host, so its POST is expected to fail.
        TorriDex.crmURL_map.put("127.0.0.5", "http://127.0.0.1:1/log.php");
        // MakeCallEntry is called directly with extension, number, id, duration, start time and
        // server address.
        new TorriDex().MakeCallEntry("101", "9876543210", "m2", "42", "2026-12-17 10:00:47", "127.0.0.5");
        // Waits for the posting threads so the checks below see their final output.
        TestSupport.awaitCallLogs();
        // No log carries the conference's unique id as its id; the one posted has an empty id.
        assertFalse(TestSupport.output.toString().contains("id=17-12-2026-conf"));
        await("Cannot create call log on CRM :http://127.0.0.1:1/log.php");
        // Neither the conference log nor the refused POST may write a lastcallupdatetime entry.
        assertFalse(TestSupport.file("SynapseAPIConnectionLogs.xml").contains("lastcallupdatetime"));
    }

    @Test
    void missedCallEntryLinksTheRecordingBySourceAndDestination() throws Exception {
        Files.deleteIfExists(Paths.get("SynapseAPIConnectionLogs.xml"));
        // Unlike a CDR log, the recording link here is named by start time, extension and number,
        // not by unique id.
        new TorriDex().MakeCallEntry("101", "9876543210", "m1", "42", "2026-12-17 10:00:47", "127.0.0.1");
        String log = await("CRM call log POST", "id=m1");
        assertTrue(log.contains("{e=101, c=9876543210, du=42, di=Outbound, id=m1, st=2026-12-17-10-00-47, "
                + "rl=http://127.0.0.1/callrecord/2026/December/17-12-2026/17-12-2026-10-00-47-101-9876543210.wav}"), log);
        TestSupport.awaitCallLogs();
        // A successful post stores the call's start time as that server's last call update.
        assertTrue(TestSupport.file("SynapseAPIConnectionLogs.xml").contains("<lastcallupdatetime synapseip=\"127.0.0.1\">2026-12-17 10:00:47<"));
    }
}
