package org.alnora.kernel.handlers;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.alnora.kernel.dto.XMUser;

/**
 * Remote access to session state. Under RMI, property values are passed by serialization, which is
 * why they must be Serializable. Calls without a session id act on the session tied to the given
 * XMUser. The BySessionId variants name a session explicitly by a string id, as returned by
 * getSessionIds or getSessionId. Every method declares SessionHandlerException and
 * InvalidUserException besides RemoteException.
 */
public interface XMSessionHandler extends Remote {

    //TODO review the user method parameter

    /**
     * Sets a session property.
     * @param name
     * @param value
     * @throws RemoteException
     * @throws SessionHandlerException If something went wrong.
     */
    void setSessionProperty(String name, Serializable value, XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException;

    //TODO review the need of the method
    void removeSessionProperty(String name, XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException;
	
	/**
	 * Removes a session by id.
	 * @param sid
	 * @throws RemoteException
	 * @throws SessionHandlerException If something went wrong.
	 */
    void removeSession(String sid, XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException;

    //TODO review the need of the method
    void saveSessions(XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException;

    //TODO review the need of the method
    void loadSessions(XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException;

    //TODO review the need of the method
    void removePersistedSessions(XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException;

    //TODO review the need of the method
    void removeSessions(XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException;

    /**
	 * Accesses a session property.
	 * @param name
	 * @return session property
	 * @throws RemoteException
	 * @throws SessionHandlerException If something went wrong.
	 */
    Serializable getSessionProperty(String name, XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException;

    //TODO document the method
    String[] getSessionIds(XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException;

	/**
	 * Accesses a session sessionId.
	 * @return session ID
	 * @throws RemoteException
	 * @throws SessionHandlerException If something went wrong.
	 */
    String getSessionId(XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException;

    /**
	 * Returns an array of the session property names.
	 * @return An array of the session property names.
	 * @throws RemoteException
	 * @throws SessionHandlerException If something went wrong.
	 */
    String[] getSessionPropertyNames(XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException;

    //TODO document the method
    String[] getSessionPropertyNamesBySessionId(String sessionId, XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException;

	/**
	 * Returns a session property.
	 * @param sessionId
	 * @param name
	 * @return
	 * @throws RemoteException
	 * @throws SessionHandlerException If something went wrong.
	 */
    Serializable getSessionPropertyBySessionId(String sessionId, String name, XMUser user) throws RemoteException, SessionHandlerException, InvalidUserException;


}
