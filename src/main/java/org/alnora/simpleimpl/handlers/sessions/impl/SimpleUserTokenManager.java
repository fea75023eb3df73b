/*
 * Builds a token from the login name and the creation time in milliseconds, joined with "~", and
 * encrypts it with the configured StringEncryptor. isValid decrypts the token, checks that the
 * first part matches the user's name and that the last part is not older than sessionSpan, so
 * validity needs no stored state. The encryptor must be set before either method is called.
 */
package org.alnora.simpleimpl.handlers.sessions.impl;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasypt.encryption.StringEncryptor;
import org.alnora.kernel.dto.XMUser;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.handlers.sessions.UserTokenManager;

/**
* session token:  login name, timestamp
* encryption : uses the configured String encryptor.
*
*/
public class SimpleUserTokenManager implements UserTokenManager {
	private static final Log LOG = LogFactory.getLog(SimpleUserTokenManager.class);
    
	private static final String TOKENPARTSSEPARATOR = "~";
    /**
     * Lifetime of a token from its creation, in milliseconds; the default is 1,800,000 ms, and -1
     * turns expiry off.
     */
    private long sessionSpan = 1000l*60l*30l;
     
    private StringEncryptor encryptor; 
    public StringEncryptor getEncryptor() {
    	return encryptor;
    }
    public void setEncryptor(StringEncryptor encryptor ) {
    	this.encryptor = encryptor;
    }
    
    public void setSessionSpan(long sessionSpan) {
        this.sessionSpan = sessionSpan;
    }
    public long getSessionSpan() {
        return sessionSpan;
    }
    
    private String encryptToken(String token) {
    	return getEncryptor().encrypt(token);
    }
    
    private String decryptToken(String token) {
    	return getEncryptor().decrypt(token);
    }
    
    private String[] splitTokenParts(String tokenDecrypted) {
    	// String.split reads its argument as a regular expression; "~" has no special meaning
    	// there, so it splits on the plain character.
    	String[] tokenParts = tokenDecrypted.split(TOKENPARTSSEPARATOR);
		LOG.debug(tokenParts);
		return tokenParts;
    }
    
    /**
     * Joins the parts with the separator between them and none at the end, e.g. {"ann", "5000"}
     * gives "ann~5000".
     */
    private String makeToken(String[] tokenparts) {
    	StringBuffer sb = new StringBuffer();
    	for (int i = 0; i < tokenparts.length ; i++) {
    		sb.append(tokenparts[i]);
    		if (i < tokenparts.length-1) {
    			sb.append(TOKENPARTSSEPARATOR);
    		}
    	}
    	String token = sb.toString();
    	if (LOG.isDebugEnabled()) LOG.debug(" token made of " + tokenparts.length + " parts");
		return token;
    }

	public XMUser getToken(String loginName, String credentials) {
		// The timestamp goes last so that isValid can read it from the final part.
		String token = makeToken( new String[]{loginName, String.valueOf(System.currentTimeMillis())});
		URI userUri = null;
		try {
			userUri = InfrastructureOntologySupport.uriInNamespace(InfrastructureOntologySupport.XMEDIA_INFRA_USERS_NS, loginName);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		String tokenCrypted = encryptToken(token );
		XMUser xmUser = new XMUser(loginName, userUri, tokenCrypted );
		return xmUser;
	}

	/**
	 * The age is measured from creation and never refreshed: a token made at 1,000,000 with the
	 * default span passes while now is below 2,800,000 and fails from then on.
	 */
	public boolean isValid(XMUser user) {
        if (user==null) return false;
		XMUser userimpl =  user ;
		String token = userimpl.getToken();
		String tokenDecrypted = decryptToken( token);
		String[] tokenParts = splitTokenParts( tokenDecrypted);
		// The name inside the encrypted token must match the name the user carries, so a token
		// cannot be reused under another name.
		if (!tokenParts[0].equals( user.getName())) {
			return false;
		}
		// the timestamp is always the last part
		String timestamp = tokenParts[tokenParts.length - 1];
		long timestampLong = Long.parseLong(timestamp);
		long now = System.currentTimeMillis();
		if (getSessionSpan() == -1l || now-timestampLong < getSessionSpan()) {
			return true;
		} else {
			return false;
		}
	}

	public void invalidateToken(XMUser user) {
		
	}

	public boolean isUserSessionValid(XMUser user) {
		return false;
	}

}
