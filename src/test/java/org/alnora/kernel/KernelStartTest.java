/*
 * Checks that the shared kernel context can be closed and loaded again over the same data folder,
 * and that each remote-typed bean of the context can be exported and unexported over RMI.
 */
package org.alnora.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;

import org.alnora.KernelContext;
import org.alnora.simpleimpl.utils.SpringAppContext;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

public class KernelStartTest {

	@Test
	public void startsTwiceOverTheSameData() throws Exception {
		// Closing first makes get build a new context, so the assertions see a fresh start and not
		// one left by an earlier test.
		KernelContext.close();
		ConfigurableApplicationContext first = KernelContext.get();
		assertSame(first, SpringAppContext.getContext());
		XMKernelInfo info = (XMKernelInfo) first.getBean("XMKernelInfo");
		assertEquals("1.0.0", info.getVersion());
		assertNotNull(info.getStartTime());
		KernelContext.close();
		ConfigurableApplicationContext second = KernelContext.get();
		assertNotNull(((XMKernelInfo) second.getBean("XMKernelInfo")).getStartTime());
	}

	/** Each handler of the context whose interface is remote can be exported over RMI. */
	@Test
	public void exportsRemoteHandlers() throws Exception {
		for (Object handler : KernelContext.get().getBeansOfType(Remote.class).values()) {
			// Port 0 lets RMI pick any free port; unexporting at once with force true leaves
			// nothing exported.
			UnicastRemoteObject.exportObject((Remote) handler, 0);
			UnicastRemoteObject.unexportObject((Remote) handler, true);
		}
	}
}
