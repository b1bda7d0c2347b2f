package r2q2.router.ws;

/**
 * Stand-in for the R2Q2 client library's router service: the Axis service that the router stub
 * makes its calls through.
 */
public class RouterServiceLocator extends org.apache.axis.client.Service {
}
