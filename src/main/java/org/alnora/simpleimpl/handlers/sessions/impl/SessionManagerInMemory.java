/*
 * Keeps kernel session data in nested Hashtables: user id to session id to a table of named
 * Serializable properties, plus two maps that bind a login token to its session id and back.
 * newSession(XMUser) creates an empty property table under a fresh UUID and binds the caller's
 * token to it. The property methods then find that table by user id and session id. saveSessions
 * writes each of a user's sessions to its own serialized file, named by the session id, in a
 * per-user folder under rootPath. loadSessions reads those files back and binds every one to the
 * calling user's token.
 */
package org.alnora.simpleimpl.handlers.sessions.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.id.uuid.UUID;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.SessionHandlerException;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.handlers.sessions.SessionManager;

/**
 * kernel user sessions data, kept in memory; can be saved to and loaded from files under rootPath.
 */
public class SessionManagerInMemory implements SessionManager {
    public static final Log LOG = LogFactory.getLog(SessionManagerInMemory.class);

    /**
     * Token to session id; getSessionId reads this to find the session of the calling user.
     */
    Hashtable<String,String> tokenSessionMap = new Hashtable<String, String>();
    /**
     * Reverse of tokenSessionMap, session id to token; it is also where generateSessionId checks
     * for clashes.
     */
    Hashtable<String, String> sessionTokenMap = new Hashtable<String, String>();

    // userSessions is keyed by user id,
    // each value of userSessions is a hashtable with ids for keys and kernel session properties Hashtables as values
    // each kernel session properties Hashtable has property names as keys, and Serializable property values as values
    Hashtable<String, Object> userSessions = new Hashtable<String, Object>();
    /**
     * Kept sorted by setFilterNames, because newSession(XMUser) looks names up with a binary
     * search.
     */
    String[] filterNames = null;
    /**
     * Base folder for saved sessions; each user gets a subfolder named by the user id.
     */
    String rootPath = null;

    /**
     * Only logs rootPath; no state is set up here or released in destroy.
     */
    public void init()
    {
        LOG.info("rootPath is " + rootPath);
    }

    public void destroy()
    {
        LOG.info("rootPath is " + rootPath);
    }

    public void setRootPath(String rootPath)
    {
        this.rootPath = rootPath;
    }

    /**
     * Returns null when the token has no session bound, which newSession(XMUser) relies on to tell
     * that a session is new.
     */
    public String getSessionId(XMUser user) throws SessionHandlerException {
        return tokenSessionMap.get(user.getToken());
    }

    /**
	 * @param filterNames the names of the users that get no sessions
	 */
	public void setFilterNames(String[] filterNames) {
		this.filterNames = filterNames;
		// Sorts the caller's array in place, since it is stored by reference, so that
		// Arrays.binarySearch in newSession gives correct results.
		Arrays.sort(this.filterNames);
		LOG.info("No sessions for users: ");
		for (int i = 0; i < filterNames.length; i++) {
			LOG.info(" " + filterNames[i]);
		}
	}
	/**
	 * @return the filterNames
	 */
	public String[] getFilterNames() {
		return filterNames;
	}

	/**
	 * An unknown user throws, while a known user whose sessions were all removed gets an empty
	 * array; removeSession never drops the per-user table.
	 */
	public String[] getSessionIds(String user, XMUser currentUser) throws SessionHandlerException {
	    Hashtable<String,Object> kernelSessions = (Hashtable<String,Object>)userSessions.get(user);
        if (kernelSessions == null) {
		    throw new SessionHandlerException("no kernel sessions for user " + user);
	    }
        if (kernelSessions.keySet().size()==0) {
			return new String[]{};
		} else {
			return kernelSessions.keySet().toArray(new String[kernelSessions.keySet().size()]);
		}
	}



	public Serializable getSessionProperty(String userId, String sessionId, String name, XMUser currentUser) throws SessionHandlerException {
        LOG.debug("getting property: userId= "+userId+", sessionId= "+sessionId);
        LOG.debug("name= "+name+", user= "+currentUser);
        if (sessionId==null) {
            throw new SessionHandlerException("no kernel sessions for user " + userId);
        }
        Hashtable<String,Serializable> kernelSession = retrieveKernelSession(userId, sessionId, currentUser);
        if (kernelSession == null) {
		    throw new SessionHandlerException("no kernel sessions for user " + userId);
	    }

	    Serializable propertyValue = null;
        // Hashtable holds no null values, so a missing name is the only way get could return null;
        // the key check turns that case into an exception.
        if (!kernelSession.containsKey(name)) {
            throw new SessionHandlerException("there is no property with name "+name);
        }
        propertyValue = kernelSession.get(name);
        
		return propertyValue;
	}

	/**
	 * currentUser is not used here; null comes back if either the user or the session is unknown,
	 * and callers turn that into their own exception.
	 */
	private Hashtable<String,Serializable> retrieveKernelSession(String userId, String sessionId, XMUser currentUser) 
	{
		Hashtable<String,Object> kernelSessions = (Hashtable<String,Object>)userSessions.get(userId);
        if (kernelSessions == null) {
		    return null;
	    }
        Hashtable<String,Serializable> kernelSession = (Hashtable<String,Serializable>)kernelSessions.get(sessionId);
        if (kernelSession == null) {
            return null;
        }
        return kernelSession;
	}

	public String[] getSessionPropertyNames(String userId, String sessionId, XMUser currentUser) throws SessionHandlerException {
		if (userId==null) {
	        throw new SessionHandlerException("null userId");		    
		}
        if (sessionId==null) {
            throw new SessionHandlerException("null sessionId");            
        }
        // Both ids must be non-null before the lookup, because Hashtable.get throws on a null key.
        Hashtable<String,Serializable> kernelSession = retrieveKernelSession(userId, sessionId, currentUser);
	    if (kernelSession == null) {
		    throw new SessionHandlerException("no kernel sessions for user " + userId);
	    }
		
	    if (kernelSession.keySet().size()==0) {
			return new String[]{};
		} else {
			return kernelSession.keySet().toArray(new String[kernelSession.keySet().size()]);
		}
	}

	/**
	 * An existing value under the same name is replaced; the session must already exist, since
	 * this never creates one.
	 */
	public void setSessionProperty(String userId, String sessionId, String name, Serializable value, XMUser user) throws SessionHandlerException {
        LOG.debug("setting property: userId= "+userId+", sessionId= "+sessionId);
        LOG.debug("name= "+name+", value= "+value.toString()+", user= "+user);
        if (userId==null) {
            throw new SessionHandlerException("null userId");            
        }
        if (sessionId==null) {
            throw new SessionHandlerException("null sessionId");            
        }
        Hashtable<String,Serializable> kernelSession = retrieveKernelSession(userId, sessionId, user);
        if (kernelSession == null) {
            throw new SessionHandlerException("no kernel sessions for user " + userId);
        }

        kernelSession.put(name, value);
	}

	/**
	 * Creates the user's table on first use and stores the given property table by reference, so
	 * later changes by the caller show in the session; a session id that is already present throws
	 * instead of being overwritten.
	 */
	public void appendKernelSession(String userId, XMUser user, String sessionId, Hashtable<String,Serializable> kernelSession ) throws SessionHandlerException {
	    LOG.debug("appending kernel session to user: "+user);
	    
	    Hashtable<String,Object> kernelSessions = (Hashtable<String,Object>)userSessions.get(userId);
        if (kernelSessions == null) {
            kernelSessions = new Hashtable<String,Object>();
            userSessions.put(userId, kernelSessions);
        }
        Hashtable<String,Object> existingSession = (Hashtable<String,Object>)(kernelSessions.get(sessionId));
        if (existingSession == null) {
            kernelSessions.put(sessionId, kernelSession);
        } else {
            throw new SessionHandlerException("can't create kernel sessions for user "+userId+" ; existing session exists.");
        }
	}

	/**
	 * Draws UUIDs until one is not a key of sessionTokenMap, so uniqueness is checked only against
	 * sessions that have a token bound.
	 */
	protected String generateSessionId() {
	    // generate a new unique id for the currently active kernel session
        String newKernelSessionId = null;
        boolean found = true;
        while (found) {
            newKernelSessionId = UUID.randomUUID().toString();
            if (!sessionTokenMap.containsKey(newKernelSessionId)) {
                found = false;
            }
        }
        return newKernelSessionId;

    }

	/**
	 * Adds the empty session under userId but binds no token; only the XMUser overload sets up the
	 * token maps.
	 */
	public String newSession(String userId, XMUser user) throws SessionHandlerException {
        LOG.debug("creating new session: userId= "+userId+", user= "+user);
        String newKernelSessionId = generateSessionId();
		appendKernelSession(userId, user, newKernelSessionId, new Hashtable<String, Serializable>());
		return newKernelSessionId;
	}

	/**
	 * Synchronized so that the check for an existing session and the two map writes happen as one
	 * step for each token. A filtered name returns null instead of an id.
	 */
	public synchronized String newSession(XMUser user) throws SessionHandlerException {
        // if the user is not eligible for a new session, return null
        if (Arrays.binarySearch(filterNames, user.getName()) >= 0) {
            return null;
        }
        // One session per token: a second call with the same token throws instead of replacing the
        // binding.
        if (getSessionId(user) != null)
        {
            throw new SessionHandlerException("session data for the current kernel session does already exist " + user);
        }
        String newId = newSession(user.getName(), user);
        tokenSessionMap.put(user.getToken(), newId);
        sessionTokenMap.put(newId, user.getToken());
        return newId;
	}

	/**
	 * Removing a name that is not present changes nothing; only an unknown user or session throws.
	 */
	public void removeSessionProperty(String userId, String sessionId, String name, XMUser currentUser) throws SessionHandlerException {
        Hashtable<String,Serializable> kernelSession = retrieveKernelSession(userId, sessionId, currentUser);
        if (kernelSession == null) {
            throw new SessionHandlerException("no kernel sessions for user " + userId);
        }
        kernelSession.remove(name);
    }



	/**
	 * Logs every user, session, bound token and each property's toString at info level;
	 * removeSession calls it before and after removing when debug logging is on.
	 */
	public void dumpSessions() {
		LOG.info("User sessions START-----------");
		for (Iterator iterator = userSessions.keySet().iterator(); iterator.hasNext();) {
			String userId = (String) iterator.next();
			LOG.info("User: "+ userId);
		    Hashtable<String,Object> kernelSessions = (Hashtable<String,Object>)userSessions.get(userId);
		    for (Iterator iterator2 = kernelSessions.keySet().iterator(); iterator2.hasNext();) {
				String sessionId = (String) iterator2.next();
				LOG.info("  - Session: "+ sessionId + "  - ses token: "+ sessionTokenMap.get(sessionId));
			    Hashtable<String,Serializable> kernelSession = (Hashtable<String,Serializable>)kernelSessions.get(sessionId);
				for (Iterator iterator3 = kernelSession.keySet().iterator(); iterator3.hasNext();) {
					String propName = (String) iterator3.next();
					LOG.info("     - " + propName + " = "+kernelSession.get(propName).toString());
				}
			}
				
		}
		LOG.info("User sessions END-----------");
	}
	
        
	/**
	 * Removes the property table and then both token bindings, so the token can get a new session
	 * through newSession(XMUser).
	 */
	public synchronized void removeSession(String userId, String sessionId, XMUser currentUser) throws SessionHandlerException {
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Removing session data for user " + userId + ", sessionId: " + sessionId);
            dumpSessions();
        }

        // An empty or null id is only logged and returns without any change or exception.
        if (Helper.isNullOrEmpty(sessionId)) {
            LOG.warn("sessionId is empty or null");
            return;
        } else {

			Hashtable<String,Serializable> kernelSession = retrieveKernelSession(userId, sessionId, currentUser);
		    if (kernelSession == null) {
			    throw new SessionHandlerException("no kernel sessions for user " + userId);
		    }
		    Hashtable<String,Object> kernelSessions = (Hashtable<String,Object>)userSessions.get(userId);
		    kernelSessions.remove(sessionId);

            // The token is read from sessionTokenMap before that entry is removed, because it is
            // the key for removing from tokenSessionMap.
            String token = sessionTokenMap.get(sessionId);
            tokenSessionMap.remove(token);
            sessionTokenMap.remove(sessionId);
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug("session data for user " + userId + ", sessionId: " + sessionId + ":  REMOVED");
            dumpSessions();
        }
    }

	public synchronized void removeSessions(String userId, XMUser currentUser)
			throws SessionHandlerException {

		// getSessionIds returns a fresh array, so removing sessions inside the loop does not
		// disturb it; an unknown user throws here before anything is removed.
		String[] userSessionsIds = getSessionIds(userId, currentUser);
		for (int i = 0; i < userSessionsIds.length; i++)
		{
			String sessionId = userSessionsIds[i];
			removeSession(userId, sessionId, currentUser);
		}
	}

	/**
	 * Returns rootPath/userId only if its canonical path lies strictly inside rootPath. With
	 * rootPath /data, userId ../etc resolves to /etc and throws, and an empty userId resolves to
	 * /data itself and also throws.
	 */
	private File resolveUserDataFolder(String userId) throws SessionHandlerException {
		File userDataFolder = new File(rootPath, userId);
		try {
			String basePath = new File(rootPath, ".").getCanonicalPath();
			// The trailing separator keeps a sibling folder such as /data2 from matching /data;
			// the endsWith branch covers a rootPath that is the file system root.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!userDataFolder.getCanonicalPath().startsWith(prefix)) {
				throw new SessionHandlerException("the user data folder is not located under rootPath for user " + userId);
			}
		} catch (IOException e) {
			throw new SessionHandlerException("could not resolve the user data folder for user " + userId + ", : " + e.getMessage());
		}
		return userDataFolder;
	}

	public synchronized void loadSessions(String userId, XMUser currentUser) throws SessionHandlerException {
		File userDataFolder = resolveUserDataFolder(userId);
		if (userDataFolder.exists()) {
			if (!userDataFolder.isDirectory()) {
				throw new SessionHandlerException("a file with the same name as the user data folder already exists: "+userDataFolder.getAbsolutePath());
			}
			File[] kernelSessionsFiles= userDataFolder.listFiles();
		    // Sessions in memory are cleared only when both the folder has files and the user
		    // already has a table; an empty folder leaves memory as it is.
		    if (kernelSessionsFiles.length != 0 && userSessions.get(userId) != null) {
		        // flush the sessions in memory, when the user has any
		        removeSessions(userId, currentUser);
		    }
		    // Each file name is taken as the session id, matching how saveSessions names the
		    // files; listFiles gives no fixed order.
		    for (int i = 0; i < kernelSessionsFiles.length; i++) {
		        File file = kernelSessionsFiles[i];
		        ObjectInputStream objstream;
		        try {
		            objstream = new ObjectInputStream(new FileInputStream(file));
		            Hashtable<String,Serializable> kernelSession = (Hashtable<String,Serializable>)objstream.readObject();
		            // A file whose name is already a session id for this user makes
		            // appendKernelSession throw, which stops the load with earlier files already
		            // added.
		            appendKernelSession(userId, currentUser, file.getName(), kernelSession);
		            
		            // every loaded session is bound to the current user's token
		            tokenSessionMap.put(currentUser.getToken(), file.getName());
		            // tokenSessionMap holds one session per token, so after the loop getSessionId
		            // returns the session of the last file read, while sessionTokenMap keeps an
		            // entry for every file.
		            sessionTokenMap.put(file.getName(), currentUser.getToken());
		            objstream.close(); 
		        } catch (FileNotFoundException e) {
		            LOG.error(e,e);
		            throw new SessionHandlerException("could not load session data for user "+userId+", : "+e.getMessage());
		        } catch (IOException e) {
		            LOG.error(e,e);
		            throw new SessionHandlerException("could not load session data for user "+userId+", : "+e.getMessage());
		        } catch (ClassNotFoundException e) {
		            LOG.error(e,e);
		            throw new SessionHandlerException("could not load session data for user "+userId+", : "+e.getMessage());
		        }
		    }
		} else {
		    LOG.info("No saved session data available for user "+userId);
		}
	}

	public synchronized void saveSessions(String userId, XMUser currentUser) throws SessionHandlerException {
	    try {
	        File userDataFolder = resolveUserDataFolder(userId);
			if (userDataFolder.exists()) {
	            if (!userDataFolder.isDirectory()) {
	                throw new SessionHandlerException("cannot create the user data folder: a file with the same name already exists: "+userDataFolder.getAbsolutePath());        
	            }
	            // Old files are deleted first so that sessions removed since the last save do not
	            // come back on load.
	            FileUtils.cleanDirectory(userDataFolder);
	        } else {
	            FileUtils.forceMkdir(userDataFolder);
	        }
		    // This runs after the folder has been cleaned, so a user with no table in memory
		    // throws here and leaves the folder empty.
		    String[] userSessionsIds = getSessionIds(userId, currentUser);
		    for (int i = 0; i < userSessionsIds.length; i++) {
		        String sessionId = userSessionsIds[i];
		        Hashtable<String,Serializable> kernelSession = retrieveKernelSession(userId, sessionId, currentUser);
			    // The whole property table is written as one object; any property value that
			    // cannot be serialized makes writeObject fail, and the IOException is reported as
			    // a SessionHandlerException.
			    ObjectOutputStream objstream = new ObjectOutputStream(new FileOutputStream(new File(userDataFolder,sessionId)));
		        objstream.writeObject(kernelSession);
			    objstream.close();
		    }
		} catch (IOException e) {
		    LOG.error(e,e);
		    throw new SessionHandlerException("could not save session data for user "+userId+", : "+e.getMessage());
		}
	}

	/**
	 * Deletes only the saved files; the folder itself and the sessions in memory stay.
	 */
	public synchronized void removedPersistedSessions(String userId, XMUser currentUser)
			throws SessionHandlerException {
		try {
			File userDataFolder = resolveUserDataFolder(userId);
			if (userDataFolder.exists()) {
	            if (!userDataFolder.isDirectory()) {
	                throw new SessionHandlerException("cannot create the user data folder: a file with the same name already exists: "+userDataFolder.getAbsolutePath());        
	            }
	            FileUtils.cleanDirectory(userDataFolder);
	        } else {
	            LOG.warn("not found any persisted sessions to remove for user "+ userId);
	        }
		} catch (IOException e) {
		    LOG.error(e,e);
		    throw new SessionHandlerException("could not save session data for user "+userId+", : "+e.getMessage());
		}
		
	}
}
