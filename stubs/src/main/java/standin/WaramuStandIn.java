package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import r2q2.util.streams.StreamCopier;

/**
 * Stand-in for the Waramu repository's SOAP service, with only the operations that the project
 * calls; Axis answers any other one with a fault. A resource is a folder of the data folder, named
 * by its uid, holding metadata.xml and the resource's attachment files.
 */
public class WaramuStandIn {

	private static File dataFolder;
	private static String login;
	private static String password;
	private static final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());

	static void configure(File dataFolder, String login, String password) {
		WaramuStandIn.dataFolder = dataFolder;
		WaramuStandIn.login = login;
		WaramuStandIn.password = password;
	}

	public String newSession(String login, String password) {
		if (!WaramuStandIn.login.equals(login) || !WaramuStandIn.password.equals(password)) {
			return reply(1, "");
		}
		String sessionId = UUID.randomUUID().toString();
		sessions.add(sessionId);
		return reply(0, "<sessionId>" + sessionId + "</sessionId>");
	}

	public String closeSession(String sessionId) {
		return reply(sessions.remove(sessionId) ? 0 : 1, "");
	}

	/**
	 * Answers one id for each resource whose metadata element named by the query holds its word,
	 * case ignored; _fulltext looks in all the metadata.
	 */
	public String listIdentifiers(String application, String sessionId, String query) throws Exception {
		if (!sessions.contains(sessionId)) {
			return reply(1, "");
		}
		Element where = firstChild(parse(new InputSource(new StringReader(query))).getDocumentElement());
		String word = where.getTextContent().toLowerCase(Locale.ROOT);
		StringBuilder ids = new StringBuilder();
		for (File resource : resources()) {
			Element metadata = parse(new InputSource(new FileInputStream(new File(resource, "metadata.xml")))).getDocumentElement();
			String text = "";
			if (where.getTagName().equals("_fulltext")) {
				text = metadata.getTextContent();
			} else {
				NodeList fields = metadata.getElementsByTagName(where.getTagName());
				for (int i = 0; i < fields.getLength(); i++) {
					text += fields.item(i).getTextContent() + "\n";
				}
			}
			if (text.toLowerCase(Locale.ROOT).contains(word)) {
				ids.append("<id>" + resource.getName() + "</id>");
			}
		}
		return reply(0, ids.toString());
	}

	/**
	 * Answers one id for each attachment name, the package first, then the metadata's elements.
	 */
	public String getResource(String application, String sessionId, String uid) throws Exception {
		File resource = new File(dataFolder, uid);
		if (!sessions.contains(sessionId) || !new File(resource, "metadata.xml").isFile()) {
			return reply(1, "");
		}
		StringBuilder out = new StringBuilder();
		for (String name : attachmentNames(resource)) {
			out.append("<id>" + name + "</id>");
		}
		String metadata = new String(StreamCopier.copyToByteArray(new FileInputStream(new File(resource, "metadata.xml"))), "UTF-8");
		out.append(metadata.replaceFirst("<\\?xml.*?\\?>", ""));
		return reply(0, out.toString());
	}

	public byte[] getAttachment(String application, String sessionId, String uid, String filename) throws Exception {
		File resource = new File(dataFolder, uid);
		if (!sessions.contains(sessionId) || !attachmentNames(resource).contains(filename)) {
			throw new Exception("No attachment " + filename + " in resource " + uid);
		}
		return StreamCopier.copyToByteArray(new FileInputStream(new File(resource, filename)));
	}

	private static String reply(int status, String content) {
		return "<response><status>" + status + "</status>" + content + "</response>";
	}

	private static File[] resources() {
		File[] resources = dataFolder.listFiles();
		Arrays.sort(resources);
		return resources;
	}

	private static List<String> attachmentNames(File resource) {
		List<String> names = new ArrayList<String>();
		if (resource.list() != null) {
			names.addAll(Arrays.asList(resource.list()));
		}
		names.remove("metadata.xml");
		Collections.sort(names);
		return names;
	}

	static Document parse(InputSource source) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
	}

	static Element firstChild(Element parent) {
		for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
			if (parent.getChildNodes().item(i) instanceof Element) {
				return (Element) parent.getChildNodes().item(i);
			}
		}
		return null;
	}
}
