package org.alnora.simpleimpl.dto;

/**
 * Annotations stored for a document, found by the document's id.
 */
public class XMDocAnn {
	/**
	 * Id of the document the annotations belong to, and the key they are found by.
	 */
	private String docId;
}
