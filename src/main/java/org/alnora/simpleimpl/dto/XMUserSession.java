package org.alnora.simpleimpl.dto;

/**
 * One kernel login: its token (also used as id), the user's login name and URI, when it was
 * created and when it was last checked.
 */
public class XMUserSession {
	/**
	 * Holds the same value as the token, but it is set separately, so callers must set both.
	 */
	private String id;
	private String name;
	private String token;
	private String uri;
	private long creationTS;
	private long checkTS;

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setCreationTS(long creationTS) {
		this.creationTS = creationTS;
	}

	public void setCheckTS(long checkTS) {
		this.checkTS = checkTS;
	}
}
