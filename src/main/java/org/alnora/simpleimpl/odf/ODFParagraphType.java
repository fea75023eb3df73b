/*
 * Tells whether an ODFTextParagraph is a plain paragraph or a heading.
 */
package org.alnora.simpleimpl.odf;

public enum ODFParagraphType {
	PARAGRAPH, HEADING;
}
