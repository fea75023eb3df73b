package org.alnora.kernel.kbfacade;

import java.net.URI;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.dto.XMMessage;
import org.alnora.kernel.dto.XMMessageFeature;
import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.utils.MessageUtils;

/**
 * Class acting as a facade for handling rdf statements with their features of provenance,that is,
 * statements with their associated COMM information. When adding or removing rdf statements,
 * they are stored in a local repository, and an event is raised, so that the next module can
 * retrieve those statements and process them as well as their associated metadata.
 *
 */
public  class XMRDFWithProvenanceHandlerAKSesame extends XMRDFWithoutProvenanceHandler{

    private static final Log LOG = LogFactory.getLog(XMRDFWithProvenanceHandlerAKSesame.class);

    public XMRDFWithProvenanceHandlerAKSesame() {
        super();
    }

    /**
     * write all domain and COMM statements (if not null) into a sesame local repository
     * raise new rdf event
     *
     * @param domainStatements
     * @param commStatements
     * @param document
     * @param user user who asks to store these statements
     * @throws RemoteException
     * @throws RDFHandlerException if local repositories cannot be created, or statements cannot be stored in
     * @throws InvalidSerializationLanguageException if statements are not in trix language
     */

    @Override
    public void addStatements(XMRDFModel domainStatements, XMRDFModel commStatements,
                              URI document,XMUser user)
            throws RemoteException, RDFHandlerException,InvalidSerializationLanguageException, InvalidUserException {
        super.addStatements(domainStatements, commStatements, document, user);
    }

    /**
     * write all domain and COMM statements (if not null) into a sesame local repository
     * raise delete event
     *
     * @param domainStatements statements to be deleted
     * @param commStatements COMM statements to be deleted
     * @param document
     * @throws RemoteException
     * @throws RDFHandlerException if local repositories cannot be created, or statements cannot be stored in
     * @throws InvalidSerializationLanguageException if statements are not in trix language
     */

    @Override
    public void removeStatements(XMRDFModel domainStatements, XMRDFModel commStatements,
                                 URI document,XMUser user)
            throws RemoteException, RDFHandlerException,InvalidSerializationLanguageException, InvalidUserException {
        super.removeStatements(domainStatements, commStatements, document, user);
    }

    /**
     * The annotation sits above the doc comment, so that comment is not attached as Javadoc. The
     * rule it describes still holds: the user check in the superclass runs before the language
     * check.
     */
    @Override
    /**
     *  Checks whether the user is authenticated before continuing
     *  and if all the statements are in trix format
     */
    protected void checkParameters(XMRDFModel domainStatements,
                                   XMRDFModel commStatements,XMUser user)
            throws RemoteException, InvalidUserException, InvalidSerializationLanguageException {
        super.checkParameters(domainStatements, commStatements, user);
        // The superclass has already thrown if both models are null, so at least one model reaches
        // this language check.
        checkLanguageSerialization(domainStatements, commStatements, "http://www.x-media-project/rdf/serialization/languages/trix");
    }

    /**
     * Throws if either non-null model is not in the given serialization language; a null model is
     * not checked here, so whether at least one model is present must be enforced by the caller.
     */
    protected void checkLanguageSerialization(XMRDFModel domainStatements,
                                              XMRDFModel commStatements,String languageSerialization)
            throws InvalidSerializationLanguageException {
        // The comparison uses the string form of the model's language URI, so the match must be
        // exact, character for character; an equivalent URI written differently is rejected.
        if ((domainStatements != null) &&
                (!domainStatements.getSerializationLanguage().toString().equals(languageSerialization))) {
            String errorMessage =
                    "Domain statements in " + domainStatements.getSerializationLanguage() +
                            " language instead of  " + languageSerialization + " language";
            LOG.error(errorMessage);
            throw new InvalidSerializationLanguageException(errorMessage);
        }
        // Domain statements are checked first, so when both models are in the wrong language, only
        // the domain error is logged and thrown.
        if ((commStatements != null) &&
                (!commStatements.getSerializationLanguage().toString().equals(languageSerialization))) {
            String errorMessage =
                    "COMM statements in " + commStatements.getSerializationLanguage() +
                            " language instead of  " + languageSerialization + " language";
            LOG.error(errorMessage);
            throw new InvalidSerializationLanguageException(errorMessage);
        }
    }

    /**
     * write all domain and COMM statements to delete and add (if not null) into a sesame local repository
     * raise corrected event
     *
     * @param domainStatementsToDelete
     * @param commStatementsToDelete
     * @param domainStatementsToAdd
     * @param commStatementsToAdd
     * @param document
     * @throws RemoteException
     * @throws RDFHandlerException if local repositories cannot be created, or statements cannot be stored in
     * @throws InvalidSerializationLanguageException if statements are not in trix language
     */

    public void correctStatements(XMRDFModel domainStatementsToDelete,
                                  XMRDFModel commStatementsToDelete,
                                  XMRDFModel domainStatementsToAdd, XMRDFModel commStatementsToAdd,
                                  URI document,XMUser user)
            throws RemoteException, RDFHandlerException,InvalidSerializationLanguageException,
            InvalidUserException {
        // Unlike add and remove, a correction needs both domain models. The COMM models are
        // optional and stay null in the message when they are absent.
        Helper.checkNull(LOG, domainStatementsToDelete, "Domain statements to delete", true);
        Helper.checkNull(LOG, domainStatementsToAdd, "Domain statements to add", true);
        // User validation runs before any repository is created, so an invalid user leaves no
        // local repositories behind.
        Helper.invalidUser(LOG, user, userHandler);
        // Both language checks run before any repository is created. A wrong format in the "add"
        // models therefore also prevents the "delete" repositories from being written.
        checkLanguageSerialization(domainStatementsToDelete, commStatementsToDelete,
                "http://www.x-media-project/rdf/serialization/languages/trix");
        checkLanguageSerialization(domainStatementsToAdd, commStatementsToAdd,
                "http://www.x-media-project/rdf/serialization/languages/trix");
        // Each call mints a fresh URI under the namespace, so the delete and add domain
        // repositories are separate stores even though they share a namespace and type.
        URI localDomainRepositoryToDelete = createAndImportLocalRepository(
                "http://www.x-media-project.org/localdomainrepository/",
                "urn:sesame2/repository_types/local/SailRepository/RdfsMemoryStore/persistent",
                domainStatementsToDelete);
        URI localCOMMRepositoryToDelete = null;
        if (commStatementsToDelete!=null)
            localCOMMRepositoryToDelete = createAndImportLocalRepository(
                "http://www.x-media-project.org/localcommrepository/",
                "urn:sesame2/repository_types/local/SailRepository/RdfNativeStore", commStatementsToDelete);
        URI localDomainRepositoryToAdd = createAndImportLocalRepository(
                "http://www.x-media-project.org/localdomainrepository/",
                "urn:sesame2/repository_types/local/SailRepository/RdfsMemoryStore/persistent",
                domainStatementsToAdd);
        URI localCOMMRepositoryToAdd = null;
        if (commStatementsToAdd!=null)
            localCOMMRepositoryToAdd = createAndImportLocalRepository(
                "http://www.x-media-project.org/localcommrepository/",
                "urn:sesame2/repository_types/local/SailRepository/RdfNativeStore", commStatementsToAdd);
        // The argument order is document, then delete domain/COMM, then add domain/COMM; a
        // consumer of the corrected event relies on this order.
        XMMessage xmessage = MessageUtils.createXMessage(document,
                localDomainRepositoryToDelete, localCOMMRepositoryToDelete,
                localDomainRepositoryToAdd, localCOMMRepositoryToAdd);
        // Repositories are created before the event is raised. If raising fails, the repositories
        // already written remain.
        raiseEvent(InfrastructureOntologySupport.EVENT_CORRECTEDRDF.asJavaURI(), xmessage, user);
    }

    /**
     * write all domain and COMM statements to delete and add (if not null) into a sesame local repository
     * raise UserCorrection event
     *
     * @param responsibleModule
     * @param domainStatementsDeleted
     * @param commStatementsDeleted
     * @param domainStatementsAdded
     * @param commStatementsAdded
     * @param document
     * @param errorType describes the error type
     * @param message message the features are added to, or null to start a new one
     * @throws RemoteException
     * @throws RDFHandlerException if local repositories cannot be created, or statements cannot be stored in
     * @throws InvalidSerializationLanguageException if statements are not in trix language
     */

    public void sendUserCorrection(URI responsibleModule, XMRDFModel domainStatementsDeleted,
                                   XMRDFModel commStatementsDeleted,
                                   XMRDFModel domainStatementsAdded,
                                   XMRDFModel commStatementsAdded,
                                   URI document, URI errorType, XMMessage message,XMUser user)
            throws RemoteException, RDFHandlerException,InvalidSerializationLanguageException, InvalidUserException {
        // The responsible module and error type are required only here, because they become
        // features of the user correction message.
        Helper.checkNull(LOG, responsibleModule, "Responsible module", true);
        Helper.checkNull(LOG, domainStatementsDeleted, "Domain statements to delete", true);
        Helper.checkNull(LOG, domainStatementsAdded, "Domain statements to add", true);
        Helper.checkNull(LOG, errorType, "Error type", true);
        Helper.invalidUser(LOG, user, userHandler);
        checkLanguageSerialization(domainStatementsDeleted, commStatementsDeleted,
                "http://www.x-media-project/rdf/serialization/languages/trix");
        checkLanguageSerialization(domainStatementsAdded, commStatementsAdded,
                "http://www.x-media-project/rdf/serialization/languages/trix");
        URI localDomainRepositoryDeleted = createAndImportLocalRepository(
                "http://www.x-media-project.org/localdomainrepository/",
                "urn:sesame2/repository_types/local/SailRepository/RdfsMemoryStore/persistent",
                domainStatementsDeleted);
        URI localCOMMRepositoryDeleted = null;
        if (commStatementsDeleted!=null)
            localCOMMRepositoryDeleted = createAndImportLocalRepository(
                "http://www.x-media-project.org/localcommrepository/",
                "urn:sesame2/repository_types/local/SailRepository/RdfNativeStore", commStatementsDeleted);
        URI localDomainRepositoryAdded = createAndImportLocalRepository(
                "http://www.x-media-project.org/localdomainrepository/",
                "urn:sesame2/repository_types/local/SailRepository/RdfsMemoryStore/persistent",
                domainStatementsAdded);
        URI localCOMMRepositoryAdded = null;
        if (commStatementsAdded!=null)
            localCOMMRepositoryAdded = createAndImportLocalRepository(
                "http://www.x-media-project.org/localcommrepository/",
                "urn:sesame2/repository_types/local/SailRepository/RdfNativeStore", commStatementsAdded);
        // The caller's message, if given, receives the features instead of a new message being
        // started.
        XMMessage xmessage = addFeatures(responsibleModule, localDomainRepositoryDeleted,
                localCOMMRepositoryDeleted, localDomainRepositoryAdded, localCOMMRepositoryAdded,
                document, errorType, message);
        raiseEvent(InfrastructureOntologySupport.EVENT_USERCORRECTION.asJavaURI(), xmessage, user);
    }

    /**
     * Adds the module, the four repository URIs, the document and the error type to the message as
     * features. A null message starts a new one. Null COMM repository URIs are still passed to
     * addValue.
     */
    protected XMMessage addFeatures(URI responsibleModule,
                                    URI localDomainRepositoryDeleted,
                                    URI localCOMMRepositoryDeleted,
                                    URI localDomainRepositoryAdded,
                                    URI localCOMMRepositoryAdded,
                                    URI document, URI errorType, XMMessage message) {
        // Reassigning the parameter keeps the caller's reference unchanged when it was null; the
        // result must be taken from the return value.
        if (message==null)
            message = new XMMessage();
        /* features of the message*/
        message = MessageUtils.addValue(message,
                XMMessageFeature.MODULE_FEATURE_NAME,
                responsibleModule);
        message = MessageUtils.addValue(message,
                XMMessageFeature.DOMAIN_REPOSITORY_DELETE_FEATURE_NAME,
                localDomainRepositoryDeleted);
        message = MessageUtils.addValue(message,
                XMMessageFeature.COMM_REPOSITORY_DELETE_FEATURE_NAME,
                localCOMMRepositoryDeleted);
        message = MessageUtils.addValue(message,
                XMMessageFeature.DOMAIN_REPOSITORY_ADD_FEATURE_NAME,
                localDomainRepositoryAdded);
        message = MessageUtils.addValue(message,
                XMMessageFeature.COMM_REPOSITORY_ADD_FEATURE_NAME,
                localCOMMRepositoryAdded);
        message = MessageUtils.addValue(message,
                XMMessageFeature.DOCUMENT_FEATURE_NAME, document);
        message = MessageUtils.addValue(message,
                XMMessageFeature.ERROR_TYPE_FEATURE_NAME,errorType);
        return message;
    }
}
