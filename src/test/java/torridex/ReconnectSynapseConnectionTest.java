package torridex;

import static torridex.TestSupport.await;

import org.junit.jupiter.api.Test;

import standin.PbxStandIn;

/** Ending a PBX's manager session, in a JVM of its own: nothing logs in again after it. */
class ReconnectSynapseConnectionTest {

    @Test
    void reconnectLogsOffThePbxsConnection() throws Exception {
        TestSupport.prepare();
        PbxStandIn.start(new String[]{"admin", "amp111", "101:from-internal:OK"});
        TorriDex.main(new String[0]);
        await(() -> TorriDex.ManagerConnectionRepositry.get("127.0.0.1") != null);
        ((TorriDex) TorriDex.Servers_map.get("127.0.0.1")).ReconnectSynapseConnection("127.0.0.1");
        await("PBX < {action=Logoff");
    }
}
