/*
 * Runs the task handler bean from the kernel context through a full round: save an owned task,
 * read it back, update it, list it by owner, delete it, and expect a not-found error on the next
 * read. A second test checks that a task with no owner is refused with an
 * IllegalArgumentException.
 */
package org.alnora.kernel.process.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.UUID;

import org.alnora.KernelContext;
import org.alnora.kernel.process.TaskNotFoundException;
import org.alnora.kernel.process.XMTask;
import org.alnora.kernel.process.XMTaskHandler;
import org.junit.Test;

public class HibernateTaskHandlerTest {

	@Test
	public void savesGetsListsAndDeletesTasks() throws Exception {
		XMTaskHandler tasks = KernelContext.bean("taskHandler");
		// A random owner URI keeps the owner's task list to this run, so the listing below can
		// expect exactly the one task saved here.
		URI owner = new URI("urn:test:owner:" + UUID.randomUUID());
		XMTask task = new XMTask();
		task.setTitle("review");
		task.setOwner(owner);
		URI uri = tasks.save(task);
		assertTrue(uri.toString().startsWith("http://www.x-media-project.org/tasks"));
		XMTask loaded = tasks.get(uri);
		assertEquals(task, loaded);

		loaded.setDescription("read the draft");
		// Saving a task that is already stored returns its existing URI, not a new one, and the
		// next read sees the changed description.
		assertEquals(uri, tasks.save(loaded));
		assertEquals("read the draft", tasks.get(uri).getDescription());
		assertArrayEquals(new URI[] { uri }, tasks.getUserTasks(owner));

		tasks.delete(loaded);
		assertEquals(0, tasks.getUserTasks(owner).length);
		try {
			tasks.get(uri);
			fail();
		} catch (TaskNotFoundException e) {
			// The not-found exception carries the URI that was asked for.
			assertEquals(uri, e.getTaskUri());
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesTaskWithoutOwner() throws Exception {
		((XMTaskHandler) KernelContext.bean("taskHandler")).save(new XMTask());
	}
}
