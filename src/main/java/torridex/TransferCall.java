/*
 * Redirects a call that SynapseEvent is tracking to another extension on a background thread,
 * using an Asterisk Redirect action. run looks up the manager connection for the server address,
 * then ValidateConnection either reports a missing connection and stops the thread or fills in the
 * dialplan context. The channel to move is read from index 3 of the call's CurrentSynapseCall
 * entry, so only calls whose dial Begin was seen and whose CDR has not yet arrived can be moved.
 * Failures are logged and never reach the caller.
 */
package torridex;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.action.RedirectAction;
import org.asteriskjava.manager.response.ManagerResponse;

/**
 * One instance handles one transfer request; start it as a thread and it runs to completion on its
 * own.
 */
public class TransferCall extends Thread {

    /**
     * Assigned in run from the per-server repository, not passed in by the caller.
     */
    private ManagerConnection managerConnection;
    String extensionNumber;
    String CallUniqueID;
    String SynapseIP;
    String TransferTo;
    String Context;

    /**
     * CustomContext may be null, empty or "default" to use the target extension's own context.
     */
    public TransferCall(String SynapseIP, String Extension, String CallUniqueID, String TransferTo, String CustomContext) {
        this.extensionNumber = Extension;
        this.SynapseIP = SynapseIP;
        this.CallUniqueID = CallUniqueID;
        this.TransferTo = TransferTo;
        this.Context = CustomContext;
    }

    public void run() {
        try {
            TorriDex.EnjayLoggerClass.logging("INFO", "Synapse server recive an instruction to Hangup an call .");
            TorriDex.EnjayLoggerClass.logging("DEBUG", "Synapse server recive an instruction to Hangup an call for extension : " + extensionNumber + ".");
            // The connection is looked up each time the thread runs, so a server that dropped out
            // gives null here.
            managerConnection = TorriDex.ManagerConnectionRepositry.get(SynapseIP);
            if (ValidateConnection()) {
                // An unknown unique id, never begun or already cleared by its CDR, is only logged.
                if (TorriDex.CurrentSynapseCall.containsKey(CallUniqueID)) {
                    String[] data = TorriDex.CurrentSynapseCall.get(CallUniqueID);
                    RedirectAction redirectAction = new RedirectAction();
                    // Using the call's unique id as the action id ties the response to the call.
                    redirectAction.setActionId(CallUniqueID);
                    redirectAction.setContext(Context);
                    // This is the remote party's channel as stored by the dial handler, so that
                    // side of the call is moved.
                    redirectAction.setChannel(data[3]);
                    redirectAction.setExten(TransferTo);
                    // Priority 1 starts at the first step of the target extension in the chosen
                    // context.
                    redirectAction.setPriority(1);
                    TorriDex.EnjayLoggerClass.logging("DEBUG", "Synapse server Information binded to send for calling : " + redirectAction.toString() + ".");
                    // The call waits up to 31000 ms for a response; a timeout or send error falls
                    // to the catch and is logged.
                    ManagerResponse transferResponse = managerConnection.sendAction(redirectAction, 31000L);
                    TorriDex.EnjayLoggerClass.logging("DEBUG", "Synapse server response after Hangup an call for extension " + extensionNumber + ". Response : " + transferResponse.getMessage());
                    TorriDex.EnjayLoggerClass.logging("INFO", "Call hangup.");
                } else {
                    TorriDex.EnjayLoggerClass.logging("DEBUG", "Synapse server doesn't have call information for hangup call using UniqueID: " + CallUniqueID + ",for Extension :  " + extensionNumber + ".");
                }
            }
        } catch (Exception ex) {
            TorriDex.EnjayLoggerClass.logging("ERROR", "Synapse server fail to HangUP call for Extension : " + extensionNumber + ". Error Message : " + ex.getMessage());
        } finally {
            try {
                this.finalize();
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * Returns whether a connection exists and, as a side effect, may replace Context before run
     * builds the action.
     */
    private boolean ValidateConnection() {
        if (managerConnection == null) {
            TorriDex.EnjayLoggerClass.logging("WARNING", "Connection With Synapse Server is not available while Call transfer done by USER/SYNAPSE : " + extensionNumber + "/" + SynapseIP);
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
            // Keys are "serverIp/extension". The context is the text after the first '|', so
            // "A|ctx" gives "ctx"; a value with no '|' is kept whole, since indexOf returns -1.
            if (TorriDex.ExtensionStatusRepositry.containsKey(SynapseIP + "/" + TransferTo)) {
                String DefaultContext = TorriDex.ExtensionStatusRepositry.get(SynapseIP + "/" + TransferTo);
                DefaultContext = DefaultContext.substring(DefaultContext.indexOf('|') + 1);
                // An explicit context from the caller wins; only null, empty or "default" is
                // overridden.
                if (this.Context == null || this.Context.equalsIgnoreCase("default") || this.Context.equals("")) {
                    this.Context = DefaultContext.trim();
                }
            } else {
                // When no status is cached yet, it is fetched through ExtensionStatus and stored
                // under the same key before the context is read.
                ExtensionStatus status = new ExtensionStatus(managerConnection, TransferTo);
                TorriDex.ExtensionStatusRepositry.put(SynapseIP + "/" + TransferTo, status.statuscheck());
                if (TorriDex.ExtensionStatusRepositry.containsKey(SynapseIP + "/" + TransferTo)) {
                    String DefaultContext = TorriDex.ExtensionStatusRepositry.get(SynapseIP + "/" + TransferTo);
                    DefaultContext = DefaultContext.substring(DefaultContext.indexOf('|') + 1);
                    if (this.Context == null || this.Context.equalsIgnoreCase("default") || this.Context.equals("")) {
                        this.Context = DefaultContext.trim();
                    }
                }
            }
            // Returns true even when no default context was found, and Context then keeps the
            // caller's value.
            return true;
        }
    }
}
