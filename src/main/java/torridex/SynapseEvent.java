/*
 * Turns Asterisk manager events from one server into call notifications sent through TorriDex. The
 * shared state is TorriDex.CurrentSynapseCall, keyed by call unique id and holding phone number,
 * extension, direction and the remote channel, in that order. A dial Begin fills an entry, a later
 * bridge Link on the same id reads it, and the CDR removes it, so an answer is reported only after
 * a Begin was seen. TransferCall reads the same entries to find the channel to redirect. Connect
 * and disconnect events store their times through TorriDex.xmldoc, and a connect also runs
 * InsertDataToCRM with the stored database settings.
 */
package torridex;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.event.BridgeEvent;
import org.asteriskjava.manager.event.CdrEvent;
import org.asteriskjava.manager.event.ConnectEvent;
import org.asteriskjava.manager.event.DialEvent;
import org.asteriskjava.manager.event.DisconnectEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.asteriskjava.manager.event.PeerStatusEvent;

/**
 * Listens for manager events and keeps TorriDex.CurrentSynapseCall in step with each call. A
 * dial Begin adds the call under its unique id, a bridge Link reports the answer, and the CDR
 * removes the call and reports its record. Events of any other type are ignored.
 */
public class SynapseEvent implements ManagerEventListener {

    /**
     * Server address sent with every notification and used as the key for the saved connection
     * times and for Servers_map.
     */
    String ip;
    /**
     * Database settings; they are read only when a ConnectEvent arrives.
     */
    private String dbUserName;
    private String dbPassword;
    private String dbName;

    /**
     * Copies the server address and database settings out of the configuration once.
     */
    public SynapseEvent(SynapseConfiguration sc) {
        this.ip = sc.getIp();
        this.dbName = sc.getDbName();
        this.dbPassword = sc.getDbPassword();
        this.dbUserName = sc.getDbUserName();
    }

    /**
     * Leaves the address and the database settings null, so notifications from this instance carry
     * a null ip.
     */
    public SynapseEvent() {
    }

    /**
     * Each event type is checked by its own if rather than else-if; an event that matches none of
     * them does nothing.
     */
    @Override
    public void onManagerEvent(ManagerEvent event) {
        // Peer status changes are only printed to stderr.
        if (event instanceof PeerStatusEvent) {
            PeerStatusEvent peerStatusEvent = (PeerStatusEvent) event;
            System.err.println("Event Getting from Extension : "+peerStatusEvent);
        }
        if (event instanceof DialEvent) {
            DialEvent dial_event = (DialEvent) event;
            TorriDex.EnjayLoggerClass.logging("DEBUG", "Dail Event occured of synapse server.Dial : " + dial_event.toString());
            // Only the Begin sub-event records a call; other dial sub-events are just logged.
            if (dial_event.getSubEvent().equals("Begin")) {
                String DialedNumber = dial_event.getDialString();
                String CallerIdNum = null;
                // Strips the technology prefix, so "SIP/9876543210" becomes "9876543210".
                if (DialedNumber.contains("/")) {
                    DialedNumber = DialedNumber.substring(DialedNumber.indexOf("/") + 1);
                }
                // A dial string under six characters is treated as an extension, so the caller id
                // number is taken from the event.
                if (DialedNumber.length() < 6) {
                    CallerIdNum = dial_event.getCallerIdNum();
                }
                // When the number is still unknown, it is cut from the channel name between the
                // first '/' and the first '-', so "SIP/201-0000001a" gives "201".
                if (CallerIdNum == null) {
                    CallerIdNum = dial_event.getChannel().substring(dial_event.getChannel().indexOf("/") + 1, dial_event.getChannel().indexOf("-"));
                }
                String Extension;
                String PhoneNumber;
                String Direction;
                String TransferHangupChannel;
                // The shorter number is taken as the extension. Dialing "201" from "9876543210" is
                // inbound and keeps the source channel; dialing "9876543210" from "201" is
                // outbound and keeps the destination channel. Equal lengths count as outbound.
                if (DialedNumber.length() < CallerIdNum.length()) {
                    Extension = DialedNumber;
                    PhoneNumber = CallerIdNum;
                    Direction = "inbound";
                    TransferHangupChannel = dial_event.getSrc();
                } else {
                    Extension = CallerIdNum;
                    PhoneNumber = DialedNumber;
                    Direction = "outbound";
                    TransferHangupChannel = dial_event.getDestination();
                }
                System.err.println("Dial Event : Extension : "+Extension+" PhoneNumber : "+PhoneNumber);
                TorriDex.EnjayLoggerClass.logging("DEBUG", "Sending information to Enjay Synapse Connector for " + Direction + " call.Data : Caller ID Number = " + PhoneNumber + " Extension :  " + Extension);
                try {
                    // The entry is stored before notifyCall, so it stays tracked even when the
                    // notification throws IOException; the array order is what the bridge handler
                    // and TransferCall index into.
                    TorriDex.CurrentSynapseCall.put(dial_event.getUniqueId(), new String[]{PhoneNumber, Extension, Direction, TransferHangupChannel});
                    TorriDex.notifyCall(PhoneNumber, Extension, dial_event.getUniqueId(), ip, Direction);
                } catch (IOException ex) {
                    System.out.println("Error in Notifycall  " + ex.getMessage());
                }
                TorriDex.EnjayLoggerClass.logging("DEBUG", "Information sent to Enjay Synapse Connector.");
            }
        }
        if (event instanceof BridgeEvent) {
            try{
            BridgeEvent bridgeEvent = (BridgeEvent) event;
            System.err.println("Bridge Link : "+bridgeEvent);
            // Only a Link on a unique id that a Begin stored leads to an answer notification;
            // unlinks and untracked calls are skipped.
            if (TorriDex.CurrentSynapseCall.containsKey(bridgeEvent.getUniqueId1()) && bridgeEvent.getBridgeState().toString().trim().equals("Link")) {
                String[] data = TorriDex.CurrentSynapseCall.get(bridgeEvent.getUniqueId1());
                    String PhoneNumber = data[0];
                    String Extension = data[1];
                    String Direction = data[2];
                    TorriDex.notifyAnswering(PhoneNumber, Extension, Direction, bridgeEvent.getUniqueId1(), ip);
            }
            }catch(Exception ex){
                 TorriDex.EnjayLoggerClass.logging("ERROR", "Synapse server was not able to send call detail information to Enjay synapse connector for outbound call. Error Message : " + ex.getMessage());
            }
        }
        if (event instanceof CdrEvent) {
            CdrEvent cdr = (CdrEvent) event;
            TorriDex.EnjayLoggerClass.logging("DEBUG", "CDR Event occured of synapse server.CDR : " + cdr.toString());
            try {
                // CDRs whose last application is ResetCDR, in any case, are not reported.
                if (!cdr.getLastApplication().equalsIgnoreCase("ResetCDR")) {
                    String Direction;
                    String Extension;
                    String PhoneNumber;
                    // A source or destination that is null or the literal "s" is replaced by the
                    // number cut from the matching channel, so "SIP/201-00000005" gives "201". Any
                    // exception while parsing falls to the outer catch, so that CDR is dropped
                    // with only a log line.
                    String SourceNumber = cdr.getSrc();
                    String Destination = cdr.getDestination();
                    if (SourceNumber != null) {
                        if (SourceNumber.equals("s")) {
                            SourceNumber = cdr.getChannel().substring(cdr.getChannel().indexOf("/") + 1, cdr.getChannel().indexOf("-"));
                        }
                    } else {
                        SourceNumber = cdr.getChannel().substring(cdr.getChannel().indexOf("/") + 1, cdr.getChannel().indexOf("-"));
                    }
                    if (Destination != null) {
                        if (Destination.equals("s")) {
                            Destination = cdr.getDestinationChannel().substring(cdr.getDestinationChannel().indexOf("/") + 1, cdr.getDestinationChannel().indexOf("-"));
                        }
                    } else {
                        Destination = cdr.getDestinationChannel().substring(cdr.getDestinationChannel().indexOf("/") + 1, cdr.getDestinationChannel().indexOf("-"));
                    }
                    // The rule is the reverse of the dial handler's: a shorter source means
                    // Outbound, with source "201" and destination "9876543210" giving extension
                    // 201. Equal lengths count as Inbound, and the direction words here are
                    // capitalised, unlike the lowercase ones sent for dials.
                    if (SourceNumber.length() < Destination.length()) {
                        Direction = "Outbound";
                        Extension = SourceNumber;
                        PhoneNumber = Destination;
                    } else {
                        Direction = "Inbound";
                        Extension = Destination;
                        PhoneNumber = SourceNumber;
                    }
                    System.err.println("CDR Event : Extension and Number is : "+Extension + " and Number is : "+ PhoneNumber + " Direction is "+ Direction);
                    TorriDex.EnjayLoggerClass.logging("DEBUG", "Sending information to Enjay Synapse Connector for"+Direction+"call detail report."+TorriDex.CurrentSynapseCall);
                    try {
                            // The call is removed before notifyCdr, so a failed notification still
                            // frees the entry. The CDR is reported whether or not the call was
                            // ever tracked.
                            if (TorriDex.CurrentSynapseCall.containsKey(cdr.getUniqueId())) {
                                TorriDex.CurrentSynapseCall.remove(cdr.getUniqueId());
                            }
                            System.out.println("OK>>>>>>>>>>>>>>>>>>>>>>>>");
                            System.err.println("Extension : "+Extension + " PhoneNumber : "+PhoneNumber + "  Unique ID :  "+ cdr.getUniqueId() +"  "+ip+"  "+Direction+"  "+cdr.getStartTime()+"  "+cdr.getBillableSeconds());
                            TorriDex.notifyCdr(Extension, PhoneNumber, cdr.getUniqueId(), ip, Direction, cdr.getStartTime(), cdr.getBillableSeconds());
                        } catch (Exception Ex) {
                            TorriDex.EnjayLoggerClass.logging("ERROR", "Synapse server was not able to get default Server . Error Message : " + Ex.getMessage());
                        }
                    }
            } catch (Exception ex) {
                TorriDex.EnjayLoggerClass.logging("ERROR", "Synapse server was not able to send call detail information to Enjay synapse connector for outbound call. Error Message : " + ex.getMessage());
            }
        }
        // A disconnect is logged and its time recorded; nothing is sent.
        if (event instanceof DisconnectEvent) {
            try {
                DisconnectEvent disconnectEvent = (DisconnectEvent) event;
                TorriDex.EnjayLoggerClass.logging("DEBUG", "Enjay synapse API get disconnected from Enjay synapse server.Disconnect : " + disconnectEvent.toString());
                // The time is local and formatted as year-month-day hour:minute:second, stored
                // against this server's address.
                TorriDex.xmldoc.saveConfig(XMLManipulation.DISCONNECTIONTIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), ip);
                TorriDex.EnjayLoggerClass.logging("DEBUG", "Sending information to Enjay Synapse Connector for Enjay synapse API disconnect.");

                TorriDex.EnjayLoggerClass.logging("DEBUG", "Information sent to Enjay Synapse Connector for Enjay synapse API disconnect.");
            } catch (Exception ex) {
                TorriDex.EnjayLoggerClass.logging("ERROR", "Synapse server was not able to send API disconnect information to Enjay synapse connector. Error Message : " + ex.getMessage());
            }
        }
        if (event instanceof ConnectEvent) {
            try {
                ConnectEvent connectEvent = (ConnectEvent) event;
                TorriDex.EnjayLoggerClass.logging("DEBUG", "Enjay synapse API get Connect event from Enjay synapse server.Connect : " + connectEvent.toString());
                // Each login records its time, then the calls missed since the last one are fetched.
                TorriDex.xmldoc.saveConfig(XMLManipulation.CONNECTIONTIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), ip);
                // The TorriDex instance registered for this address in Servers_map is passed along
                // with the stored database settings.
                TorriDex.xmldoc.InsertDataToCRM(ip, dbName, dbUserName, dbPassword, (TorriDex) TorriDex.Servers_map.get(ip));
            } catch (Exception ex) {
                TorriDex.EnjayLoggerClass.logging("ERROR", "Synapse server was not able to send API disconnect information to Enjay synapse connector. Error Message : " + ex.getMessage());
            }
        }
    }
}
