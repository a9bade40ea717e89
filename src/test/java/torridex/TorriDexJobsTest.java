/*
 * End-to-end tests on one running service shared by every test: startService starts PbxStandIn
 * with a database URL, a manager login and four peers, the CRM server, then TorriDex.main, and
 * connects one WebSocket client as the agent's page. Tests drive the service with JSON frames from
 * the page and commands to PbxStandIn, and check TorriDex's static maps or captured lines: frames
 * the page receives are printed with "page < ", and PBX traffic and CRM posts are matched in the
 * output too. Each test uses its own phone numbers, so lines left over from earlier tests do not
 * match.
 */
package torridex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static torridex.TestSupport.await;
import static torridex.TestSupport.output;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.CrmStandIn;
import standin.PbxStandIn;

/** Each job of the service, started by TorriDex.main on the stand-ins and MariaDB. */
class TorriDexJobsTest {

    /**
     * The single page connection all tests send through; it is opened once and not closed here.
     */
    static WebSocketClient page;

    @BeforeAll
    static void startService() throws Exception {
        TestSupport.prepare();
        // Peers are given as extension, context and state; later tests rely on 103 being
        // unreachable and on 104 being in the sales context.
        PbxStandIn.start(new String[]{"jdbc:mysql://127.0.0.1/asteriskcdrdb?user=torridex&password=torridex", "admin", "amp111",
            "101:from-internal:OK", "102:from-internal:OK", "103:from-internal:UNREACHABLE", "104:sales:OK"});
        CrmStandIn.serve(8088);
        TorriDex.main(new String[0]);
        // Each received frame is printed with a "page < " prefix so await can find it in the
        // captured output.
        page = new WebSocketClient(new URI("ws://127.0.0.1:8787/")) {
            public void onOpen(ServerHandshake handshake) {
            }

            public void onMessage(String message) {
                System.out.println("page < " + message);
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception ex) {
            }
        };
        // connectBlocking returns false when the handshake fails, so setup stops here instead of
        // sending into a closed socket.
        assertTrue(page.connectBlocking());
        // No test starts before the service holds a manager connection to the first PBX.
        await(() -> TorriDex.ManagerConnectionRepositry.get("127.0.0.1") != null);
    }

    /** The call logs and connection-log writes of the calls a test ended end with it. */
    @AfterEach
    void awaitCallLogs() {
        TestSupport.awaitCallLogs();
    }

    static void send(String json) {
        // Single quotes let JSON be written inside Java strings; they all become double quotes, so
        // no value may contain a single quote.
        page.send(json.replace('\'', '"'));
    }

    static void login(String extension) {
        send("{'type':'login','ip':'127.0.0.1','username':'" + extension + "'}");
        // A login counts as done once the agent's status is stored under address/extension.
        await(() -> TorriDex.ExtensionStatusRepositry.containsKey("127.0.0.1/" + extension));
    }

    /** Rings the extension from the number and returns the call's unique id. */
    static String incoming(String number, String extension) {
        // Reads UniqueID from the first printed Dial event with this caller number, so numbers
        // must differ between tests or an older line would match.
        PbxStandIn.command("incoming " + number + " " + extension);
        return value(await("PBX > {Event=Dial", "CallerIDNum=" + number), "UniqueID");
    }

    static String value(String line, String key) {
        // Takes the text after key= up to the next comma or closing brace in a line printed as
        // {k=v, ...}; when the key is absent the pattern does not match and the whole line comes
        // back.
        return line.replaceAll(".*[{ ]" + key + "=([^,}]*).*", "$1");
    }

    @Test
    void startLogsInToEachListedPbx() {
        await("PBX < {action=Login", "username=admin");
        assertTrue(TorriDex.ManagerConnectionRepositry.get("127.0.0.1").getState().toString().equals("CONNECTED"));
        // The second server written by TestSupport is registered although no PBX listens at its
        // address.
        assertTrue(TorriDex.Servers_map.containsKey("127.0.0.2"));
    }

    @Test
    void loginRegistersTheAgentWithItsStatus() {
        login("101");
        login("103");
        assertEquals("ON|from-internal", TorriDex.ExtensionStatusRepositry.get("127.0.0.1/101"));
        // An unreachable peer is stored as OFF with no dial plan.
        assertEquals("OFF|NoPlan", TorriDex.ExtensionStatusRepositry.get("127.0.0.1/103"));
        // a peer the PBX does not know: its status could not be read
        login("105");
        assertEquals("ON|default", TorriDex.ExtensionStatusRepositry.get("127.0.0.1/105"));
        assertTrue(TorriDex.agent_map.containsKey("127.0.0.1/101"));

        // An address absent from the settings is refused with a printed error, and no agent entry
        // is made.
        send("{'type':'login','ip':'127.0.0.3','username':'101'}");
        await("No such IP :127.0.0.3");
        assertFalse(TorriDex.agent_map.containsKey("127.0.0.3/101"));

        send("{'type':'login','ip':'127.0.0.2','username':'105'}");
        // On the second server, where no PBX listens, the page is told of a disconnect for that
        // extension.
        await("page < ", "\"action\":\"DisconnectEvent\"", "\"Extension\":\"105\"");
    }

    @Test
    void loginAgainFromTheSamePageIsRefreshed() {
        login("102");
        // The same page logging in again as 102 gets a Refresh action back.
        send("{'type':'login','ip':'127.0.0.1','username':'102'}");
        await("page < ", "\"action\":\"Refresh\"");
    }

    @Test
    void closeRemovesTheAgent() {
        login("104");
        login("101");
        send("{'type':'close','ip':'127.0.0.1','username':'104'}");
        await(() -> !TorriDex.agent_map.containsKey("127.0.0.1/104"));
        incoming("9000000104", "104");
        incoming("9000000004", "101");
        // Both extensions are rung but only 101 still has a page; 101's frame is awaited first, so
        // by the check the page has had as long to receive one for 104.
        await("page < ", "\"PhoneNumber\":\"9000000004\"");
        assertFalse(output.toString().contains("\"PhoneNumber\":\"9000000104\""));
    }

    @Test
    void callOriginatesFromTheAgentsPhone() {
        login("104");
        login("103");
        send("{'type':'call','ip':'127.0.0.1','extension':'104','cphonenumber':'9000000005'}");
        // The Originate uses the extension's own channel and its context, sales for 104.
        await("PBX < {action=Originate", "channel=SIP/104", "exten=9000000005", "context=sales");
        send("{'type':'call','ip':'127.0.0.1','extension':'103','cphonenumber':'9000000015'}");
        // 103 is unreachable, so the page gets UnregisterExtension and no Originate is sent for
        // the number.
        await("page < ", "\"action\":\"UnregisterExtension\"", "\"Extension\":\"103\"");
        assertFalse(output.toString().contains("exten=9000000015"));
    }

    @Test
    void hangUpEndsTheCallsChannel() {
        login("101");
        String uniqueId = incoming("9000000006", "101");
        String channel = value(await("PBX > {Event=Dial", "CallerIDNum=9000000006"), "Channel");
        // An unknown unique id is expected to be reported in the output.
        send("{'type':'HangUp','ip':'127.0.0.1','extension':'101','UniqueID':'0000.404'}");
        await("UniqueID: 0000.404");
        send("{'type':'HangUp','ip':'127.0.0.1','extension':'101','UniqueID':'" + uniqueId + "'}");
        // The Hangup must name the channel from the ring's Dial event, and the ended call is then
        // logged to the CRM.
        assertEquals(channel, value(await("PBX < {action=Hangup"), "channel"));
        await("CRM call log POST", "c=9000000006", "id=" + uniqueId);
    }

    @Test
    void callToOpenNewTabReachesTheAgentsPage() {
        login("101");
        // Called directly, without any PBX event.
        TorriDex.CallToOpenNewTab("call-21", "101", "127.0.0.1");
        await("page < ", "\"action\":\"OpenNewCall\"", "\"Extension\":\"101\"", "\"CallID\":\"call-21\"");
    }

    @Test
    void transferRedirectsTheCallToTheNewExtension() {
        login("101");
        login("104");
        String uniqueId = incoming("9000000007", "101");
        String channel = value(await("PBX > {Event=Dial", "CallerIDNum=9000000007"), "Channel");
        send("{'type':'TransferCall','ip':'127.0.0.1','extension':'101','TransferTo':'104','UniqueID':'" + uniqueId + "'}");
        // The Redirect moves the call's channel to 104 in 104's context, and 104's page then gets
        // a dial event with the caller's number.
        await("PBX < {action=Redirect", "channel=" + channel, "exten=104", "context=sales");
        await("page < ", "\"action\":\"DialEvent\"", "\"Extension\":\"104\"", "\"PhoneNumber\":\"9000000007\"");
    }

    @Test
    void callEventsReachThePageAndTheCrm() throws Exception {
        login("101");
        String uniqueId = incoming("9000000008", "101");
        // Ring, answer and hangup reach the page in turn as DialEvent, CONNECTED and HANGUP; the
        // CDR sent on hangup gives the start time the log is checked against.
        await("page < ", "\"action\":\"DialEvent\"", uniqueId, "\"Direction\":\"inbound\"");
        PbxStandIn.command("answer " + uniqueId);
        await("page < ", "\"action\":\"CONNECTED\"", uniqueId);
        PbxStandIn.command("hangup " + uniqueId);
        String startTime = value(await("PBX > {Event=Cdr", uniqueId), "StartTime");
        await("page < ", "\"action\":\"HANGUP\"", uniqueId);
        String log = await("CRM call log POST", "id=" + uniqueId);
        assertTrue(log.contains("POST /custom/modules/"), log);
        String day = day(startTime);
        assertTrue(log.contains("e=101, c=9000000008, du=") && log.contains("di=Inbound, id=" + uniqueId), log);
        // For this inbound call the recording, filed under a day folder, names the caller's number
        // before the extension.
        assertTrue(log.contains("/" + day + "/" + day + "-" + uniqueId + "-9000000008-101.wav"), log);
        // The CDR's start time becomes the last call update in the connection log.
        awaitConnectionLog(">" + startTime + "</lastcallupdatetime>");
    }

    /** "yyyy-MM-dd HH:mm:ss" as the record links' "dd-MM-yyyy". */
    static String day(String time) {
        return time.substring(8, 10) + "-" + time.substring(5, 7) + "-" + time.substring(0, 4);
    }

    static void awaitConnectionLog(String text) {
        // Polls the file until it holds the text, within TestSupport's 30-second limit.
        await(() -> TestSupport.file("SynapseAPIConnectionLogs.xml").contains(text));
    }

    @Test
    void callsMadeWhileThePbxWasDownReachTheCrm() {
        // A first call is logged and its posts finish, so the Login count below is taken when
        // nothing is still running.
        String logged = incoming("9000000019", "102");
        PbxStandIn.command("hangup " + logged);
        await("CRM call log POST", "id=" + logged);
        TestSupport.awaitCallLogs();
        // The split gives one more piece than the number of Login lines printed so far.
        int logins = output.toString().split("action=Login").length;
        PbxStandIn.command("restart 1");
        await("Enjay synapse API get disconnected");
        // This call is made while the service is disconnected, so it can reach the CRM only
        // through the fetch after reconnecting.
        String uniqueId = incoming("9000000009", "102");
        PbxStandIn.command("hangup " + uniqueId);
        String startTime = value(await("PBX > {Event=Cdr", uniqueId), "StartTime");
        String log = await("CRM call log POST", "id=" + uniqueId);
        String start = startTime.replace(' ', '-').replace(':', '-');
        // Its log has du=0 and a recording named by start time, as MakeCallEntry names it, not by
        // unique id.
        assertTrue(log.contains("e=102, c=9000000009, du=0, di=Inbound, id=" + uniqueId + ", st=" + start), log);
        assertTrue(log.contains("/" + day(startTime) + "-" + startTime.substring(11).replace(':', '-') + "-102-9000000009.wav"), log);
        // More Login lines than before show the service logged in again.
        assertTrue(output.toString().split("action=Login").length > logins);
        assertNotNull(TorriDex.ManagerConnectionRepositry.get("127.0.0.1"));
    }
}
