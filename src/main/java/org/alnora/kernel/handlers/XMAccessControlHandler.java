package org.alnora.kernel.handlers;

import java.net.URI;

import org.alnora.kernel.dto.XMPermission;
import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;

/**
 * Interface XMAccessControlHandler
 * Interface declaraing the basic behavior of our Web Service
 */
public interface XMAccessControlHandler {

	/**
	 * Used by the kernel after receiving a user request to get the permissions of a resource
	 * @param uri  http://[somedomain]/corpora/id
	 * @param resource the http://[somedomain]/document/id
	 * @return returns the list of permissions on a given resource
	 */
	public XMPermission[] getPermissions(URI uri, URI resource, XMUser user);
	
	/**
	 * Used by the webservice to check a specific permission
	 * @return boolean checkPermission true if the permission is allowed, false otherwise
	 */
	public boolean checkPermission(URI uri, URI resource, XMPermission xmPermission, XMUser user);

	/**
	 * Used by the kernel  after receiving a user request -- the u2ser sets the permissions on a resource -
	 * @param permissions the list of permissions that are being asked to be set
	 */
	public void setPermissions(URI uri, XMPermission[] permissions, URI resource, XMUser user);
	/**
	 * Accessor to get the list of permissions.
	 * The service should know all permissions
	 * @return XMPermisison[] listPermissions - the list of all permissions
	*/
	public XMPermission[] listPermissions();
	/**
	 * @return returns the metadata of a given resource
	 */
	public XMRDFModel getMetadata(URI uri);
}
