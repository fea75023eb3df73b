/*
 * Creates search-and-index boxes as the admin user, each with a new Lucene index and the same
 * SPARQL query, and checks them through the box store, the box accessor and the task box handler.
 * newBox saves through the SAI box handler, and the tests then read the box URI from the saved
 * metadata. login runs before each test, so every test takes its handlers from the shared context.
 */
package org.alnora.kernel.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.net.URI;

import org.alnora.KernelContext;
import org.alnora.kernel.box.access.XMBoxAccessor;
import org.alnora.kernel.box.sai.XMSaiBox;
import org.alnora.kernel.box.sai.XMSaiBoxHandler;
import org.alnora.kernel.box.sai.XMSaiBoxMetadata;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.XMSearchAndIndexHandler;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.process.TaskNotFoundException;
import org.alnora.kernel.process.XMTask;
import org.alnora.kernel.process.XMTaskHandler;
import org.alnora.simpleimpl.indexers.LuceneXMIndexer;
import org.junit.Before;
import org.junit.Test;

public class BoxesTest {

	/**
	 * The query asks the Lucene indexer's contains property for "kernel", so the tests compare
	 * results between access paths and do not assume a fixed count.
	 */
	private static final String QUERY = "PREFIX xm_lucene_indexer: <http://indexer-ns.example/kernel/indexers/xm_lucene_indexer#> "
			+ "SELECT ?document WHERE { ?document xm_lucene_indexer:contains \"kernel\" . }";

	private XMUser admin;
	private XMSearchAndIndexHandler sai;
	private XMBoxStoreHandler boxes;

	@Before
	public void login() throws Exception {
		admin = ((XMUserHandler) KernelContext.bean("userHandler")).login("admin", "admin");
		sai = KernelContext.bean("saiHandler");
		boxes = KernelContext.bean("boxStoreHandler");
	}

	private XMSaiBoxMetadata newBox(String title, String description) throws Exception {
		LuceneXMIndexer lucene = KernelContext.bean("luceneIndexer");
		XMSaiBoxMetadata metadata = new XMSaiBoxMetadata();
		metadata.setTitle(title);
		metadata.setDescription(description);
		metadata.setOwner(admin.getUri());
		// Each box gets its own new index from the Lucene indexer, whose URI is asked for as the
		// admin.
		metadata.setIndex(sai.newIndex(lucene.getUri(admin), admin));
		metadata.setQuery(QUERY);
		((XMSaiBoxHandler) KernelContext.bean("saiBoxHandler")).save(metadata);
		return metadata;
	}

	@Test
	public void savesReadsAndDeletesSearchAndIndexBoxes() throws Exception {
		XMSaiBoxMetadata metadata = newBox("kernel documents", "documents on the kernel");
		URI uri = metadata.getUri();
		// Every saved box URI has the path of the SAI box type.
		assertEquals("/box/types/sai", uri.getPath());
		assertEquals(metadata, boxes.getMetadata(uri));
		// a box saved with no description
		XMSaiBoxMetadata plain = newBox("plain", null);
		assertEquals(plain, boxes.getMetadata(plain.getUri()));
		// equals and hashCode must also agree for metadata saved with a null description.
		assertEquals(plain.hashCode(), boxes.getMetadata(plain.getUri()).hashCode());

		// The search result string must match the box content exactly, so both paths run the same
		// query on the same index.
		String content = sai.searchByIndex(metadata.getIndex(), QUERY, admin);
		assertNotNull(content);
		assertEquals(content, ((XMSaiBox) boxes.get(uri)).getSparqlXmlContent(admin));
		assertEquals(content, ((XMBoxAccessor) KernelContext.bean("boxAccessor")).getSparqlXmlContent(uri, admin));

		((XMSaiBoxHandler) KernelContext.bean("saiBoxHandler")).delete(uri);
		// After delete, reading the metadata throws BoxNotFoundException, which carries the URI
		// that was asked for.
		try {
			boxes.getMetadata(uri);
			fail();
		} catch (BoxNotFoundException e) {
			assertEquals(uri, e.getBoxUri());
		}
	}

	@Test
	public void addsListsAndRemovesBoxesOfATask() throws Exception {
		URI box = newBox("task box", "documents on the kernel").getUri();
		XMTask task = new XMTask();
		task.setOwner(admin.getUri());
		XMTaskContext context = new XMTaskContext();
		context.setPrincipal(admin.getUri());
		// The task is saved first, and the URI that save returns is what the context points at.
		context.setTask(((XMTaskHandler) KernelContext.bean("taskHandler")).save(task));
		XMBoxTaskHandler boxTasks = KernelContext.bean("boxTaskHandler");

		boxTasks.add(context, box);
		assertArrayEquals(new URI[] { box }, boxTasks.getBoxes(context));
		boxTasks.remove(context, box);
		assertEquals(0, boxTasks.getBoxes(context).length);
	}

	@Test(expected = TaskNotFoundException.class)
	public void refusesBoxForMissingTask() throws Exception {
		XMTaskContext context = new XMTaskContext();
		context.setPrincipal(admin.getUri());
		// This task URI is never saved, so adding a box to it must throw TaskNotFoundException.
		context.setTask(new URI("http://www.x-media-project.org/tasks/missing"));
		((XMBoxTaskHandler) KernelContext.bean("boxTaskHandler")).add(context, newBox("orphan", "documents on the kernel").getUri());
	}
}
