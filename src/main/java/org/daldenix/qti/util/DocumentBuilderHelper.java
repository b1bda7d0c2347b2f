package org.daldenix.qti.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Simple class to parse XML strings into DOM documents.
 *
 */
public class DocumentBuilderHelper {

	private Logger logger = Logger.getLogger(DocumentBuilderHelper.class.getName());

	/**
	 * Parses an XML string
	 *
	 * @param xml
	 *            the XML string
	 * @return Document the DOM document, or null if the string could not be parsed
	 */
	public Document createDocument(String xml) {
		try {
			// The default factory is not namespace-aware.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			// Any failure, a null string included, is only logged, so callers must handle the null
			// return.
			logger.error("Parsing XML failed: " + e.getMessage());
			return null;
		}
	}
}
