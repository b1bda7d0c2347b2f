/*
 * JAX-RPC Service for the Waramu port: it gives the port's address and hands out a Waramu port
 * object, either at that address or at a given URL.
 */
package ee.telverio.htk.waramu.wssoap;

public interface WaramuService extends javax.xml.rpc.Service {
    public String getwaramuPortAddress();

    public ee.telverio.htk.waramu.wssoap.Waramu getwaramuPort() throws javax.xml.rpc.ServiceException;

    public ee.telverio.htk.waramu.wssoap.Waramu getwaramuPort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
