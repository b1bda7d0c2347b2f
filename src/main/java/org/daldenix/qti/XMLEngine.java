package org.daldenix.qti;

import ee.telverio.htk.waramu.Waramu_Interface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.daldenix.qti.util.DocumentBuilderHelper;
import org.daldenix.qti.util.PropertiesHelper;
import org.daldenix.qti.util.StatusHandler;

public class XMLEngine {
	
	// Class variables
	private HashMap<String, String> assessmentData = new HashMap<String, String>();
	private Logger logger = Logger.getLogger(XMLEngine.class.getName());
	
	
	
	public String generateAssessmentXML(ArrayList<Item> items, String assessmentTitle) {
		 // define a string to store xml string
          StringBuilder xmlString = new StringBuilder();
          boolean itemsFound = false;
          // xml header info
          xmlString.append("<assessmentRoot>");
          xmlString.append("<assessment title=\"" + Waramu_Interface.escapeXml(assessmentTitle) + "\">");
          for (Iterator<Item> itemIt = items.iterator(); itemIt.hasNext(); ) {
              Item curItem = itemIt.next();
              xmlString.append("<item guid=\"" + curItem.getGuid() + "\" identifier=\"" + curItem.getId() + "\">");
              // The fragment goes inside a CDATA section, so script-style "//<![CDATA[" and
              // "//]]>" markers are removed; a nested "]]>" would end the outer section early.
              xmlString.append("<htmlBody><![CDATA[ " + curItem.getHTML().replace("//<![CDATA[", "").replace("//]]>", "") + "]]></htmlBody>");           
              for (Iterator<String> respIds = curItem.getResponseIdentifiers().iterator(); respIds.hasNext(); ) {
                  String respId = respIds.next();
                  // Identifiers keep their "[]" suffix here, so answers sent back carry it too.
                  xmlString.append("<response identifier=\"" + respId + "\"></response>");
              } 
              xmlString.append("</item>");
              itemsFound = true;
          }
          // An empty item list gives the StatusHandler(1) status XML instead of an empty
          // assessment.
          if (!itemsFound){
              return (new StatusHandler(1)).getStatusXML();
          }
          xmlString.append("</assessment>");
          xmlString.append("</assessmentRoot>");
          return xmlString.toString();
	}
	
	/**
	 * TreeMap values come in key order, so the list follows the map's keys.
	 */
	public String generateAssessmentList(TreeMap<String, Test> testItems) {
		
		// Get the test items from the TreeMap
		Iterator<Test> testIt = testItems.values().iterator();
		
		String testList = "<testList>\n";
		testList += "<tests>";
		
		// Iterate through the TreeMap, add each test item
		// to the XML File
		while (testIt.hasNext()) {
			
			Test tmpTestItem = testIt.next();
			String attachmentId = tmpTestItem.getAttachmentId();
			String resourceId = tmpTestItem.getResourceId();
			String title = tmpTestItem.getTitle();
			String desc = tmpTestItem.getDescription();
			
			//	Don't add assessments which have attachments without GUIDs
			if (attachmentId.trim().isEmpty() || resourceId.trim().isEmpty()) {
				continue;
			}
			testList += "<test title=\""+ Waramu_Interface.escapeXml(title) +"\" id=\"" + Waramu_Interface.escapeXml(attachmentId) + 
			"\" resourceKey=\"" + Waramu_Interface.escapeXml(resourceId) + "\" description=\"" + Waramu_Interface.escapeXml(desc) + "\">" +
			 "</test>\n";		
		}
		testList += "</tests>";
		testList += "</testList>\n";
		return testList;
	}
	
	public ArrayList<Item> parseWidgetResponse (
		String xmlIn
	) {
		
		logger.debug("WidgetResponse XML: \n" + xmlIn);
		
		// Parse the XML using a Document Builder
		// Create a new DOM parser Document object	
		Document doc = new DocumentBuilderHelper().createDocument(xmlIn);
			
		// Note - a QuestionPackage can only contain one test
		NodeList testNodes = doc.getElementsByTagName("test");
		// Only the first test element is used; a document without one throws NullPointerException
		// here.
		Element testNode = (Element)testNodes.item(0);
		this.assessmentData.put("attachmentId", testNode.getAttribute("id"));
		this.assessmentData.put("resourceKey", testNode.getAttribute("resourceKey"));
		
		// Get the item nodes
		NodeList xmlItemNodes = doc.getElementsByTagName("item");
		
		ArrayList<Item> itemsList = new ArrayList<Item>();
				
		// Iterate through the Item nodes
		for (int i=0; i<xmlItemNodes.getLength(); i++) {
		 
			// Variables needed for creating a new Q object
			HashMap<String, Vector<String>> responseVars = new HashMap<String, Vector<String>>();
		 	// Create a node for the item
		 	Element itemNode = (Element)xmlItemNodes.item(i);
		 	// Get the assessment item guid
		 	String guid = itemNode.getAttribute("guid");
		 	// Get the name of the item resource file
			String quesFilename = itemNode.getAttribute("identifier");
			// Loop through response nodes
			NodeList responseNodes = itemNode.getElementsByTagName("response");
			
			for (int j=0; j<responseNodes.getLength(); j++) {
			
			    Element responseNode = (Element)responseNodes.item(j); 
			    String identifier = responseNode.getAttribute("identifier");
			    
			    Vector<String> valuesVector = new Vector<String>();
				// Get response value nodes
				NodeList values = responseNode.getElementsByTagName("value");
				// Get the value of each node
				for(int l=0; l<values.getLength(); l++) {
			
					String respValue = values.item(l).getTextContent();
					// Add value to Vector
					if(!respValue.isEmpty()) {
				        valuesVector.add(respValue);
					}
				}
				// Removes the "[]" suffix added to the identifiers, e.g. "RESPONSE[]" becomes
				// "RESPONSE".
				if(identifier.endsWith("[]")) identifier=identifier.substring(0,identifier.length() - 2);
				// Responses with no non-empty value are left out of the map entirely.
				if(!valuesVector.isEmpty()) {
					responseVars.put(identifier, valuesVector);
				}
			}
			// Add new item the to item list
        	Item newItem = new Item(null, guid, new ArrayList<String>(), quesFilename);
        	newItem.setResponseVars(responseVars);
        
        	itemsList.add(newItem);
		}
		return itemsList;
	}
	
	
	/** 
	 * Returns an XML string containing the Server Response.
	 * R2Q2 is called to mark each item. If the GUID of the item is unknown to R2Q2,
	 * the package is fetched again and a new session is started for the item.
	 */
	public String generateServerResponse(ArrayList<Item> items) throws IOException {

		// Create a new R2Q2 Interface, for communicating with R2Q2
		R2Q2_Interface r2q2Intf = new R2Q2_Interface();
		
		
		String response = "<serverResponse>\n";
		// Score variables
		float finalScore = 0;
	  
		//Loop through submitted items
		for(int i = 0; i < items.size(); i++) {
			
			// Get the current item
			Item tempItem = items.get(i);
			// Get the response outcome/value pairs from R2Q2
			HashMap<String, String> responseOut = r2q2Intf.doNextStage(tempItem.getGuid(), tempItem.getResponseVars());
				
			// An item is written only when marking returned both a score and feedback.
			if(!responseOut.containsKey("axisFault") && responseOut.containsKey("score") && responseOut.containsKey("feedback")){
				// Add the response to the response XML, open the item node
				response += "<item identifier=\""+tempItem.getId()+"\" "+"SCORE=\""+responseOut.get("score")+"\">\n";
				// add feedback
				response += "<feedback><![CDATA["+responseOut.get("feedback")+"]]></feedback>\n";
				// Close the item node
				response += "</item>\n";
			}
			
			// No GUID - get assessment
			if(responseOut.containsKey("axisFault") && responseOut.get("axisFault").equals("noGuid") ) {
				
				// Variables needed for fetching the package again
				Waramu_Interface waramuIntf;
				byte[] zip = null;
				String resourceKey = this.assessmentData.get("resourceKey");
				String attachmentId = this.assessmentData.get("attachmentId");
				
				// A resourceKey of "zip" means attachmentId holds a Base64 URL of the package.
				// Otherwise the package is fetched from Waramu by resourceKey and attachmentId.
				if(!resourceKey.equalsIgnoreCase("zip")){
				   PropertiesHelper p = new PropertiesHelper();
				   // Create a new WaramuSoapBindingStub to communicate with Waramu
				   waramuIntf = new Waramu_Interface();
				   // Get the Waramu username and password from the configuration properties file
			       waramuIntf.newSession(p.getWaramuUsername(), p.getWaramuPassword());
			       // Get the ZIP as byte[] - take the resourceKey and attachmentId
		 		   zip = waramuIntf.getAttachment(resourceKey, attachmentId);
		 		   // Close the Waramu client
		 		   waramuIntf.closeSession();
				}else {
					zip = r2q2Intf.getZipViaUrl(attachmentId);
				}
		 		// Get a new guid for the item
				String tempGuid = r2q2Intf.newSession(zip,tempItem.getId()+".xml");
		 		// Get the questions html from R2Q2
		 		r2q2Intf.doFirstStage(tempGuid);
		 		// Get the outcome from R2Q2
		 		responseOut = r2q2Intf.doNextStage(tempGuid, tempItem.getResponseVars());
		 		// Create response xml, unless marking failed again
		 		if(responseOut.containsKey("score") && responseOut.containsKey("feedback")) {
		 			response += "<item identifier=\""+tempItem.getId()+"\" "+"SCORE=\""+responseOut.get("score")+"\">\n";
		 			// add feedback
		 			response += "<feedback><![CDATA["+responseOut.get("feedback")+"]]></feedback>\n";
		 			// Close the item node
		 			response += "</item>\n";
		 		}
	 		}
			 
			// Increment the current score
			try {
		  	 	// After a retry, responseOut holds the retry's result. Items without a score add
		  	 	// nothing to the total.
		  	 	if(responseOut.containsKey("score")) {
		  	 		finalScore += (Float.parseFloat(responseOut.get("score")));
		  	 	}
			 } catch (NumberFormatException e) {
				 // Ignore this exception
			 }
		}
		
		// Add the final score
		response += "<outcomeFinal SCORE=\""+ finalScore +"\"></outcomeFinal>\n";
		response += "</serverResponse>";

		return response;
	}
}
