package org.alnora;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.oms.persistence.ISession;
import org.alnora.oms.persistence.ISessionFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The kernel's Spring context, loaded from the same files as the web application, with its data
 * folder pointed at a temporary one and the K stand-in at a free port. One context is shared by
 * all tests of a run.
 */
public final class KernelContext {

	public static final String FILES = "classpath*:kernel-*.xml";

	private static ConfigurableApplicationContext context;

	private KernelContext() {
	}

	public static synchronized File dataFolder() throws IOException {
		String folder = System.getProperty("kernel.data");
		// A missing or relative kernel.data is replaced by a fresh temporary folder, set before
		// the context files read the property.
		if (folder == null || !new File(folder).isAbsolute()) {
			File temp = File.createTempFile("kernel", "data");
			// createTempFile only reserves a unique name; the file is deleted so a folder can be
			// made at that path.
			temp.delete();
			temp.mkdirs();
			folder = temp.getAbsolutePath();
			System.setProperty("kernel.data", folder);
		}
		if (System.getProperty("ksource.port") == null) {
			// the K stand-in of the tests listens on a free port, beside any of the start command
			ServerSocket socket = new ServerSocket(0);
			System.setProperty("ksource.port", String.valueOf(socket.getLocalPort()));
			socket.close();
		}
		return new File(folder);
	}

	public static synchronized ConfigurableApplicationContext get() throws IOException {
		if (context == null) {
			// Sets the system properties before the context files are read.
			dataFolder();
			context = new ClassPathXmlApplicationContext(FILES);
			// Closes the context when the JVM exits if close was never called.
			context.registerShutdownHook();
		}
		return context;
	}

	/** Closes the shared context, so that another can be started over the same folder. */
	public static synchronized void close() {
		if (context != null)
			context.close();
		context = null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T bean(String name) throws IOException {
		return (T) get().getBean(name);
	}

	/** A session on a repository of the context, through its connection and session factory; the caller closes it. */
	public static ISession session(IOntology repository) throws Exception {
		return ((ISessionFactory) bean("sesameSessionFactory")).openSession((IKbConnection) bean("kbConnection"), repository);
	}
}
