package org.alnora.simpleimpl.dto;

/**
 * Annotations stored for a document, found by the document's id.
 */
public class XMDocAnn {
	private String docId;

	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}
}
