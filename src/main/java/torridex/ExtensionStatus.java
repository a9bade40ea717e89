package torridex;

import java.io.IOException;
import java.util.Map;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.TimeoutException;
import org.asteriskjava.manager.action.SipShowPeerAction;
import org.asteriskjava.manager.response.ManagerResponse;

/**
 * This class checks the extension status on synapse server
 */
public class ExtensionStatus {

    private ManagerConnection managerconnection;
    private String channel;

    /**
     * Constructor who is going to fetch the synapse server connection and channel name
     * and store it in local variables so that other methods can have access of these
     * @param managerconnection returned by calling Synapse API
     * @param channel value of the extension
     */
    public ExtensionStatus(ManagerConnection managerconnection, String channel) {

        this.managerconnection = managerconnection;
        this.channel = channel;
    }

    /** This method get the current status of the extension passed to this class via constructor
     *  at the SYNAPSE AGENT end.
     *
     * @return "ON|" followed by the dial plan context if the extension is registered, "OFF|NoPlan" if not,
     *         and "ON|default" if the status could not be read*/
    public String statuscheck() {
        // Only these five exception types fall through to the "ON|default" answer; any other
        // exception leaves this method. A reply without a status, such as the error for an
        // unknown peer, gives the NullPointerException.
        try {

            TorriDex.EnjayLoggerClass.logging("DEBUG", "Checking the status of an extension on Synapse server : " + this.channel);
            SipShowPeerAction status = new SipShowPeerAction();
            status.setPeer(this.channel);

            TorriDex.EnjayLoggerClass.logging("DEBUG", "Information created for sending on synapse server : " + status.toString());

            // Waits up to 10000 ms (10 s) for the peer details.
            ManagerResponse manager_response = this.managerconnection.sendAction(status, 10000);
            TorriDex.EnjayLoggerClass.logging("DEBUG", "Response from synapse server : " + manager_response.getAttributes());

            Map status_attributes = manager_response.getAttributes();
            System.out.println("Extension Dial Plan : " + manager_response.getAttributes());
            String extension_status = (String) status_attributes.get("status");
            String Dial_plan=(String) status_attributes.get("context");
            // Keeps only the first two characters, so a status such as "OK (12 ms)" compares as
            // "OK"; any other status prefix means off.
            extension_status = extension_status.substring(0, 2);

            if (extension_status.equalsIgnoreCase("OK")) {

                TorriDex.EnjayLoggerClass.logging("DEBUG", "Sending status live for : " + this.channel);
                // The context is appended as returned, so a missing context gives "ON|null".
                return "ON|"+Dial_plan;
            } else {

                TorriDex.EnjayLoggerClass.logging("DEBUG", "Sending status off for : " + this.channel);
                return "OFF|NoPlan";
            }

        } catch (IOException ex) {
            TorriDex.EnjayLoggerClass.logging("ERROR", "Cannot Find status of an extension " + this.channel + ". Error Message : " + ex.getMessage());
        } catch (TimeoutException ex) {
            TorriDex.EnjayLoggerClass.logging("ERROR", "Cannot Find status of an extension " + this.channel + ". Error Message : " + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            TorriDex.EnjayLoggerClass.logging("ERROR", "Cannot Find status of an extension " + this.channel + ". Error Message : " + ex.getMessage());
        } catch (IllegalStateException ex) {
            TorriDex.EnjayLoggerClass.logging("ERROR", "Cannot Find status of an extension " + this.channel + ". Error Message : " + ex.getMessage());
        } catch (NullPointerException ex) {
            TorriDex.EnjayLoggerClass.logging("ERROR", "Cannot Find status of an extension " + this.channel + ". Error Message : " + ex.getMessage());
        }

        // A failed read reports the extension as live with context "default", so callers treat it
        // as registered rather than blocking the call.
        TorriDex.EnjayLoggerClass.logging("WARNING", "Sending status live for : " + this.channel + ". As there error while processing synapse server response.");
        return "ON|default";
    }
}
