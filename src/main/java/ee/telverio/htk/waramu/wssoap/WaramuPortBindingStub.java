/*
 * Calls the Waramu repository's SOAP operations by name through Axis. Every operation method
 * passes its operation name and its arguments, in declared order, to the private invoke. invoke
 * builds a fresh Call aimed at the endpoint given to the constructor, and the method casts the
 * reply to its own return type. Between calls the only state is the endpoint and service held in
 * Stub's fields.
 */
package ee.telverio.htk.waramu.wssoap;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;

/**
 * Axis client stub of the Waramu service: each operation is a SOAP call to the endpoint with its
 * arguments in order.
 */
public class WaramuPortBindingStub extends org.apache.axis.client.Stub implements Waramu {

	/**
	 * Keeps the endpoint and the service in Stub's cachedEndpoint and service fields; invoke reads
	 * cachedEndpoint on every call, and _createCall builds each Call from this service.
	 */
	public WaramuPortBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
		super.service = service;
		super.cachedEndpoint = endpointURL;
	}

	public String getResource(String application, String sessionId, String uid) throws RemoteException {
		// The reply arrives as an Object and is cast, so a reply of another type fails with
		// ClassCastException rather than RemoteException.
		return (String) invoke("getResource", application, sessionId, uid);
	}

	public String list(String application, String sessionId) throws RemoteException {
		return (String) invoke("list", application, sessionId);
	}

	public String search(String application, String sessionId, String query) throws RemoteException {
		return (String) invoke("search", application, sessionId, query);
	}

	public String closeSession(String sessionId) throws RemoteException {
		return (String) invoke("closeSession", sessionId);
	}

	public String deleteResource(String application, String sessionId, String uid) throws RemoteException {
		return (String) invoke("deleteResource", application, sessionId, uid);
	}

	public String newResource(String application, String sessionId, Integer type, String metadata) throws RemoteException {
		return (String) invoke("newResource", application, sessionId, type, metadata);
	}

	public String addAttachment(String application, String sessionId, String uid, byte[] attachment, String filename) throws RemoteException {
		// The byte array travels as a single element of invoke's varargs, because byte[] is not an
		// Object[], so five arguments are sent.
		return (String) invoke("addAttachment", application, sessionId, uid, attachment, filename);
	}

	/**
	 * Exception here resolves to this package's AxisFault subclass, not java.lang.Exception,
	 * because a type in the same package shadows java.lang.
	 */
	public String newSession(String login, String password) throws RemoteException, Exception {
		return (String) invoke("newSession", login, password);
	}

	public byte[] getAttachment(String application, String sessionId, String uid, String filename) throws RemoteException, Exception {
		return (byte[]) invoke("getAttachment", application, sessionId, uid, filename);
	}

	public String getVocabulary(String application, String sessionId, Integer type, String name) throws RemoteException {
		return (String) invoke("getVocabulary", application, sessionId, type, name);
	}

	public String updateResource(String application, String sessionId, String uid, String metadata) throws RemoteException {
		return (String) invoke("updateResource", application, sessionId, uid, metadata);
	}

	public String newPackage(String application, String sessionId, byte[] attachment, String filename) throws RemoteException {
		return (String) invoke("newPackage", application, sessionId, attachment, filename);
	}

	public String listAttachments(String application, String sessionId, String uid) throws RemoteException {
		return (String) invoke("listAttachments", application, sessionId, uid);
	}

	public String removeAttachment(String application, String sessionId, String uid, String filename) throws RemoteException {
		return (String) invoke("removeAttachment", application, sessionId, uid, filename);
	}

	public String listTypes(String sessionId) throws RemoteException {
		return (String) invoke("listTypes", sessionId);
	}

	public String describeType(String sessionId, Integer type) throws RemoteException {
		return (String) invoke("describeType", sessionId, type);
	}

	public String listIdentifiers(String application, String sessionId, String query) throws RemoteException {
		return (String) invoke("listIdentifiers", application, sessionId, query);
	}

	public String identify(String sessionId) throws RemoteException {
		return (String) invoke("identify", sessionId);
	}

	public String setACL(String application, String sessionId, String uid, String acl) throws RemoteException {
		return (String) invoke("setACL", application, sessionId, uid, acl);
	}

	/**
	 * Calls the operation at the stub's endpoint
	 * 
	 * @return the reply's value
	 */
	private Object invoke(String operation, Object... args) throws RemoteException {
		// A new Call per operation keeps one operation's name from carrying into the next. A
		// ServiceException from _createCall is rethrown as an AxisFault, which is a
		// RemoteException, so the method keeps to its RemoteException clause.
		try {
			Call call = _createCall();
			call.setTargetEndpointAddress(cachedEndpoint);
			call.setOperationName(operation);
			return call.invoke(args);
		} catch (ServiceException e) {
			throw AxisFault.makeFault(e);
		}
	}
}
