package torridex;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.action.OriginateAction;
import org.asteriskjava.manager.response.ManagerResponse;

/**
 * This class recieves request to call and originates the call from the AGENT
 * extension on the synapse server
 */
public class OriginateCall extends Thread {

    private ManagerConnection managerConnection;
    String Exten; //number to call
    String extensionNumber; //Agent  calling
    String Context; //context value of Synapse
    String CallRecordID;
    String SynapseIP; // IP Addres of PBX
    String Channel; //how to call number
    TorriDex jws;

    /**
     *
     * @param SynapseIP IP Addres of PBX
     * @param Extension Agent  calling
     * @param Exten number to call
     * @param CustomChannel how to call number
     * @param CustomContext context value of Synapse
     */
    public OriginateCall(String SynapseIP, String Extension, String Exten, String CustomChannel, String CustomContext) {

        this.Exten = Exten;
        this.extensionNumber = Extension;
        this.SynapseIP = SynapseIP;
        this.Channel = CustomChannel;
        this.Context = CustomContext;
    }

    /**
     * Run method to allow multithreading implementation
     */
    @Override
    public void run() {
        try {
            TorriDex.EnjayLoggerClass.logging("INFO", "Synapse server recive an instruction to dail.");
            TorriDex.EnjayLoggerClass.logging("DEBUG", "Synapse server recive an instruction to dail a number : " + Exten + " for Extension : " + extensionNumber + ".");

            this.managerConnection = TorriDex.ManagerConnectionRepositry.get(SynapseIP);
            // Registration is checked here, before a default channel is filled in, so a null or
            // empty channel triggers the check.
            if(ValidateConnection()) {

                OriginateAction originateAction = new OriginateAction();
                System.out.println(">>>>>>>>>>>>>>>>>>Connection Validate : " + ValidateConnection());

                // A null or empty channel falls back to the agent's SIP peer, e.g. extension " 101
                // " gives "SIP/101".
                if (Channel == null || Channel.equals("")) {
                    Channel = "SIP/" + extensionNumber.trim();
                }

                originateAction.setChannel(Channel);

                // The context is set only when non-empty; at this point a "default" or null
                // context has already been replaced by the extension's stored context.
                if (!Context.equalsIgnoreCase("") && Context != null) {
                    originateAction.setContext(Context);
                }

                originateAction.setExten(Exten);
                originateAction.setCallerId(extensionNumber);
                originateAction.setPriority(1);
                // 30000 ms is both the originate timeout and, through getTimeout(), the wait for
                // the response.
                originateAction.setTimeout(30000);

                TorriDex.EnjayLoggerClass.logging("DEBUG", "Synapse server Information binded to send for calling : " +originateAction.toString()+".");
                ManagerResponse originateResponse = this.managerConnection.sendAction(originateAction, originateAction.getTimeout());
                TorriDex.EnjayLoggerClass.logging("DEBUG", "Synapse server response after dailing a number : " + Exten + " for Extension : " + extensionNumber + ". Response : " + originateResponse.getMessage());
                TorriDex.EnjayLoggerClass.logging("INFO", "Call made.");
            }

        } catch (Exception ex) {
            TorriDex.EnjayLoggerClass.logging("ERROR", "Synapse server fail to make an call for a number : " + Exten + " form Extension : " + extensionNumber + ". Error Message : " + ex.getMessage());
        } finally {
            try {
                this.finalize();
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * It helps validate the synapse Manager connection object . This method also validates
     * Is the agent is register via SIP and recognize on SYNAPSE, so that call can
     * get fire
     *
     * @return true, if the manager connection and Extension is available
     */
    private boolean ValidateConnection() {

        // With no connection for this IP, a disconnect notice goes to the agent and false is
        // returned; a failed notice is only logged.
        if (this.managerConnection == null) {
            TorriDex.EnjayLoggerClass.logging("WARNING", "Connection With Synapse Server is not available while click to call done by USER/SYNAPSE : " + extensionNumber + "/" + SynapseIP);
            try {
                TorriDex.EnjayLoggerClass.logging("INFO", "Sending no synapse connection status. SYNAPSE IP :" + SynapseIP);
                TorriDex.notifyDisconnect(extensionNumber, SynapseIP);
                TorriDex.EnjayLoggerClass.logging("INFO", "Send no synapse connection status. SYNAPSE IP :" + SynapseIP);

            } catch (Exception ex) {
                TorriDex.EnjayLoggerClass.logging("ERROR", "Cannot send no synapse connection notification while click to call done by USER/SYNAPSE : " + extensionNumber + "/" + SynapseIP + ". Error Message : " + ex.getMessage());
            }
            return false;
        } else {
            TorriDex.EnjayLoggerClass.logging("INFO", "Connection With Synapse Server is  available.");
            TorriDex.EnjayLoggerClass.logging("INFO", "Checking status of extension :" + extensionNumber + " on synapse server : " + SynapseIP);

            // Entries have the form written by ExtensionStatus.statuscheck(), e.g. "ON|ctx" or
            // "OFF|NoPlan"; the text after '|' becomes the default context. A missing entry throws
            // NullPointerException, which run() logs as a failed call.
            String DefaultContext = TorriDex.ExtensionStatusRepositry.get(SynapseIP + "/" + extensionNumber);

            DefaultContext = DefaultContext.substring(DefaultContext.indexOf('|') + 1);

            // A null or "default" context is replaced by the stored one, e.g. "ON|ctx" gives
            // "ctx".
            if (Context == null || Context.equalsIgnoreCase("default")) {
                Context = DefaultContext.trim();
            }

            if (Channel == null || Channel.equals("")) {
                // Any entry containing "ON|" counts as registered, including "ON|default" written
                // when the status could not be read.
                if (TorriDex.ExtensionStatusRepositry.get(SynapseIP + "/" + extensionNumber).contains("ON|")) {
                    return true;
                } else {
                    TorriDex.EnjayLoggerClass.logging("WARNING", "Extension (" + extensionNumber + ") is not registered on synapse server : " + SynapseIP);
                    TorriDex.EnjayLoggerClass.logging("INFO", " Sending Notification to user/synapseIP :" + extensionNumber + "/" + SynapseIP + " for not register Extension ");
                    TorriDex.notRegisteredExtension(extensionNumber, SynapseIP);
                    TorriDex.EnjayLoggerClass.logging("INFO", " Sent notification for not register Extension ");
                    return false;

                }
            }
        }
        return true;

    }
}
