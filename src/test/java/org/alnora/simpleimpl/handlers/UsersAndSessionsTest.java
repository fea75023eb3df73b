/*
 * Exercises user, group, trace and session handling through beans of the kernel context. Accounts
 * come either from the Spring Security user details manager or from RDF models passed to the user
 * handler. Each test checks its results through the handlers' own search, validity and read
 * methods, with admin as the acting user.
 */
package org.alnora.simpleimpl.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.Arrays;

import org.alnora.KernelContext;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.UserHandlerException;
import org.alnora.kernel.handlers.XMSessionHandler;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.dto.XMRDFModelImpl;
import org.alnora.simpleimpl.utils.spring.security.XMUserDetailsManager;
import org.junit.Test;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.userdetails.User;

/** Users, groups and sessions through the beans of the kernel's context. */
public class UsersAndSessionsTest {

	/**
	 * Template for one description of urn:x; %s takes the property elements and is filled by
	 * String.format in rdf.
	 */
	private static final String RDF = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:i=\"http://www.alnora.org/infrastructure#\">"
			+ "<rdf:Description rdf:about=\"urn:x\">%s</rdf:Description></rdf:RDF>";

	/**
	 * Wraps property elements as an RDF/XML model. For example, a groupName element of "g" gives
	 * one description of urn:x with that group name.
	 */
	private static XMRDFModelImpl rdf(String properties) {
		XMRDFModelImpl model = new XMRDFModelImpl();
		model.setModelSerialization(String.format(RDF, properties));
		model.setSerializationLanguage(InfrastructureOntologySupport.SER_RDF.asJavaURI());
		return model;
	}

	/**
	 * Fetches the bean from the context on each call instead of keeping it in a field.
	 */
	private XMUserHandler users() throws Exception {
		return (XMUserHandler) KernelContext.bean("userHandler");
	}

	@Test
	public void loginCheckLogout() throws Exception {
		XMUser admin = users().login("admin", "admin");
		assertTrue(users().isValid(admin));
		users().logout(admin);
		// Logging out ends the validity of that user's token.
		assertFalse(users().isValid(admin));
		try {
			users().login("admin", "wrong");
			fail("a wrong password is refused");
		} catch (UserHandlerException expected) {
		}
		((XMUserDetailsManager) KernelContext.bean("userDetailsManager")).createUser(new User("ann lee", "secret", true, true, true, true,
				new GrantedAuthority[] { new GrantedAuthorityImpl("ROLE_USER") }));
		XMUser ann = users().login("ann lee", "secret");
		assertTrue(users().isValid(ann));
		// The login name, space included, ends up as the fragment of the user's URI.
		assertEquals("ann lee", ann.getUri().getFragment());
	}

	@Test
	public void usersAndGroups() throws Exception {
		XMUser admin = users().login("admin", "admin");
		URI bob = users().newUser(rdf("<i:login>bob</i:login><i:password>secret</i:password>"), admin);
		// The new user's URI is the users namespace followed by the login value from the model.
		assertEquals(InfrastructureOntologySupport.XMEDIA_INFRA_USERS_NS + "bob", bob.toString());
		assertTrue(users().getUserData(bob, admin).getModelSerialization().contains("bob"));
		URI group = users().newGroup(rdf("<i:groupName>all readers</i:groupName>"), admin);
		// An empty query lists all groups.
		assertTrue(Arrays.asList(users().searchGroups("", admin)).contains(group));
		users().addUserToGroup(bob, group, admin);
		// A query prefixed with "group:" and a group URI lists that group's members, here only
		// bob.
		assertEquals(Arrays.asList(bob), Arrays.asList(users().searchUsers("group:" + group, admin)));
		assertTrue(Arrays.asList(users().searchUsers("", admin)).contains(bob));
		users().removeUserFromGroup(bob, group, admin);
		assertEquals(0, users().searchUsers("group:" + group, admin).length);
		users().deleteGroup(group, admin);
		assertFalse(Arrays.asList(users().searchGroups("", admin)).contains(group));

		// Bob logs in with the password given in his RDF model.
		XMUser asBob = users().login("bob", "secret");
		assertTrue(users().isValid(asBob));
		// invalidateUser disables the account, so a later login fails, but the user still exists
		// until deleteUser.
		users().invalidateUser(bob, admin);
		try {
			users().login("bob", "secret");
			fail("a disabled user cannot log in");
		} catch (UserHandlerException expected) {
		}
		users().deleteUser(bob, admin);
		assertFalse(Arrays.asList(users().searchUsers("", admin)).contains(bob));
	}

	@Test
	public void loginAndActionsAreTracedInTheKernelOntology() throws Exception {
		XMUser admin = users().login("admin", "admin");
		XMRDFModelImpl action = new XMRDFModelImpl();
		// A blank node typed as a kernel user action and as a type unique to this test, so it can
		// be found in the trace.
		action.setModelSerialization("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description>"
				+ "<rdf:type rdf:resource=\"http://www.alnora.org/kernel#UserAction\"/><rdf:type rdf:resource=\"urn:test:searchAction\"/>"
				+ "</rdf:Description></rdf:RDF>");
		action.setSerializationLanguage(InfrastructureOntologySupport.SER_RDF.asJavaURI());
		users().traceUser(admin.getUri(), action, admin);
		// Reads the kernel ontology as RDF/XML. It should hold the admin's URI, a login action
		// from the login above, and the test's action type.
		String trace = org.alnora.simpleimpl.utils.SemUtils.getRDF(
				(org.alnora.oms.persistence.IKbConnection) KernelContext.bean("kbConnection"),
				new URI("http://www.x-media-project.org/ontologies/kernel"),
				InfrastructureOntologySupport.SER_RDF.toString());
		assertTrue(trace.contains(admin.getUri().toString()));
		assertTrue(trace.contains("loginAction"));
		assertTrue(trace.contains("urn:test:searchAction"));
	}

	@Test
	public void sessionValues() throws Exception {
		XMSessionHandler sessions = (XMSessionHandler) KernelContext.bean("sessionHandler");
		XMUser admin = users().login("admin", "admin");
		sessions.setSessionProperty("colour", "blue", admin);
		assertEquals("blue", sessions.getSessionProperty("colour", admin));
		String id = sessions.getSessionId(admin);
		assertTrue(Arrays.asList(sessions.getSessionIds(admin)).contains(id));
		assertEquals("blue", sessions.getSessionPropertyBySessionId(id, "colour", admin));
		assertTrue(Arrays.asList(sessions.getSessionPropertyNames(admin)).contains("colour"));
		// Persists the sessions while the property is still set, so that loadSessions further down
		// restores it.
		sessions.saveSessions(admin);
		sessions.removeSessionProperty("colour", admin);
		assertFalse(Arrays.asList(sessions.getSessionPropertyNames(admin)).contains("colour"));
		// Loading brings back the saved value under the same session id, even though it was
		// removed in memory.
		sessions.loadSessions(admin);
		assertEquals("blue", sessions.getSessionPropertyBySessionId(id, "colour", admin));
		// Removes the persisted copy.
		sessions.removePersistedSessions(admin);
	}
}
