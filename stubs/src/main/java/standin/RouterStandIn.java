package standin;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.activation.DataHandler;
import javax.xml.soap.AttachmentPart;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import r2q2.util.streams.ByteArrayDataSource;
import r2q2.util.streams.StreamCopier;

/**
 * Stand-in for the R2Q2 router's SOAP service, not a QTI renderer: it renders an item's text,
 * choiceInteractions and textEntryInteractions into a form, marks as QTI's match_correct template
 * does, and shows the modalFeedback of the chosen values. Pages go back as response attachments.
 */
public class RouterStandIn {

	private static final Map<String, Document> items = new ConcurrentHashMap<String, Document>();

	/**
	 * Keeps the item at itemHref of the attached content package under a new GUID
	 */
	public String newContentPackageSession(String itemHref, String rendererClass, int renderOpts) throws Exception {
		Iterator<?> parts = MessageContext.getCurrentContext().getRequestMessage().getAttachments();
		if (!parts.hasNext()) {
			throw new Exception("No content package attached");
		}
		byte[] zip = StreamCopier.copyToByteArray(((AttachmentPart) parts.next()).getDataHandler().getInputStream());
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
			if (entry.getName().equals(itemHref)) {
				String guid = UUID.randomUUID().toString();
				items.put(guid, WaramuStandIn.parse(new InputSource(in)));
				return guid;
			}
		}
		throw new Exception("No item " + itemHref + " in the content package");
	}

	public HashMap[] firstStage(String guid) throws Exception {
		attachPage(item(guid), "");
		return new HashMap[0];
	}

	/**
	 * Marks the responses: SCORE is 1 when every responseDeclaration's correct values are those
	 * submitted, in order for ordered cardinality, else 0
	 */
	public HashMap[] nextStage(String guid, HashMap responses) throws Exception {
		Document item = item(guid);
		boolean correct = true;
		Set<Object> submitted = new HashSet<Object>();
		NodeList declarations = item.getElementsByTagName("responseDeclaration");
		for (int i = 0; i < declarations.getLength(); i++) {
			Element declaration = (Element) declarations.item(i);
			List<String> expected = new ArrayList<String>();
			NodeList correctResponses = declaration.getElementsByTagName("correctResponse");
			for (int j = 0; j < correctResponses.getLength(); j++) {
				NodeList values = ((Element) correctResponses.item(j)).getElementsByTagName("value");
				for (int k = 0; k < values.getLength(); k++) {
					expected.add(values.item(k).getTextContent().trim());
				}
			}
			Collection<?> given = (Collection<?>) responses.get(declaration.getAttribute("identifier"));
			List<Object> values = given == null ? new ArrayList<Object>() : new ArrayList<Object>(given);
			submitted.addAll(values);
			if (declaration.getAttribute("cardinality").equals("ordered")) {
				correct &= expected.equals(values);
			} else {
				correct &= new HashSet<Object>(expected).equals(new HashSet<Object>(values));
			}
		}

		StringBuilder feedback = new StringBuilder();
		NodeList modalFeedbacks = item.getElementsByTagName("modalFeedback");
		for (int i = 0; i < modalFeedbacks.getLength(); i++) {
			Element modalFeedback = (Element) modalFeedbacks.item(i);
			if (submitted.contains(modalFeedback.getAttribute("identifier"))) {
				feedback.append(escape(modalFeedback.getTextContent().trim()) + " ");
			}
		}
		attachPage(item, feedback.length() == 0 ? ""
				: "<div class=\"r2q2ModalFeedback\"><h2>Feedback</h2>" + feedback + "</div>");

		Vector<String> score = new Vector<String>();
		score.add(correct ? "1" : "0");
		HashMap<String, Object> scoreOutcome = new HashMap<String, Object>();
		scoreOutcome.put("identifier", "SCORE");
		scoreOutcome.put("SCORE", score);
		HashMap<String, Object> outcomes = new HashMap<String, Object>();
		outcomes.put("SCORE", scoreOutcome);
		return new HashMap[] { responses, outcomes };
	}

	private static Document item(String guid) throws Exception {
		if (guid == null || !items.containsKey(guid)) {
			throw new Exception("No processor for GUID " + guid);
		}
		return items.get(guid);
	}

	/**
	 * Attaches the item's page to the response: the feedback, then a form with the itemBody
	 */
	private static void attachPage(Document item, String feedback) throws Exception {
		StringBuilder html = new StringBuilder("<html><head><title>");
		html.append(escape(item.getDocumentElement().getAttribute("title")));
		html.append("</title></head><body>" + feedback + "<form method=\"post\">");
		NodeList bodies = item.getElementsByTagName("itemBody");
		if (bodies.getLength() > 0) {
			render(bodies.item(0), html);
		}
		html.append("</form></body></html>");
		Message response = MessageContext.getCurrentContext().getResponseMessage();
		response.addAttachmentPart(response.createAttachmentPart(
				new DataHandler(new ByteArrayDataSource("item.html", html.toString().getBytes("UTF-8"), "text/html"))));
	}

	private static void render(Node parent, StringBuilder html) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.TEXT_NODE) {
				html.append(escape(node.getTextContent()));
			} else if (node instanceof Element) {
				Element element = (Element) node;
				String name = element.getTagName();
				String responseId = escape(element.getAttribute("responseIdentifier"));
				if (name.equals("textEntryInteraction")) {
					html.append("<input type=\"text\" name=\"" + responseId + "\"/>");
				} else if (name.equals("choiceInteraction")) {
					String type = element.getAttribute("maxChoices").equals("1") ? "radio" : "checkbox";
					for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
						if (child.getNodeName().equals("prompt")) {
							html.append("<p>" + escape(child.getTextContent()) + "</p>");
						} else if (child.getNodeName().equals("simpleChoice")) {
							html.append("<label><input type=\"" + type + "\" name=\"" + responseId + "\" value=\""
									+ escape(((Element) child).getAttribute("identifier")) + "\"/>"
									+ escape(child.getTextContent()) + "</label>");
						}
					}
				} else {
					html.append("<" + name + ">");
					render(element, html);
					html.append("</" + name + ">");
				}
			}
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
