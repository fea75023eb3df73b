package org.alnora.simpleimpl.dto;

/**
 * A corpus: its RDF metadata and the metadata's serialization language, the creating user and
 * the creation time. The id is assigned when the bean is first saved.
 */
public class XMCorpusBean {
	/**
	 * Neither constructor sets it, so it stays null until the bean is first saved.
	 */
	private String id;
	private String metadata;
	private String metadataLanguage;
	private String userId;
	private long ctimestamp;

	/**
	 * Leaves every field null and the creation time 0.
	 */
	public XMCorpusBean() {
	}

	/**
	 * The id is left null here as well.
	 */
	public XMCorpusBean(String metadata, String metadataLanguage, String userId, long ctimestamp) {
		this.metadata = metadata;
		this.metadataLanguage = metadataLanguage;
		this.userId = userId;
		this.ctimestamp = ctimestamp;
	}

	public String getId() {
		return id;
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	public String getMetadataLanguage() {
		return metadataLanguage;
	}

	public void setMetadataLanguage(String metadataLanguage) {
		this.metadataLanguage = metadataLanguage;
	}
}
