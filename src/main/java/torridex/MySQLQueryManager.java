/*
 * Replays call records from a MySQL database into the CRM on a background thread. The constructor
 * only stores the query, database location, credentials, server IP and the TorriDex instance. run
 * opens a JDBC connection, runs the query and hands the rows to MakeCallEntry one by one. Results
 * reach only the log.
 */
package torridex;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * This class helps to collect any data components that are missed by CRM ( network calls) . 
 */
public class MySQLQueryManager extends Thread {

    Connection connectionAsterisk = null;
    public Statement st;
    String Query;
    String databaseName;
    String dbUserName;
    String dbPassword;
    String SynapseIP;
    /**
     * TorriDex instance whose MakeCallEntry receives each row.
     */
    TorriDex jws;

    public MySQLQueryManager(String Query, String databaseName, String dbUserName, String dbPassword, String SynapseIP, TorriDex jws) {
        this.Query = Query;
        this.SynapseIP = SynapseIP;
        this.databaseName = databaseName;
        this.dbPassword = dbPassword;
        this.dbUserName = dbUserName;
        this.jws = jws;
    }

    @Override
    public void run() {
        try {
            // databaseName follows the scheme directly, so it must hold both host and database, in
            // the form "host/database".
            connectionAsterisk = DriverManager.getConnection("jdbc:mysql://" + databaseName + "?user=" + dbUserName + "&password=" + dbPassword);
            st = connectionAsterisk.createStatement();
            // The query must return the columns uniqueid, calldate, src, dst and billsec, because
            // each row reads them by name.
            ResultSet rs = st.executeQuery(Query);
            // Starting at 1 lets i serve as the 1-based row number in the debug line.
            int i = 1;
            // Logged before any row is read, so it appears even when the query returns no rows.
            TorriDex.EnjayLoggerClass.logging("INFO", "Offline calls has been found during last disconnect");
            while (rs.next()) {
                try {
                    TorriDex.EnjayLoggerClass.logging("DEBUG", "Call Details from database. Count : "+i+" unique id : " + rs.getString("uniqueid") + "Call Date : " + rs.getString("calldate") + "Source : " + rs.getString("src") + " Destination : " + rs.getString("dst") + " Duration :  " + rs.getString("billsec"));
                    // The first 19 characters of calldate are passed, "yyyy-MM-dd HH:mm:ss". A
                    // shorter value throws and skips this row.
                    jws.MakeCallEntry(rs.getString("src"), rs.getString("dst"), rs.getString("uniqueid"), rs.getString("billsec"), rs.getString("calldate").substring(0, 19), SynapseIP);
                    // Runs only after a row is delivered, because a failure jumps past it; ten
                    // good rows take at least 50 seconds.
                    Thread.sleep(5000);
                } catch (Exception ex) {
                    TorriDex.EnjayLoggerClass.logging("ERROR", "Cannot create offline call entry on CRM for call id " + rs.getString("uniqueid") + ". Error Message : " + ex.getMessage());
                }
                i++;
            }
            // i - 1 counts every row read, including rows whose entry failed.
            TorriDex.EnjayLoggerClass.logging("INFO", "Toatl that are made through offline call entry : " + (i - 1));
            rs.close();
            connectionAsterisk.close();
            st.close();
        } catch (Exception ex) {
            TorriDex.EnjayLoggerClass.logging("ERROR", "Cannot create connection with database : " + databaseName + ". Error Message : " + ex.getMessage());
        } finally {
            try {
                // Also reached when getConnection threw, and then the connection is still null.
                if (connectionAsterisk != null) {
                    connectionAsterisk.close();
                }
            } catch (Exception ex) {
            }
        }

    }
}
