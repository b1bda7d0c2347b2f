/*
 * Builds WaramuPortBindingStub clients bound to this service. The no-argument getwaramuPort takes
 * its address from PropertiesHelper, and both forms turn a malformed URL or an AxisFault into a
 * ServiceException.
 */
package ee.telverio.htk.waramu.wssoap;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.daldenix.qti.util.PropertiesHelper;

/**
 * Gives the waramu port; its default address is the waramu.ws.location setting.
 */
public class WaramuServiceLocator extends org.apache.axis.client.Service implements WaramuService {

	public String getwaramuPortAddress() {
		return new PropertiesHelper().getWaramuWsPath();
	}

	public Waramu getwaramuPort() throws ServiceException {
		try {
			return getwaramuPort(new URL(getwaramuPortAddress()));
		} catch (MalformedURLException e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * The stub only stores the URL, so nothing contacts the network here.
	 */
	public Waramu getwaramuPort(URL portAddress) throws ServiceException {
		try {
			return new WaramuPortBindingStub(portAddress, this);
		} catch (AxisFault e) {
			throw new ServiceException(e);
		}
	}
}
