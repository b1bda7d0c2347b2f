package org.daldenix.qti;

import ee.telverio.htk.waramu.Waramu_Interface;

import java.io.IOException;
import java.util.TreeMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.daldenix.qti.util.PropertiesHelper;

import r2q2.util.streams.StreamCopier;

/**
 * Answers the widget's requests in XML: a search for tests, a test to open, and the answers to
 * mark.
 */
@WebServlet("/qti")
public class QTIServlet extends HttpServlet {

	/**
	 * GET with query (and locale) answers the test list; GET with resourceKey and id answers the
	 * test's items, from a package URL when resourceKey is "zip", else from Waramu
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String query = request.getParameter("query");
		String resourceKey = request.getParameter("resourceKey");
		String id = request.getParameter("id");
		PropertiesHelper p = new PropertiesHelper();

		// A query wins over resourceKey and id when both are given.
		if (query != null) {
			Waramu_Interface waramuIntf = new Waramu_Interface();
			waramuIntf.newSession(p.getWaramuUsername(), p.getWaramuPassword());
			TreeMap<String, Test> tests = waramuIntf.doQuery(query, request.getParameter("locale"));
			waramuIntf.closeSession();
			answer(response, new XMLEngine().generateAssessmentList(tests));
		} else if (resourceKey != null && id != null) {
			R2Q2_Interface r2q2Intf = new R2Q2_Interface();
			byte[] zip;
			// The match ignores case, so "ZIP" also takes id as a package URL.
			if (resourceKey.equalsIgnoreCase("zip")) {
				zip = r2q2Intf.getZipViaUrl(id);
			} else {
				Waramu_Interface waramuIntf = new Waramu_Interface();
				waramuIntf.newSession(p.getWaramuUsername(), p.getWaramuPassword());
				zip = waramuIntf.getAttachment(resourceKey, id);
				waramuIntf.closeSession();
			}
			// Arguments run left to right, so getHtml runs on r2q2Intf before getAssessmentTitle.
			answer(response, new XMLEngine().generateAssessmentXML(r2q2Intf.getHtml(zip), r2q2Intf.getAssessmentTitle()));
		} else {
			// Neither a query nor both resourceKey and id: 400.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * The body is the widget's response XML; answers each item's score and feedback
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		XMLEngine xmlEngine = new XMLEngine();
		// The body is decoded as UTF-8 whatever charset the request declares.
		String body = new String(StreamCopier.copyToByteArray(request.getInputStream()), "UTF-8");
		answer(response, xmlEngine.generateServerResponse(xmlEngine.parseWidgetResponse(body)));
	}

	private void answer(HttpServletResponse response, String xml) throws IOException {
		// Set before getWriter, since a charset set after the writer is taken has no effect on its
		// encoding.
		response.setContentType("text/xml; charset=UTF-8");
		response.getWriter().write(xml);
	}
}
