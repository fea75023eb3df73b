package org.alnora.simpleimpl.dto;

/**
 * A document known to the kernel: the source holding it, its id in that source, the user who
 * added it, and metadata read from the source. The id is assigned when the bean is first saved.
 */
public class XMDoc {
	/**
	 * Neither constructor sets it, so it stays null until the bean is first saved.
	 */
	public String id;
	private String sourceid;
	private String extid;
	private String insertionUser;
	private String mime;
	private String name;
	private long size;
	private String md5;
	private String description;
	private String status;

	public XMDoc() {
	}

	/**
	 * The metadata read from the source stays unset: null for the strings and 0 for the size.
	 */
	public XMDoc(String sourceid, String extid, String insertionUser) {
		this.sourceid = sourceid;
		this.extid = extid;
		this.insertionUser = insertionUser;
	}

	public String getId() {
		return id;
	}

	public String getSourceid() {
		return sourceid;
	}

	public String getExtid() {
		return extid;
	}

	public String getInsertionUser() {
		return insertionUser;
	}

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getDescription() {
		return description;
	}

	public String getStatus() {
		return status;
	}
}
