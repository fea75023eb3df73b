package org.alnora.simpleimpl.utils.spring.security.providers;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.alnora.kernel.dto.XMUser;

/**
 * Finds the kernel user behind a request authenticated by Spring Security.
 */
public class Helper {

    /**
     * The XMUser the authentication provider put into the current Authentication as its details;
     * null when the request is not authenticated or carries no kernel user.
     * The security context is the one Spring Security bound to the request's thread.
     */
    public static XMUser getXMUser(HttpServletRequest request) {
        // The answer comes from the thread-bound security context, not from the request.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()) {
            return null;
        }
        // Details of any other type also give null.
        if (authentication.getDetails() instanceof XMUser) {
            return (XMUser) authentication.getDetails();
        }
        return null;
    }
}
