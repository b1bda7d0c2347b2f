/*
 * Wraps a Waramu port from WaramuServiceLocator and forwards each interface call to it unchanged.
 * The constructors set up the port at once. Every forwarding method and getWaramu rebuild it if it
 * is still null. The two fields are kept in step: an endpoint given before setup is written onto
 * the port as its address, and without one the port's own address is read back into _endpoint. If
 * the locator throws ServiceException, the port stays null, the next call tries again, and a call
 * that still finds no port raises NullPointerException.
 */
package ee.telverio.htk.waramu.wssoap;

import java.rmi.RemoteException;

public class WaramuProxy implements Waramu {
  /**
   * Null means use the address the port already has. After a successful setup it holds the address
   * the port uses.
   */
  private String _endpoint = null;
  /**
   * The port that receives every call; it stays null until the locator hands one out.
   */
  private Waramu waramu = null;
  
  /**
   * Keeps the locator's default address and copies it into _endpoint.
   */
  public WaramuProxy() {
    _initWaramuProxy();
  }
  
  /**
   * The endpoint is stored before setup, so setup writes it onto the port instead of reading the
   * default.
   */
  public WaramuProxy(String endpoint) {
    _endpoint = endpoint;
    _initWaramuProxy();
  }
  
  /**
   * Swallowing ServiceException leaves waramu null, so the next call retries setup rather than
   * failing for good.
   */
  private void _initWaramuProxy() {
    try {
      waramu = (new WaramuServiceLocator()).getwaramuPort();
      if (waramu != null) {
        // With a non-null endpoint the port is redirected to it; otherwise the port's address is
        // read back into _endpoint.
        if (_endpoint != null)
          ((javax.xml.rpc.Stub)waramu)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
        else
          _endpoint = (String)((javax.xml.rpc.Stub)waramu)._getProperty("javax.xml.rpc.service.endpoint.address");
      }
      
    }
    catch (javax.xml.rpc.ServiceException serviceException) {}
  }
  
  public String getEndpoint() {
    return _endpoint;
  }
  
  /**
   * If no port exists yet, the address is only stored, and the next setup applies it because
   * _endpoint is then non-null.
   */
  public void setEndpoint(String endpoint) {
    _endpoint = endpoint;
    if (waramu != null)
      ((javax.xml.rpc.Stub)waramu)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
    
  }
  
  /**
   * Retries setup, yet can still return null if the locator fails again.
   */
  public Waramu getWaramu() {
    if (waramu == null)
      _initWaramuProxy();
    return waramu;
  }
  
  public String getResource(String application, String sessionId, String uid) throws RemoteException{
    // Each forwarding method below checks the port the same way, then passes its arguments through
    // unchanged.
    if (waramu == null)
      _initWaramuProxy();
    return waramu.getResource(application, sessionId, uid);
  }
  
  public String list(String application, String sessionId) throws RemoteException{
    if (waramu == null)
      _initWaramuProxy();
    return waramu.list(application, sessionId);
  }
  
  public String search(String application, String sessionId, String query) throws RemoteException{
    if (waramu == null)
      _initWaramuProxy();
    return waramu.search(application, sessionId, query);
  }
  
  public String closeSession(String sessionId) throws RemoteException{
    if (waramu == null)
      _initWaramuProxy();
    return waramu.closeSession(sessionId);
  }
  
  public String deleteResource(String application, String sessionId, String uid) throws RemoteException{
    if (waramu == null)
      _initWaramuProxy();
    return waramu.deleteResource(application, sessionId, uid);
  }
  
  public String newResource(String application, String sessionId, Integer type, String metadata) throws RemoteException{
    if (waramu == null)
      _initWaramuProxy();
    return waramu.newResource(application, sessionId, type, metadata);
  }
  
  public String addAttachment(String application, String sessionId, String uid, byte[] attachment, String filename) throws RemoteException{
    if (waramu == null)
      _initWaramuProxy();
    return waramu.addAttachment(application, sessionId, uid, attachment, filename);
  }
  
  /**
   * Also passes on the package's own Exception type, as the interface declares.
   */
  public String newSession(String login, String password) throws RemoteException, Exception{
    if (waramu == null)
      _initWaramuProxy();
    return waramu.newSession(login, password);
  }
  
  public byte[] getAttachment(String application, String sessionId, String uid, String filename) throws RemoteException, Exception{
    if (waramu == null)
      _initWaramuProxy();
    return waramu.getAttachment(application, sessionId, uid, filename);
  }
  
  public String getVocabulary(String application, String sessionId, Integer type, String name) throws RemoteException{
    if (waramu == null)
      _initWaramuProxy();
    return waramu.getVocabulary(application, sessionId, type, name);
  }
  
  public String updateResource(String application, String sessionId, String uid, String metadata) throws RemoteException{
    if (waramu == null)
      _initWaramuProxy();
    return waramu.updateResource(application, sessionId, uid, metadata);
  }
  
  public String newPackage(String application, String sessionId, byte[] attachment, String filename) throws RemoteException{
    if (waramu == null)
      _initWaramuProxy();
    return waramu.newPackage(application, sessionId, attachment, filename);
  }
  
  public String listAttachments(String application, String sessionId, String uid) throws RemoteException{
    if (waramu == null)
      _initWaramuProxy();
    return waramu.listAttachments(application, sessionId, uid);
  }
  
  public String removeAttachment(String application, String sessionId, String uid, String filename) throws RemoteException{
    if (waramu == null)
      _initWaramuProxy();
    return waramu.removeAttachment(application, sessionId, uid, filename);
  }
  
  public String listTypes(String sessionId) throws RemoteException{
    if (waramu == null)
      _initWaramuProxy();
    return waramu.listTypes(sessionId);
  }
  
  public String describeType(String sessionId, Integer type) throws RemoteException{
    if (waramu == null)
      _initWaramuProxy();
    return waramu.describeType(sessionId, type);
  }
  
  public String listIdentifiers(String application, String sessionId, String query) throws RemoteException{
    if (waramu == null)
      _initWaramuProxy();
    return waramu.listIdentifiers(application, sessionId, query);
  }
  
  public String identify(String sessionId) throws RemoteException{
    if (waramu == null)
      _initWaramuProxy();
    return waramu.identify(sessionId);
  }
  
  public String setACL(String application, String sessionId, String uid, String acl) throws RemoteException{
    if (waramu == null)
      _initWaramuProxy();
    return waramu.setACL(application, sessionId, uid, acl);
  }
  
}
