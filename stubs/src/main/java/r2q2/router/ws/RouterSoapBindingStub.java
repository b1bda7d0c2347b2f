package r2q2.router.ws;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.apache.axis.utils.JavaUtils;

/**
 * Stand-in for the R2Q2 client library's router stub: each operation is a SOAP call to the
 * endpoint that sends the attachments added before it and keeps those of the reply.
 */
public class RouterSoapBindingStub extends Stub {

	public RouterSoapBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
		super.service = service;
		super.cachedEndpoint = endpointURL;
	}

	public String newContentPackageSession(String itemHref, String rendererClass, int renderOpts) throws RemoteException {
		return (String) invoke("newContentPackageSession", itemHref, rendererClass, renderOpts);
	}

	public HashMap[] firstStage(String guid) throws RemoteException {
		return (HashMap[]) JavaUtils.convert(invoke("firstStage", guid), HashMap[].class);
	}

	public HashMap[] nextStage(String guid, HashMap responses) throws RemoteException {
		return (HashMap[]) JavaUtils.convert(invoke("nextStage", guid, responses), HashMap[].class);
	}

	private Object invoke(String operation, Object... args) throws RemoteException {
		try {
			Call call = _createCall();
			call.setTargetEndpointAddress(cachedEndpoint);
			call.setOperationName(operation);
			setAttachments(call);
			Object result = call.invoke(args);
			extractAttachments(call);
			return result;
		} catch (ServiceException e) {
			throw AxisFault.makeFault(e);
		}
	}
}
