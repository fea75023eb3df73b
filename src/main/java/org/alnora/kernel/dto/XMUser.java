package org.alnora.kernel.dto;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class encapsulating temporary information about logged users to be used for authorization purposes.
 *
 */
public class XMUser implements Serializable {
	
	private static final long serialVersionUID = 2373381815667430869L;
	
	/**
	 * Used only to log a failure to parse the default user URI in the no-arg constructor.
	 */
	private static final Log LOG	= LogFactory.getLog (XMUser.class);
	/**
	 * A fixed, valid URI, so the constructor's catch block is expected never to run.
	 */
	private static final String XMEDIA_USER_NOBODY = "xmedia:/user/nobody";
	/**
	 * Start empty rather than null for the no-arg constructor; the other constructor replaces them
	 * with whatever is passed, including null.
	 */
	private String name = "";
	private URI uri;
	private String token = "";
	
	/**
	 * Constructor used to actually exist, when used by webservices.
	 */
	public XMUser() {
		try {
			// Without this, a user built for web services would have a null uri.
			uri = new URI(XMEDIA_USER_NOBODY);
		}catch (URISyntaxException e) {
			LOG.error(e);
		}
	}
	
	/**
	 * Initializes the object with a name and a token.
	 * @param userName - nullable username
	 * @param userURI - non nullable userURI
	 * @param token - nullable token.
	 */
	public XMUser (String userName, URI userURI, String token){
		this.name = userName;
		this.uri = userURI;
		this.token = token;		
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the uri
	 */
	public URI getUri() {
		return uri;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param token the token to set
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * @param uri the uri to set
	 */
	public void setUri(URI uri) {
		this.uri = uri;
	}
}
