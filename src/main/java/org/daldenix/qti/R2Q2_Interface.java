package org.daldenix.qti;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.activation.DataHandler;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.daldenix.qti.util.DocumentBuilderHelper;
import org.daldenix.qti.util.PropertiesHelper;

import r2q2.rendering.RendererOpts;
import r2q2.router.ws.RouterServiceLocator;
import r2q2.router.ws.RouterSoapBindingStub;
import r2q2.util.streams.ByteArrayDataSource;
import r2q2.util.streams.StreamCopier;

/**
 * 
 *	Utility class for all the R2Q2 SOAP communications
 */
public class R2Q2_Interface {

	// Class Variables
	private RouterSoapBindingStub stub;
	/**
	 * Bit flags combined with OR, sent with every newContentPackageSession call.
	 */
	private int renderOpts = RendererOpts.RENDERWRAPPER | RendererOpts.RENDERTITLE | RendererOpts.RENDERBODY | RendererOpts.RENDERFEEDBACK | RendererOpts.RENDERFORM | RendererOpts.RENDERINCLUDES;
	private String assessmentTitle;
	private Logger logger = Logger.getLogger(R2Q2_Interface.class.getName());
	/**
	 * Constructor
	 * Creates a new {@link RouterSoapBindingStub} for communication with R2Q2
	 */
	public R2Q2_Interface() {
		
		// Get the PropertiesHelper to read the configuration file
		PropertiesHelper p = new PropertiesHelper();
		// Get the WSDL path from the properties file
		String router  = p.getR2Q2WsPath();
		
		// Try to create the new SOAP connection
		try {
			// If this fails, stub stays null; every later SOAP call then throws
			// NullPointerException, which doNextStage catches at the end.
			this.stub = new RouterSoapBindingStub(new URL(router), new RouterServiceLocator());
		} catch (AxisFault e) {
			logger.fatal("AxisFault " + e.getFaultReason());
		} catch (MalformedURLException e) {
			logger.fatal("URL MALFORMED");
		}
	}
	
	/**
	 * Returns the SOAP stub used for communicating with R2Q2
	 * @return {@link RouterSoapBindingStub}
	 */
	private RouterSoapBindingStub getSoapStub() {
		return this.stub;
	}
	
	/**
	 * Utility method for setting rendering options.
	 * @return {@link RendererOpts}
	 */
	private int getRenderOpts() {
		return this.renderOpts;
	}
	
	/**
	 * Get the title of the Assessment after parsing the main XML assessment file
	 * 
	 * @return
	 */
	public String getAssessmentTitle() {
		return assessmentTitle;
	}
	
	/**
	 * Method for getting the questions body HTML from QTI package
	 * Uses:
	 *  1) {@link #newSession(byte[], String)} to get the GUID
	 *  2) {@link #doFirstStage(String)} to get the HTML body
	 * 
	 * Method also uses JSoup to clean the html and return a question fragment
	 * to be used in items list
	 *  
	 * @param byte[] zip - the ZIP containing the QTI package
	 * @return
	 */
	public ArrayList<Item> getHtml(byte[] zip) {
		
		//	The items list, to be returned
		ArrayList<Item> out = new ArrayList<Item>();
			
		// Parse assessment test XML to get identifiers for assessment items
		String main_test_xml = getXmlFromZip(zip, null);
		// Use the DOM parser to extract the XML data
		try {
		    // Use the Document Builder Helper a creates a new DOM parser Document object
		    Document doc = new DocumentBuilderHelper().createDocument(main_test_xml);

		    // Get the assessment title
		    NodeList assessmentTitleTag = doc.getElementsByTagName("assessmentTest");
		    // With no assessmentTest element, item(0) is null; the outer catch then returns an
		    // empty list and the title stays unset.
		    Element title = (Element) assessmentTitleTag.item(0);
		    this.assessmentTitle = title.getAttribute("title");

		    // Create a qXmlList using the assessmentItemRef tag name
		    NodeList qXmlList = doc.getElementsByTagName("assessmentItemRef");

		    // Iterate through the parsed XML
		    for (int i=0; i < qXmlList.getLength(); i++) {
		    	
		    	// Try to extract the identifiers, HTML, post to R2Q2, etc.
		    	try{
		    		// Create a new XML node
		    		Element xmlRef = (Element) qXmlList.item(i);
		    		// Get the name of the XML question .xml file 
		    	    String fileTitle = xmlRef.getAttribute("href");
		    	    // Get the question identifier
		    	    String questionIdentifier = xmlRef.getAttribute("identifier");		    	    
		    	    
		    	    //	Get r2q2 session
		    	    String guid = newSession(zip, fileTitle);
		    	    
			    	//Get the XML from the ZIP file
			    	String xmlString = getXmlFromZip(zip, fileTitle);
			    	ArrayList<String> responseIds = getResponseIdentifiers(xmlString);
		    	    
		    		// Parse question HTML
		    		String html = doFirstStage(guid);
		    		// Clean the HTML using JSoup
		    		org.jsoup.nodes.Document docOut = Jsoup.parse(html);     
		    		Elements questionForm = docOut.getElementsByTag("form");
		    		// get(0) throws when the rendered HTML has no form, for instance "" after a
		    		// failed firstStage; the item is then skipped.
		    		org.jsoup.nodes.Element form = questionForm.get(0);
				    String itemHtmlFragment = form.html();
				    
				    // New QTI item, containing the HTML fragment and the guid
				    Item newItem = new Item(itemHtmlFragment, guid, responseIds, questionIdentifier);
				    // Add the QTI item to the Items array
				    out.add(newItem);
				    
		    	} catch (Exception e) {
		    		// A failing item is dropped and the loop goes on, so the list can be shorter
		    		// than the number of assessmentItemRef entries.
		    		logger.error("Parsing QTI item HTML failed");
				 }
			}
			    
		} catch (Exception e) {
			logger.error("Parsing main assessment XML file failed");
		}
	 // Return the list of items
	 return out;
	}
	
	/**
	 * Method gets the question GUID
	 * 
	 * @param zip
	 * @param fileTitle
	 * @return
	 */
	public String newSession(byte[] zip, String fileTitle) throws IOException {
		 
	    // A null package returns a null GUID without contacting R2Q2, and doFirstStage then
	    // returns "".
	    if (zip != null)   {
			// Add the content package as an attachment
		    ByteArrayDataSource bads = new ByteArrayDataSource("package.zip", zip, "application/zip");
			// The package travels as an attachment of the newContentPackageSession request, so it
			// must be added before that call.
			getSoapStub().addAttachment(new DataHandler(bads));
		    // Get a GUID from R2Q2
			String guid = getSoapStub().newContentPackageSession(fileTitle, "r2q2.rendering.xhtml.XHTMLRenderer", getRenderOpts());	 
			
			return guid;
	    }
		return null;
	}

	/**
	 * Method gets HTML body for a question from R2Q2 using guid
	 * 
	 * @param guid
	 * @return
	 */
	public String doFirstStage(String guid) {
		
	 	// Check that the package has been returned and render it        
		  if (guid != null) {
		    try {
		      getSoapStub().firstStage(guid);
		      // Return the HTML write back from R2Q2
		      return getHtmlAttachment();
		    }
		    catch (Exception e) {
	    	   logger.fatal("Error doing firstStage");
		    }
		   }
		  // No HTML without a guid or when firstStage failed
		  return "";
	}
	
	/**
	 * Posts the students response data to R2Q2 for marking
	 * 
	 * @param responseVars
	 * @param guid
	 */
	public HashMap<String, String> doNextStage(String guid, HashMap<String, Vector<String>> responseVars) {
		
		HashMap<String, String> returnMap = new HashMap<String, String>();
		
		float quesScore = 0;
		
		if (guid != null) {
			try{
				// A response with an empty identifier stops the whole item from being marked, and
				// the returned map stays empty.
				if(!responseVars.containsKey("")) {
					// resp[1] holds the outcome maps used for scoring; resp[0] is only logged.
					HashMap[] resp = getSoapStub().nextStage(guid,responseVars);
					logger.debug("ResponseVars: \n"  + responseVars + "\n" + resp[1] + "\n" + resp[0]);					
					// A hash map containing the outcomes from R2Q2
					HashMap<String, HashMap<String, Vector<String>>> outcome = resp[1];  
					Iterator<String> iter = outcome.keySet().iterator();
					// Iterate through Score map and extract the score values
					while (iter.hasNext()) {
						String next = iter.next(); 
						HashMap<String, Vector<String>> temp = outcome.get(next); 
						try {
							// The outcome value prints like "[2.5]", so the brackets are stripped
							// before parsing, giving 2.5. Non-numeric values are skipped, and a
							// missing value adds 0.
							quesScore += (Float.parseFloat(temp.get(temp.get("identifier")).toString().replace("[", "").replace("]", "")));
						} catch (NumberFormatException e) {
							// Ignore this exception
						} catch (NullPointerException e) {
							// No score value for this outcome
							quesScore += 0;
						}
					}
					
		        // Add the score and feedback values to the hash map
        		returnMap.put("score", quesScore+"");
        		// getFeedback reads the attachment of the nextStage reply, so it must run after
        		// nextStage and before any other SOAP call on this stub.
        		returnMap.put("feedback", getFeedback());
				}
			} catch (AxisFault e) {
				// R2Q2 does not recognise the GUID
				if(e.getFaultReason().contains("No processor for GUID")) {
					// Only this fault reason is flagged for a retry with a new session. Other
					// faults leave the map empty, so the item gets no score.
					returnMap.put("axisFault", "noGuid");
				} 
				
			} catch (RemoteException e) {
				logger.fatal("NextStage communication to R2Q2 failed");
			} catch (NullPointerException e) {
				// Also reached when responseVars is null.
				logger.fatal("NextStage FAILURE, check R2Q2 URL, probably missing/malformed");
			}
		} 
		return returnMap;
	}
	
	/**
	 * Helper Method
	 * Reads the first SOAP attachment returned by R2Q2 as a UTF-8 String
	 * @return a String
	 */
	private String getHtmlAttachment() {
    
	    String document = "";
	    byte[] file = null;
	    
	    // Get a list of attachments from the SOAP service
	    Object[] attachments = getSoapStub().getAttachments();

	    // Get the attachment
	    AttachmentPart ap = (AttachmentPart)attachments[0];
	    try {
		  file = StreamCopier.copyToByteArray(ap.getDataHandler().getInputStream());
		    
	    } catch (SOAPException e) {
		  logger.error("Error retriving HTML " + e.getMessage());
	    } catch (IOException e) {
		  logger.error("I/O error " + e.getMessage());
	    }

	    // Convert the byte array into a UTF-8 String
	    try {
		  // The attachment is always decoded as UTF-8, whatever its declared type.
		  document = new String (file, "UTF-8");
	    } catch (UnsupportedEncodingException e) {
		  logger.fatal("Unsupported encoding, must be UTF-8");
	    }
	    
	    return document;
	}
	
	/**
	 * Method for extracting question feedback
	 * 
	 * @return
	 */
	private String getFeedback() {
		String outcome = "";
		try {
            // Get the feedback div from R2Q2
            String feedbackHtml = getHtmlAttachment();
            org.jsoup.nodes.Document doc = Jsoup.parse(feedbackHtml,  "UTF-8");
            // No such div gives null here, and the catch returns "".
            org.jsoup.nodes.Element feedbackDiv = doc.select("div.r2q2ModalFeedback").first();
            // The first child's text is emptied so that it is left out of the feedback.
            // Whitelist.none() then strips every tag, leaving plain text.
            feedbackDiv.child(0).text("");
           
            // Clean the feedback html
            outcome = Jsoup.clean(feedbackDiv.html(), Whitelist.none());
		} catch (Exception e) {
			// No feedback div means no outcome
			outcome = "";
		}
		return outcome;
	}
		
	
	/**
	 * Method extracts the XML String from the Zip file
	 * 
	 * @param zipIn
	 * @param fileTitle
	 * @return String the XML String
	 */
	public String getXmlFromZip(byte[] zipIn, String fileTitle) {
		
		// Variables
		String xmlString = "";
		File tmp = null;
		
		try {
			// Create a temporary zip file to read the entries from
		    tmp = File.createTempFile("test", "zip");	    
		    // ZipFile reads from a file, so the bytes are written to a temporary one first.
		    try (FileOutputStream out = new FileOutputStream(tmp)) {
		    	out.write(zipIn);
		    }
		    
			try (ZipFile zip = new ZipFile(tmp)) {
				if(fileTitle == null) {
					// Enumerate through the entries in the Zip file and 
				    // find the main assessment XML file
					for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
						ZipEntry entry = e.nextElement();
						// With no file name given, this picks the first entry, in ZIP order, whose
						// name starts with "test" and ends in ".xml", ignoring case, e.g.
						// "Test_1.XML". Entry names include their folder path, so files inside
						// folders never match.
						if(entry.getName().toLowerCase().startsWith("test") && entry.getName().toLowerCase().endsWith(".xml")) {
							xmlString = readInputStream(zip.getInputStream(entry));
							break;
						}	
					}
				} else {
					// getEntry gives null for a name not in the package, and the resulting
					// NullPointerException is caught below, so a missing file yields "".
					xmlString = readInputStream(zip.getInputStream(zip.getEntry(fileTitle)));
				}
			}
		} catch (ZipException e) {
			// Zip file problem
			logger.fatal("Problem with temporary Zip file. " + e.getMessage());
		} catch (IOException e) {
			logger.error("I/O error " + e.getMessage());
		} catch (NullPointerException e) {
			// No package, or no such entry in it
			logger.error("No package or entry to read");
		} finally {
			// Delete the temp file
			if (tmp != null) {
				// The temporary file is deleted on every path, including failures.
				tmp.delete();
			}
		}
		// Return the XML
		return xmlString;
	}
	
	private String readInputStream(InputStream in) throws IOException {
		
		String str = "";
		// Create InputReader form the Input Stream
		InputStreamReader isr = new InputStreamReader(in);
		// Create a Buffered reader for extracting the file contents
		BufferedReader bufr = new BufferedReader(isr);
		// Lines are joined without separators, so line breaks are dropped. Bytes are decoded with
		// the platform default charset.
		String xmlStringTmp = bufr.readLine();
		
		// Convert the File contents into an XML String
		while (xmlStringTmp != null) {
		  str += xmlStringTmp;
		  xmlStringTmp = bufr.readLine();
		}
		
		return str;
	}
	
	/**
	 * Collects the response identifiers of an item XML; identifiers of
	 * ordered or multiple directedPair responses get a "[]" suffix
	 */
	private ArrayList<String> getResponseIdentifiers (
	   String xmlString
	)	{

		// Variables 
		ArrayList<String> respIdents = new ArrayList<String>();
		Document doc = null;
		
		try {
			doc = new DocumentBuilderHelper().createDocument(xmlString);
						
			doc.getDocumentElement().normalize();
			//Get response Declarations
			NodeList respDeclNode = doc.getElementsByTagName("responseDeclaration");
			for(int i=0; i< respDeclNode.getLength(); i++)
			{
				Element respDecl = (Element)respDeclNode.item(i);
				String respId = respDecl.getAttribute("identifier");
				String cardinality = respDecl.getAttribute("cardinality");
				String baseType = respDecl.getAttribute("baseType");
				// Ordered responses, and multiple responses of baseType directedPair, become e.g.
				// "RESPONSE[]". XMLEngine strips the suffix again when reading answers back.
				if( cardinality.equalsIgnoreCase("ordered") || ( cardinality.equalsIgnoreCase("multiple") && baseType.equalsIgnoreCase("directedPair") )) {
					respId += "[]";
				}
				respIdents.add(respId);
			}
		} catch(Exception e) {
				// Identifiers collected before a parse error are kept.
				logger.fatal("Error parsing responseIdentifiers " + e.getMessage());
		}
		
		return respIdents;
	}
	
	/**
	 * Downloads the ZIP file from a Base64 encoded URL
	 * 
	 * @param zipUrl
	 * @return
	 */
	public byte[] getZipViaUrl(String zipUrl) {
		
		try {
			// Decode the Base64 URL String
			byte[] urlBytes = Base64.decodeBase64(zipUrl);
			// Get the URL as a String from the decoded string
			URL u = new URL(new String(urlBytes,0,urlBytes.length,"UTF-8"));
			
			// open the connection to the QTI .zip
			URLConnection uc = u.openConnection();
			uc.connect();
			
			// Create an input stream from the connection, closed on leaving
			try (InputStream in = uc.getInputStream()) {

				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				int BUF_SIZE = 256;
				byte[] buffer = new byte[BUF_SIZE];		 
				int bytesRead = -1;
				// read returns -1 at end of stream; the data is copied in 256-byte chunks.
				while( (bytesRead = in.read(buffer)) > -1 ) {
					outStream.write(buffer, 0, bytesRead);
				}
				
				return outStream.toByteArray();
			}
			
		} catch (MalformedURLException e1) {
			// Error malformed URL
			logger.fatal("ZIP file URL malformed");
		} catch (IOException e) {
			logger.error("I/O error " + e.getMessage());
		}
		
		// Any failure returns null, and newSession then returns a null GUID.
		return null;
	}
}
