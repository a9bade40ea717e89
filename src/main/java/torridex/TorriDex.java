/*
 * Bridges one or more telephony servers to browser clients over a WebSocket token server, and
 * posts finished calls to a CRM. main configures logging and starts the WebSocket side through
 * init. It then reads server rows from an XML file and, for each row, records the CRM script URL
 * and starts a SynapseConnection via start. Clients log in with tokens handled by processToken,
 * which stores their connector in agent_map under "IP/username"; the static notify methods later
 * look up that key to push JSON packets. Call details reach the CRM as query strings on HTTP POSTs
 * run on HTTPExecuteNResponse threads, which record the last logged call time when a post
 * succeeds.
 */
package torridex;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.asteriskjava.manager.ManagerConnection;
import org.jwebsocket.api.WebSocketConnector;
import org.jwebsocket.api.WebSocketPacket;
import org.jwebsocket.config.JWebSocketConfig;
import org.jwebsocket.factory.JWebSocketFactory;
import org.jwebsocket.kit.RawPacket;
import org.jwebsocket.kit.WebSocketServerEvent;
import org.jwebsocket.listener.WebSocketServerTokenEvent;
import org.jwebsocket.listener.WebSocketServerTokenListener;
import org.jwebsocket.server.TokenServer;
import org.jwebsocket.token.Token;

/**
 * Registered as the token server's listener in init. Its process callbacks receive client events,
 * while the static maps below are shared with the telephony side through the static notify
 * methods.
 */
public class TorriDex implements WebSocketServerTokenListener {

    /**
     * Passed unchanged to JWebSocketConfig.initForConsoleApp; being empty, it gives the WebSocket
     * configuration no command-line options.
     */
    String[] args = new String[]{};
    /**
     * Set in init and used by every method that sends a packet; while it is null, each send throws
     * and the exception is logged by an enclosing catch.
     */
    static TokenServer tokenserver;
    /**
     * Keyed by "SynapseIP/username", for example "<IP>/201". Each value is a map whose "connector"
     * entry is the client's WebSocketConnector, the only entry the notify methods read.
     */
    static Map<String, Object> agent_map = new ConcurrentHashMap<String, Object>();
    public static Map<String, ManagerConnection> Manager_connection_WithIP = Collections.synchronizedMap(new HashMap<String, ManagerConnection>());
    static Map<String, Boolean> NotifyDisconnectONLogin = Collections.synchronizedMap(new HashMap<String, Boolean>());
    /**
     * Maps each configured server IP to the TorriDex instance from main; processToken accepts a
     * login only for an IP present here.
     */
    static Map Servers_map = Collections.synchronizedMap(new HashMap());
    /**
     * Current ManagerConnection per server IP. start inserts a null value and
     * UpdateSynapseConnection replaces only keys already present, so only IPs started from the
     * property file can gain a connection.
     */
    static Map<String, ManagerConnection> ManagerConnectionRepositry = Collections.synchronizedMap(new HashMap<String, ManagerConnection>());
    /**
     * Status text per "IP/extension" from ExtensionStatus.statuscheck, filled at login; a "call"
     * token proceeds only if the text contains "ON|".
     */
    public static Map<String, String> ExtensionStatusRepositry = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Session id to connector, filled by processOpened and searched by sendMessage.
     */
    Map session_map = new ConcurrentHashMap();
    /**
     * Overwritten for each property row in main, so after the loop it holds the last row's CRM
     * script URL; notifyCdr and MakeCallEntry read crmURL_map instead.
     */
    public static String crmURL;
    /**
     * Server IP to full CRM call-log script URL, built in main and read by notifyCdr and
     * MakeCallEntry to address their posts.
     */
    static Map<String, String> crmURL_map = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Assigned by the constructor, so it is null until the first TorriDex exists.
     */
    public static Logger mLog;
    /**
     * Shared with HTTPExecuteNResponse, which saves the last call update time through it.
     */
    public static XMLManipulation xmldoc;
    public static Map<String, String[]> CurrentSynapseCall = Collections.synchronizedMap(new HashMap<String, String[]>());

    /**
     * Every construction reassigns both statics, so the latest instance's logger and
     * XMLManipulation are the ones all static methods use.
     */
    public TorriDex() {
        mLog = Logger.getLogger(TorriDex.class.getName());
        xmldoc = new XMLManipulation();
    }

    /**
     * Two separate steps, each with its own catch: first start the jWebSocket factory, then fetch
     * the token server named "ts0" and register this object as its listener. A failure in either
     * step is only logged; if the second fails, tokenserver stays null.
     */
    public void init() throws IOException {

        try {
            EnjayLoggerClass.logging("INFO", "Creating instant of Enjay synapse connector ");
            JWebSocketFactory.printCopyrightToConsole();
            JWebSocketConfig.initForConsoleApp(args);
            JWebSocketFactory.start();
            EnjayLoggerClass.logging("INFO", "Enjay Synapse Connector started");
        } catch (Exception ex) {
            EnjayLoggerClass.logging("ERROR", "Cannot start Enjay Synapse Connector. /n Please contact Sample Telecom Co. .Error Message : " + ex.getMessage());
        }
        try {
            EnjayLoggerClass.logging("INFO", "Enjay synapse connector is adding watch to listen CRM client ");
            // The result is kept in the static tokenserver, so the static notify methods can send
            // without an instance.
            tokenserver = (TokenServer) JWebSocketFactory.getServer("ts0");
            tokenserver.addListener(this);
            EnjayLoggerClass.logging("INFO", "Created watch with Enjay synapse connector  to listen CRM clients ");
        } catch (Exception ex) {
            EnjayLoggerClass.logging("ERROR", "Cannot create watch to listen CRM clients.Error Message : " + ex.getMessage());
        }
    }

    /**
     * Opens one server connection from a property row and registers the IP in
     * ManagerConnectionRepositry. If the constructor or start throws, the error is logged and the
     * IP is not registered, so later UpdateSynapseConnection calls for it are ignored.
     */
    public void start(String IP, String URL, String ExternalChannel, String InternalChannel, String SynapseAPIUserName, String SynapseAPIPassword, String dbName, String dbUsername, String dbPassword) {
        try {
            EnjayLoggerClass.logging("INFO", "Creating connection and adding watch to synapse server for events for IP : " + IP);
            SynapseConnection sy = new SynapseConnection(IP, URL, ExternalChannel, InternalChannel, SynapseAPIUserName, SynapseAPIPassword, dbName, dbUsername, dbPassword);
            sy.start();
            // The null value marks the IP as known until the connection side supplies a real
            // ManagerConnection through UpdateSynapseConnection; addAgent treats this null as a
            // lost connection and notifies the client.
            ManagerConnectionRepositry.put(IP, null);
            EnjayLoggerClass.logging("INFO", "Successfully created connection and Watch at: " + IP);
        } catch (Exception e) {
            EnjayLoggerClass.logging("ERROR", "Cannot  create connection and Watch at : " + IP + ". Error Message : " + e.getMessage());
        }
    }

    /**
     * Logs off the stored connection for IP and does not create a new one itself. A connection
     * that cannot log off in its current state raises IllegalStateException, which is printed here
     * and not rethrown.
     */
    public void ReconnectSynapseConnection(String IP) {
        ManagerConnection managerConnection = ManagerConnectionRepositry.get(IP);

        try {
            managerConnection.logoff();
            System.out.println("******************************************Disconnected*************************************");
        } catch (IllegalStateException ex) {
            System.out.println("Reconnect Error : " + ex.getMessage());
        }
    }

    /**
     * Replaces the connection for an IP only when start already registered that IP, so unknown IPs
     * never enter the repository.
     */
    public static void UpdateSynapseConnection(ManagerConnection newManagerConnection, String IP) {
        if (ManagerConnectionRepositry.containsKey(IP)) {
            ManagerConnectionRepositry.put(IP, newManagerConnection);
        }

    }

    /**
     * Configures log4j, starts the WebSocket side via init, then starts one connection per row of
     * the server XML. Each row has its own try, so a bad row is logged and the loop continues with
     * the next.
     */
    public static void main(String[] args) {

//////////////////////////////////////////////////////////////////////////////
//////////////////////////////// Main Call ///////////////////////////////////
//////////////////////////////////////////////////////////////////////////////      
        EnjayLoggerClass.EnjayLoggerConfigure();
        // No TorriDex exists yet, so mLog is still null and this message reaches only the console;
        // logging catches the resulting exception.
        EnjayLoggerClass.logging("INFO", "Reading Logger configuration file");
        try {
            TorriDex jw = new TorriDex();
            jw.init();
            // These initial values are replaced from each row before they are used.
            String IP = "IP";
            String URL = "URL";
            EnjayLoggerClass.logging("INFO", "Reading Synapse Property File");
            /***************************************************************************
             **                           Reading Synapse .property file ......
             ***************************************************************************/
            try {
                XMLManipulation xml = new XMLManipulation();
                // Each row describes one server: column 0 IP, 1 and 2 API user name and password,
                // 3 internal channel, 4 external channel, 5 CRM base URL, 6 to 8 database name,
                // user and password, matching the argument order passed to start below.
                String SynapseProperties[][] = xml.ReadXMLFile("Jordan");
                int NoOfServers = SynapseProperties.length;
                EnjayLoggerClass.logging("DEBUG", "TOtal number of synapse server found from property file : " + NoOfServers);
                for (int i = 0; i < NoOfServers; i++) {
                    try {
                        EnjayLoggerClass.logging("INFO", "Reading data for synapse  : " + i + " out of " + NoOfServers);

                        IP = SynapseProperties[i][0];
                        URL = SynapseProperties[i][5];
                        crmURL = URL;
                        // Adds a missing trailing slash so the fixed script path below joins with
                        // exactly one separator: a base ending in "crm" becomes "crm/" plus the
                        // path, while one ending in "crm/" is used as is.
                        if (!crmURL.endsWith("/")) {
                            crmURL = crmURL + "/";
                        }
                        crmURL = crmURL + "custom/modules/Enjay/EnjaySynapseCRMServer/SynapseCRMConServer3.0.0/CreateCRMCallNRelation.php";
                        // Stored per IP, so the call logs of each server go to that server's own
                        // CRM.
                        crmURL_map.put(IP, crmURL);
                        EnjayLoggerClass.logging("DEBUG", "Synapse IP : " + IP + " CRM URL : " + URL + "External Channel : " + SynapseProperties[i][4] + " InternalChannel : " + SynapseProperties[i][3]);
                        jw.start(IP, URL, SynapseProperties[i][4], SynapseProperties[i][3], SynapseProperties[i][1], SynapseProperties[i][2], SynapseProperties[i][6], SynapseProperties[i][7], SynapseProperties[i][8]);
                        // Every row maps to the same jw instance; the entry's role is to mark the
                        // IP as configured for processToken's login check.
                        Servers_map.put(IP, jw);
                        EnjayLoggerClass.logging("INFO", "COMPLETED Reading data for synapse  : " + i + " out of " + NoOfServers);
                    } catch (Exception ex) {
                        EnjayLoggerClass.logging("ERROR", "Cannot read data for synapse  : " + i + " out of " + NoOfServers + ". Error message : " + ex.getMessage());
                    }

                }
                EnjayLoggerClass.logging("INFO", "Completed reading synapse property from file.");
            } catch (Exception ex) {
                EnjayLoggerClass.logging("ERROR", "Faild in reading synapse property from file. Error message : " + ex.getMessage());
            }
        } catch (Exception ex) {
            EnjayLoggerClass.logging("ERROR", "Fail to start Enjay Synapse Connector. Error message : " + ex.getMessage());
        }
    }

    /////////////Dial Event Function /////////
    public static void notifyCall(String CallerID, String extention, String uniqueid, String SynapseIP, String Direction) throws IOException {
        EnjayLoggerClass.logging("INFO", "Enjay Synapse connector recived new call notification for Extension : " + extention);
        EnjayLoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification.");
        if (agent_map.containsKey(SynapseIP + "/" + extention)) {

            try {
                System.out.println("Dial Event occured max");
                EnjayLoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");
                Map<String, Object> client_info = (Map<String, Object>) agent_map.get(SynapseIP + "/" + extention);
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
                // For example, extension 201, caller 5551234 and direction Inbound give
                // {"action":"DialEvent","Extension":"201","PhoneNumber":"5551234","uniqueid":...,"Direction":"Inbound"}.
                String json = "{\"action\":\"DialEvent\",\"Extension\":\"" + extention + "\",\"PhoneNumber\":\"" + CallerID + "\",\"uniqueid\":\"" + uniqueid + "\",\"Direction\":\"" + Direction + "\"}";
                EnjayLoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                WebSocketPacket wsPacket = new RawPacket(json);
                tokenserver.sendPacket(wsc, wsPacket);

                EnjayLoggerClass.logging("INFO", "Information sent to extension : " + extention);
            } catch (Exception ex) {
                EnjayLoggerClass.logging("ERROR", "Cannot send information to client for new call. Error Message : " + ex.getMessage());
            }
        } else {
            EnjayLoggerClass.logging("WARNING", "No information found in local Hash table for client to send notification.");
        }
    }

    ////////////////////////// InConnected Function /////////////////////
    public static void notifyAnswering(String CallerID, String extention, String Direction, String uniqueid, String SynapseIP) throws IOException {
        System.out.println("Going to Notify Connected");
        EnjayLoggerClass.logging("INFO", "Enjay Synapse connector recived new call notification for Extension : " + extention);
        EnjayLoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification.");
        if (agent_map.containsKey(SynapseIP + "/" + extention)) {
            try {
                System.out.println("Dial Event occured max");
                EnjayLoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");
                Map<String, Object> client_info = (Map<String, Object>) agent_map.get(SynapseIP + "/" + extention);
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
                String json = "{\"action\":\"CONNECTED\",\"Extension\":\"" + extention + "\",\"PhoneNumber\":\"" + CallerID + "\",\"uniqueid\":\"" + uniqueid + "\",\"Direction\":\"" + Direction + "\"}";
                EnjayLoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);

                WebSocketPacket wsPacket = new RawPacket(json);
                tokenserver.sendPacket(wsc, wsPacket);

                EnjayLoggerClass.logging("INFO", "Information sent to extension : " + extention);
            } catch (Exception ex) {
                EnjayLoggerClass.logging("ERROR", "Cannot send information to client for new call. Error Message : " + ex.getMessage());
            }
        } else {
            EnjayLoggerClass.logging("WARNING", "No information found in local Hash table for client to send notification.");
        }
    }

    /**
     * Sends an OpenNewCall packet carrying CallID to the client for SynapseIP/extention; a missing
     * client yields only a warning.
     */
    public static void CallToOpenNewTab(String CallID, String extention, String SynapseIP) {
        EnjayLoggerClass.logging("INFO", "Enjay Synapse connector recived new call to open in new tab notification for Extension : " + extention);
        EnjayLoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification.");
        if (agent_map.containsKey(SynapseIP + "/" + extention)) {
            try {
                EnjayLoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");
                Map<String, Object> client_info = (Map<String, Object>) agent_map.get(SynapseIP + "/" + extention);
                WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
                String json = "{\"action\":\"OpenNewCall\",\"Extension\":\"" + extention + "\",\"CallID\":\"" + CallID + "\",\"uid\":\"" + "uniqueid" + "\"}";
                EnjayLoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                WebSocketPacket wsPacket = new RawPacket(json);
                tokenserver.sendPacket(wsc, wsPacket);
                EnjayLoggerClass.logging("INFO", "Information sent to extension : " + extention);
            } catch (Exception ex) {
                EnjayLoggerClass.logging("ERROR", "Cannot send information to client for new call. Error Message : " + ex.getMessage());
            }
        } else {
            EnjayLoggerClass.logging("WARNING", "No information found in local Hash table for client to send notification.");
        }
    }

    //////////////////////////////Disconnecting Event Fucntion ///
    /// THIS FUNCTION CALL FROM MANAGER EVENT HANDELER    /////////////////
    public static void notifyDisconnect(String NotifyTO, String SynapseIP) throws IOException {
        EnjayLoggerClass.logging("INFO", "Enjay Synapse connector recived notification for synapse server connection lost to : " + NotifyTO);
        if (NotifyTO.equalsIgnoreCase("ALL")) {
            EnjayLoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification for ALL.");
            if (agent_map != null) {
                //Send information
                EnjayLoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");
                // The map is a ConcurrentHashMap, whose iterator tolerates clients being added or
                // removed during the loop without throwing.
                Iterator agents = agent_map.entrySet().iterator();
                EnjayLoggerClass.logging("DEBUG", "No of client found to send information : " + agent_map.size());
                while (agents.hasNext()) {
                    try {
                        // An entry prints as key=value, so the text before the first '=' is the
                        // key, for example "<IP>/201".
                        String agentEntry = agents.next().toString();
                        String[] ext = agentEntry.split("=");
                        String extension = ext[0];
                        // keys are stored as "SynapseIP/extension"
                        String prefix = SynapseIP + "/";
                        // Skips clients of other servers; only keys that begin with this server's
                        // IP and a slash belong here.
                        if (!extension.startsWith(prefix)) {
                            continue;
                        }
                        // Strips the prefix: key "<IP>/201" leaves extension "201", which is then
                        // used to rebuild the key for the lookup and to fill the packet.
                        extension = extension.substring(prefix.length());

                        Map<String, Object> client_info = (Map<String, Object>) agent_map.get(SynapseIP + "/" + extension);
                        WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
                        String json = "{\"action\":\"DisconnectEvent\",\"Extension\":\"" + extension + "\",\"CallerID\":\"" + "123456789" + "\",\"uid\":\"" + "123456789.123456" + "\"}";
                        EnjayLoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                        WebSocketPacket wsPacket = new RawPacket(json);
                        tokenserver.sendPacket(wsc, wsPacket);
                        EnjayLoggerClass.logging("INFO", "Information sent to extension : " + extension);
                    } catch (Exception ex) {
                        EnjayLoggerClass.logging("ERROR", "Cannot send information to client for synapse server connection lost. Error Message : " + ex.getMessage());
                    }
                }
            } else {
                EnjayLoggerClass.logging("WARNING", "No user of synapse connection were found to send notification for synapse server connection lost.");
            }
        } else {
            EnjayLoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification for Extension : " + NotifyTO);
            if (agent_map != null) {
                //Send information
                EnjayLoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");
                EnjayLoggerClass.logging("DEBUG", "No of client found to send information : " + agent_map.size());
                try {
                    // No containsKey check on this path: an extension that is not logged in gives
                    // a null client_info, and the resulting exception is logged by the catch
                    // below.
                    String extension = NotifyTO;
                    Map<String, Object> client_info = (Map<String, Object>) agent_map.get(SynapseIP + "/" + NotifyTO);
                    WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
                    String json = "{\"action\":\"DisconnectEvent\",\"Extension\":\"" + extension + "\",\"CallerID\":\"" + "123456789" + "\",\"uid\":\"" + "123456789.123456" + "\"}";
                    EnjayLoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                    WebSocketPacket wsPacket = new RawPacket(json);
                    tokenserver.sendPacket(wsc, wsPacket);
                    EnjayLoggerClass.logging("INFO", "Information sent to extension : " + extension);

                } catch (Exception ex) {
                    EnjayLoggerClass.logging("ERROR", "Cannot send information to client for synapse server connection lost. Error Message : " + ex.getMessage());
                }
            } else {
                EnjayLoggerClass.logging("WARNING", "No such user of synapse connection were found to send notification for synapse server connection lost.");
            }
        }
    }

    ///////////////////////////////////  Un-Register Extension Function ///////
    public static void notRegisteredExtension(String extention, String SynapseIP) {
        EnjayLoggerClass.logging("INFO", "Enjay Synapse connector recived un-register Extension : " + extention);
        EnjayLoggerClass.logging("DEBUG", "Searching local Hash table for client to send notification.");
        if (agent_map.containsKey(SynapseIP + "/" + extention)) {
            EnjayLoggerClass.logging("INFO", "Information found in local Hash table for client to send notification.");
            Map<String, Object> client_info = (Map<String, Object>) agent_map.get(SynapseIP + "/" + extention);
            WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
            try {
                // The uid field is always empty in this packet; SynapseIP is included instead.
                String json = "{\"action\":\"UnregisterExtension\",\"Extension\":\"" + extention + "\",\"SynapseIP\":\"" + SynapseIP + "\",\"uid\":\"" + "" + "\"}";
                EnjayLoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
                WebSocketPacket wsPacket = new RawPacket(json);
                tokenserver.sendPacket(wsc, wsPacket);
                EnjayLoggerClass.logging("INFO", "Information sent to extension : " + extention);

            } catch (Exception ex) {
                EnjayLoggerClass.logging("ERROR", "Cannot send information to client for un-register extension. Error Message : " + ex.getMessage());
            }

        } else {
            EnjayLoggerClass.logging("WARNING", "No information found in local Hash table for client to send un-register extension notification.");
        }


    }

    ////////////////////////////// HangUp Event Capture On DisConnected Event/////// 
    public static void notifyCdr(String Extension, String PhoneNumber, String UniqueId, String SynapseIP, String Direction, String CDRStartTime, int Duration) {
        System.out.println("NOTIFY CDR..............................");
        String recordLink;
        // The per-server URL shadows the static crmURL field.
        String crmURL = crmURL_map.get(SynapseIP);

        if (Extension.equals("")) {
            String dateWithMonth = "";
            String year = "";
            String MonthName = "";
            String month = "";

            // UniqueId is read as beginning with a dd-MM-yyyy date: characters 0 to 9 give the
            // full date, 6 to 9 the year and 3 to 4 the month.
            dateWithMonth = UniqueId.substring(0, 10);
            System.out.println("Date-Month-Year : " + dateWithMonth);
            year = UniqueId.substring(6, 10);
            System.out.println("Year : " + year);
            month = UniqueId.substring(3, 5);
            System.out.println("month : " + month);
            // Month "07" parses to 7, and index 6 of getMonths() is July in the default locale;
            // the array is zero-based, hence the minus one.
            int monthint = Integer.parseInt(month);

            MonthName = new DateFormatSymbols().getMonths()[monthint - 1];
            // Conference recordings are addressed by UniqueId alone, under callrecord, then the
            // year, the month name and the full date, on the server's own host.
            recordLink = "http://" + SynapseIP + "/callrecord/" + year + "/" + MonthName + "/" + dateWithMonth + "/" + UniqueId + ".wav";
            System.out.println("RecordLink For Conference : " + recordLink);
            // Only rl carries a value, and the recording link is appended as is.
            String callUpdateURL = crmURL + "?e=" + "" + "&c=" + "" + "&du=" + "" + "&di=" + "" + "&id=" + "" + "&st=" + "" + "&rl=" + recordLink;
            System.out.println("URL Prepared For Conference Call : " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, crmURL, "", SynapseIP, "", 'M');
            CallLog.start();
            // Returning here means a conference produces neither a HANGUP packet nor a normal call
            // log.
            return;
        }

        EnjayLoggerClass.logging("INFO", "Information recived to create call log in CRM for Extension : " + Extension);

        // CDRStartTime is expected as year-month-day hour:minute:second; after these replacements
        // it splits into six fields, in order year, month, day, hour, minute, second. The dashed
        // form is also what goes into the st parameter later.
        CDRStartTime = CDRStartTime.replace(" ", "-");
        CDRStartTime = CDRStartTime.replace(":", "-");
        String[] Datepart = CDRStartTime.split("-");
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so month 7 is set as 6. Fields not set here, such as
        // milliseconds, keep the values of the current time.
        calendar.set(Integer.parseInt(Datepart[0]), Integer.parseInt(Datepart[1]) - 1, Integer.parseInt(Datepart[2]), Integer.parseInt(Datepart[3]), Integer.parseInt(Datepart[4]), Integer.parseInt(Datepart[5]));
        Date date = new Date(calendar.getTimeInMillis());

        // This if/else only logs source and destination; the local values are not used after it.
        if (Direction == "Outbound") {
            String source = Extension;
            String destination = PhoneNumber;
            EnjayLoggerClass.logging("DEBUG", "CDR event generates for Outgoing call, Source number: " + source + " Destination number: " + destination);

        } else {
            String source = PhoneNumber;
            String destination = Extension;
            EnjayLoggerClass.logging("DEBUG", "CDR event generates for Incoming call, Source number: " + source + " Destination number: " + destination);
        }

        // Inbound recordings are named date-UniqueId-caller-extension, and any other direction
        // date-UniqueId-extension-caller. Both sit under callrecord, the year, the month name and
        // the date on the server's host, and month names follow the default locale.
        if (Direction.equalsIgnoreCase("inbound")) {
            recordLink = "http://" + SynapseIP + "/callrecord/" + new SimpleDateFormat("yyyy").format(date) + "/" + new SimpleDateFormat("MMMM").format(date) + "/" + new SimpleDateFormat("dd-MM-yyyy").format(date) + "/" + new SimpleDateFormat("dd-MM-yyyy").format(date) + "-" + UniqueId + "-" + PhoneNumber + "-" + Extension + ".wav";
        } else {
            recordLink = "http://" + SynapseIP + "/callrecord/" + new SimpleDateFormat("yyyy").format(date) + "/" + new SimpleDateFormat("MMMM").format(date) + "/" + new SimpleDateFormat("dd-MM-yyyy").format(date) + "/" + new SimpleDateFormat("dd-MM-yyyy").format(date) + "-" + UniqueId + "-" + Extension + "-" + PhoneNumber + ".wav";
        }
        System.out.println("IN CDR brfore hangup.........");
        // The client push and the CRM post have separate try blocks, so a missing client (a null
        // client_info when the extension is not logged in) or a failed send does not stop the call
        // log from being posted.
        try {
            Map<String, Object> client_info = (Map<String, Object>) agent_map.get(SynapseIP + "/" + Extension);
            System.out.println("Synapse IP : >>>>>>>>>> " + SynapseIP + "   Extension >>>>>>  " + Extension);
            WebSocketConnector wsc = (WebSocketConnector) client_info.get("connector");
            // Duration is written into the packet as a quoted string.
            String json = "{\"action\":\"HANGUP\",\"UniqueId\":\"" + UniqueId + "\",\"Duration\":\"" + Duration + "\",\"Direction\":\"" + Direction + "\",\"PhoneNumber\":\"" + PhoneNumber + "\",\"Extension\":\"" + Extension + "\"}";
            EnjayLoggerClass.logging("DEBUG", "Packet developed for sending notification : " + json);
            WebSocketPacket wsPacket = new RawPacket(json);
            tokenserver.sendPacket(wsc, wsPacket);
            EnjayLoggerClass.logging("INFO", "Information sent For Hangup ,Unique ID is : " + UniqueId);
        } catch (Exception ex) {
            ex.printStackTrace();
            EnjayLoggerClass.logging("ERROR", "Cannot send information to client for Hangup. For Extension " + Extension + " SynapseIP " + SynapseIP + "Error Message : " + ex.getMessage());
        }
        try {
            // Extension, number, id, start time and recording link are URL-encoded, Duration is an
            // int and Direction is appended as is. The query names are e extension, c number, du
            // duration, di direction, id unique id, st start time and rl recording link.
            String callUpdateURL = crmURL + "?e=" + URLEncoder.encode(Extension, "UTF-8") + "&c=" + URLEncoder.encode(PhoneNumber, "UTF-8") + "&du=" +Duration + "&di=" + Direction + "&id=" + URLEncoder.encode(UniqueId, "UTF-8") + "&st=" + URLEncoder.encode(CDRStartTime, "UTF-8") + "&rl=" + URLEncoder.encode(recordLink, "UTF-8");
            EnjayLoggerClass.logging("DEBUG", "URL prepared for call logs update: " + callUpdateURL);
            HttpPost httpObject = new HttpPost(callUpdateURL);
            httpObject.setHeader("Content-type", "application/json");
            // Type 'N', together with the start time reformatted as yyyy-MM-dd HH:mm:ss, lets the
            // thread store that time as this server's last call update once the CRM accepts the
            // post.
            HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, crmURL, Extension, SynapseIP, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date), 'N');
            CallLog.start();
        } catch (Exception ex) {
            EnjayLoggerClass.logging("ERROR", "Cannot create call log on CRM :" + crmURL + ". Error Message : " + ex.getMessage());
        }
    }

    /**
     * Records every opened session, so sendMessage can later find the connector by session id.
     */
    public void processOpened(WebSocketServerEvent wsse) {
        session_map.put(wsse.getSessionId(), wsse.getConnector());
    }

    /**
     * Dispatches client tokens by type. Login and welcome register the client only if its IP was
     * configured in main, and close removes it. Call, HangUp and TransferCall become server
     * actions through MakeSynapseAction. Other types are ignored, and any exception is logged by
     * the catch at the end.
     */
    public void processToken(WebSocketServerTokenEvent wsste, Token token) {
        System.out.println("Token ::::::::::::--->>>>>>>" + token.getType());

        EnjayLoggerClass.logging("INFO", "New  token recived from CRM with Session :" + wsste.getSessionId().toString() + " for type : " + token + ".");
        try {
            // Read before the switch, so every token type, including close, must carry an ip
            // field.
            String IP = token.getString("ip").toString();
            switch (token.getType()) {
                case "login":
                case "welcome":
                    EnjayLoggerClass.logging("INFO", " The recived token is for Login/Welcome. ");
                    EnjayLoggerClass.logging("DEBUG", "Token :" + token);
                    if (Servers_map.containsKey(IP)) {
                        // client_values is the token's whole field map; its username field is the
                        // extension used in the agent_map key.
                        Map client_values = token.getMap();
                        // A repeat login for the same IP/username replaces the stored connector
                        // and also sends a Refresh packet; a first login only adds the client.
                        if (agent_map.containsKey(IP + "/" + client_values.get("username"))) {
                            EnjayLoggerClass.logging("INFO", " The recived token from user is allready resigter with Enjay Synapse Connector.Readding user on Enjay Synapse Connector .... ");
                            reAddAgent(wsste, token, IP);
                            sendMessage(wsste.getSessionId().toString(), wsste.getConnector());
                            EnjayLoggerClass.logging("INFO", "Completed readding user on Enjay Synapse Connector. USER/SynapseIP : " + client_values.get("username").toString() + "/" + IP);
                        } else {
                            EnjayLoggerClass.logging("INFO", " The recived token from user is not resigter with Enjay Synapse Connector.Adding user on Enjay Synapse Connector .... ");
                            addAgent(wsste, token, IP);
                            EnjayLoggerClass.logging("INFO", "Completed adding user on Enjay Synapse Connector. USER/SynapseIP : " + client_values.get("username").toString() + "/" + IP);
                        }
                    } else {
                        EnjayLoggerClass.logging("WARNING", "Synapse IP is not defined in Synapse property file correctly.No such IP :" + IP + " is register on Enjay Synapse Connector.");
                    }
                    break;
                case "close":
                    EnjayLoggerClass.logging("INFO", " The recived token is for logout from Enjay Synapse Connector. ");
                    Map client_values = token.getMap();
                    if (agent_map.containsKey(IP + "/" + client_values.get("username").toString())) {
                        EnjayLoggerClass.logging("INFO", " Removing user from Enjay Synapse Connector.  USER/SynapseIP : " + client_values.get("username").toString() + "/" + IP);
                        removeAgent(wsste, token);
                        EnjayLoggerClass.logging("INFO", " User removed from  Enjay Synapse Connector.");
                    }
                    break;
                case "call":

                    // Calls only when the status stored at login contains "ON|"; otherwise the
                    // client gets an UnregisterExtension packet. An extension with no stored
                    // status raises an exception, which the catch below logs. cphonenumber is the
                    // number to dial and is passed as Exten.
                    if (ExtensionStatusRepositry.get(IP + "/" + token.getString("extension").toString()).contains("ON|")) {
                        System.out.println("Extension is Registered to call");
                        MakeSynapseAction("call", token.getString("ip"), token.getString("extension").toString(), token.getString("cphonenumber"), token.getString("CustomChannel"), token.getString("CustomContext"), null);
                    } else {
                        notRegisteredExtension(token.getString("extension").toString(), IP);
                    }

                    break;
                case "HangUp":
                    MakeSynapseAction("HangUp", token.getString("ip"), token.getString("extension").toString(), null, null, null, token.getString("UniqueID"));
                    break;
                case "TransferCall":
                    // TransferTo goes into the Exten slot as the target of the transfer.
                    MakeSynapseAction("TransferCall", token.getString("ip"), token.getString("extension").toString(), token.getString("TransferTo"), null, token.getString("CustomContext"), token.getString("UniqueID"));
                    break;

            }
        } catch (Exception ex) {
            EnjayLoggerClass.logging("ERROR", "Synapse connector was not able to process recived token :" + token + ".\n Error Message : " + ex.getMessage());
        }
    }

    /**
     * Replaces the client's entry with the new connector and session, then recomputes its
     * extension status from whatever ManagerConnection the server holds now.
     */
    public void reAddAgent(WebSocketServerTokenEvent wsste, Token token, String ip) {
        try {
            EnjayLoggerClass.logging("DEBUG", "Readding user on Enjay Synapse Connector for session : " + wsste.getSession());
            Map client_values = token.getMap();
            Map<String, Object> client_info = new HashMap<String, Object>();
            client_info.put("connector", wsste.getConnector());
            client_info.put("Session", wsste.getSession());
            EnjayLoggerClass.logging("DEBUG", "Updating local hash table for user: " + ip + "/" + client_values.get("username").toString());
            agent_map.put(ip + "/" + client_values.get("username").toString(), client_info);
            EnjayLoggerClass.logging("DEBUG", "Updating local hash table for user using synapse: " + ip + "/" + client_values.get("username").toString());
            ManagerConnection status_managerconnection = ManagerConnectionRepositry.get(ip);
            ExtensionStatus status = new ExtensionStatus(status_managerconnection, client_values.get("username").toString());
            ExtensionStatusRepositry.put(ip + "/" + client_values.get("username").toString(), status.statuscheck());

        } catch (Exception ex) {
            EnjayLoggerClass.logging("ERROR", "Cannot readd user on Enjay Synapse Connector. Error Message : " + ex.getMessage());
        }
    }

    /**
     * Maps an action name to a worker object and calls start on it. Each action uses a different
     * subset of the arguments: call uses Exten, CustomChannel and CustomContext, HangUp uses
     * UniqueID, and TransferCall uses UniqueID, Exten and CustomContext. An unknown name does
     * nothing.
     */
    public void MakeSynapseAction(String ActionName, String SynapseIP, String Extension, String Exten, String CustomChannel, String CustomContext, String UniqueID) {
        switch (ActionName) {
            case "call":
                System.out.println("Going to Originate Call......");
                OriginateCall dialAction = new OriginateCall(SynapseIP, Extension, Exten, CustomChannel, CustomContext);
                dialAction.start();
                break;
            case "HangUp":
                HangupCall hangupCall = new HangupCall(SynapseIP, Extension, UniqueID);
                hangupCall.start();
                break;
            case "TransferCall":
                TransferCall transferCall = new TransferCall(SynapseIP, Extension, UniqueID, Exten, CustomContext);
                transferCall.start();
                break;
        }
    }

    /**
     * Sends a Refresh packet to connector for each session_map entry whose key equals sessionId.
     * The packet carries the first ten characters of the stored connector's string form and the
     * session id; the message text is only printed to the console.
     */
    public void sendMessage(String sessionId, WebSocketConnector connector) {
        String message = " You Are Already logIn ";
        Iterator it = session_map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry map_data = (Map.Entry) it.next();
            if (map_data.getKey().equals(sessionId)) {
                String connectId = map_data.getValue().toString();
                connectId = connectId.substring(0, 10);
                String json = "{\"action\":\"Refresh\",\"Connector\":\"" + connectId + "\",\"Session\":\"" + map_data.getKey().toString() + "\"}";
                WebSocketPacket wsPacket = new RawPacket(json);
                tokenserver.sendPacket(connector, wsPacket);
                System.out.println("successfully Send " + message);
            }
        }
    }

    ///////////////////// For Missed Call Entry /////////////
    public void MakeCallEntry(String src, String Dest, String UniqueId, String duration, String startTime, String SynapseIP) {
        String crmURL = crmURL_map.get(SynapseIP);
        if (!src.equals("") || !Dest.equals("")) {
            EnjayLoggerClass.logging("INFO", "Making offline call entry for synapse call id : " + UniqueId);
            String recordLink;
            startTime = startTime.replace(" ", "-");
            startTime = startTime.replace(":", "-");
            String[] Datepart = startTime.split("-");
            Calendar calendar = Calendar.getInstance();
            String dir, source, destination;
            // Direction is inferred from length, taking the shorter number as the extension. src
            // "9876543210" and Dest "201" give Inbound, with source "201" and destination
            // "9876543210". Equal lengths count as Outbound.
            if (src.length() > Dest.length()) {
                dir = "Inbound";
                source = Dest;
                destination = src;
                EnjayLoggerClass.logging("DEBUG", "Offline call entry generates for Incoming call, Source number: " + source + " Destination number: " + destination);

            } else {
                dir = "Outbound";
                source = src;
                destination = Dest;
                EnjayLoggerClass.logging("DEBUG", "Offline call entry generates for Outgoing call, Source number: " + source + " Destination number: " + destination);
            }
            calendar.set(Integer.parseInt(Datepart[0]), Integer.parseInt(Datepart[1]) - 1, Integer.parseInt(Datepart[2]), Integer.parseInt(Datepart[3]), Integer.parseInt(Datepart[4]), Integer.parseInt(Datepart[5]));
            Date d = new Date(calendar.getTimeInMillis());
            // The recording name here uses the full start timestamp (dd-MM-yyyy-HH-mm-ss) followed
            // by source and destination, with no unique id.
            recordLink = "http://" + SynapseIP + "/callrecord/" + new SimpleDateFormat("yyyy").format(d) + "/" + new SimpleDateFormat("MMMM").format(d) + "/" + new SimpleDateFormat("dd-MM-yyyy").format(d) + "/" + new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss").format(d) + "-" + source + "-" + destination + ".wav";

            EnjayLoggerClass.logging("DEBUG", "Record Link for extension : " + source + " is : " + recordLink);
            EnjayLoggerClass.logging("INFO", "Generating Information to Send for call logs on CRM : " + crmURL);
            try {
                String callUpdateURL = crmURL + "?e=" + URLEncoder.encode(source, "UTF-8") + "&c=" + URLEncoder.encode(destination, "UTF-8") + "&du=" + duration + "&di=" + dir + "&id=" + URLEncoder.encode(UniqueId, "UTF-8") + "&st=" + URLEncoder.encode(startTime, "UTF-8") + "&rl=" + URLEncoder.encode(recordLink, "UTF-8");
                EnjayLoggerClass.logging("DEBUG", "URL prepared for call logs update: " + callUpdateURL);
                HttpPost httpObject = new HttpPost(callUpdateURL);
                httpObject.setHeader("Content-type", "application/json");
                // Extension is empty, but type 'N' still advances the last call update time when
                // the post succeeds.
                HTTPExecuteNResponse CallLog = new HTTPExecuteNResponse(httpObject, crmURL, "", SynapseIP, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d), 'N');
                CallLog.start();
                // sleep is Thread's static method, so this pauses the caller, not the post thread,
                // for one second after each entry.
                HTTPExecuteNResponse.sleep(1000L);
            } catch (Exception ex) {
                EnjayLoggerClass.logging("ERROR", "Cannot create call log on CRM :" + crmURL + ". Error Message : " + ex.getMessage());
            }
        }
    }

    /**
     * Raw packets are ignored, and so are session closes in processClosed; session_map and
     * agent_map keep their entries until a close token removes the agent.
     */
    public void processPacket(WebSocketServerEvent wsse, WebSocketPacket wsp) {
    }

    public void processClosed(WebSocketServerEvent wsse) {
    }

    /**
     * Stores the client under ip/username, then sets its extension status. When the server has no
     * connection yet (the null value from start), the client immediately receives a
     * DisconnectEvent instead and no status is stored, so later call tokens for it find no status.
     */
    public void addAgent(WebSocketServerTokenEvent wsste, Token token, String ip) {
        try {

            EnjayLoggerClass.logging("DEBUG", "Adding new user on Enjay Synapse Connector for session : " + wsste.getSession());
            Map client_values = token.getMap();
            System.out.println("ADDDDDDDDD AGENT  " + client_values);
            Map<String, Object> client_info = new HashMap<String, Object>();
            client_info.put("connector", wsste.getConnector());
            client_info.put("sessoin", wsste.getSession());
            EnjayLoggerClass.logging("DEBUG", "Updating local hash table for new user: " + ip + "/" + client_values.get("username").toString());
            agent_map.put(ip + "/" + client_values.get("username").toString(), client_info);
            EnjayLoggerClass.logging("DEBUG", "New user Added Successfully: " + agent_map.toString());
            System.out.println("AGENT ADDED SUCCESSFULLY >>>>>> " + agent_map.toString());
            EnjayLoggerClass.logging("DEBUG", "Updating local hash table for new user using synapse: " + ip + "/" + client_values.get("username").toString());
            ManagerConnection status_managerconnection = ManagerConnectionRepositry.get(ip);
            if (status_managerconnection == null) {
                notifyDisconnect(client_values.get("username").toString(), ip);
            } else {
                ExtensionStatus status = new ExtensionStatus(status_managerconnection, client_values.get("username").toString());
                ExtensionStatusRepositry.put(ip + "/" + client_values.get("username").toString(), status.statuscheck());
            }
            EnjayLoggerClass.logging("DEBUG", "All configuration for new user using synapse: " + ip + "/" + client_values.get("username").toString() + "  is done.");
        } catch (Exception ex) {
            EnjayLoggerClass.logging("ERROR", "Cannot add new user on Enjay Synapse Connector. Error Message : " + ex.getMessage());
        }
    }

    /**
     * Deletes only the agent_map entry; the stored extension status and the session_map entry
     * remain.
     */
    public void removeAgent(WebSocketServerTokenEvent wsste, Token token) {
        Map client_values = token.getMap();
        agent_map.remove(token.getString("ip") + "/" + client_values.get("username"));
        System.out.println(" Removed ");
    }

    /**
     * Echoes every message to standard output and forwards it to mLog at the level named by type.
     */
    public static class EnjayLoggerClass {

        public static void EnjayLoggerConfigure() {
            // The relative path is resolved against the process working directory.
            DOMConfigurator.configure("Enjaylog4j.xml");
        }

        /**
         * Callers pass the literals INFO, ERROR, DEBUG or WARNING; any other type is printed but
         * not logged. Exceptions raised while logging, such as from mLog still being null, are
         * printed rather than passed on to the caller.
         */
        public static void logging(String type, String message) {
            try {
                System.out.println(type + ":" + message);
                if (type == "INFO") {
                    mLog.info(message);
                } else if (type == "ERROR") {
                    mLog.error(message);
                } else if (type == "DEBUG") {
                    mLog.debug(message);
                } else if (type == "WARNING") {
                    mLog.warn(message);
                }

            } catch (Exception e) {
                System.out.println("Error by logger" + e.getMessage());
            }

        }
    }

    /**
     * Runs one CRM post on its own thread. A response with status 300 or above is treated as
     * failure: it is logged and the thread returns before the config save, so the stored last call
     * time advances only for accepted logs.
     */
    public static class HTTPExecuteNResponse extends Thread {

        private HttpPost httpPost;
        private String crmURL;
        private String Extension;
        private String SynapseIP;
        private String StartTime;
        private char type;
        private String responce;

        public HTTPExecuteNResponse(HttpPost httpPost, String crmURL, String Extension, String SynapseIP, String StartTime, char type) {
            this.httpPost = httpPost;
            this.crmURL = crmURL;
            this.Extension = Extension;
            this.SynapseIP = SynapseIP;
            this.StartTime = StartTime;
            this.type = type;
        }

        @Override
        public void run() {
            try {

                // A new client is made for each post, and its connection manager is shut down as
                // soon as the response has arrived; the status line is read from the response
                // already held.
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpPost);
                httpClient.getConnectionManager().shutdown();
                EnjayLoggerClass.logging("DEBUG", "HTTP response after sending the URL prepared for call logs update. Response : " + httpResponse);
                if (httpResponse.getStatusLine().getStatusCode() >= 300) {
                    throw new IOException(httpResponse.getStatusLine().toString());
                }
            } catch (Exception ex) {
                EnjayLoggerClass.logging("ERROR", "Cannot create call log on CRM :" + crmURL + ". Error Message : " + ex.getMessage());
                return;
            }
            try {
                // Only a call log the CRM took moves the last call update on; a conference
                // log carries no start time.
                if (type == 'N') {
                    xmldoc.saveConfig(XMLManipulation.LASTCALLUPDATETIME, StartTime, SynapseIP);
                }
            } catch (Exception ex) {
                EnjayLoggerClass.logging("ERROR", "Unable to update time last call entry in XML");
            } finally {
                try {
                    this.finalize();
                } catch (Throwable ex) {
                }
            }
        }
    }
}
