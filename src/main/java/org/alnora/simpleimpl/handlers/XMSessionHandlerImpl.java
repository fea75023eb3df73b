/*
 * Gives each user session storage by checking every call and passing it to a SessionManager. Each
 * public operation first hands the user to Helper.invalidUser together with the user handler, then
 * checks its string arguments, then calls the manager with the user's name and the user. Methods
 * without a session id work on the manager's current session for the user. Of these, only
 * setSessionProperty creates a session when none exists; the others throw SessionHandlerException.
 * sessionManager and userHandler must be set before any call.
 */
package org.alnora.simpleimpl.handlers;

import java.io.Serializable;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.SessionHandlerException;
import org.alnora.kernel.handlers.XMSessionHandler;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.handlers.sessions.SessionManager;

public class XMSessionHandlerImpl implements XMSessionHandler {

  public static final Log LOG = LogFactory.getLog(XMSessionHandlerImpl.class);
  SessionManager sessionManager = null;
  XMUserHandler userHandler = null;

  public XMSessionHandlerImpl() {
  }

  public void setSessionManager(SessionManager sessionManager) {
    this.sessionManager = sessionManager;
  }

  public SessionManager getSessionManager() {
    return sessionManager;
  }

  public XMUserHandler getUserHandler() {
    return userHandler;
  }

  public void setUserHandler(XMUserHandler userHandler) {
    this.userHandler = userHandler;
  }

  /**
   * Rejects null and "", but lets whitespace-only strings through. The message gets a suffix, for
   * example "property name" becomes "property name is null or empty".
   */
  public void checkEmptyString(String str,
          String message) throws SessionHandlerException {
    if (str == null || "".equals(str)) {
      throw new SessionHandlerException(message + " is null or empty");
    }
  }

  public String getSessionId(XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException {
    // The user is checked before any session lookup, so an invalid user never reaches the manager.
    Helper.invalidUser(LOG, user, userHandler);
    return sessionManager.getSessionId(user);
  }

  public String[] getSessionIds(XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException {
    Helper.invalidUser(LOG, user, userHandler);    
    // Sessions are looked up by user.getName(), the same key every manager call here uses.
    return sessionManager.getSessionIds(user.getName(), user);
  }

  public Serializable getSessionProperty(String name,
          XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException {
    Helper.invalidUser(LOG, user, userHandler);
    checkEmptyString(name, "property name");

    // The current session comes from getSessionId(user). Reading without one is an error, not a
    // reason to create a session.
    String sessionId = sessionManager.getSessionId(user);
    if (sessionId == null) {
      throw new SessionHandlerException("No session data available");
    } else {
      return sessionManager.getSessionProperty(user.getName(), sessionId, name, user);
    }
  }

  public String[] getSessionPropertyNames(XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException {
    Helper.invalidUser(LOG, user, userHandler);

    // As with the single property read, a missing current session throws rather than returning an
    // empty array.
    String sessionId = sessionManager.getSessionId(user);
    if (sessionId == null) {
      throw new SessionHandlerException("No session data available");
    } else {
      return sessionManager.getSessionPropertyNames(user.getName(), sessionId, user);
    }
  }

  public void removeSessionProperty(String name, XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException {
    Helper.invalidUser(LOG, user, userHandler);
    checkEmptyString(name, "property name");


    // Removing from a missing session throws, as the reads do.
    String sessionId = sessionManager.getSessionId(user);
    if (sessionId == null) {
      throw new SessionHandlerException("No session data available");
    } else {
      sessionManager.removeSessionProperty(user.getName(), sessionId, name, user);
    }
  }

  public void setSessionProperty(String name,
          Serializable value,
          XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException {
    Helper.invalidUser(LOG, user, userHandler);

    checkEmptyString(name, "property name");

    // This is the only place a session is created on demand, so the first set for a user without
    // one starts a session, and reads before that fail.
    String sessionId = sessionManager.getSessionId(user);
    if (sessionId == null) {
      sessionId = sessionManager.newSession(user);
    }
    sessionManager.setSessionProperty(user.getName(), sessionId, name, value, user);
  }

  /**
   * The BySessionId variants take the id directly and skip the current session lookup. Only null
   * or empty ids are rejected here; checking the id itself is left to the manager.
   */
  public Serializable getSessionPropertyBySessionId(
          String sessionId,
          String name,
          XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException {
    Helper.invalidUser(LOG, user, userHandler);
    checkEmptyString(name, "property name");
    checkEmptyString(sessionId, "property sessionId");
    return sessionManager.getSessionProperty(user.getName(), sessionId, name, user);
  }

  public String[] getSessionPropertyNamesBySessionId(String sessionId, XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException {
    Helper.invalidUser(LOG, user, userHandler);
    checkEmptyString(sessionId, "property sessionId");
    return sessionManager.getSessionPropertyNames(user.getName(), sessionId, user);
  }

  public void removeSession(String sessionId, XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException {
    Helper.invalidUser(LOG, user, userHandler);
    checkEmptyString(sessionId, "property sessionId");
    // Removes only the named session, found by the user's name and the given id.
    sessionManager.removeSession(user.getName(), sessionId, user);
  }

  public void loadSessions(XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException {
    Helper.invalidUser(LOG, user, userHandler);
    LOG.debug("loading kernel sessions for user " + user);
    sessionManager.loadSessions(user.getName(), user);
  }

  public void saveSessions(XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException {
    Helper.invalidUser(LOG, user, userHandler);
    LOG.debug("persisting kernel sessions for user " + user);
    sessionManager.saveSessions(user.getName(), user);
  }

  /**
   * Going by the log text, this clears the user's sessions from memory, while
   * removePersistedSessions below clears the stored copies.
   */
  public void removeSessions(XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException {
    Helper.invalidUser(LOG, user, userHandler);
    LOG.debug("removing from memory all the kernel sessions for the user " + user);
    sessionManager.removeSessions(user.getName(), user);
  }

  public void removePersistedSessions(XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException {
    Helper.invalidUser(LOG, user, userHandler);
    LOG.debug("removing from disk all the kernel sessions for the user " + user);
    // The manager method spelled removedPersistedSessions is the one called here, with the same
    // name and user arguments as the other bulk operations.
    sessionManager.removedPersistedSessions(user.getName(), user);

  }
}
