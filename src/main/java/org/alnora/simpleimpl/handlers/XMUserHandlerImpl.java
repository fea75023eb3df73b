/*
 * Implements the kernel's user handler on top of Spring Security and an RDF knowledge base. A
 * login is authenticated by the injected AuthenticationManager, turned into an XMUser token by
 * UserTokenManager, registered with SessionManager and then recorded as an RDF action in the
 * kernel ontology through traceUser. The user and group administration methods first pass the
 * caller to Helper.invalidUser. They then delegate to XMUserDetailsManager, address users and
 * groups by URI fragment and wrap failures in RemoteException. Every collaborator arrives through
 * a setter, so each must be set before the methods that use it are called.
 */
package org.alnora.simpleimpl.handlers;

import java.io.StringReader;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ontoware.rdf2go.RDF2Go;
import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.Syntax;
import org.ontoware.rdf2go.model.node.BlankNode;
import org.ontoware.rdf2go.model.node.impl.URIImpl;
import org.ontoware.rdf2go.vocabulary.RDF;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationManager;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.SessionHandlerException;
import org.alnora.kernel.handlers.UserHandlerException;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.oms.model.api.INamedIndividual;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.model.api.IPropertyMember;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.oms.persistence.ISession;
import org.alnora.oms.persistence.ISessionFactory;
import org.alnora.oms.persistence.dao.IPropertyMemberAxiomDao;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.handlers.sessions.SessionManager;
import org.alnora.simpleimpl.handlers.sessions.UserTokenManager;
import org.alnora.simpleimpl.utils.SemUtils;
import org.alnora.simpleimpl.utils.spring.security.XMUserDetailsManager;
import org.alnora.uris.XMURIFactory;

public class XMUserHandlerImpl implements XMUserHandler {

    private static final Log LOG = LogFactory.getLog(XMUserHandlerImpl.class);


    /**
     * RDF type given to traced actions. getLoginTraceModel tags the login blank node with it, and
     * traceUser passes it to SemUtils.changeModel together with the newly minted action URI.
     */
    public static final URIImpl USERACTIONURI = new URIImpl(
            "http://www.alnora.org/kernel#UserAction");

    /**
     * Returned by getName as the handler's identifier.
     */
    private static final String USER_HANDLER_NAME = "XMUserHandlerImpl";

    /**
     * Collaborators injected through setters and never created here. Only isValid checks one of
     * them for null; the other methods dereference them directly.
     */
    private XMUserDetailsManager userDetailsManager;
    private AuthenticationManager authenticationManager;
    private SessionManager sessionManager;
    private UserTokenManager userTokenManager;

    private XMURIFactory uriFactory;

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void setUserTokenManager(UserTokenManager userTokenManager) {
        this.userTokenManager = userTokenManager;
    }

    public UserTokenManager getUserTokenManager() {
        return userTokenManager;
    }

    public XMUserHandlerImpl() {
        LOG.info("InitializingXMUserHandlerImpl");
    }


    public void setUriFactory(XMURIFactory uriFactory) {
        this.uriFactory = uriFactory;
    }

    public void setUserDetailsManager(XMUserDetailsManager userDetailsManager) {
        this.userDetailsManager = userDetailsManager;
    }

    public XMUserDetailsManager getUserDetailsManager() {
        return userDetailsManager;
    }

    public String getName() {
        return USER_HANDLER_NAME;
    }

    /**
     * get the login trace model
     */
    private static XMRDFModel getLoginTraceModel() {

        // A fresh model is created on each call, so the trace statements of one login never share
        // a model with another's. It is opened before any statement is added.
        Model m = RDF2Go.getModelFactory().createModel();
        m.open();

        // The action is an anonymous blank node typed both as a generic UserAction and as a login
        // action; traceUser later hands the model to SemUtils.changeModel with a named URI.
        BlankNode bnode = m.createBlankNode();

        m.addStatement(bnode, RDF.type, USERACTIONURI);

        m.addStatement(bnode, RDF.type, m
                .createURI("http://www.alnora.org/kernel#loginAction"));
        return SemUtils.getXMRDFModel(m);
    }


    // TODO handle failed log in trials.
    // TODO basic check on xmuser credentials
    // TODO check on password strength
    public XMUser login(String loginName, byte[] credentials)
            throws RemoteException, UserHandlerException {
        // Decodes the byte credentials with the platform default charset and delegates to the
        // String overload, so both forms follow the same authentication path.
        return login(loginName, new String(credentials));
    }

    public XMUser login(String loginName, String credentials)
            throws RemoteException, UserHandlerException {
        // Null credentials are rejected before authentication; the message names the login but not
        // the credential.
        if (credentials == null) {
            throw new UserHandlerException("null credentials for user " + loginName);
        }
        UsernamePasswordAuthenticationToken authInput = new UsernamePasswordAuthenticationToken(
                loginName, credentials);

        // this is going to check that the user exists, as well as the user is enabled and has a valid credential.
        try {
            // Any failure from the authentication manager, whatever its type, becomes a
            // UserHandlerException with one generic message. Callers therefore cannot tell an
            // unknown user from a wrong password or a disabled account.
            Authentication authOutput = authenticationManager.authenticate(authInput);

            if (LOG.isDebugEnabled()) {
                LOG.debug(authOutput);
            }
        }
        catch (Exception e) {
            throw new UserHandlerException("invalid credentials for user " + loginName);
        }

        //... retrieve the token, and get the handler to store the session.
        XMUser xmuser = userTokenManager.getToken(loginName, credentials);
        // The token from UserTokenManager is registered as a new kernel session. If that fails,
        // the error is only logged, and the login still succeeds and returns the token.
        try {
            sessionManager.newSession(xmuser);
        } catch (SessionHandlerException e) {
            e.printStackTrace();
            LOG.error("Could not create a new kernel session for user "+ xmuser);
            LOG.error("reason is " + e.getMessage());
        }
        // Records the login in the kernel ontology. An exception here escapes as RemoteException
        // even though authentication and session creation have already happened.
        traceUser(xmuser.getUri(), getLoginTraceModel(), xmuser);

        return xmuser;

    }

    /**
     * Checks a user in two steps. If UserTokenManager reports the session as no longer valid, the
     * user's sessions are dropped from SessionManager, keyed by user name. A missing session
     * manager only produces a warning, and a failure to remove sessions is logged without changing
     * the result.
     */
    public boolean isValid(XMUser user) {
        boolean isUserSessionValid = userTokenManager.isUserSessionValid(user);
        if (!isUserSessionValid) {

            if (sessionManager == null) {
                LOG.warn("session manager not plugged in");
            }
            else {
                try {
                    sessionManager.removeSessions(user.getName(), user);
                } catch (SessionHandlerException e) {
                    LOG.error(e,e);   // todo add log message
                }
            }
        }
        // Asked after the cleanup above, whatever its outcome, so the returned value comes from
        // isValid alone and not from isUserSessionValid.
        boolean stillValid = userTokenManager.isValid(user);
        return stillValid;
    }

    /**
     * Disables rather than deletes the account named by the URI fragment; for example, a URI
     * ending in #alice disables login alice. The caller check sits inside the try, so an
     * InvalidUserException from it also reaches the caller as a RemoteException that carries only
     * the message.
     */
    public void invalidateUser(URI aUser, XMUser user) throws RemoteException {

        try {
            Helper.invalidUser(LOG, user, this);
            userDetailsManager.setEnabled(aUser.getFragment(), false);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    public void deleteUser(URI aUser, XMUser user) throws RemoteException,
            InvalidUserException {
        // Unlike in invalidateUser, the caller check runs outside the try, so its
        // InvalidUserException propagates as declared. Only failures of the delete itself are
        // turned into RemoteException.
        Helper.invalidUser(LOG, user, this);

        try {
            userDetailsManager.deleteUser(aUser.getFragment());
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Delegates parsing of the RDF description and account creation to the xmuserdetails Helper,
     * which returns the new user's URI. Any failure there keeps only its message in a
     * RemoteException, losing its type and stack trace.
     */
    public URI newUser(XMRDFModel theUserDescription, XMUser user)
            throws RemoteException, InvalidUserException {
        Helper.invalidUser(LOG, user, this);

        URI newUserURI;
        try {

            newUserURI = org.alnora.simpleimpl.utils.spring.security.xmuserdetails.Helper.newUser(
                    userDetailsManager, theUserDescription);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
        return newUserURI;
    }


    public XMRDFModel getUserData(URI aUser, XMUser user)
            throws RemoteException, InvalidUserException {
        // Defaults the serialization language to the infrastructure ontology's SER_RDF language.
        return getUserData(aUser, user, InfrastructureOntologySupport.SER_RDF.asJavaURI());
    }

    public XMRDFModel getUserData(URI aUser, XMUser user, URI rdfSerializationLang)
            throws RemoteException, InvalidUserException {
        Helper.invalidUser(LOG, user, this);
        try {
            return org.alnora.simpleimpl.utils.spring.security.xmuserdetails.Helper.getUserData(
                    userDetailsManager, aUser, rdfSerializationLang);
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    public void addUserToGroup(URI aUser, URI aGroup, XMUser user) throws RemoteException,
            InvalidUserException {
        Helper.invalidUser(LOG, user, this);

        try {
            // Both the user and the group are passed to XMUserDetailsManager as their URI
            // fragments, e.g. #alice and #editors become alice and editors.
            userDetailsManager.addUserToGroup(aUser.getFragment(), aGroup.getFragment());

        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
    }

    public void deleteGroup(URI aGroup, XMUser user) throws RemoteException,
            InvalidUserException {
        Helper.invalidUser(LOG, user, this);
        try {
            userDetailsManager.deleteGroup(aGroup.getFragment());
        }
        catch (Exception e) {
            // The exception is written to the log with its stack trace before only its message is
            // rethrown.
            LOG.error(e,e);
            throw new RemoteException(e.getMessage());
        }

    }

    public XMRDFModel getGroupData(URI aGroup, XMUser user) throws RemoteException {
        throw new RemoteException("not implemented");
    }


    public XMRDFModel getGroupData(URI aGroup, XMUser user, URI rdfSerializationLang)
            throws RemoteException {
        throw new RemoteException("not implemented");
    }

    public URI newGroup(XMRDFModel theGroupDescription, XMUser user)
            throws RemoteException, InvalidUserException {

        Helper.invalidUser(LOG, user, this);

        // There is no try block here, so exceptions from Helper.newGroup are not wrapped and reach
        // the caller as thrown.
        return org.alnora.simpleimpl.utils.spring.security.xmuserdetails.Helper.newGroup(
                userDetailsManager, theGroupDescription);
    }

    public void removeUserFromGroup(URI aUser, URI aGroup, XMUser user)
            throws RemoteException, InvalidUserException {
        Helper.invalidUser(LOG, user, this);

        try {
            userDetailsManager.removeUserFromGroup(aUser.getFragment(), aGroup.getFragment());
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    public boolean isUserInGroup(URI aUser, URI aGroup, XMUser user) throws RemoteException,
            InvalidUserException {
        Helper.invalidUser(LOG, user, this);
        try {
            // Returns the details manager's answer directly; lookup failures become
            // RemoteException rather than false.
            return userDetailsManager.isUserInGroup(aUser.getFragment(), aGroup.getFragment());
        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Authenticates afresh with the given credentials instead of using a session, then converts
     * the granted authorities to role names with the xmuserdetails Helper. It never throws: any
     * failure, including bad credentials, is logged and yields null, so callers must check for
     * null rather than for an empty array.
     */
    public String[] getUserRoles(String loginName, String credentials)
 {

        UsernamePasswordAuthenticationToken authInput = new UsernamePasswordAuthenticationToken(
                loginName, credentials);

        // this is going to check that the user exists, as well as the user is enabled and has a
        // valid credential.
        try {
            Authentication authOutput = authenticationManager.authenticate(authInput);

            if (LOG.isDebugEnabled()) {
                LOG.debug(authOutput);
            }
            return org.alnora.simpleimpl.utils.spring.security.xmuserdetails.Helper.grantedAuthorityArrayToStringArray(authOutput
                    .getAuthorities());
        } catch (Exception e) {
            LOG.error(e,e);
            return null;
        }
    }

    /**
     * Lists every group known to the details manager and maps each name into the infrastructure
     * groups namespace, in the order returned by findAllGroups. The caller check is inside the
     * try, so its failure also surfaces as RemoteException.
     */
    public URI[] searchGroups(String sparqlString, XMUser user) throws RemoteException {

        URI[] groupsUris = null;
        try {
            Helper.invalidUser(LOG, user, this);
            String[] groups = userDetailsManager.findAllGroups();
            groupsUris = new URI[groups.length];
            for (int i = 0; i < groups.length; i++) {
                groupsUris[i] = InfrastructureOntologySupport.uriInNamespace(InfrastructureOntologySupport.XMEDIA_INFRA_GROUPS_NS, groups[i]);
            }

        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
        return groupsUris;
    }

    /**
     * Accepts only two query forms. The empty string lists all users, and a string starting with
     * group: followed by a group URI lists that group's members. Anything else, including null,
     * raises RemoteException; because those throws sit inside the try, they are caught and
     * rewrapped with the same message.
     */
    public URI[] searchUsers(String sparqlQuery, XMUser user) throws RemoteException {


        URI[] usersUris = null;
        String[] users = new String[0] ;
        try {
            Helper.invalidUser(LOG, user, this);
            if(sparqlQuery ==null){
                throw new RemoteException("NULL sparql query");
            }
            if ("".equals(sparqlQuery)) {
                users = userDetailsManager.findAllUsers();
            }
            else if (sparqlQuery.startsWith("group:")) {
                // Strips the six-character group: prefix and surrounding spaces before parsing.
                // For example, "group: urn:x#admins" yields the URI urn:x#admins and the group
                // name admins. A malformed URI raises URISyntaxException, which is reported as
                // RemoteException.
                URI groupUri = new URI(sparqlQuery.substring(6).trim());
                users = userDetailsManager.findUsersInGroup(groupUri.getFragment());
            }
            else {
                throw new RemoteException("unknown search parameter: " + sparqlQuery);
            }
            // Each login name becomes a URI in the infrastructure users namespace, in the order
            // returned by the details manager.
            usersUris = new URI[users.length];
            for (int i = 0; i < users.length; i++) {
                usersUris[i] = InfrastructureOntologySupport.uriInNamespace(InfrastructureOntologySupport.XMEDIA_INFRA_USERS_NS,
                        users[i]);
            }

        }
        catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
        return usersUris;
    }

    public void updateGroup(XMRDFModel theGroupDescription, XMUser user) throws RemoteException {

        throw new RemoteException("not implemented");
    }

    public void updateUser(XMRDFModel theUserDescription, XMUser user) throws RemoteException {

        throw new RemoteException("not implemented");
    }



    /**
     * Knowledge-base handles used by logStatements, logAllStatements and traceUser. They start
     * null and must be set through their setters before those methods run.
     */
    private IKbConnection kbConnection = null;
    private IOntology kernelOntology = null;




    /**
     * Package-private, unlike the other fields; it opens the sessions that logStatements and
     * logAllStatements read from.
     */
    ISessionFactory sesameSessionFactory = null;

    /**
     * Debug aid that opens a session on the kernel ontology, creates the named individual for id
     * and logs each property statement found for it as source. Output goes to debug level only, so
     * with debug off the query still runs but nothing appears.
     */
    public void logStatements(String id) throws RemoteException {
        try {
            ISession theSession = sesameSessionFactory.openSession(kbConnection,kernelOntology);
            IPropertyMemberAxiomDao theDao = theSession.getDaoManager().getPropertyMemberDao();
            INamedIndividual thisNode = kernelOntology.createNamedIndividual(id);
            try {
                Set<IPropertyMember> someStatements = theDao.findBySourceIndividual(thisNode, true);
                LOG.debug("Number of statements with '"+id+"' as subject: "+someStatements.size()+" :");

                for(IPropertyMember aStatement:someStatements) {
                    LOG.debug(aStatement);
                }
            }
            finally {
                // Closed in finally so that a failing query does not leave the session open. An
                // exception from openSession itself happens before this block and needs no close.
                theSession.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Follows the same session pattern as logStatements, but logs every property member returned
     * by findAll instead of those of one individual.
     */
    public void logAllStatements() throws RemoteException {
        try {
            ISession theSession = sesameSessionFactory.openSession(kbConnection,kernelOntology);
            IPropertyMemberAxiomDao theDao = theSession.getDaoManager().getPropertyMemberDao();
            try {
                List<IPropertyMember> someStatements = theDao.findAll();
                LOG.debug("Logging all statements  :");
                for(IPropertyMember aStatement:someStatements) {
                    LOG.debug(aStatement);
                }
            }
            finally {
                theSession.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RemoteException(e.getMessage());
        }

    }

    /**
     * Turns an action description into a named, timestamped record in the kernel ontology. A new
     * URI is minted in the users namespace, and the RDF2Go form of actionContext is passed with
     * that URI and USERACTIONURI to SemUtils.changeModel. The result gets the acting user and the
     * current time, then is serialized to RDF/XML and imported.
     */
    public void traceUser(URI aUser, XMRDFModel actionContext, XMUser user) throws RemoteException {
        try {
            // add to the Kernel semantic repo

            // generate new uri
            String newId = uriFactory.getUriWithNamespace(InfrastructureOntologySupport.XMEDIA_INFRA_USERS_NS);
            // Used as the subject of the acting-user and timestamp statements added below, so both
            // attach to this freshly minted URI.
            URIImpl newIdUri = new URIImpl(newId);

            Model m2 =null;
            if(actionContext== null) {
                // Thrown inside the try, so it is caught below, a stack trace is printed, and it
                // is rethrown as a new RemoteException with the same message.
                throw new RemoteException("actionContext parametere must not be null ");
            }
            else {
                Model m1 =SemUtils.getRdf2GoModel(actionContext);

                m2 =SemUtils.changeModel(m1 , newIdUri, USERACTIONURI) ;

            }

            // add the acting user and a timestamp to the action
            m2.addStatement(newIdUri,new URIImpl("http://www.x-media-project.org/ontologies/kernel/users#actionActedBy"),new URIImpl( aUser.toString()));
            // The timestamp is a plain untyped literal holding the decimal digits of
            // System.currentTimeMillis(), that is, milliseconds since the epoch.
            m2.addStatement(newIdUri,m2.createURI("http://www.x-media-project.org/ontologies/kernel/users#actionTimestamp"),m2.createPlainLiteral(""+System.currentTimeMillis()));

            LOG.debug("Writing to the kernel semantic repo: ");
            // Serializes the whole model at debug level; the import below serializes it a second
            // time on its own.
            LOG.debug(m2.serialize(Syntax.RdfXml));
            // todo move to RDF2go interface...
            kernelOntology.importOntology("http://www.x-media-project/rdf/serialization/languages/rdf_xml", "http://www.x-media-project.com", new StringReader(m2.serialize(Syntax.RdfXml)));
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RemoteException(e.getMessage());
        }

    }

    public IKbConnection getKbConnection() {
        return kbConnection;
    }
    public void setKbConnection(IKbConnection kbConnection) {
        this.kbConnection = kbConnection;
    }
    public ISessionFactory getSesameSessionFactory() {
        return sesameSessionFactory;
    }
    public void setSesameSessionFactory(ISessionFactory sesameSessionFactory) {
        this.sesameSessionFactory = sesameSessionFactory;
    }

    public IOntology getKernelOntology() {
        return kernelOntology;
    }
    public void setKernelOntology(IOntology kernelOntology) {
        this.kernelOntology = kernelOntology;
    }


    /**
     * Only invalidates the token in UserTokenManager; SessionManager is not called here. isValid
     * removes a user's sessions when isUserSessionValid reports false.
     */
    public void logout(XMUser aUser) throws RemoteException, UserHandlerException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("invalidating xmuser: " + aUser);
        }

        userTokenManager.invalidateToken(aUser);

    }

    /**
     * Needed by login and getUserRoles, which both dereference it without a null check.
     */
    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }
    public AuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

}
