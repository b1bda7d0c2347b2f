package ee.telverio.htk.waramu.wssoap;

/**
 * Fault of the Waramu service.
 */
public class Exception extends org.apache.axis.AxisFault {
}
