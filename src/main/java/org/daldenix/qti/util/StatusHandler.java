/*
 * Holds an integer status code and renders it as a small XML fragment on request.
 */
package org.daldenix.qti.util;

public class StatusHandler {

	private int statusCode = 0;

	public StatusHandler(int statusCode){
		this.statusCode = statusCode;

	}

	public String getStatusXML(){

		StringBuilder xml = new StringBuilder();

		xml.append("<status>");
		// An int needs no XML escaping, so 404 becomes <code>404</code>.
		xml.append("<code>"+statusCode+"</code>");
		xml.append("</status>");

		return xml.toString();
	}


}
