/*
 * Routes knowledge-acquisition calls to XMKAModule instances kept in a map keyed by each module's
 * URI string. Modules enter the map either through init, which logs in with the admin account and
 * asks each module from the ComponentEnumerator for its URI, or through registerKA, which uses the
 * caller's user instead. The process, training, update and metadata methods validate the caller,
 * look the module up by kaModule.toString() and delegate to it. An unknown module URI ends in a
 * KAModuleException.
 */
package org.alnora.simpleimpl.handlers;

import java.net.URI;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.UserHandlerException;
import org.alnora.kernel.handlers.XMKAHandler;
import org.alnora.kernel.handlers.XMSourceHandler;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.kamodules.KAModuleException;
import org.alnora.kernel.kamodules.XMKAModule;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.dto.XMDocAnnDAOImpl;
import org.alnora.simpleimpl.utils.ComponentEnumerator;

public class XMKAHandlerImpl implements XMKAHandler {

    /**
     * The one message used for every login failure in loginUserHandler, whatever its cause.
     */
    private static final String LOGIN_ERROR_MESSAGE = "Could not login to userHandler! ";
    /**
     * The fixed value returned by getName.
     */
    private static final String KA_HANDLER_NAME = "XMKAHandlerImpl";

    private static final Log LOG = LogFactory.getLog(XMKAHandlerImpl.class);

    /**
     * Used both for the admin login in init and for validating callers in the public operations.
     */
    private XMUserHandler userHandler;

    /**
     * The account the handler logs in with (settings kernel.admin.user and kernel.admin.password).
     */
    private String adminUser;
    private String adminPassword;

    private XMSourceHandler sourceHandler;

    private URI defaultKAModule;

    private XMDocAnnDAOImpl docAnnDao;

    private Map<String, XMKAModule> kamodulesMap = new HashMap<String, XMKAModule>();

    public XMKAHandlerImpl() {
        LOG.info("InitializingXMKAHandlerImpl");
    }

    public String getName() {
        return KA_HANDLER_NAME;
    }

    /**
     * Default KA Module
     */
    public URI getDefaultKAModule() {
        return defaultKAModule;
    }

    public void setDefaultKAModule(URI defaultKAModule) {
        this.defaultKAModule = defaultKAModule;
    }

    public XMDocAnnDAOImpl getDocAnnDao() {

        return docAnnDao;
    }

    public void setDocAnnDao(XMDocAnnDAOImpl docAnnDao) {

        this.docAnnDao = docAnnDao;
    }

    /**
     * Copies the map values into a new list, so changes to the list do not affect the registry.
     * The order follows HashMap iteration.
     */
    public List<XMKAModule> getKamodules() {
        return new ArrayList<XMKAModule>(kamodulesMap.values());
    }

    /**
     * A null login result and either checked exception all end as an IllegalStateException with
     * the same message. Exceptions are logged with their cause, but the cause is not attached to
     * the thrown exception.
     */
    private XMUser loginUserHandler() {

        XMUser user = null;
        try {
            user = userHandler.login(adminUser, adminPassword);
            if (user == null) {
                throw new IllegalStateException(LOGIN_ERROR_MESSAGE);
            }

            return user;
        } catch (RemoteException e) {
            LOG.error(LOGIN_ERROR_MESSAGE, e);
            throw new IllegalStateException(LOGIN_ERROR_MESSAGE);
        } catch (UserHandlerException e) {
            LOG.error(LOGIN_ERROR_MESSAGE, e);
            throw new IllegalStateException(LOGIN_ERROR_MESSAGE);
        }
    }

    /**
     * When null, init registers nothing and does not log in.
     */
    private ComponentEnumerator componentEnumerator = null;

    public ComponentEnumerator getComponentEnumerator() {
        return componentEnumerator;
    }

    public void setComponentEnumerator(ComponentEnumerator componentEnumerator) {
        this.componentEnumerator = componentEnumerator;
    }

    /**
     * Logs in before enumerating so each module can be asked for its URI as the admin user. A
     * login failure throws IllegalStateException before any module is read.
     */
    private void init() throws InvalidUserException {

        if (componentEnumerator != null) {
            XMUser user = loginUserHandler();

            List<XMKAModule> kamodules = componentEnumerator.getComponentsList();
            // A null list is logged and ends init. An empty list simply registers nothing.
            if (kamodules == null) {
                LOG.warn("init  register, NO KAs DECLARED");
                return;
            }

            LOG.debug("initializing kamodules.size= " + kamodules.size());
            for (XMKAModule kamodule : kamodules) {
                URI kamoduleUri=null;
                // Any exception from getUri leaves the URI null, so that module is logged and
                // skipped like one that returned null.
                try {
                	kamoduleUri = kamodule.getUri(user);
                } catch (Exception e) {}
                
                if (kamoduleUri==null) {
                	LOG.error("could not get uri for kamodule "+kamodule);
                	
                } else {
                	LOG.debug("kamodule= " + kamoduleUri);
               
                	// A later module reporting the same URI replaces the earlier one.
                	kamodulesMap.put(kamoduleUri.toString(), kamodule);
                
                }
            }
        }
    }

    /**
     * Returns null on a miss and only logs a warning. The URI overload below and the metadata
     * methods turn that null into a KAModuleException.
     */
    private XMKAModule getKAModule(String kamoduleUri) {
        LOG.info("getting source for schema: " + kamoduleUri);
        XMKAModule kamodule = kamodulesMap.get(kamoduleUri);

        if (kamodule == null) {
            LOG.warn("Kamodule: " + kamoduleUri + " not registered.");
        } else {
            LOG.debug("Kamodule: " + kamoduleUri + ", registered: "
                    + kamodule.toString());

        }

        return kamodule;
    }

    public void process(URI kaModule,
                        URI document,
                        URI localDomainRepository,
                        URI localCommRepository,
                        XMUser user) throws RemoteException, InvalidUserException,
            KAModuleException {

        LOG.debug("processing resource= " + document + ", KA module= " + kaModule
                + ", User= " + user);

        Helper.invalidUser(LOG, user, userHandler);
        // The URI argument selects getKAModule(URI), so an unknown module raises KAModuleException
        // before module.process is reached.
        XMKAModule module = getKAModule(kaModule);
        module.process(document, localDomainRepository, localCommRepository, user);

    }

    public XMRDFModel process(URI kaModule,
                              URI document,
                              XMRDFModel contextKnowledge,
                              XMUser user) throws RemoteException, InvalidUserException,
            KAModuleException {

        LOG.debug("processing resource= " + document + ", KA module= " + kaModule
                + ", User= " + user);

        // check if token valid
        Helper.invalidUser(LOG, user, userHandler);
        XMKAModule module = getKAModule(kaModule);

        return module.process(document, contextKnowledge, user);
    }

    /**
     * Wraps the string lookup and turns a miss into KAModuleException naming the URI, so callers
     * always receive a non-null module.
     */
    private XMKAModule getKAModule(URI kaModule) throws KAModuleException {
        XMKAModule module = getKAModule(kaModule.toString());
        if (module == null) {
            throw new KAModuleException(" kamodule not valid " + kaModule.toString());
        }
        return module;
    }

    public XMRDFModel process(URI kaModule,
                              URI document,
                              URI contextKnowledgeURI,
                              XMUser user) throws RemoteException, InvalidUserException,
            KAModuleException {

        LOG.debug("processing resource= " + document + ", KA module= " + kaModule
                + ", contextknowledge= " + contextKnowledgeURI + ", User= " + user);
        // check if token valid
        Helper.invalidUser(LOG, user, userHandler);
        XMKAModule module = getKAModule(kaModule);

        return module.process(document, contextKnowledgeURI, user);
    }

    /**
     * Returns the KAModule  metadata.
     */
    public XMRDFModel getKAModuleMetadata(URI kaModule, XMUser user)
                                                                    throws RemoteException,
                                                                    InvalidUserException,
                                                                    KAModuleException {
        LOG.debug("getting metadata, KA module= " + kaModule + ", User= " + user);

        // check if token valid
        Helper.invalidUser(LOG, user, userHandler);

        // Performs the same null check inline on the string lookup, with the same exception and
        // message as getKAModule(URI).
        XMKAModule module = getKAModule(kaModule.toString());
        if (module == null) {
            throw new KAModuleException(" kamodule not valid " + kaModule.toString());
        }

        return module.getMetadata(user);
    }

    /**
     * Returns the KAModule  metadata.
     */
    public XMRDFModel getKAModuleMetadata(URI kaModule,
                                          XMUser user,
                                          URI rdfSerializationLang) throws RemoteException,
            InvalidUserException, KAModuleException {
        LOG.debug("getting metadata, KA module= " + kaModule + ", User= " + user);

        // check if token valid
        Helper.invalidUser(LOG, user, userHandler);

        XMKAModule module = getKAModule(kaModule.toString());
        if (module == null) {
            throw new KAModuleException(" kamodule not valid " + kaModule.toString());
        }

        return module.getMetadata(user, rdfSerializationLang);
    }

    public URI[] getKAModules(String sparqlQuerySelect, XMUser user)
                                                                    throws RemoteException,
                                                                    InvalidUserException,
                                                                    KAModuleException {
        throw new KAModuleException("not implemented");
    }

    /**
     * Runs the training process for the target KA module.
     */
    public void learnKnowledgeModel(URI kaModule, URI ontology, URI corpus, XMUser user)
                                                                                        throws RemoteException,
                                                                                        InvalidUserException,
                                                                                        KAModuleException {
        LOG.debug("training KA module= " + kaModule + ", ontology = " + ontology
                + ", corpus = " + corpus + ", User= " + user);
        Helper.invalidUser(LOG, user, userHandler);
        XMKAModule module = getKAModule(kaModule);
        module.learnKnowledgeModel(ontology, corpus, user);
    }

    public URI registerKAModule(URI kaModuleType, XMRDFModel configuration, XMUser user)
                                                                                        throws KAModuleException {
        throw new KAModuleException("not implemented");
    }

    /**
     * Updates the KA module configuration given the module URI and the new RDF
     * configuration.
     */
    public void updateKAModuleConfiguration(URI kaModule,
                                            XMRDFModel newConfiguration,
                                            XMUser user) throws RemoteException,
            InvalidUserException, KAModuleException {
        LOG.debug("updating configuration, KA module= " + kaModule + ", User= " + user);
        // This method checks userHandler.isValid directly instead of calling Helper.invalidUser,
        // so a rejected user is reported as a KAModuleException.
        if (!userHandler.isValid(user)) {
            throw new KAModuleException(" token not valid for user " + user);
        }
        XMKAModule module = getKAModule(kaModule);
        module.updateConfiguration(newConfiguration, user);

    }

    /**
     * Tells the KA module to update its knowledge model using the specified corpus
     * repository.
     */
    public void updateKnowledgeModel(URI kaModule, URI corpus, XMUser user)
                                                                           throws RemoteException,
                                                                           InvalidUserException,
                                                                           KAModuleException {

        LOG.debug("getting knowledge model, KA module= " + kaModule + ", Corpus= "
                + corpus + ", User= " + user);
        Helper.invalidUser(LOG, user, userHandler);

        XMKAModule module = getKAModule(kaModule);
        module.updateKnowledgeModel(corpus, user);

    }

    public XMUserHandler getUserHandler() {
        return userHandler;
    }

    public void setUserHandler(XMUserHandler userHandler) {
        this.userHandler = userHandler;
    }

    public void setAdminUser(String adminUser) {
        this.adminUser = adminUser;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public XMSourceHandler getSourceHandler() {
        return sourceHandler;
    }

    public void setSourceHandler(XMSourceHandler sourceHandler) {
        this.sourceHandler = sourceHandler;
    }

    /**
     * get KAModuleID
     * 
     * @return array with URIs of registered KAModules
     */
    public URI[] getKAModulesIDs(XMUser user) throws RemoteException, InvalidUserException,
            KAModuleException {

        // A module whose getUri fails is left out, e.g. 3 modules with 1 failing gives [a, b].
        List<URI> kaUris = new ArrayList<URI>();

        // Asks each module again for its URI, using the caller's user, instead of reading the map
        // keys. The result order follows the map's value order.
        for (XMKAModule ka : getKamodules()) {
            try {
                kaUris.add(ka.getUri(user));
            } catch (Exception e) {
                LOG.error(e);
            }
        }

        return kaUris.toArray(new URI[kaUris.size()]);
    }

    public void registerKA(XMKAModule kaModule, XMUser user) throws KAModuleException,
            InvalidUserException {
        // registerKA keys the module by the URI it reports for this caller. On RemoteException the
        // trace is printed and nothing is registered. Registering a module whose URI is already
        // present replaces the existing entry.
        Helper.checkNull(LOG, kaModule, "ka module", true);
        try {
			kamodulesMap.put(kaModule.getUri(user).toString(), kaModule);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }

    public void unRegisterKA(XMKAModule kaModule, XMUser user) throws KAModuleException,
            InvalidUserException {
        Helper.checkNull(LOG, kaModule, "ka module", true);
        try {
			// Removal uses the URI the module reports now. If it differs from the URI reported at
			// registration, the old entry stays in the map.
			kamodulesMap.remove(kaModule.getUri(user).toString());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }

}
