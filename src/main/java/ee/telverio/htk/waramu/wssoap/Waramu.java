/*
 * Declares the remote operations of the Waramu SOAP port as a java.rmi.Remote interface, so every
 * call can throw RemoteException. All calls except newSession take the session id that
 * newSession's reply supplies, and most also take an application name as their first argument.
 * Every method returns the service reply as a string, except getAttachment, which returns raw
 * bytes; Waramu_Interface reads these replies as XML, for instance a status element where 0 means
 * success.
 */
package ee.telverio.htk.waramu.wssoap;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Waramu extends Remote {
    public String getResource(String application, String sessionId, String uid) throws RemoteException;
    public String list(String application, String sessionId) throws RemoteException;
    public String search(String application, String sessionId, String query) throws RemoteException;
    /**
     * Takes only the session id, with no application argument.
     */
    public String closeSession(String sessionId) throws RemoteException;
    public String deleteResource(String application, String sessionId, String uid) throws RemoteException;
    public String newResource(String application, String sessionId, Integer type, String metadata) throws RemoteException;
    public String addAttachment(String application, String sessionId, String uid, byte[] attachment, String filename) throws RemoteException;
    /**
     * Opens the session whose id the other calls need. The unqualified Exception here resolves to
     * the Exception type of this package, which shadows java.lang.Exception.
     */
    public String newSession(String login, String password) throws RemoteException, Exception;
    /**
     * Waramu_Interface calls this with an empty application and catches the package's own
     * Exception apart from RemoteException.
     */
    public byte[] getAttachment(String application, String sessionId, String uid, String filename) throws RemoteException, Exception;
    public String getVocabulary(String application, String sessionId, Integer type, String name) throws RemoteException;
    public String updateResource(String application, String sessionId, String uid, String metadata) throws RemoteException;
    public String newPackage(String application, String sessionId, byte[] attachment, String filename) throws RemoteException;
    public String listAttachments(String application, String sessionId, String uid) throws RemoteException;
    public String removeAttachment(String application, String sessionId, String uid, String filename) throws RemoteException;
    public String listTypes(String sessionId) throws RemoteException;
    public String describeType(String sessionId, Integer type) throws RemoteException;
    /**
     * The query argument is an XML document; Waramu_Interface sends one title, _fulltext or
     * keywords element inside query and collects the id elements of the reply.
     */
    public String listIdentifiers(String application, String sessionId, String query) throws RemoteException;
    public String identify(String sessionId) throws RemoteException;
    public String setACL(String application, String sessionId, String uid, String acl) throws RemoteException;
}
