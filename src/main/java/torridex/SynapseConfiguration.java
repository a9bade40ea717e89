/*
 * Plain data holder: each setter stores its argument unchanged and each getter returns the field
 * as it stands, with no checks or defaults, so a field whose setter never ran stays null. Values
 * are filled in one by one after the no-argument constructor, and a reader sees only what was set
 * before it.
 */
package torridex;

/**
 * Holds the settings of one synapse server, as read from the property file.
 */
public class SynapseConfiguration {

    private String url;
    /**
     * The server's address; EventRulesTest sets only this before handing the object to
     * SynapseEvent, so every other field can still be null when the handler uses it.
     */
    private String ip;
    private String externalChannel;
    private String internalChannel;
    /**
     * The API and database credentials are kept and returned exactly as given.
     */
    private String synapseAPIUserName;
    private String synapseAPIPassword;
    private String dbName;
    private String dbUserName;
    private String dbPassword;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setExternalChannel(String externalChannel) {
        this.externalChannel = externalChannel;
    }

    public void setInternalChannel(String internalChannel) {
        this.internalChannel = internalChannel;
    }

    public String getSynapseAPIUserName() {
        return synapseAPIUserName;
    }

    public void setSynapseAPIUserName(String synapseAPIUserName) {
        this.synapseAPIUserName = synapseAPIUserName;
    }

    public String getSynapseAPIPassword() {
        return synapseAPIPassword;
    }

    public void setSynapseAPIPassword(String synapseAPIPassword) {
        this.synapseAPIPassword = synapseAPIPassword;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getDbUserName() {
        return dbUserName;
    }

    public void setDbUserName(String dbUserName) {
        this.dbUserName = dbUserName;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }
}
