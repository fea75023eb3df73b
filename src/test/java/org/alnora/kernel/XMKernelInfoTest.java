/*
 * Registers X-App descriptions with the kernel info bean as the admin user and checks the status
 * it gives each. It then checks the component URIs the bean lists, and a repository that is
 * registered, found and unregistered through its registry. Each register call logs in anew and
 * asks for the status of the same app object it registered.
 */
package org.alnora.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Arrays;

import org.alnora.KernelContext;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.ontologies.RepositoryRegistry;
import org.alnora.oms.model.api.IOntology;
import org.junit.Test;

/** X-App registration against the kernel version of the context (1.0.0). */
public class XMKernelInfoTest {

	/**
	 * Null and empty bounds are passed through as given, so the status for a missing bound can be
	 * tested.
	 */
	private static XAppInfoTrackKernelVersion app(final String title, final String version, final String min, final String max) {
		return new XAppInfoTrackKernelVersion() {
			public String getTitle() { return title; }
			public String getDescription() { return title; }
			public String getVersion() { return version; }
			public String getMinKernelVersion() { return min; }
			public String getMaxKernelVersion() { return max; }
		};
	}

	private int register(XAppInfo app) throws Exception {
		XMKernelInfo info = (XMKernelInfo) KernelContext.bean("XMKernelInfo");
		XMUser admin = ((XMUserHandler) KernelContext.bean("userHandler")).login("admin", "admin");
		info.registerXAppInfo(app, admin);
		return info.getXappStatus(app);
	}

	@Test
	public void kernelVersionConstraints() throws Exception {
		// Against kernel version 1.0.0: bounds 0.9 to 1.0.0 hold it, min 1.1 lies above it and max
		// 0.9.9 below it, the app version "2.x.1" gives a syntax error even with a valid min, and
		// no min with an empty max requires nothing.
		assertEquals(XMKernelInfo.CHECKKERNELVERSION_OK, register(app("inside", "2.0", "0.9", "1.0.0")));
		assertEquals(XMKernelInfo.CHECKKERNELVERSION_KO, register(app("below", "2.0", "1.1", null)));
		assertEquals(XMKernelInfo.CHECKKERNELVERSION_KO, register(app("above", "2.0", null, "0.9.9")));
		assertEquals(XMKernelInfo.CHECKKERNELVERSION_SYNTAX_ERROR, register(app("malformed", "2.x.1", "1.0", null)));
		assertEquals(XMKernelInfo.CHECKKERNELVERSION_NOT_REQUIRED, register(app("unbounded", "2.0", null, "")));
		// An app of the plain XAppInfo type has no bound methods at all, and it also gets
		// NOT_REQUIRED.
		assertEquals(XMKernelInfo.CHECKKERNELVERSION_NOT_REQUIRED, register(new XAppInfo() {
			public String getTitle() { return "plain"; }
			public String getDescription() { return "plain"; }
			public String getVersion() { return "3"; }
		}));
		// In the version text an empty max is shown as N/A, in exactly the format asserted here.
		assertEquals("2.0 - Required kernel versions: [min: 0.9 , max:  N/A ]",
				((XMKernelInfo) KernelContext.bean("XMKernelInfo")).getXAppVersionInfo(app("v", "2.0", "0.9", "")));
	}

	@Test
	public void componentIdsAndRepositoryRegistry() throws Exception {
		XMKernelInfo info = (XMKernelInfo) KernelContext.bean("XMKernelInfo");
		assertTrue(Arrays.asList(info.getSourcesUris()).contains(new URI("xmedia:source#fs")));
		assertTrue(info.getIndexersUris().length > 0);

		XMUser admin = ((XMUserHandler) KernelContext.bean("userHandler")).login("admin", "admin");
		RepositoryRegistry registry = info.getKernelRepositoryRegistry();
		IOntology shared = (IOntology) KernelContext.bean("sharedKb");
		// Lookups use the ontology's string URI converted to a java URI, the same form
		// getRepositoriesUris returns.
		URI uri = new URI(shared.getUri());
		registry.registerRepository(shared, admin);
		assertSame(shared, registry.getRepository(uri, admin));
		assertTrue(Arrays.asList(registry.getRepositoriesUris(admin)).contains(uri));
		// Once the repository is unregistered, getRepository gives null rather than throwing.
		registry.unregisterRepository(shared, admin);
		assertNull(registry.getRepository(uri, admin));
	}
}
