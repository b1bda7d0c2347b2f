package ee.telverio.htk.waramu;

import ee.telverio.htk.waramu.wssoap.WaramuPortBindingStub;
import ee.telverio.htk.waramu.wssoap.WaramuServiceLocator;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.axis.AxisFault;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.daldenix.qti.Test;
import org.daldenix.qti.util.DocumentBuilderHelper;
import org.daldenix.qti.util.PropertiesHelper;

/**
 * Thin wrapper over the Waramu SOAP stub that keeps one session id per instance. Failures are
 * logged and turned into empty, null or false results rather than thrown.
 */
public class Waramu_Interface {

	private WaramuPortBindingStub waramuStub;

	private String waramuSessionId;

	private static final String xmlDeclaration = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	private Logger logger = Logger.getLogger(Waramu_Interface.class.getName());

	/**
	 * class constructor in which we create the service locator object for
	 * Waramu and make the service stub object for port communication to Waramu
	 */
	public Waramu_Interface() {

		// If the URL is malformed or Axis faults, waramuStub stays null. The methods below catch
		// the NullPointerException that later calls then raise.
		try {
			PropertiesHelper propHelp = new PropertiesHelper();
			String waramuLoc = propHelp.getWaramuWsPath();

			waramuStub = new WaramuPortBindingStub(new URL(waramuLoc),
					new WaramuServiceLocator());

		} catch (AxisFault e) {
			logger.fatal("Axis fault: " + e.getFaultReason());
		} catch (MalformedURLException e) {
			logger.fatal("Waramu Interface: URL Malformed");
		}

	}

	/**
	 * Getter method for accessing Waramu Stub object
	 * 
	 * @return WaramuPortBindingStub waramuStub Waramu stub
	 */
	private WaramuPortBindingStub getWaramuStub() {
		return this.waramuStub;
	}

	/**
	 * utility method for retrieving data from input string with specified regex
	 * 
	 * @param pattern
	 *            regex expression
	 * @param inputStr
	 *            string to retrieve data from
	 * @return String returns retrieved substring in the input string
	 */
	private String getDataWithRegex(String pattern, String inputStr) {
		try {

			// initialize pattern
			Pattern pat = Pattern.compile(pattern, Pattern.DOTALL);
			// DOTALL lets .*? span line breaks. The lazy group stops at the first closing tag, so
			// only the first occurrence is returned.
			Matcher matcher = pat.matcher(inputStr);
			matcher.reset(inputStr);
			// The boolean from find() is ignored. When nothing matched, group(1) throws
			// IllegalStateException and the method returns null.
			matcher.find();

			return matcher.group(1);
		} catch (IllegalStateException e) {
			logger.error("Regex could not find match for pattern: \"" + pattern
					+ "\"");
			return null;
		}
	}

	/**
	 * utility method for encoding text as XML character data
	 * 
	 * @param text
	 *            text to be placed into an XML element
	 * @return String text with XML special characters replaced by entities, null for null
	 */
	public static String escapeXml(String text) {
		// Replaces all five XML special characters, so "a<b & c" becomes "a&lt;b &amp; c".
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Opens a new Waramu session and stores its identifier
	 * 
	 * @return session identifier, empty if the session could not be opened
	 */
	public String newSession(String uid, String pwd) {

		// Stays empty when the call fails. It becomes null when the reply has no sessionId
		// element.
		String sessionId = "";

		try {

			// calling stub method for openning new session
			String sessionResult = waramuStub.newSession(uid, pwd);
			// storing session_id data
			sessionId = getDataWithRegex("<sessionId>(.*?)</sessionId>",
					sessionResult);
		} catch (NullPointerException e) {
			logger.fatal("Creating new Waramu session failed, check Waramu URL");
		} catch (RemoteException e) {
			logger.fatal("Error occured while communicating Waramu");
		}

		// Stored even on failure, replacing any earlier session id that later calls would have
		// used.
		this.waramuSessionId = sessionId;

		return sessionId;

	}

	/**
	 * Method for closing Waramu session
	 * 
	 * @return true if the session was closed
	 */
	public boolean closeSession() {

		// Only a null id skips the call. An empty id left by a failed newSession is still sent.
		if (this.getSessionId() != null) {

			try {
				String result = getWaramuStub().closeSession(getSessionId());
				int loggedOut = Integer.parseInt(getDataWithRegex(
						"<status>(.*?)</status>", result));

				// Only status 0 counts as a successful logout.
				if (loggedOut != 0) {
					return false;
				}
				return true;

			} catch (RemoteException e) {
				logger.warn("Closing Waramu session failed");
				return false;
			} catch (NullPointerException e) {
				logger.fatal("Closing Waramu session failed, check Waramu URL");
				return false;
			}
		}
		return false;
	}

	/**
	 * Simple getter method to access waramuSessionId attribute, which holds
	 * Waramu session identifier
	 * 
	 * @return waramuSessionId Waramu session id
	 */
	private String getSessionId() {
		return this.waramuSessionId;
	}

	/**
	 * Method, which for given query string sents query request to Waramu and
	 * the returned results list is processed, putting resource identifiers into
	 * HashMap List
	 * 
	 * @param String
	 *            queryWord key word for query string <br \> example:
	 *            queryStr = "navigatsioon" this will match to resources which
	 *            have title "*navigatsioon*"
	 * @param String
	 *            locale which is from the query i.e. xx
	 * @return TreeMap<String, Test> test which contains the information about
	 *         test found from waramu i.e. id
	 */
	public TreeMap<String, Test> doQuery(String queryWord, String locale) {

		// The keys collect resource ids from all three queries without duplicates. The value is
		// never read.
		HashMap<String, String> queryMap = new HashMap<String, String>();
		// Keyed by title, so tests that share a title keep only the last one fetched.
		TreeMap<String, Test> testItems = new TreeMap<String, Test>();

		try {
			// arrays to hold query string with different where clauses

			PropertiesHelper propHelp = new PropertiesHelper();
			String queryXmlns = propHelp.getWaramuQueryXmlns();

			// Treats the word as UTF-8 bytes that were read as ISO-8859-1. For example, "Ãµ" turns
			// back into "õ". It is then escaped so it cannot break the query XML.
			String queryText = escapeXml(new String(
					queryWord.getBytes("ISO-8859-1"), "UTF-8"));

			// Each where clause is sent as its own query, and the matching ids are merged
			// afterwards.
			String[] queries = new String[3];
			queries[0] = "<title xmlns = \"" + queryXmlns + "\">"
					+ queryText
					+ "</title>\n";
			queries[1] = "<_fulltext xmlns = \"" + queryXmlns + "\">"
					+ queryText
					+ "</_fulltext>";
			queries[2] = "<keywords xmlns = \"" + queryXmlns + "\">"
					+ queryText
					+ "</keywords>";

			// With a blank namespace no query is sent and an empty map is returned.
			if (!queryXmlns.trim().isEmpty()) {

				// loop through query array
				for (int j = 0; j < queries.length; j++) {

					// building query string, placing query word into the
					// current where clause element
					StringBuilder query = new StringBuilder();
					query.append(xmlDeclaration);
					query.append("<query>\n");
					query.append(queries[j]);
					query.append("</query>\n");

					String result = getWaramuStub().listIdentifiers("",
							this.getSessionId(), query.toString());
					DocumentBuilderHelper dbHelper = new DocumentBuilderHelper();
					Document doc = dbHelper.createDocument(result);
					// checking all <id> elements in XML file.
					NodeList idNodes = doc.getElementsByTagName("id");

					// fetching data from identifier element
					for (int i = 0; i < idNodes.getLength(); i++) {
						String resourceId = idNodes.item(i).getTextContent();
						queryMap.put(resourceId, "queryData");
					}

					logger.debug(query);
				}

				// If a remote call fails here, the map returned holds only the tests added before
				// the failure.
				Iterator<Map.Entry<String, String>> queryIt = queryMap.entrySet().iterator();
				while (queryIt.hasNext()) {
					// creating query response object
					String resourceId = queryIt.next().getKey();
					String response = getWaramuStub().getResource("",
							this.getSessionId(), resourceId);
					logger.debug(response);
					int statusCode = Integer.parseInt(getDataWithRegex(
							"<status>(.*?)</status>", response));

					// Resources that report any status other than 0, or whose reply lacks an id or
					// title, are skipped.
					if (statusCode == 0) {
						String[] testData = this.parseQueryXML(response,
								locale);
						if (testData[1] != null) {
							Test newTest = new Test(resourceId, testData[0],
									testData[1], testData[2]);
							testItems.put(testData[1], newTest);
						}
					}
				}
			}

		} catch (RemoteException e) {
			logger.error("Retriving identifiers list from Waramu failed");
		} catch (UnsupportedEncodingException e) {
			logger.error("Unsupported encoding occured, while building query string");
		} catch (NullPointerException e) {
			logger.fatal("Querying Waramu failed, check Waramu URL");
		}

		return testItems;

	}

	/**
	 * Method, which decides data from XML response and stores useful part of it
	 * into string array
	 * 
	 * @param xml
	 *            XML response string returned from Waramu
	 * @param locale
	 *            Language from the query i.e. xx
	 * @return String[] outArray Data holder
	 */
	private String[] parseQueryXML(String xml, String locale) {

		// creating strings for holding data returned from assessment_xml
		String attachmentId = "";
		String title = "";
		String desc = "";
		DocumentBuilderHelper dbHelper = new DocumentBuilderHelper();
		Document doc = dbHelper.createDocument(xml);

		// Slots: 0 is the first id, 1 is the title and 2 is the description. If the response has
		// no id or title element, item(0) gives null, the exception is caught and all three slots
		// stay null.
		String[] outArray = new String[3];
		NodeList idNodes = doc.getElementsByTagName("id");
		NodeList titleNodes = doc.getElementsByTagName("title");
		NodeList descNodes = doc.getElementsByTagName("desc");

		try {
			// retrieving attachment id (test id) from id node
			attachmentId = idNodes.item(0).getTextContent();
			// storing title in case if there will be no title in desired
			// locality, default will be set to first title if it exists at all
			title = titleNodes.item(0).getTextContent();

			// finding correct title for right locality
			for (int i = 0; i < titleNodes.getLength(); i++) {
				Element tmpTitle = (Element) titleNodes.item(i);
				// getAttribute gives "" when lang is absent, so untagged titles never match a
				// non-empty locale. Case is ignored, so "ET" matches "et", and the first match
				// wins.
				if (tmpTitle.getAttribute("lang").equalsIgnoreCase(locale)) {
					// setting title data to desired locality
					title = tmpTitle.getTextContent();
					break;
				}
			}

			// title nodes with the right locality is found

			if (descNodes.getLength() > 0) {
				// storing descr in case if there will be no descr in desired
				// locality, default will be set to first descr if it exists at
				// all
				desc = descNodes.item(0).getTextContent();

				for (int i = 0; i < descNodes.getLength(); i++) {
					Element tmpDesc = (Element) descNodes.item(i);
					if (tmpDesc.getAttribute("lang").equalsIgnoreCase(locale)) {
						desc = tmpDesc.getTextContent();
						break;
					}
				}
			} // description nodes with the right locality is found

			outArray[0] = attachmentId;
			outArray[1] = title;
			outArray[2] = "";
			if (desc != null) {
				outArray[2] = desc;
			}

		} catch (NullPointerException e) {
			logger.error("Parsing assessment data failed");
		}

		return outArray;
	}

	/**
	 * Retrieves a test package attachment from Waramu. returns zip files
	 * as byte array [] i.e. the file data
	 * 
	 * @param resourceId
	 *            Waramu resource identifier
	 * @param attachmentId
	 *            attachment identifier within the resource
	 * @return attachment data, or null if retrieval failed
	 */
	public byte[] getAttachment(String resourceId, String attachmentId) {

		// Stays null if either the service fault or a remote error occurs.
		byte[] zip = null;

		try {
			zip = getWaramuStub().getAttachment("", this.getSessionId(),
					resourceId, attachmentId);
		} catch (ee.telverio.htk.waramu.wssoap.Exception e1) {
			logger.error("Some unkown error occured");
		} catch (RemoteException e) {
			logger.fatal("Retriving attachament from Waramu failed");
		} catch (NullPointerException e) {
			logger.fatal("Retriving attachament from Waramu failed, check Waramu URL");
		}
		return zip;
	}
}
