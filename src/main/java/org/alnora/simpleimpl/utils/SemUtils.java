/*
 * Converts RDF between the kernel XMRDFModel DTO, which holds serialized text plus a language URI,
 * and open rdf2go models, and rewrites one rdf:type-matched subject inside a model. It also
 * manages knowledge-base repositories through an IKbConnection: creating and importing, exporting
 * to text, copying or removing property-member statements between two repositories, and checking
 * whether statements or resources exist. The repository helpers follow one pattern. They load an
 * ontology by putting its URI under "ontology.uri" in a parameter map, open a session from the
 * ISessionFactory and take its property member DAO. A finally block then releases each session and
 * any ontology the helper opened itself. Checked persistence failures are logged and rethrown
 * wrapped in XMException.
 */
package org.alnora.simpleimpl.utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ontoware.aifbcommons.collection.ClosableIterator;
import org.ontoware.rdf2go.RDF2Go;
import org.ontoware.rdf2go.exception.ModelRuntimeException;
import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.Statement;
import org.ontoware.rdf2go.model.Syntax;
import org.ontoware.rdf2go.model.node.Node;
import org.ontoware.rdf2go.model.node.Resource;
import org.ontoware.rdf2go.model.node.Variable;
import org.ontoware.rdf2go.model.node.impl.URIImpl;
import org.ontoware.rdf2go.vocabulary.RDF;
import org.alnora.kernel.XMException;
import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.oms.metaknow.IProvenance;
import org.alnora.oms.metaknow.ProvenanceUnknownException;
import org.alnora.oms.model.api.IIndividual;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.model.api.IPropertyMember;
import org.alnora.oms.model.api.OntologyExportException;
import org.alnora.oms.model.api.OntologyImportException;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.oms.persistence.ISession;
import org.alnora.oms.persistence.ISessionFactory;
import org.alnora.oms.persistence.ITransaction;
import org.alnora.oms.persistence.InvalidParameterException;
import org.alnora.oms.persistence.MissingParameterException;
import org.alnora.oms.persistence.OntologyCreationException;
import org.alnora.oms.persistence.OntologyLoadException;
import org.alnora.oms.persistence.OpenSessionException;
import org.alnora.oms.persistence.dao.BODeletionException;
import org.alnora.oms.persistence.dao.BOInsertionException;
import org.alnora.oms.persistence.dao.DaoUnavailableException;
import org.alnora.oms.persistence.dao.IPropertyMemberAxiomDao;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.dto.XMRDFModelImpl;

/**
 * All members are static, so calls share nothing but the logger; each repository helper opens and
 * releases its own sessions within a single call.
 */
public class SemUtils {
	/**
	 * Used by every helper; persistence failures are logged through it at error level just before
	 * they are rethrown as XMException.
	 */
	private static final Log LOG = LogFactory.getLog(SemUtils.class);
	
	/**
	 * Matches by string form against the InfrastructureOntologySupport serialization URIs and the
	 * x-media-project ones (Ontoloader.DEFAULTFORMAT and its trix sibling) and returns null for any
	 * other value. A null syntaxP throws NullPointerException.
	 */
	private static Syntax map2RDF2goSerLanguage(URI syntaxP){
		// Both sides are reduced to strings before comparing, because the parameter is a
		// java.net.URI while the InfrastructureOntologySupport constants are another URI type.
		// Branches are tested top to bottom and the first match wins.
		Syntax syntax = null;
		// Two strings select RDF/XML: the SER_RDF constant and Ontoloader.DEFAULTFORMAT, so a DTO
		// tagged with either is parsed and written the same way.
		if(InfrastructureOntologySupport.SER_RDF.toString().equals(syntaxP.toString()) || Ontoloader.DEFAULTFORMAT.equals(syntaxP.toString())){
			syntax = Syntax.RdfXml;
		}
		else if(InfrastructureOntologySupport.SER_NTRIPLES.toString().equals(syntaxP.toString())){
			syntax = Syntax.Ntriples;
		}
		else if(InfrastructureOntologySupport.SER_TRIG.toString().equals(syntaxP.toString())){
			syntax = Syntax.Trig;
		}
		else if(InfrastructureOntologySupport.SER_TRIX.toString().equals(syntaxP.toString()) || "http://www.x-media-project/rdf/serialization/languages/trix".equals(syntaxP.toString())){
			syntax = Syntax.Trix;
		}
		else if(InfrastructureOntologySupport.SER_TURTLE.toString().equals(syntaxP.toString())){
			syntax = Syntax.Turtle;
		}
		
		return syntax;
	}
	
    /**
     * Creates a fresh model from the rdf2go factory, opens it and parses the DTO's serialization
     * text in the syntax mapped from its language URI. On success the model is returned still
     * open, so the caller owns it and must close it.
     */
    public static Model getRdf2GoModel(XMRDFModel xmmodel) throws ModelRuntimeException, IOException {
    	Model rdf2GoModel = RDF2Go.getModelFactory().createModel();
        // The model has to be open before readFrom can add statements to it.
        rdf2GoModel.open();
        boolean read = false;
        try {
            // A parse failure propagates as ModelRuntimeException or IOException before read is
            // set, which is how the finally block knows to release the model.
            rdf2GoModel.readFrom(new StringReader(xmmodel.getModelSerialization()), map2RDF2goSerLanguage(xmmodel.getSerializationLanguage()));
            read = true;
        } finally {
            // a model that could not be read is closed here, since the caller never gets it
            if (!read)
                rdf2GoModel.close();
        }
        return rdf2GoModel;
    }
    
    /**
     * Serializes the whole model in the syntax mapped from serializationLanguage and stores that
     * same URI in the DTO, so getRdf2GoModel can later parse the text back with the matching
     * syntax. The input model is only read and is not closed.
     */
    public static XMRDFModel getXMRDFModel(Model rdf2GoModel, URI serializationLanguage){
    	XMRDFModelImpl xmmodel = new XMRDFModelImpl();
    	xmmodel.setModelSerialization(rdf2GoModel.serialize(map2RDF2goSerLanguage(serializationLanguage)));
    	xmmodel.setSerializationLanguage(serializationLanguage);
    
    	return xmmodel;
    }
    
    /**
     * Defaults the language to SER_RDF, which the mapping turns into RDF/XML.
     */
    public static XMRDFModel getXMRDFModel(Model rdf2GoModel){
    	return getXMRDFModel(rdf2GoModel, InfrastructureOntologySupport.SER_RDF.asJavaURI());
    }
    
    /**
     * Looks up statements with any subject, predicate rdf:type and object matchingURI, and returns
     * the subject's string form, or null when none exist. When several subjects carry that type,
     * only the one the store's iterator yields first is returned.
     */
    public static String getSubjectForAction(Model m, org.ontoware.rdf2go.model.node.URI matchingURI){
    	ClosableIterator<Statement> iterator = m.findStatements(Variable.ANY, RDF.type, matchingURI);
    	try {
			if(iterator.hasNext()){
				// only the first matching subject is used
				return iterator.next().getSubject().toString();
			}
			else return null;
    	} finally {
    		// Runs on both the found and not-found paths, since returning from inside the try
    		// still executes this finally.
    		iterator.close();
    	}
    }
    
    /**
     * Copies every statement of inputModel into a new model, putting newuri wherever a subject or
     * object string equals the resource found for olduri. For example, if ex:a has rdf:type
     * olduri, then "ex:a p ex:b" becomes "newuri p ex:b" and "ex:a rdf:type olduri" becomes
     * "newuri rdf:type olduri". Predicates are never rewritten, and inputModel is left unchanged.
     */
    public static Model changeModel(Model inputModel,  org.ontoware.rdf2go.model.node.URI newuri, org.ontoware.rdf2go.model.node.URI olduri){
    	// obtains the subject typed with olduri, which is replaced by newuri
    	String tobechanged=getSubjectForAction(inputModel, olduri);
    	if(tobechanged!=null){
		// The result is a separate model that is opened here and never closed in this method, so
		// closing it is the caller's job.
		Model outputModel = RDF2Go.getModelFactory().createModel();
		outputModel.open();
		// Iterating the model walks all of its statements, and each one is copied whether or not
		// it changes.
		for(Statement statement : inputModel) {
			Resource subj = statement.getSubject();
			org.ontoware.rdf2go.model.node.URI predic = statement.getPredicate();
			Node obj = statement.getObject();
			Resource newSubject=subj;
			Node newObject=obj;
			// Subject and object are checked independently, so a statement whose subject and
			// object are both the matched resource gets newuri in both positions.
			if(tobechanged.equals(subj.toString())){newSubject=newuri;}
			if(tobechanged.equals(obj.toString())){newObject=newuri;}
			
			outputModel.addStatement(newSubject,predic,newObject);
		}
		return outputModel;
    	}
    	else return null;
	}
      
	/**
	 * Delegates with no statements, so the repository is only loaded or created and its handle is
	 * closed again.
	 */
	public static void createEmptyRepository(IKbConnection connection, URI repository, String repositoryType) throws XMException {
	    createAndImportRepository(connection, repository, repositoryType, null);
	}
	
    /**
     * Creates or loads the repository through createRepository and, when statements is non-null,
     * imports the DTO's text into it. The ontology handle is closed afterwards, including when the
     * import fails. The DTO's language URI is passed to importOntology as a string.
     */
    public static void createAndImportRepository(IKbConnection connection, URI repository, String repositoryType, XMRDFModel statements) throws XMException {
        if (statements != null)
            LOG.info("Creating and loading " + repository + " repository");
        else
            LOG.info("Creating " + repository + " repository");
        IOntology localRepositoryOntology = null;
        try {
            localRepositoryOntology = createRepository(connection, repository, repositoryType);
            if (statements != null)
                localRepositoryOntology.importOntology (statements.getSerializationLanguage().toString(), "", new StringReader(statements.getModelSerialization()));
        } catch (OntologyImportException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } finally {
            if (localRepositoryOntology != null)
                connection.closeOntology(localRepositoryOntology);
        }
    }

    /**
     * Asks the connection to load or create the repository, keyed by "ontology.type" and
     * "ontology.uri". The returned ontology is open and must be released by the caller through
     * connection.closeOntology, as createAndImportRepository does.
     */
    public static IOntology createRepository(IKbConnection connection, URI repository, String repositoryType) throws XMException {
        try {
            Map<String, Object> localRepositoryParameters = new Hashtable<String, Object>();
            // repositoryType must be a well-formed URI string, since a malformed value raises
            // URISyntaxException, which is wrapped below. A null repositoryType or repository ends
            // in NullPointerException, because the URI constructor and Hashtable both reject null.
            localRepositoryParameters.put("ontology.type", new URI(repositoryType));
            localRepositoryParameters.put("ontology.uri", repository);
            return connection.loadOrCreateOntology(localRepositoryParameters);
        } catch (URISyntaxException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } catch (MissingParameterException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } catch (InvalidParameterException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } catch (OntologyCreationException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);  
        }
    }

    /**
     * Loads the repository by its URI, exports it in the named language into an in-memory writer,
     * closes the ontology and returns the text. It calls loadOntology, not loadOrCreateOntology,
     * and supplies no "ontology.type"; a load failure surfaces as OntologyLoadException wrapped in
     * XMException.
     */
    public static String getRDF(IKbConnection connection, URI repository, String language) throws XMException {
        LOG.info("Gets the RDF export of " + repository + " repository");
        Map<String, Object> repositoryParameters = new Hashtable<String, Object>();
        repositoryParameters.put("ontology.uri", repository);
        IOntology repositoryOntology = null;
        StringWriter sw = null;
        try {
            repositoryOntology = connection.loadOntology(repositoryParameters);
            sw = new StringWriter();
            repositoryOntology.export(language, sw);
        } catch (MissingParameterException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } catch (InvalidParameterException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } catch (OntologyLoadException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } catch (OntologyExportException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } finally {
            if (repositoryOntology != null)
                connection.closeOntology(repositoryOntology);
        }
        // Reached only when load and export both succeeded, because every caught failure rethrows,
        // so sw is non-null here.
        return sw.toString();
    }
    
    /**
     * Returns the mapping between the URIs of the statements of the source
     * repository and their URIs in the target repository.
     * 
     * @param connection       The connection to the knowledge base
     * @param sessionFactory   The factory used to open the repository sessions
     * @param sourceRepository The source repository
     * @param targetRepository The target repository
     * @return The mapping between the URIs of the statements of the source repository
     *         and their URIs in the target repository
     * @throws XMException
     */
    public static HashMap<String,String> copyStatements(
            IKbConnection connection, ISessionFactory sessionFactory,
            URI sourceRepository, URI targetRepository) throws XMException {
        LOG.info(
                "Adding statements of " +
                sourceRepository + " repository" +
                " to " +
                targetRepository + " repository"
                );
        // Keyed by source statement URI. A member whose inserts all failed gets no entry, and with
        // several provenances the entry holds the URI of the last successful insert.
        HashMap<String,String> mapping = new HashMap<String,String>();
        IOntology sourceRepositoryOntology = null;
        ISession  sourceRepositorySession = null;
        IOntology targetRepositoryOntology = null;
        ISession  targetRepositorySession = null;
        try {
            Map<String, Object> sourceRepositoryParameters =
                new Hashtable<String, Object>();
            sourceRepositoryParameters.put("ontology.uri", sourceRepository);
            // Each repository is looked up by URI alone, source first. The finally block releases
            // each session before its ontology, the source pair first and then the target pair.
            sourceRepositoryOntology = connection.loadOntology(sourceRepositoryParameters);
            sourceRepositorySession = sessionFactory.openSession(connection,sourceRepositoryOntology);
            IPropertyMemberAxiomDao sourceRepositoryDao = sourceRepositorySession.getDaoManager().getPropertyMemberDao();
            Map<String, Object> targetRepositoryParameters =
                new Hashtable<String, Object>();
            targetRepositoryParameters.put("ontology.uri", targetRepository);
            targetRepositoryOntology = connection.loadOntology(targetRepositoryParameters);
            targetRepositorySession = sessionFactory.openSession(connection,targetRepositoryOntology);
            IPropertyMemberAxiomDao targetRepositoryDao = targetRepositorySession.getDaoManager().getPropertyMemberDao();
            // The source members are listed once, before any insert into the target begins.
            List<IPropertyMember> all = sourceRepositoryDao.findAll(false,false);
            for (IPropertyMember propertyMember : all) {
                String sourceUri = propertyMember.getUri();
                Set<IProvenance> provenances = null;
                try {
                    // A ProvenanceUnknownException leaves provenances null, which selects the
                    // three-argument insert below; a returned empty set instead inserts nothing
                    // for that member.
                    provenances = sourceRepositoryDao.getProvenances(propertyMember);
                } catch (ProvenanceUnknownException e) {
                    // No provenance
                }
                String targetUri = "";
                if (provenances != null) {
                    // One insert runs per provenance. A member with two provenances is written to
                    // the target twice, once with each, and the second insert overwrites the first
                    // in the map under the same sourceUri.
                    for (IProvenance provenance : provenances) {
                        try {
                            // The cast requires the member's source to be an IIndividual; any
                            // other source throws ClassCastException, which no clause here
                            // catches, though the finally block still releases the handles.
                            targetUri = targetRepositoryDao.insert(
                                (IIndividual)propertyMember.getSource(),
                                propertyMember.getProperty(),
                                propertyMember.getTarget(),
                                provenance
                                ).getUri();
                            mapping.put(sourceUri, targetUri);
                        } catch (BOInsertionException e) {
                            // A failed insert is logged and skipped, so the copy can end partial
                            // with no error reported to the caller.
                            LOG.error(e.getMessage());
                        }
                    }
                } else {
                    try {
                        targetUri = targetRepositoryDao.insert(
                            (IIndividual)propertyMember.getSource(),
                            propertyMember.getProperty(),
                            propertyMember.getTarget()
                            ).getUri();
                        mapping.put(sourceUri, targetUri);
                    } catch (BOInsertionException e) {
                        LOG.error(e.getMessage());
                    }
                }
            }
        } catch (MissingParameterException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } catch (InvalidParameterException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);  
        } catch (OntologyLoadException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } catch (OpenSessionException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } catch (DaoUnavailableException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } finally {
            if (sourceRepositorySession != null)
                sourceRepositorySession.close();
            if (sourceRepositoryOntology != null)
                connection.closeOntology(sourceRepositoryOntology);
            if (targetRepositorySession != null)
                targetRepositorySession.close();
            if (targetRepositoryOntology != null)
                connection.closeOntology(targetRepositoryOntology);
        }
        return mapping;
    }

    /**
     * Returns the mapping between the URIs of the statements of the source
     * repository and their URIs in the target repository.
     * The insertions into the target repository run in one transaction.
     * 
     * @param connection               The connection to the knowledge base
     * @param sessionFactory           The factory used to open the repository sessions
     * @param sourceRepository         The source repository
     * @param targetRepositoryOntology The target repository
     * @return The mapping between the URIs of the statements of the source repository
     *         and their URIs in the target repository
     * @throws XMException
     */
    public static HashMap<String,String> copyStatements(
            IKbConnection connection, ISessionFactory sessionFactory,
            URI sourceRepository, IOntology targetRepositoryOntology) throws XMException {
        // getUri() is called before the try, so a null target throws NullPointerException before
        // anything is opened.
        LOG.info(
                "Adding statements of " +
                sourceRepository + " repository" +
                " to " +
                targetRepositoryOntology.getUri() + " repository"
                );
        HashMap<String,String> mapping = new HashMap<String,String>();
        IOntology sourceRepositoryOntology = null;
        ISession  sourceRepositorySession = null;
        ISession  targetRepositorySession = null;
        try {
            Map<String, Object> sourceRepositoryParameters =
                new Hashtable<String, Object>();
            sourceRepositoryParameters.put("ontology.uri", sourceRepository);
            sourceRepositoryOntology = connection.loadOntology(sourceRepositoryParameters);
            sourceRepositorySession = sessionFactory.openSession(connection,sourceRepositoryOntology);
            IPropertyMemberAxiomDao sourceRepositoryDao = sourceRepositorySession.getDaoManager().getPropertyMemberDao();
            // The target ontology belongs to the caller: only a session is opened on it, and the
            // finally block closes that session but leaves the ontology open.
            targetRepositorySession = sessionFactory.openSession(connection,targetRepositoryOntology);
            IPropertyMemberAxiomDao targetRepositoryDao = targetRepositorySession.getDaoManager().getPropertyMemberDao();
            List<IPropertyMember> all = sourceRepositoryDao.findAll(false,false);
            // The transaction begins after the source list is read and covers only the insert
            // loop.
            ITransaction transaction = targetRepositorySession.beginTransaction();
            try {
                for (IPropertyMember propertyMember : all) {
                    String sourceUri = propertyMember.getUri();
                    Set<IProvenance> provenances = null;
                    try {
                        provenances = sourceRepositoryDao.getProvenances(propertyMember);
                    } catch (ProvenanceUnknownException e) {
                        // No provenance
                    }
                    String targetUri = "";
                    if (provenances != null) {
                        for (IProvenance provenance : provenances) {
                            try {
                                targetUri = targetRepositoryDao.insert(
                                    (IIndividual)propertyMember.getSource(),
                                    propertyMember.getProperty(),
                                    propertyMember.getTarget(),
                                    provenance
                                    ).getUri();
                                mapping.put(sourceUri, targetUri);
                            } catch (BOInsertionException e) {
                                // A BOInsertionException is caught per insert and does not abort
                                // the transaction, so the failed member is skipped and the
                                // remaining inserts still commit.
                                LOG.error(e.getMessage());
                            }
                        }
                    } else {
                        try {
                            targetUri = targetRepositoryDao.insert(
                                (IIndividual)propertyMember.getSource(),
                                propertyMember.getProperty(),
                                propertyMember.getTarget()
                                ).getUri();
                            mapping.put(sourceUri, targetUri);
                        } catch (BOInsertionException e) {
                            LOG.error(e.getMessage());
                        }
                    }
                }
                transaction.commit();
            } catch (Exception e) {
                // Any other exception from the loop, such as a failed cast, rolls back every
                // insert made so far. It is then rethrown, and the catch-all below wraps it, so
                // the partial mapping is never returned.
                transaction.rollback();
                throw e;
            }
        } catch (MissingParameterException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } catch (InvalidParameterException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);  
        } catch (OntologyLoadException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } catch (OpenSessionException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } catch (DaoUnavailableException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } catch (Exception e) {
            // Catches whatever the specific clauses above do not, including the rethrow from the
            // rollback path, so failures inside the try reach the caller only as XMException.
            LOG.error(e.getMessage());
            throw new XMException(e);
        } finally {
            if (sourceRepositorySession != null)
                sourceRepositorySession.close();
            if (sourceRepositoryOntology != null)
                connection.closeOntology(sourceRepositoryOntology);
            if (targetRepositorySession != null)
                targetRepositorySession.close();
        }
        return mapping;
    }
    
    
    /**
     * Removes the statements of the source repository from the target repository
     * and returns the mapping between their URIs in the source repository
     * and their URIs in the target repository.
     * 
     * @param connection       The connection to the knowledge base
     * @param sessionFactory   The factory used to open the repository sessions
     * @param sourceRepository The source repository
     * @param targetRepository The target repository
     * @return The mapping between the URIs of the statements of the source repository
     *         and their URIs in the target repository
     * @throws XMException
     */
    public static HashMap<String,String> removeStatements(
            IKbConnection connection, ISessionFactory sessionFactory,
            URI sourceRepository, URI targetRepository) throws XMException {
        LOG.info(
                "Removing statements of " +
                sourceRepository + " repository" +
                " from " +
                targetRepository + " repository"
                );
        // Maps each source URI to the URI the matching statement had in the target before
        // deletion. Members not found in the target, or whose deletion failed, are absent from the
        // map.
        HashMap<String,String> mapping = new HashMap<String,String>();
        IOntology sourceRepositoryOntology = null;
        ISession  sourceRepositorySession = null;
        IOntology targetRepositoryOntology = null;
        ISession  targetRepositorySession = null;
        try {
            Map<String, Object> sourceRepositoryParameters =
                new Hashtable<String, Object>();
            sourceRepositoryParameters.put("ontology.uri", sourceRepository);
            sourceRepositoryOntology = connection.loadOntology(sourceRepositoryParameters);
            sourceRepositorySession = sessionFactory.openSession(connection,sourceRepositoryOntology);
            IPropertyMemberAxiomDao sourceRepositoryDao = sourceRepositorySession.getDaoManager().getPropertyMemberDao();
            Map<String, Object> targetRepositoryParameters =
                new Hashtable<String, Object>();
            targetRepositoryParameters.put("ontology.uri", targetRepository);
            targetRepositoryOntology = connection.loadOntology(targetRepositoryParameters);
            targetRepositorySession = sessionFactory.openSession(connection,targetRepositoryOntology);
            IPropertyMemberAxiomDao targetRepositoryDao = targetRepositorySession.getDaoManager().getPropertyMemberDao();
            List<IPropertyMember> all = sourceRepositoryDao.findAll(false,false);
            for (IPropertyMember propertyMember : all) {
              try {
                  String sourceUri = propertyMember.getUri();
                  // The lookup matches on source individual, property and target, not on statement
                  // URI, so the same triple may carry different URIs in the two repositories; the
                  // mapping records that pairing.
                  IPropertyMember targetPropertyMember = targetRepositoryDao.find(
                        (IIndividual)propertyMember.getSource(),
                        propertyMember.getProperty(),
                        propertyMember.getTarget()
                        );
                if (targetPropertyMember != null) {
                    // The target URI is read before delete, since the member is removed right
                    // after.
                    String targetUri = targetPropertyMember.getUri();
                    // Deletion again goes by the triple rather than by the member object that was
                    // found.
                    targetRepositoryDao.delete(
                        (IIndividual)propertyMember.getSource(),
                        propertyMember.getProperty(),
                        propertyMember.getTarget()
                        );
                    mapping.put(sourceUri, targetUri);
                }
              } catch (BODeletionException e) {
                  // Only BODeletionException is caught per member, and the loop moves on. No
                  // explicit transaction is used here, so earlier deletions stay when a later one
                  // fails.
                  LOG.error(e.getMessage());
              }
            }
        } catch (MissingParameterException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } catch (InvalidParameterException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);  
        } catch (OntologyLoadException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } catch (OpenSessionException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } catch (DaoUnavailableException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } finally {
            if (sourceRepositorySession != null)
                sourceRepositorySession.close();
            if (sourceRepositoryOntology != null)
                connection.closeOntology(sourceRepositoryOntology);
            if (targetRepositorySession != null)
                targetRepositorySession.close();
            if (targetRepositoryOntology != null)
                connection.closeOntology(targetRepositoryOntology);
        }
        return mapping;
    }

    /**
     * Removes the statements of the source repository from the target repository
     * and returns the mapping between their URIs in the source repository
     * and their URIs in the target repository.
     * 
     * @param connection               The connection to the knowledge base
     * @param sessionFactory           The factory used to open the repository sessions
     * @param sourceRepository         The source repository
     * @param targetRepositoryOntology The target repository
     * @return The mapping between the URIs of the statements of the source repository
     *         and their URIs in the target repository
     * @throws XMException
     */
    public static HashMap<String,String> removeStatements(
            IKbConnection connection, ISessionFactory sessionFactory,
            URI sourceRepository, IOntology targetRepositoryOntology) throws XMException {
        // As in the transactional copyStatements, getUri() runs outside the try, so a null target
        // fails before anything is opened.
        LOG.info(
                "Removing statements of " +
                sourceRepository + " repository" +
                " from " +
                targetRepositoryOntology.getUri() + " repository"
                );
        HashMap<String,String> mapping = new HashMap<String,String>();
        IOntology sourceRepositoryOntology = null;
        ISession  sourceRepositorySession = null;
        ISession  targetRepositorySession = null;
        try {
            Map<String, Object> sourceRepositoryParameters =
                new Hashtable<String, Object>();
            sourceRepositoryParameters.put("ontology.uri", sourceRepository);
            sourceRepositoryOntology = connection.loadOntology(sourceRepositoryParameters);
            sourceRepositorySession = sessionFactory.openSession(connection,sourceRepositoryOntology);
            IPropertyMemberAxiomDao sourceRepositoryDao = sourceRepositorySession.getDaoManager().getPropertyMemberDao();
            // The caller's target ontology only gets a session here, and the ontology is left open
            // afterwards; deletions run without a transaction.
            targetRepositorySession = sessionFactory.openSession(connection,targetRepositoryOntology);
            IPropertyMemberAxiomDao targetRepositoryDao = targetRepositorySession.getDaoManager().getPropertyMemberDao();
            List<IPropertyMember> all = sourceRepositoryDao.findAll(false,false);
            for (IPropertyMember propertyMember : all) {
              try {
                  String sourceUri = propertyMember.getUri();
                  IPropertyMember targetPropertyMember = targetRepositoryDao.find(
                        (IIndividual)propertyMember.getSource(),
                        propertyMember.getProperty(),
                        propertyMember.getTarget()
                        );
                if (targetPropertyMember != null) {
                    String targetUri = targetPropertyMember.getUri();
                    targetRepositoryDao.delete(
                        (IIndividual)propertyMember.getSource(),
                        propertyMember.getProperty(),
                        propertyMember.getTarget()
                        );
                    mapping.put(sourceUri, targetUri);
                }
              } catch (BODeletionException e) {
                  LOG.error(e.getMessage());
              }
            }
        } catch (MissingParameterException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } catch (InvalidParameterException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);  
        } catch (OntologyLoadException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } catch (OpenSessionException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } catch (DaoUnavailableException e) {
            LOG.error(e.getMessage());
            throw new XMException(e);
        } finally {
            if (sourceRepositorySession != null)
                sourceRepositorySession.close();
            if (sourceRepositoryOntology != null)
                connection.closeOntology(sourceRepositoryOntology);
            if (targetRepositorySession != null)
                targetRepositorySession.close();
        }
        return mapping;
    }
    
    /**
     * Transforms a java.net.URI into an org.ontoware.rdf2go.model.node.URI.
     * 
     * @param javaURI The java.net.URI to transform
     * @return The corresponding org.ontoware.rdf2go.model.node.URI
     */
    public static org.ontoware.rdf2go.model.node.URI toRDF2GoURI(URI javaURI) {
        // Rebuilds the URI from its string form; a null javaURI throws NullPointerException.
        return new URIImpl(javaURI.toString());
    }
    
    /**
     * Returns the given URI as an org.ontoware.rdf2go.model.node.URI.
     * 
     * @param rdf2goUri The org.ontoware.rdf2go.model.node.URI to transform
     * @return The result of {@code rdf2goUri.asURI()}
     */
    public static org.ontoware.rdf2go.model.node.URI toJavaNetURI(org.ontoware.rdf2go.model.node.URI rdf2goUri) {
        return rdf2goUri.asURI();
    }

    
    
    /**
     * Delegates with the full rdf:type URI as the predicate, so the concept string goes through
     * statementExists' object handling like any other statement.
     */
    public static boolean isInstance(String instance, String concept, IOntology repository, IKbConnection connection, ISessionFactory sessionFactory) throws XMException{
    	return statementExists(instance,
    						   "http://www.w3.org/1999/02/22-rdf-syntax-ns#type",
    						   concept,
    						   repository,
    						   connection,
    						   sessionFactory);
    }
    
    /**
     * Opens a session on the caller's repository and builds the subject and object as named
     * individuals and the predicate as a property from their URI strings. It then asks the
     * property member DAO for a matching statement, and a non-null result means true. Only the
     * session is closed afterwards; the repository stays open for the caller.
     */
    public static boolean statementExists(String subject, String predicate, String object, IOntology repository, IKbConnection connection, ISessionFactory sessionFactory ) throws XMException{
        boolean statementExists = false;
        ISession session = null;
        try {
        	session = sessionFactory.openSession(connection,repository);
        	IPropertyMemberAxiomDao dao = session.getDaoManager().getPropertyMemberDao();
			IPropertyMember statement = dao.find(repository.createNamedIndividual(subject), 
												 repository.createProperty(predicate), 
												 repository.createNamedIndividual(object), 
												 true);
			if(statement != null){ // the statement exists
				statementExists = true;
			} else {
				statementExists = false;
			}
        } catch (OpenSessionException e) {
            // Here the whole exception is logged with its stack trace, unlike the message-only
            // logging in the copy and remove helpers.
            LOG.error(e,e);
            throw new XMException(e);
		} catch (DaoUnavailableException e) {
            LOG.error(e,e);
            throw new XMException(e);
		} finally {
			if(session != null) {
				session.close();
			}
		}
    	
		return statementExists;
    }
    
    /**
     * Counts a resource as existing only when it is the source of at least one property member, so
     * a URI that appears only as an object gives false. A null result from the DAO is treated like
     * an empty set.
     */
    public static boolean resourceExists(String resource, IOntology repository, IKbConnection connection, ISessionFactory sessionFactory) throws XMException {
    	boolean resourceExists = false;
        ISession session = null;
        try {
        	session = sessionFactory.openSession(connection,repository);
        	IPropertyMemberAxiomDao dao = session.getDaoManager().getPropertyMemberDao();
			Set<IPropertyMember> resources = dao.findBySourceIndividual(repository.createNamedIndividual(resource), true);
			if(resources != null && !resources.isEmpty()){ // the resource is the subject of a statement
				resourceExists = true;
			} else {
				resourceExists = false;
			}
        } catch (OpenSessionException e) {
            LOG.error(e,e);
            throw new XMException(e);
		} catch (DaoUnavailableException e) {
            LOG.error(e,e);
            throw new XMException(e);
		} finally {
			if(session != null) {
				session.close();
			}
		}
    	
		return resourceExists;
    }

}
