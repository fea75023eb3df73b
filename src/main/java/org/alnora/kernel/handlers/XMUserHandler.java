package org.alnora.kernel.handlers;

import java.net.URI;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;

/**
 * API namespace: user
 */
public interface XMUserHandler extends Remote {

    /**
     * Performs the login process of the user in the
     * XMedia system.
     *
     * @param login name of the user
     * @param credential credential of the user
     * @return a user session
     * @throws RemoteException
     */
    XMUser login(String login, byte[] credential) throws RemoteException, UserHandlerException;

    //TODO @throws RemoteException
    /**
     * Perform the login of a new user into the system
     *
     * @param login
     * @param password
     * @return XMSession identifier
     */
    XMUser login(String login, String password) throws RemoteException, UserHandlerException;

    //TODO perform validity user validation
    /**
     * Validates a session associated to an user
     * @param user XMUser object
     * @return <code>true</code> if the user session is valid.
     * @throws RemoteException
     */
     boolean isValid(XMUser user) throws RemoteException;


    //SCIM SERVICES INTERFACE methods

    /**
     * Creates a new user identified by userURI and defined by the XMRDFModel metadata.
     * @param metadata user data configuration.
     *
     * @return uID URI identifying the created user.
     *
     * @throws RemoteException
     */
    URI newUser(XMRDFModel metadata, XMUser user) throws RemoteException, UserHandlerException, InvalidUserException;


    /**
     * Returns Metadata about the userURI
     *
     * @param userURI the user identifier
     * @return
     * @throws RemoteException
     */
    XMRDFModel getUserData(URI userURI, XMUser user) throws RemoteException, UserHandlerException, InvalidUserException;

    /**
     * Returns the metadata stored in the userURI in a specific template format.
     *
     * @param userURI the user identifier
     * @param templateURI  it is a URI identifying a template about wanted velocity Template Data formatting.
     * @return the metadata of the user
     * @throws RemoteException
     */
    XMRDFModel getUserData(URI userURI, XMUser user, URI templateURI) throws RemoteException, UserHandlerException, InvalidUserException;

    /**
     * Updates the metadata of a user.
     *
     * @param metadata new configuration data of the user identified by uri.
     *
     * @throws RemoteException
     */
    void updateUser(XMRDFModel metadata, XMUser user) throws RemoteException, UserHandlerException, InvalidUserException;

    /**
     * Invalidate the user identified with the uri.
     *
     * @param userURI Internal identifier of the user.
     * @throws RemoteException
     */
    void invalidateUser(URI userURI, XMUser user) throws RemoteException, UserHandlerException, InvalidUserException;

    /**
     * Permanently delete the user identified with the uri.
     *
     * @param userURI Internal identifier of the user.
     * @throws RemoteException
     */
    void deleteUser(URI userURI, XMUser user) throws RemoteException, UserHandlerException, InvalidUserException;

     /**
     * Performs a search to get users uri that match an specific condition.
     *
     * This method accepts the following special characters:
     *   * (asterisk) used as a wildcard in the query string, it will match any uri with one or more of the filters occurences
     *   + (plus sign) as a separator for multiple filter conditions, equivalent to a logical AND. The conditions may appear in any order.
     *
     * @param filter criteria used for the search.
     *
     * @return array of users that match the condition in the filter.
     */
    URI[] searchUsers(String filter, XMUser user) throws RemoteException, UserHandlerException, InvalidUserException;


    /**
     * Here the XMRDFModel argument is named user and the acting XMUser is named xmUser, the
     * reverse of the naming elsewhere in this interface. The acting XMUser still goes last, as in
     * every other method. userURI identifies the user being traced.
     */
    void traceUser(URI userURI, XMRDFModel user, XMUser xmUser) throws RemoteException, UserHandlerException, InvalidUserException;



    /**
     * Creates a new group identified by groupURI and defined by the XMRDFModel metadata.
     * @param metadata group data configuration.
     *
     * @return the id of the new created group.
     *
     * @throws RemoteException
     */
    URI newGroup(XMRDFModel metadata, XMUser user) throws RemoteException, UserHandlerException, InvalidUserException;


    /**
     * Returns the metadata about the group referenced by the URI
     *
     * @param groupURI the group identifier.
     * @return the group metadata stored in the group URI
     * @throws RemoteException
     */
    XMRDFModel getGroupData(URI groupURI, XMUser user) throws RemoteException, UserHandlerException, InvalidUserException;


    /**
     * Returns the metadata stored in the groupURI in a specific template format.
     *
     * @param groupURI the group identifier
     * @param templateURI  it is a URI identifying a template about wanted data formatting.
     * @return the metadata of the group
     * @throws RemoteException
     */
    XMRDFModel getGroupData(URI groupURI, XMUser user, URI templateURI) throws RemoteException, UserHandlerException, InvalidUserException;


    /**
     * Updates the metadata of a group.
     *
     * @param metadata new metadata for the group.
     *
     * @throws RemoteException
     */
    void updateGroup(XMRDFModel metadata, XMUser user) throws RemoteException, UserHandlerException, InvalidUserException;


    /**
     * Add a user to the group url.
     *
     * @param userURI Internal identifier of the user.
     * @param groupURI group URI which the user will be associated.
     * @throws RemoteException
     */
    void addUserToGroup(URI userURI, URI groupURI, XMUser user) throws RemoteException, UserHandlerException, InvalidUserException;

    /**
     * Remove a user from a group.
     *
     * @param userURI Internal identifier of the user.
     * @param groupURI group URI which the user will be disassociated.
     * @throws RemoteException
     */
    void removeUserFromGroup(URI userURI, URI groupURI, XMUser user) throws RemoteException, UserHandlerException, InvalidUserException;


    /**
     * Deletes a group.
     *
     * @param groupURI the group identifier.
     *
     * @throws RemoteException
     */
    void deleteGroup(URI groupURI, XMUser user) throws RemoteException, UserHandlerException, InvalidUserException;


    /**
     * Performs a search to get groups that match an specific condition.
     *
     * This method accepts the following special characters:
     *   * (asterisk) used as a wildcard in the query string, it will match any uri with one or more of the filters occurences
     *   + (plus sign) as a separator for multiple filter conditions, equivalent to a logical AND. The conditions may appear in any order.
     *
     * @param query criteria used as the search condition.
     * @return array of groups that match the condition in query.
     *
     * @throws RemoteException
     */
    URI[] searchGroups(String query, XMUser user) throws RemoteException, UserHandlerException, InvalidUserException;

    /**
     * Kills the xmedia session
     *
     * @param user xmedia user
     */
    void logout(XMUser user) throws RemoteException, UserHandlerException;


}
