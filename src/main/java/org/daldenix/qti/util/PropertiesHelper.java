package org.daldenix.qti.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Simple class to handle properties that are locally defined on a server.
 *
 */
public class PropertiesHelper {

	private Properties pHandler;
	private Logger logger;

	public PropertiesHelper() {

		logger = Logger.getLogger(PropertiesHelper.class.getName());

		pHandler = new Properties();


		// Load failures are only logged; the helper still constructs with empty properties, so
		// every getter then logs and returns "".
		try {
			String basePath = System.getProperty("catalina.base");

			// If catalina.base is unset, basePath is null and the path becomes
			// "null/local.daldenix_qti_api.properties", which surfaces as a not-found error.
			try (FileInputStream propertiesStream = new FileInputStream(basePath+ "/local.daldenix_qti_api.properties")) {
				// The stream is closed by try-with-resources whether or not loading succeeds.
				pHandler.load(propertiesStream);
			}

		} catch (FileNotFoundException e1) {
			logger.fatal("Properties file \"local.daldenix_qti_api.properties\" not found.");
		} catch (IOException e1) {
			logger.fatal("Can't read properties file: \"local.daldenix_qti_api.properties\"");
		}

	}

	/**
	 * Get path data for the R2Q2 transformation service hosted on the R2Q2 server
	 *
	 * @return String with webservice path
	 */
	public String getR2Q2WsPath(){

		// Missing keys yield "" rather than null, so callers cannot tell an absent setting from an
		// empty one without checking the log.
		String r2q2Location = (String) pHandler.get("r2q2.router.ws.location");

		if(r2q2Location == null){
			logger.fatal("Could not load property \"r2q2.router.ws.location\" from properties file");
			return "";
		}else{
			return r2q2Location;
		}
	}

	/**
	 * Get path for the Waramu webservice
	 *
	 * @return String with webservice path
	 */
	public String getWaramuWsPath(){

		String wLocation = (String) pHandler.get("waramu.ws.location");

		if(wLocation == null){
			logger.fatal("Could not load property \"waramu.ws.location\" from properties file");
			return "";
		}else{
			return wLocation;
		}
	}

	/**
	 * Getter for username of Waramu webservice
	 *
	 * @return String with username
	 */
	public String getWaramuUsername(){

		String wUsername = (String) pHandler.get("waramu.username");

		if(wUsername == null){
			logger.fatal("Could not load property \"waramu.username\" from properties file");
			return "";
		}else{
			return wUsername;
		}
	}

	/**
	 * Getter for password of Waramu webservice
	 *
	 * @return String with password
	 */
	public String getWaramuPassword(){

		// A stored password is returned as plain text exactly as it appears in the file.
		String wPasswd = (String) pHandler.get("waramu.password");

		if(wPasswd == null){
			logger.fatal("Could not load property \"waramu.password\" from properties file");
			return "";
		}else{
			return wPasswd;
		}
	}


	/**
	 * Getter for query XMLNS definition of Waramu webservice
	 *
	 * @return String with query XMLNS definition
	 */
	public String getWaramuQueryXmlns(){

		String qXmlns = (String) pHandler.get("waramu.query.xmlns");

		if(qXmlns == null){
			logger.fatal("Could not load property \"waramu.query.xmlns\" from properties file");
			return "";
		}else{
			return qXmlns;
		}
	}

}
