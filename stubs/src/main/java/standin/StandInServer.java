package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;

/**
 * Serves the stand-ins for the Waramu service and the R2Q2 router over SOAP on a loopback port, at
 * /axis/services/waramu and /axis/services/router. Arguments: PORT DATA_FOLDER LOGIN PASSWORD.
 */
public class StandInServer {

	private static final String DEPLOYMENT = "<deployment xmlns=\"http://xml.apache.org/axis/wsdd/\""
			+ " xmlns:java=\"http://xml.apache.org/axis/wsdd/providers/java\">"
			+ "<service name=\"waramu\" provider=\"java:RPC\"><parameter name=\"className\" value=\"standin.WaramuStandIn\"/>"
			+ "<parameter name=\"allowedMethods\" value=\"*\"/></service>"
			+ "<service name=\"router\" provider=\"java:RPC\"><parameter name=\"className\" value=\"standin.RouterStandIn\"/>"
			+ "<parameter name=\"allowedMethods\" value=\"*\"/></service>"
			+ "</deployment>";

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
		// serves until stopped
		Thread.currentThread().join();
	}

	/**
	 * Starts both services on the port of this machine's loopback address
	 * 
	 * @return the running server
	 */
	public static SimpleAxisServer start(int port, File dataFolder, String login, String password) throws Exception {
		WaramuStandIn.configure(dataFolder, login, password);
		SimpleAxisServer server = new SimpleAxisServer();
		server.setMyConfig(new FileProvider(new ByteArrayInputStream(DEPLOYMENT.getBytes("UTF-8"))));
		server.setServerSocket(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
		server.start(true);
		return server;
	}
}
