/*
 * Connects to one manager server on its own thread, logs in and hands the connection to TorriDex.
 * The constructor copies every setting into a SynapseConfiguration, which is later passed to the
 * SynapseEvent listener. run builds a ManagerConnectionFactory from the IP and API credentials and
 * retries once a minute while no connection object is returned. It then registers the listener,
 * sets the socket timeout and logs in. Finally it calls TorriDex.UpdateSynapseConnection with the
 * connection, or with null when one of the five caught exceptions occurs.
 */
package torridex;

import java.io.IOException;

import org.asteriskjava.manager.AuthenticationFailedException;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerConnectionFactory;
import org.asteriskjava.manager.TimeoutException;

/**
 * This class initiate the synapse manager connection
 */
public class SynapseConnection  extends Thread {

    /**
     * Replaced by a fresh factory on every retry.
     */
    ManagerConnectionFactory factory;
    private ManagerConnection managerConnection;
    /**
     * Filled by the constructor and handed whole to SynapseEvent; run itself reads only the API
     * username and password from it.
     */
    SynapseConfiguration synapse_config = new SynapseConfiguration();
    /**
     * Serves both as the host for the factory and as the key passed to UpdateSynapseConnection.
     */
    private String SynapseIP;

    /**
     * Only stores settings; nothing touches the network until the thread is started and run
     * executes.
     */
    public SynapseConnection(String IP, String URL, String ExternalChannel, String InternalChannel, String SynapseUsername,
            String SynapsePassword, String dbName, String dbUsername, String dbPassword) {

        this.synapse_config.setUrl(URL);
        this.synapse_config.setIp(IP);
        this.synapse_config.setExternalChannel(ExternalChannel);
        this.synapse_config.setInternalChannel(InternalChannel);
        this.synapse_config.setSynapseAPIPassword(SynapsePassword);
        this.synapse_config.setSynapseAPIUserName(SynapseUsername);
        // The database name is stored as "<IP>/<dbName>", combining this server's IP with the
        // given name.
        this.synapse_config.setDbName(IP +"/"+dbName);
        this.synapse_config.setDbUserName(dbUsername);
        this.synapse_config.setDbPassword(dbPassword);
        this.SynapseIP=IP;
    }

    @Override
    public void run() {
        try {
             TorriDex.EnjayLoggerClass.logging("DEBUG", "Connecting Synapse Server at: " + this.SynapseIP);
            factory = new ManagerConnectionFactory(this.SynapseIP, this.synapse_config.getSynapseAPIUserName(), this.synapse_config.getSynapseAPIPassword());

            // Create a manager connection to communicate with the synapse server
            TorriDex.EnjayLoggerClass.logging("DEBUG", "Request to synapse server for connection is send. From : " + this.SynapseIP);

            this.managerConnection = this.factory.createManagerConnection();
            TorriDex.EnjayLoggerClass.logging("DEBUG", "Synapse response is recived. Processing response...... From : " + this.SynapseIP);

            // Starting at 1 means only a failure on the first retry sends the "ALL" disconnect
            // notice; later failures are only logged.
            int reconnectAttempt=1;
            // Entered only when createManagerConnection returned null. It repeats until an object
            // is obtained, so three failed retries take about three minutes.
            while (this.managerConnection == null ) {
                try {
                    TorriDex.EnjayLoggerClass.logging("DEBUG", "Negaive response is recived. From : " + this.SynapseIP);
                    TorriDex.EnjayLoggerClass.logging("DEBUG", "Resending request to synapse server for connection is send. From : " + this.SynapseIP+" Attempt : "+reconnectAttempt);
                    factory = new ManagerConnectionFactory(this.SynapseIP, this.synapse_config.getSynapseAPIUserName(), this.synapse_config.getSynapseAPIPassword());
                    TorriDex.EnjayLoggerClass.logging("DEBUG", "Synapse response is recived. Processing response...... From : " + this.SynapseIP);
                    this.managerConnection = this.factory.createManagerConnection();                          
                } catch (Exception Ex) {
                    TorriDex.EnjayLoggerClass.logging("ERROR", "Cannot create connection with : " + this.SynapseIP + ". Error Message : " + Ex.getMessage());
                    // The notice needs both an exception and the first attempt; a retry that
                    // returns null without throwing sends nothing.
                    if(reconnectAttempt==1) {

                        TorriDex.EnjayLoggerClass.logging("INFO", " Informing Synapse connector, cannot create connetion with  : " + this.SynapseIP);
                        TorriDex.notifyDisconnect("ALL", this.SynapseIP);
                        TorriDex.EnjayLoggerClass.logging("INFO", " Information send Synapse connector.");
                    }
                }
                // Sleeps only while still unconnected, so a successful retry continues at once.
                if(this.managerConnection==null){
                    TorriDex.EnjayLoggerClass.logging("INFO", "Reconnecting to Synapse Server.");
                    // An interrupt here is caught by the InterruptedException handler below, which
                    // ends run with null passed for this IP.
                    Thread.sleep(60000);
                    TorriDex.EnjayLoggerClass.logging("INFO", "Connecting after 1 Minute");

                }
                reconnectAttempt++;
            }
            // Register for events
            SynapseEvent eventlistner = new SynapseEvent(this.synapse_config);
            // Registered before login, so the listener is already in place when the session
            // starts.
            managerConnection.addEventListener(eventlistner);

            // socket timeout of 60 seconds for the connection to the synapse server
            managerConnection.setSocketTimeout(60000);

            // IllegalStateException, IOException, AuthenticationFailedException and
            // TimeoutException from this call land in the handlers below; other runtime exceptions
            // leave run unhandled.
            managerConnection.login();
           
            System.out.println("Logged in to the synapse Server ");
            TorriDex.EnjayLoggerClass.logging("INFO", "Enjay Synapse API have successfully connected with Enjay synapse server");

            // Called only after login succeeds, so TorriDex receives this connection only once it
            // is logged in.
            TorriDex.UpdateSynapseConnection(this.managerConnection, SynapseIP);            
            
        } catch (IllegalStateException ex) {
            System.out.println("Was not Able to Logging through Synapse Server. Error Message : " + ex.getMessage());
            TorriDex.EnjayLoggerClass.logging("ERROR", "Enjay Synapse API have cannot connect with Enjay synapse server : "+this.SynapseIP+". Error Message : " + ex.getMessage());
            // Each of the five handlers passes null for this IP to UpdateSynapseConnection instead
            // of a connection.
            TorriDex.UpdateSynapseConnection(null, SynapseIP);
            
        } catch (IOException ex) {
            System.out.println("Was not Able to Logging through Synapse Server. Error Message : " + ex.getMessage());
            TorriDex.EnjayLoggerClass.logging("ERROR", "Enjay Synapse API have cannot connect with Enjay synapse server : "+this.SynapseIP+". Error Message : " + ex.getMessage());
            TorriDex.UpdateSynapseConnection(null, SynapseIP);
            
        } catch (AuthenticationFailedException ex) {
            System.out.println("Was not Able to Logging through Synapse Server. Error Message : " + ex.getMessage());
            TorriDex.EnjayLoggerClass.logging("ERROR", "Enjay Synapse API have cannot connect with Enjay synapse server : "+this.SynapseIP+". Error Message : " + ex.getMessage());
            TorriDex.UpdateSynapseConnection(null, SynapseIP);
            
        } catch (TimeoutException ex) {
            System.out.println("Was not Able to Logging through Synapse Server. Error Message : " + ex.getMessage());
            TorriDex.EnjayLoggerClass.logging("ERROR", "Enjay Synapse API have cannot connect with Enjay synapse server : "+this.SynapseIP+". Error Message : " + ex.getMessage());
            TorriDex.UpdateSynapseConnection(null, SynapseIP);
            
        } catch (InterruptedException ex) {
            System.out.println("Was not Able to Logging through Synapse Server. Error Message : " + ex.getMessage());
            TorriDex.EnjayLoggerClass.logging("ERROR", "Enjay Synapse API have cannot connect with Enjay synapse server : "+this.SynapseIP+". Error Message : " + ex.getMessage());
            TorriDex.UpdateSynapseConnection(null, SynapseIP);
            
        }
    }
}
