/*
 * Authenticates username-password tokens for Spring Security by passing the name and password to
 * the kernel's userHandler.login and wrapping the returned XMUser into a new authenticated token.
 * userHandler must be set through setUserHandler before the first authenticate call.
 */
package org.alnora.simpleimpl.utils.spring.security.providers;

import java.rmi.RemoteException;

import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.AuthenticationServiceException;
import org.springframework.security.BadCredentialsException;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.providers.AuthenticationProvider;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.UserHandlerException;
import org.alnora.kernel.handlers.XMUserHandler;

/**
 * Authenticates a user name and password by logging in through the kernel's user handler. The
 * Authentication it returns carries the XMUser of that login, with its token, as its details,
 * where Helper.getXMUser finds it.
 */
public class XMUserAuthenticationProvider implements AuthenticationProvider {

    private XMUserHandler userHandler;

    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The cast expects the password as a String, as username-password tokens from a login form
        // carry it.
        String credentials = (String) authentication.getCredentials();
        XMUser user;
        try {
            user = userHandler.login(authentication.getName(), credentials);
        } catch (UserHandlerException e) {
            // A refusal by the user handler counts as a wrong name or password, whereas a
            // RemoteException is reported as the authentication service failing.
            throw new BadCredentialsException(e.getMessage(), e);
        } catch (RemoteException e) {
            throw new AuthenticationServiceException(e.getMessage(), e);
        }
        // The principal is the name the kernel returned, not the one typed. The constructor with
        // authorities marks the token authenticated, which Helper.getXMUser checks, even though
        // the authority array is empty.
        UsernamePasswordAuthenticationToken result = new UsernamePasswordAuthenticationToken(
                user.getName(), credentials, new GrantedAuthority[0]);
        result.setDetails(user);
        return result;
    }

    /**
     * Spring Security asks this before authenticate; subclasses of the token are accepted too.
     */
    public boolean supports(Class authentication) {
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }

    public void setUserHandler(XMUserHandler userHandler) {
        this.userHandler = userHandler;
    }
}
