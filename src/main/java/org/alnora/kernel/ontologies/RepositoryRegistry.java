/*
 * Keeps an in-memory map from repository URI to ontology, under a registry URI fixed at
 * construction. Registering and unregistering first check the repository for null with Helper, log
 * the change, then parse the repository's string URI into the key. A parse failure is logged and
 * rethrown as XMException. Lookups read the map directly.
 */
package org.alnora.kernel.ontologies;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.XMException;
import org.alnora.kernel.dto.XMUser;
import org.alnora.oms.model.api.IOntology;
import org.alnora.simpleimpl.Helper;

/**
 * A dumb repository registry. 
 */
public class RepositoryRegistry {
	public static final Log LOG = LogFactory.getLog(RepositoryRegistry.class);
	URI uri;
	Map<URI, IOntology> registry;

	public RepositoryRegistry(URI uri) {
		this.uri = uri;
		registry = new HashMap<URI, IOntology>();
	}

	public URI getUri() {
		return uri;
	}

	public void registerRepository(IOntology repository, XMUser user) throws XMException {
		Helper.checkNull(LOG, repository, "repository", true);
		
		try {
			LOG.info("Adding " + repository.getUri() + " to " + uri + " repository registry");
			// Because put replaces by key, registering a second ontology with the same URI string
			// keeps only the latest one.
			registry.put(new URI(repository.getUri()), repository);
		} catch (URISyntaxException e) {
			LOG.error(e, e);
			throw new XMException(e);
		}
	}

	public void unregisterRepository(IOntology repository, XMUser user) throws XMException {
		Helper.checkNull(LOG, repository, "repository", true);
		
		try {
			LOG.info("Removing " + repository.getUri() + " from " + uri + " repository registry");
			// Removal goes by the parsed URI alone, so any ontology with the same URI string drops
			// the entry; an unknown URI changes nothing.
			registry.remove(new URI(repository.getUri()));
		} catch (URISyntaxException e) {
			LOG.error(e, e);
			throw new XMException(e);
		}
	}
	
	public IOntology getRepository(URI repositoryUri, XMUser user) {
		// Gives null for a URI that was never registered or has been removed.
		return registry.get(repositoryUri);
	}

	public URI[] getRepositoriesUris(XMUser user) {
		URI[] uris = null;
		
		if (registry != null) {
			// Copies the keys into a new array in HashMap iteration order, which is unspecified;
			// an empty registry yields a zero-length array.
			uris = registry.keySet().toArray(new URI[registry.keySet().size()]);
		}
		
		return uris;
	}
}
