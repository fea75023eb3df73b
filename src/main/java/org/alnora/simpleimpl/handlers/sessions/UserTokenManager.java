package org.alnora.simpleimpl.handlers.sessions;

import org.alnora.kernel.dto.XMUser;

/**
* The main objective of this component is to create and maintain user tokens.
* These tokens will be used to guarantee the authenticity of re-current calls to the 
* kernel (representing users who have already logged in once).
* otherwise, one should have to reconfirm their identity every time.
*
* A sub-responsibility of this component is to determine when a user session is valid or not.
*/
public interface UserTokenManager {
    /**
	 * Creates a user carrying a new token.
	 * @param loginName
	 * @param credentials
	 * @return the user with its token
	 */
	public XMUser getToken(String loginName, String credentials);
    /** 
     * verifies the integrity and validity of the token carried by the XMUser. 
     */
    public boolean isValid(XMUser user);
    
    /**
	 * this method should be invoked to get rid of a valid token so that it cannot be used again.
	 * @param user
	 */
	public void invalidateToken(XMUser user);
	

    /**
     * Check that the user session for this kernel has not expired.
     * 
     * the intention of this method is to be used on the beginning of 
     * every operation performed on the kernel.
     * 
     * 		1) a previous kernel session for this user is found, but it has expired:
     * 		in this case, all previous kernel sessions may be invalidated.
     * 		2) a previous kernel session for this user is found, and it is valid:
     * 		just treat this as a normal call.
     * @param user
     * @return true if this user session can perform operation on the kernel.
     */
    public boolean isUserSessionValid(XMUser user);
}
