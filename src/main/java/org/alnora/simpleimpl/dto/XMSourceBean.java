/*
 * Records one source by its uri, with its type, model text, creating user and creation date, as a
 * bean that the source DAO loads by uri and saves through Hibernate.
 */
package org.alnora.simpleimpl.dto;

public class XMSourceBean {

	String uri=null;
	String sourceType=null;
	String sourceModel=null;
	String creationUser = null;
	/**
	 * Stays 0 unless given to the full constructor or setCreationDate; unlike XMIndexBean, nothing
	 * stamps the current time.
	 */
	long creationDate=0;
	
	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getSourceModel() {
		return sourceModel;
	}

	public void setSourceModel(String sourceModel) {
		this.sourceModel = sourceModel;
	}

	public String getCreationUser() {
		return creationUser;
	}

	public void setCreationUser(String creationUser) {
		this.creationUser = creationUser;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	
	public XMSourceBean()
	{
		super();
	}

	public XMSourceBean(String _uri, String _sType,String _sModel,String _sUser,long _sDate)
	{
		super();
		this.uri = _uri;
		this.sourceType= _sType;
		this.sourceModel = _sModel;
		this.creationUser= _sUser;
		this.creationDate=_sDate;
	}

	public String toString()
	{
		// Null fields print as null; creationDate prints as its raw long value.
		return "XMSource: uri="+this.uri+", type="+this.sourceType+", model="+this.sourceModel+", creationUser="+this.creationUser+", creationDate="+this.creationDate;
	}
}
