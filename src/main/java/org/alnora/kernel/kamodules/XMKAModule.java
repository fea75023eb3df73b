package org.alnora.kernel.kamodules;

import java.net.URI;
import java.rmi.RemoteException;

import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;

/**
 * A knowledge acquisition module; every call carries the user, and remote calls may fail with
 * RemoteException on communication errors.
 */
public interface XMKAModule {

    /**
     * Processes the source repository into the target repository.
     *
     * @param ontologyRepositoryUri ontology repository uri.
     * @param sourceRepositoryUri   source repository uri.
     * @param targetRepositoryUri   target repository uri.
     * @param user                  module user.
     */
    void process(URI ontologyRepositoryUri, URI sourceRepositoryUri, URI targetRepositoryUri,
                 XMUser user)
            throws RemoteException, InvalidUserException, KAModuleException;

    /**
     * Process the RDF model.
     */
    @Deprecated
    XMRDFModel process(URI ontologyRepositoryUri, XMRDFModel rdfModel, XMUser user)
            throws RemoteException, InvalidUserException, KAModuleException;

    /**
     * Process the content of the repository. Returns resources metadata.
     */
    @Deprecated
    XMRDFModel process(URI ontologyRepositoryUri, URI repositoryUri, XMUser user)
            throws RemoteException, InvalidUserException, KAModuleException;

    /**
     * Builds a knowledge model for the repository against the given ontology repository, whereas
     * updateKnowledgeModel works from the repository content alone.
     */
    void learnKnowledgeModel(URI ontologyRepositoryUri, URI repositoryUri, XMUser user)
            throws RemoteException, InvalidUserException, KAModuleException;

    /**
     * Update knowledge model from the repository content.
     */
    void updateKnowledgeModel(URI repositoryUri, XMUser user)
            throws RemoteException, InvalidUserException, KAModuleException;

    /**
     * Returns KA Module URI.
     *
     * @return KA module URI or <code>null</code>.
     * @throws RemoteException throws if communication error occurs.
     */
   URI getUri(XMUser user) throws RemoteException, InvalidUserException, KAModuleException;

    /**
     * Returns KA Module metadata.
     *
     * @return RDF model with metadata.
     * @throws RemoteException exception thrown on communication error.
     */
    XMRDFModel getMetadata(XMUser user)
            throws RemoteException, InvalidUserException, KAModuleException;

   /**
     * Returns KA Module metadata that are relevant for this particular repository being processed,
     * together with metadata of the KA Module itself.
     * 
     * @param repositoryURL repository to be processed (input) or <code>null</code> if the
     *        metadata are requested for the KA Module as a whole (disregarding the input that the
     *        module processes).
     * 
     * @return RDF model with metadata.
     * 
     * @throws RemoteException exception thrown on communication error.
     */
    @Deprecated
    XMRDFModel getMetadata(XMUser user, URI repositoryURL)
            throws RemoteException, InvalidUserException, KAModuleException;

    /***
     * This method can be used to adjust the configuration of an already initialized KA
     * module, by starting from scratch (that is, ignoring any configuration done at
     * "init" time). In consequence, it is expected that the model passed contains in the
     * end a full description of the configuration of the module -- not just the deltas
     * brought to the current configuration.
     */
    void updateConfiguration(XMRDFModel modelDescribingConfiguration, XMUser user)
            throws RemoteException, InvalidUserException, KAModuleException;
}
