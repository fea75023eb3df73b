/*
 * Holds one link between a corpus and a document, with an annotation text, its language, the user
 * and a long timestamp, as a plain bean whose getters and setters let Hibernate and the DAO read
 * and fill it.
 */
package org.alnora.simpleimpl.dto;

public class XMCorpusDocBean {
	/**
	 * Left null by both constructors; only setId assigns it.
	 */
	String id = null;
	String corpusId = null;
	String docId = null;
	String annotation = null;
	String annotationLanguage = null;
	String userId = null;
	/**
	 * Starts at 0; the constructor and setter store the caller's value unchanged.
	 */
	long ctimestamp = 0;

	public XMCorpusDocBean()
	{
		
	}

	public XMCorpusDocBean(String _corpusId, String _docId,String _annot,String _annotLang,String _userId,long _ts)
	{
		this.corpusId = _corpusId;
		this.docId = _docId;
		this.annotation = _annot;
		this.annotationLanguage = _annotLang;
		this.userId= _userId;
		this.ctimestamp= _ts;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public String getAnnotationLanguage() {
		return annotationLanguage;
	}

	public void setAnnotationLanguage(String annotationLanguage) {
		this.annotationLanguage = annotationLanguage;		
	}

	public String getCorpusId() {
		return corpusId;
	}

	public void setCorpusId(String corpusId) {
		this.corpusId = corpusId;
	}

	public long getCtimestamp() {
		return ctimestamp;
	}

	public void setCtimestamp(long ctimestamp) {
		this.ctimestamp = ctimestamp;
	}

	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userid) {
		this.userId = userid;
	}
	public String toString()
	{
		// Prints id, corpus, doc, user and timestamp in brackets, then the language in parentheses
		// and the annotation appended with no separator, e.g. [null, c1, d1, u1, 0 ] (en)text;
		// null fields print as null.
		return "["+this.getId()+", "+this.getCorpusId()+", "+this.getDocId()+", "+this.getUserId()+", "+String.valueOf(getCtimestamp())+" ] ("+this.getAnnotationLanguage()+")"+this.getAnnotation();
	}

}
