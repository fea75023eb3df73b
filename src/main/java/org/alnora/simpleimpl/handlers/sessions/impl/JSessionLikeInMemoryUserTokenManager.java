/*
 * Issues random UUID tokens at login and keeps all state in two in-memory Hashtables: one maps
 * each token to an XMUserSession, the other maps each login name to the time of its last activity.
 * isValid only checks that a token is in the first table. isUserSessionValid applies the time
 * limit per login name and, once it has passed, drops every token of that name. Neither check
 * succeeds for a user until getToken has run for that login name.
 */
package org.alnora.simpleimpl.handlers.sessions.impl;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.id.uuid.UUID;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasypt.encryption.StringEncryptor;
import org.alnora.kernel.dto.XMUser;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.dto.XMUserSession;
import org.alnora.simpleimpl.handlers.sessions.UserTokenManager;

/**
* like the {@link SimpleUserTokenManager} but uses random tokens kept in a java.util.Hashtable
* to store the session information, and invalidates all of a user's sessions
* once his/her session has expired. The session expiration time is set
* by the sessionSpan parameter (-1 means no expiration).
*/
public class JSessionLikeInMemoryUserTokenManager implements UserTokenManager {
    private static final Log LOG = LogFactory.getLog(JSessionLikeInMemoryUserTokenManager.class);
    /**
     * Idle window per login name, in milliseconds; the default is 1000*60*30 = 1,800,000 ms, and
     * -1 turns expiry off.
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
    /**
     * Token to session record; one login name can own several tokens, one per getToken call.
     */
    Hashtable<String, XMUserSession> usersTokenSessions = new Hashtable<String, XMUserSession>();
    /**
     * Login name to last activity time in ms, shared by all tokens of that name.
     */
    Hashtable<String, Long> usersSessionsTimestamp = new Hashtable<String, Long>();

	/**
	 * Each call adds a new token and leaves earlier ones in place, and it resets the idle clock
	 * for the whole login name.
	 */
	public XMUser getToken(String loginName, String credentials) {
		String token = UUID.randomUUID().toString();
		URI userUri = null;
		try {
			userUri = InfrastructureOntologySupport.uriInNamespace(InfrastructureOntologySupport.XMEDIA_INFRA_USERS_NS, loginName);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		long now = System.currentTimeMillis();
		Long prevTS = usersSessionsTimestamp.put(loginName, new Long(now));
		LOG.debug("refreshed ts for user "+loginName+"; was "+prevTS+", now is "+now);
		XMUserSession userSession = new XMUserSession();
		userSession.setId(token);
		userSession.setName(loginName);
		userSession.setToken(token);
		userSession.setUri(userUri.toString());
		
		userSession.setCreationTS(now);
		userSession.setCheckTS(now);
		usersTokenSessions.put(token, userSession);
		XMUser xmUser = new XMUser(loginName, userUri, token);
		return xmUser;
	}
	
	
	/**
	 * Sliding window: with the default span, a last stamp of 1,000,000 and now at 2,700,000 gives
	 * 1,700,000 < 1,800,000, so the user passes and the stamp moves to 2,700,000; at now 2,800,000
	 * the gap equals the span and counts as expired. Only the login name is checked, never the
	 * token.
	 */
	public boolean isUserSessionValid(XMUser user) {
	    if (user==null)
	        return false;
	    String loginName = user.getName();
	    
	    
	    Long currentUserTS = usersSessionsTimestamp.get(loginName);
	    if (currentUserTS==null) {
	        return false;
	    } else {
	        long now = System.currentTimeMillis();
	        if (getSessionSpan() == -1l ||  now-currentUserTS < getSessionSpan()) {
	            /* if this is true, the user session is NOT expired
	            */
	            usersSessionsTimestamp.put(loginName, now);
                return true;
	        } else {
	            // Tokens are collected first and removed after the loop, because removing entries
	            // from the table while its values view is being walked would break the iteration.
	            Vector<String> tokenToBeInvalidated = new Vector<String>();
	            // the table's own lock keeps logins and logouts out while it is walked
	            synchronized (usersTokenSessions) {
	                for (XMUserSession uSession: usersTokenSessions.values()) {
	                    if (uSession.getName().equals(loginName)) {
	                        tokenToBeInvalidated.add(uSession.getToken());
	                    }
	                }
	            }
	            for (String token: tokenToBeInvalidated) {
	                usersTokenSessions.remove(token);
	            }
	            // With the stamp gone, later calls return false until getToken runs again for this
	            // name.
	            usersSessionsTimestamp.remove(loginName);
	            LOG.debug("all the kernel sessions for user "+user.getName()+" are expired.");
	        }
	        return false;
	    }
	}

	/**
	 * Presence in the token table is the only test; no time limit applies here.
	 */
	public boolean isValid(XMUser user) {
		if (user==null) return false;
		String token = user.getToken();
		if (usersTokenSessions.get(token)==null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Only this one token is dropped; the login name's stamp and its other tokens stay.
	 */
	public void invalidateToken(XMUser user) {
		String tokenToInvalidate = user.getToken();
		LOG.debug("removing token for user "+user.getName());
		usersTokenSessions.remove(tokenToInvalidate );
	}

}
