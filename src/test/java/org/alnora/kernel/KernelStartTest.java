package org.alnora.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.alnora.KernelContext;
import org.alnora.simpleimpl.utils.SpringAppContext;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

public class KernelStartTest {

	@Test
	public void startsTwiceOverTheSameData() throws Exception {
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
}
