package org.alnora.simpleimpl.utils.spring.security.xmuserdetails;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;

import org.ontoware.aifbcommons.collection.ClosableIterator;
import org.ontoware.rdf2go.RDF2Go;
import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.Statement;
import org.ontoware.rdf2go.model.node.Resource;
import org.ontoware.rdf2go.model.node.Variable;
import org.ontoware.rdf2go.vocabulary.RDF;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.userdetails.User;
import org.springframework.security.userdetails.UsernameNotFoundException;
import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.utils.SemUtils;
import org.alnora.simpleimpl.utils.spring.security.XMUserDetailsManager;

/**
 * Moves users and groups between their RDF descriptions (InfrastructureOntologySupport USER_* and
 * GROUP_* terms) and the Spring Security user store. A user's URI is XMEDIA_INFRA_USERS_NS plus
 * its login, a group's URI XMEDIA_INFRA_GROUPS_NS plus its name, each quoted where a URI
 * fragment cannot hold it as it is.
 */
public class Helper {

    /**
     * Given to every new user: Spring Security refuses to load a user without any authority.
     */
    public static final String DEFAULT_USER_AUTHORITY = "ROLE_USER";

    /**
     * Creates an enabled user from the USER_LOGIN and USER_PASSWORD values of the description.
     *
     * @throws IllegalArgumentException if the login or the password is missing
     */
    public static URI newUser(XMUserDetailsManager userDetailsManager, XMRDFModel userDescription)
            throws IOException {
        Model model = SemUtils.getRdf2GoModel(userDescription);
        String login;
        String password;
        try {
            // The user is the subject of the first USER_LOGIN statement. Any other users in the
            // same description are ignored.
            Resource user = findSubject(model, InfrastructureOntologySupport.USER_LOGIN);
            login = getValue(model, user, InfrastructureOntologySupport.USER_LOGIN);
            // Both values come from that subject. A missing value gives null, which is checked
            // after the model is closed.
            password = getValue(model, user, InfrastructureOntologySupport.USER_PASSWORD);
        } finally {
            model.close();
        }
        if (login == null || password == null) {
            throw new IllegalArgumentException("a user description needs a login and a password");
        }
        // The user is created enabled, with DEFAULT_USER_AUTHORITY as its only authority and no
        // group memberships.
        userDetailsManager.createUser(new User(login, password, true,
                new GrantedAuthority[] { new GrantedAuthorityImpl(DEFAULT_USER_AUTHORITY) }));
        try {
            return InfrastructureOntologySupport.uriInNamespace(InfrastructureOntologySupport.XMEDIA_INFRA_USERS_NS, login);
        } catch (URISyntaxException e) {
            // Turns the checked URISyntaxException into the documented IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The user typed USER_CLASS with its USER_LOGIN (the password is never given out).
     *
     * @throws UsernameNotFoundException if no user has the URI's fragment as login
     */
    public static XMRDFModel getUserData(XMUserDetailsManager userDetailsManager, URI user,
            URI rdfSerializationLang) {
        // getFragment decodes, so a login quoted in the URI is looked up unquoted. A URI without a
        // fragment counts as an unknown user.
        String login = user.getFragment();
        if (login == null || !userDetailsManager.userExists(login)) {
            throw new UsernameNotFoundException("unknown user " + user);
        }
        Model model = RDF2Go.getModelFactory().createModel();
        model.open();
        try {
            // The subject is the given URI as it stands, not rebuilt from the login.
            org.ontoware.rdf2go.model.node.URI subject = model.createURI(user.toString());
            model.addStatement(subject, RDF.type, InfrastructureOntologySupport.USER_CLASS);
            model.addStatement(subject, InfrastructureOntologySupport.USER_LOGIN, login);
            // Serialized before the finally block closes the model.
            return SemUtils.getXMRDFModel(model, rdfSerializationLang);
        } finally {
            model.close();
        }
    }

    /**
     * Creates a group, with no authorities of its own, from the GROUP_NAME value of the
     * description.
     *
     * @throws RemoteException if the description cannot be read
     * @throws IllegalArgumentException if the name is missing
     */
    public static URI newGroup(XMUserDetailsManager userDetailsManager, XMRDFModel groupDescription)
            throws RemoteException {
        String name;
        try {
            // Here a read failure becomes RemoteException, whereas newUser passes the IOException
            // on.
            Model model = SemUtils.getRdf2GoModel(groupDescription);
            try {
                // As for users, the subject of the first GROUP_NAME statement is used.
                Resource group = findSubject(model, InfrastructureOntologySupport.GROUP_NAME);
                name = getValue(model, group, InfrastructureOntologySupport.GROUP_NAME);
            } finally {
                model.close();
            }
        } catch (IOException e) {
            throw new RemoteException("cannot read the group description", e);
        }
        if (name == null) {
            throw new IllegalArgumentException("a group description needs a group name");
        }
        // Created with an empty authority array, so the group grants nothing until authorities are
        // added.
        userDetailsManager.createGroup(name, new GrantedAuthority[0]);
        try {
            return InfrastructureOntologySupport.uriInNamespace(InfrastructureOntologySupport.XMEDIA_INFRA_GROUPS_NS, name);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Keeps the order and the length. A null array throws NullPointerException.
     */
    public static String[] grantedAuthorityArrayToStringArray(GrantedAuthority[] authorities) {
        String[] names = new String[authorities.length];
        for (int i = 0; i < authorities.length; i++) {
            names[i] = authorities[i].getAuthority();
        }
        return names;
    }

    /**
     * The subject of the first statement with the property, or null.
     */
    private static Resource findSubject(Model model, org.ontoware.rdf2go.model.node.URI property) {
        // Takes any subject with the property. Which one comes first depends on the model's
        // iteration order.
        ClosableIterator<? extends Statement> it = model.findStatements(Variable.ANY, property, Variable.ANY);
        try {
            return it.hasNext() ? it.next().getSubject() : null;
        } finally {
            // Closed in finally, so the iterator is closed even when next() throws.
            it.close();
        }
    }

    /**
     * The literal value of the subject's property, or null when the subject or the value is
     * missing.
     */
    private static String getValue(Model model, Resource subject, org.ontoware.rdf2go.model.node.URI property) {
        if (subject == null) {
            return null;
        }
        ClosableIterator<? extends Statement> it = model.findStatements(subject, property, Variable.ANY);
        try {
            // Only the first value is read. A value that is not a literal makes asLiteral throw.
            return it.hasNext() ? it.next().getObject().asLiteral().getValue() : null;
        } finally {
            it.close();
        }
    }
}
