package org.daldenix.qti;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * 
 * POJO class for QTI items
 */
public class Item {
	
	// Class variables
	private String itemHtml;
	private String itemGuid;
	private String itemId;
	private ArrayList<String> respIds;
	/**
	 * Null until setResponseVars is called; items built from rendered HTML never set it.
	 */
	private HashMap<String, Vector<String>> responseVars;
	
	/**
	 * Constructor class for Qti Items
	 * @param html
	 * @param guid
	 * @param respIds
	 * @param qid
	 */
	public Item(String html, String guid, ArrayList<String> respIds, String qid) {
		this.itemGuid = guid;
		this.itemHtml = html;
		// The list is stored as passed, not copied, so later changes by the caller show up here.
		this.respIds = respIds;
		this.itemId = qid;
	}

	/* Getter and Setter methods */

	public String getHTML() {
		return itemHtml;
	}

	public String getGuid() {
		return itemGuid;
	}

	public String getId() {
		return itemId;
	}

	public ArrayList<String> getResponseIdentifiers() {
		return respIds;
	}
	
	public void setResponseVars(HashMap<String, Vector<String>> responseVars) {
		this.responseVars = responseVars;
	}
	
	public HashMap<String, Vector<String>> getResponseVars() {
		return this.responseVars;
	}
}
