package org.daldenix.qti;

/**
 * Simple POJO for QTI tests stored in R2Q2
 *
 */
public class Test {
	
	private String title;
	private String resourceId;
	/**
	 * Tests with a blank attachmentId or resourceId are left out of the assessment list.
	 */
	private String attachmentId;
	private String description;

	/**
	 * Constructor
	 * 
	 * @param resourceId
	 * @param attachmentId
	 * @param title
	 * @param desc
	 */
	public Test(String resourceId, String attachmentId, String title, String desc) {
		// The constructor takes resourceId and attachmentId before title, unlike the field order.
		this.resourceId = resourceId;
		this.title = title;
		this.attachmentId = attachmentId;
		this.description = desc;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getResourceId() {	
		return resourceId;
	}
	
	public String getAttachmentId() {
		return attachmentId;
	}
	
	public String getDescription() {
		return description;
	}
}
