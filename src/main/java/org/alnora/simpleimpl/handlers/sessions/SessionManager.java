package org.alnora.simpleimpl.handlers.sessions;

import java.io.Serializable;

import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.SessionHandlerException;

/**
 * A class implementing this interface stores and retrieves session data for the users of the kernel user module.<br>
 * An example of session data for a user would be "list of ontologies currently in use by the user".<br> <br>
 * 
 * <b>Definitions and assumptions:</b><br>
 * 1) Each kernel session of a user is identified by a session id and is bound to the user's current token. <br>
 * 2) When a user is logged out, all session data should be removed.<br> 
 * 3) Session data can be implemented by any means; for example it could be in memory or externalized with any serialization format. <br>
 */
public interface SessionManager {
    
   /**
    * Sets one property in the current session for the given user.<br>
    * Old values for property names are overwritten.
    */
   public void setSessionProperty(String userId, String sessionId, String name, Serializable value, XMUser currentUser) throws SessionHandlerException;

   /**
    * Removes one property in the current session for the given user.
    */
   public void removeSessionProperty(String userId, String sessionId, String name, XMUser currentUser) throws SessionHandlerException;
   
   /**
    * Gets one property in the given session for the given user.
    */
   public Serializable getSessionProperty(String userId, String sessionId, String name, XMUser currentUser) throws SessionHandlerException;
    
   
   /**
    * Returns the session ids for which session data is available for the given user.<br> 
    */
   public String[] getSessionIds(String userId, XMUser currentUser) throws SessionHandlerException;
   
   
   /**
    * Returns the session id for which session data is available for the given user.<br> 
    */
   public String getSessionId(XMUser currentUser) throws SessionHandlerException;
   
   /**
    * get the property names for a given session for the specified user.
    */
   public String[] getSessionPropertyNames(String userId, String sessionId, XMUser currentUser) throws SessionHandlerException;
   
   /**
    * Creates and returns a new kernel session for the given user.<br> 
    * (userId is passed just for clarity, but could be retrieved from XMUser).<br>
    */
   public String newSession(String userId, XMUser user) throws SessionHandlerException;
   
   /**
    * Creates and returns a new kernel session for the given user 
    * as above ({@link SessionManager#newSession(String userId, XMUser user)}),
    * but also maps the user's token to the new session.
    */
   public String newSession(XMUser user) throws SessionHandlerException;
   
   /**
    * Removes the given kernel session.
    *
    */
   public void removeSession(String userId, String sessionId, XMUser currentUser) throws SessionHandlerException;
   
   /**
    * Removes all the session data of the given user.   <br>
    * 
    */
   public void removeSessions(String userId, XMUser currentUser) throws SessionHandlerException;

   /**
    * Persists the current session data.   <br>
    * 
    * (userId is passed just for clarity, but could be retrieved from XMUser)
    */
   public void saveSessions(String userId, XMUser currentUser) throws SessionHandlerException;

   /**
    * Loads the current session data.   <br>
    * 
    * (userId is passed just for clarity, but could be retrieved from XMUser)
    */
   public void loadSessions(String userId, XMUser currentUser) throws SessionHandlerException;

   /**
    * removes previously persisted sessions for a given user
    *
    */
   public void removedPersistedSessions(String userId, XMUser currentUser) throws SessionHandlerException;
   /**
    * dumps current sessions as an info log.
    */
   public void dumpSessions();
}
