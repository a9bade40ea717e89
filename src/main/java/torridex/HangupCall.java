package torridex;

import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.action.HangupAction;
import org.asteriskjava.manager.response.ManagerResponse;

/**
 * This class helps CRM to hang up any ongoing call
 */
public class HangupCall extends Thread{

    private ManagerConnection managerConnection;
    String extensionNumber; //agent number to whom hangup will go
    String CallUniqueID; // unique call ID of call CRM want to hang up intitated by event
    String SynapseIP; // IP of synapse server to which the PBX is conn


    /**
     *
     * @param SynapseIP IP of synapse server to which the PBX is conn
     * @param Extension agent number to whom hangup will go
     * @param CallUniqueID unique call ID of call CRM want to hang up intitated by event
     */
    public HangupCall(String SynapseIP,String Extension,String CallUniqueID) {

        this.extensionNumber=Extension;
        this.SynapseIP=SynapseIP;
        this.CallUniqueID=CallUniqueID;
    }

    /**
     * Run method to allow multithreading implementation
     *
     */
    @Override
    public void run() {
        try {
                TorriDex.EnjayLoggerClass.logging("INFO", "Synapse server recive an instruction to Hangup an call .");
                TorriDex.EnjayLoggerClass.logging("DEBUG", "Synapse server recive an instruction to Hangup an call for extension : "+extensionNumber+".");

                // The connection is looked up by IP on every run; a missing entry gives null,
                // which ValidateConnection reports and rejects.
                this.managerConnection = TorriDex.ManagerConnectionRepositry.get(SynapseIP);
                if(ValidateConnection())
                {
                    // Only calls tracked in CurrentSynapseCall can be hung up; an unknown unique
                    // ID is only logged and nothing is sent.
                    if(TorriDex.CurrentSynapseCall.containsKey(CallUniqueID)) {

                        String[] data = TorriDex.CurrentSynapseCall.get(CallUniqueID);
                                                
                        HangupAction hangupAction = new HangupAction();
                        
                        hangupAction.setChannel(data[3]); // index 3 holds the call's channel
                        // The call's unique ID is reused as the action ID.
                        hangupAction.setActionId(CallUniqueID);

                        TorriDex.EnjayLoggerClass.logging("DEBUG", "Synapse server Information binded to send for calling : " +hangupAction.toString()+".");

                        // Waits up to 31000 ms (31 s) for the hangup response.
                        ManagerResponse hangResponse = this.managerConnection.sendAction(hangupAction, 31000);
                        TorriDex.EnjayLoggerClass.logging("DEBUG", "Synapse server response after Hangup an call for extension " +extensionNumber+". Response : " + hangResponse.getMessage());
                        TorriDex.EnjayLoggerClass.logging("INFO", "Call hangup.");
                    }
                    else
                    {
                        TorriDex.EnjayLoggerClass.logging("DEBUG", "Synapse server doesn't have call information for hangup call using UniqueID: " +CallUniqueID+",for Extension :  "+extensionNumber+".");    
                    }
                }

        } catch (Exception ex) {
            TorriDex.EnjayLoggerClass.logging("ERROR", "Synapse server fail to HangUP call for Extension : " + extensionNumber + ". Error Message : " + ex.getMessage());
        } finally {

            try {

                // Anything thrown by finalize() is ignored.
                this.finalize();
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * It helps validate the synapse Manager connection object 
     * @return true is means really there is a manager connection for the Synapse IP
     * 
     */
    private boolean ValidateConnection() {

        // With no connection for this IP, a disconnect notice goes to this extension and false is
        // returned; a failed notice is only logged and does not change the result.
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
            return true;
        }
    }
}
