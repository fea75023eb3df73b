/*
 * Keeps a registry of document sources and source creators, and a catalogue of documents stored
 * through docDao, each named xmedia:doc/<fragment of its source URI>#<stored id>. decodeDocURI
 * turns such a URI back into its source and external id for the content methods. The XMedia
 * variants first ask the cache, and on a miss they fetch from the source and pass the stream
 * through documentCache. Adding a document stores it, types it in the shared knowledge base,
 * copies source metadata onto it, reads it once to fill the cache and raises an event; deleting
 * raises one too. init fills both registries and builds documentCache from cache, so the setters
 * must run first.
 */
package org.alnora.simpleimpl.handlers;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ontoware.aifbcommons.collection.ClosableIterator;
import org.ontoware.rdf2go.RDF2Go;
import org.ontoware.rdf2go.exception.ModelRuntimeException;
import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.Statement;
import org.ontoware.rdf2go.model.Syntax;
import org.ontoware.rdf2go.model.node.Resource;
import org.ontoware.rdf2go.model.node.Variable;
import org.ontoware.rdf2go.vocabulary.RDFS;
import org.alnora.kernel.XMException;
import org.alnora.kernel.XMSharedFormat;
import org.alnora.kernel.dto.XMEvent;
import org.alnora.kernel.dto.XMMessage;
import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.DocumentAlreadyExistsException;
import org.alnora.kernel.handlers.DocumentNotFoundException;
import org.alnora.kernel.handlers.InvalidSourceException;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.UserHandlerException;
import org.alnora.kernel.handlers.XMEventHandler;
import org.alnora.kernel.handlers.XMSourceHandler;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.sources.SourceException;
import org.alnora.kernel.sources.XMSource;
import org.alnora.kernel.sources.XMSourceCreator;
import org.alnora.oms.metaknow.IProvenance;
import org.alnora.oms.model.api.IOntology;
import org.alnora.oms.persistence.IKbConnection;
import org.alnora.oms.persistence.ISession;
import org.alnora.oms.persistence.ISessionFactory;
import org.alnora.oms.persistence.OpenSessionException;
import org.alnora.oms.persistence.dao.BOInsertionException;
import org.alnora.oms.persistence.dao.DaoUnavailableException;
import org.alnora.oms.persistence.dao.IPropertyMemberAxiomDao;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.cache.DocumentCache;
import org.alnora.simpleimpl.cache.XMCache;
import org.alnora.simpleimpl.dto.XMDoc;
import org.alnora.simpleimpl.dto.XMDocDAOImpl;
import org.alnora.simpleimpl.dto.XMSourceBean;
import org.alnora.simpleimpl.dto.XMSourceBeanDAOImpl;
import org.alnora.simpleimpl.html.HTMLTransformer;
import org.alnora.simpleimpl.utils.ComponentEnumerator;
import org.alnora.simpleimpl.utils.HTMLUtils;
import org.alnora.simpleimpl.utils.MessageUtils;
import org.alnora.simpleimpl.utils.ODFUtils;
import org.alnora.simpleimpl.utils.SemUtils;

/**
 * Implements XMSourceHandler over two in-memory registries and DAO-backed document records;
 * lookups by document URI depend on the xmedia:doc/<source fragment>#<id> shape that addDocument
 * produces.
 */
public class  XMSourceHandlerImpl implements XMSourceHandler {

        private static final String SOURCE_HANDLER_NAME = "XMSourceHandlerImpl";
        public static final Log LOG = LogFactory.getLog(XMSourceHandlerImpl.class);
        /**
         * Validates callers' tokens and supplies the admin login used by getSourceHandlerUser; it
         * must be set before any public call, since many of them check the user through it first.
         */
        private XMUserHandler userHandler;

        /**
         * The account init resolves the sources with (settings kernel.admin.user and
         * kernel.admin.password).
         */
        private String adminUser;
        private String adminPassword;
    
        /**
         * Stores XMDoc records; the record id becomes the fragment of each document URI built
         * here, and it is what loadDocById later receives back from URI fragments.
         */
        private XMDocDAOImpl docDao;
    
        /**
         * Persists an XMSourceBean for each source added through addNewSource; sources registered
         * through registerSource or init are not written here.
         */
        private XMSourceBeanDAOImpl sourceDao;
        
        /**
         * Receives the new-document and delete-document events; if it is null,
         * getEventHandler().raise throws, and both raising sites catch that and only log or print
         * it.
         */
        private XMEventHandler eventHandler;

    
        public XMSourceBeanDAOImpl getSourceDao() {
            return sourceDao;
        }

    
        public void setSourceDao(XMSourceBeanDAOImpl sourceDao) {
            this.sourceDao = sourceDao;
        }

        /**
         * Chooses how init builds documentCache (HTML adds an HTMLTransformer) and which utility
         * maps an element URI to its document URI; the default is ODF.
         */
        protected XMSharedFormat sharedFormat = XMSharedFormat.ODF;
        
        /**
         * Host and port handed to HTMLTransformer; it is read only when sharedFormat is HTML
         * during init.
         */
        protected String xmediaHost = "localhost:8080";
        
        protected HTMLTransformer htmlTransformer; 
    
        /**
         * Per-user store consulted by the XMedia content and element methods; init builds
         * documentCache around this same instance, so cache must be set before init.
         */
        protected XMCache cache;
        
        protected DocumentCache documentCache;
        
        /**
         * These three are used only by saveDocumentType, to open a knowledge-base session and to
         * create the individuals and the property of the rdf:type fact.
         */
        protected IKbConnection connection;
        protected ISessionFactory sessionFactory;
        protected IOntology sharedKb;
        
        public XMSourceHandlerImpl() {
            
            LOG.info("InitializingXMSourceHandlerImpl");

        }

        public String getName() {
            return SOURCE_HANDLER_NAME;
        }
        
        private ComponentEnumerator componentEnumerator = null;
        
        public ComponentEnumerator getComponentEnumerator(){
            return componentEnumerator;
        }
        
        public void setComponentEnumerator(ComponentEnumerator componentEnumerator){
            this.componentEnumerator = componentEnumerator;
        }
        
        private ComponentEnumerator sourcesCreatorsEnumerator = null;
        
        public ComponentEnumerator getSourcesCreatorsEnumerator() {
            return sourcesCreatorsEnumerator;
        }

        public void setSourcesCreatorsEnumerator(ComponentEnumerator sourcesCreatorsEnumerator) {
            this.sourcesCreatorsEnumerator = sourcesCreatorsEnumerator;
        }

        public void setConnection(IKbConnection connection) {
            this.connection = connection;
        }

        public void setSharedKb(IOntology sharedKb) {
            this.sharedKb = sharedKb;
        }

        public void setSessionFactory(ISessionFactory sessionFactory) {
            this.sessionFactory = sessionFactory;
        }
        
        /**
         * Fills sources from componentEnumerator, keyed by each source's URI string as seen by the
         * admin user, and fills sourcesCreators from sourcesCreatorsEnumerator, keyed by source
         * type; a null component list is treated as empty. A source whose getUri throws
         * RemoteException is logged and skipped, and a later entry with the same key replaces an
         * earlier one. Last, it builds documentCache from cache, so cache, sharedFormat and
         * xmediaHost must already be set.
         */
        private void init() throws RemoteException, XMException {
            if (componentEnumerator != null){
                List<XMSource> sources = componentEnumerator.getComponentsList();
                if (sources == null){
                    LOG.warn("init register, NO SOURCES DECLARED");
                    sources = new ArrayList<XMSource>();
                }
                LOG.debug("initializing sources.size= "+sources.size());
                // The admin user is logged in once and reused for all sources; if login fails with
                // RemoteException or UserHandlerException, this is null and getUri receives null.
                XMUser user = getSourceHandlerUser();
                for (XMSource source : sources ){
                    URI sourceUri = null;
                    try {
                        sourceUri = source.getUri(user);
                    } catch (RemoteException e) {
                        LOG.error("could not get uri for source "+source);
                        continue;
                    }
                    LOG.debug("source= "+sourceUri);
                    this.sources.put(sourceUri.toString(), source);
                }
            }    
            if (sourcesCreatorsEnumerator != null){
                List<XMSourceCreator> sourcesCreators = sourcesCreatorsEnumerator.getComponentsList();
                if (sourcesCreators == null){
                    LOG.warn("init  register, NO SOURCES CREATORS DECLARED");
                    sourcesCreators = new ArrayList<XMSourceCreator>();
                }
                LOG.debug("initializing sources creators.size= "+sourcesCreators.size());
                for (XMSourceCreator sourceCreator : sourcesCreators ){
                    URI sourceCreatorUri = sourceCreator.getXMSourceType();
                    LOG.info("sourceCreator for source type= "+sourceCreatorUri);
                    this.sourcesCreators .put(sourceCreatorUri.toString(), sourceCreator);
                    LOG.info("@@@ " +this.sourcesCreators .get(sourceCreatorUri.toString()));
                }
            }
            // HTML needs a transformer bound to xmediaHost; every other format, including the ODF
            // default, uses the two-argument DocumentCache.
            if (XMSharedFormat.HTML.equals(sharedFormat)) {
                htmlTransformer = new HTMLTransformer(xmediaHost);
                documentCache = new DocumentCache(cache, sharedFormat, htmlTransformer);
            } else {
                documentCache = new DocumentCache(cache, sharedFormat);
            }
        }
        
        /**
         * Registry keyed by source URI string; decodeDocURI looks sources up by rebuilding the
         * form xmedia:source#<id>, so document URIs decode only for sources whose URI has exactly
         * that form.
         */
        private final Map<String, XMSource> sources = new HashMap<String, XMSource>();
        
        /**
         * Returns a snapshot copy, so callers can iterate while sources are registered or removed;
         * the order follows the HashMap and is unspecified.
         */
        public List<XMSource> getSources() {
                return new ArrayList<XMSource>(sources.values());
        }

        /**
         * Logs in with adminUser and adminPassword. A null login result raises
         * IllegalStateException, which is not among the caught types and so reaches the caller;
         * RemoteException and UserHandlerException are logged and yield null.
         */
        protected XMUser getSourceHandlerUser() {
            XMUser user = null;
            try{
                user = userHandler.login(adminUser, adminPassword);
                if ( user == null ) {
                    throw new IllegalStateException("could not login to userHandler! ");
                }
            } catch (RemoteException e){
                LOG.error(e);
            } catch (UserHandlerException e) {
                LOG.error(e);
            }
            return user;
        }

        /**
         * Plain map lookup by exact URI string; it returns null for an unregistered source, and
         * each caller turns that into its own exception.
         */
        private XMSource getSource(String sourceUri) {
                LOG.info("getting source for schema: "+sourceUri);
                XMSource source = sources.get(sourceUri);
                if(source == null) {
                        LOG.debug("Source: "+sourceUri+" not registered: ");
                } else {
                        LOG.debug("Source: "+sourceUri+", registered: " +source.toString());
                }
                return source;
        }
        
        /**
         * Exact-string lookup in sourcesCreators by source type URI; it returns null when no
         * creator for that type is registered.
         */
        private XMSourceCreator getSourceCreator(String sourceTypeUri) {
            LOG.info("getting source creator for type: "+sourceTypeUri);
            XMSourceCreator sourceCreator = sourcesCreators.get(sourceTypeUri);
            if(sourceCreator == null) {
                    LOG.debug("Source creator for source type : "+sourceTypeUri+" not registered: ");
            } else {
                    LOG.debug("Source creator for source type "+sourceTypeUri+", registered: " +sourceCreator.toString());
            }
            return sourceCreator;
    }


        /**
         * Records the fact document rdf:type DOC_CLASS in sharedKb inside a fresh session, with a
         * provenance built from the user's individual, confidence 1.0, the current date and the
         * document's individual. Each of the three checked failures is printed and rethrown
         * unchanged. The session is closed in finally whether or not insertion succeeds; when
         * openSession itself fails, session is still null and nothing is closed.
         */
        public void saveDocumentType(URI document, XMUser user) throws OpenSessionException, DaoUnavailableException, BOInsertionException {
            ISession session = null;
            try {
                session = sessionFactory.openSession(connection, sharedKb);
                IPropertyMemberAxiomDao dao = session.getDaoManager().getPropertyMemberDao();
                IProvenance provenance = dao.createProvenance(sharedKb.createNamedIndividual(user.getUri().toString()), 1.0, new Date(), sharedKb.createNamedIndividual(document.toString()));
                dao.insert(sharedKb.createNamedIndividual(document.toString()), 
                           sharedKb.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"), 
                           sharedKb.createNamedIndividual(InfrastructureOntologySupport.DOC_CLASS.toString()), provenance);
            } catch (OpenSessionException e) {
                e.printStackTrace();
                throw e;
            } catch (DaoUnavailableException e1) {
                e1.printStackTrace();
                throw e1;
            } catch (BOInsertionException e2) {
                e2.printStackTrace();
                throw e2;
            } finally {
                if (session != null) session.close();
            }
        }

        /**
         * Rejects an invalid user, an unregistered source or an existing (source, externalid) pair
         * before anything is stored. After the record is saved, each later step (typing in the
         * knowledge base, metadata copy, cache warm-up, event) runs in its own try block whose
         * failure is only logged, so the document stays recorded and its URI is still returned.
         */
        public URI addDocument(URI source, String externalid, XMUser user) throws RemoteException, InvalidSourceException, InvalidUserException, DocumentAlreadyExistsException {
                LOG.debug("adding document source="+source+", externalid= "+externalid+", User= "+user);
                Helper.invalidUser(LOG, user, userHandler);
                XMSource xmsource = getSource(source.toString());
                if (xmsource == null) throw new InvalidSourceException(" source not valid "+source.toString(), source);
                // Only the fragment of the source's own URI goes into the document URI, and
                // decodeDocURI later looks that fragment up as xmedia:source#<fragment>.
                String sourceid= xmsource.getUri(user).getFragment();
                // The duplicate check uses the caller-supplied source URI string and the external
                // id; any match aborts with DocumentAlreadyExistsException.
                List existingDocs = docDao.loadDocsBySourceIDANdExtID(source.toString(),externalid);
                if (existingDocs.size()!=0) 
                        throw new DocumentAlreadyExistsException(" document already exists in xmedia: source="+source.toString()+", externalid="+externalid, source, externalid);
                
                XMDoc newDoc  = new XMDoc(source.toString(), externalid, user.getUri().toString());
                docDao.saveOrUpdate(newDoc);
                // newDoc.id is read after saveOrUpdate, so it holds the id the record got on
                // saving; for example, fragment files and id 42 give xmedia:doc/files#42.
                String xmediaURI = "xmedia:doc/"+sourceid+"#"+newDoc.id;
                URI retUri = null;
                // If xmediaURI cannot be parsed, the printed stack trace is the only trace of it,
                // and retUri, still null, is what the method returns.
                try{
                    retUri = new URI(xmediaURI);
                } catch (java.net.URISyntaxException e){
                    e.printStackTrace();
                }
                LOG.info("new Doc="+xmediaURI);
                try{
                        saveDocumentType(retUri, user);
                } catch (Throwable t){
                    LOG.error(t,t);
                }
                try{
                        // setMeta copies the source's metadata onto the record, which is then
                        // saved a second time; a null model leaves the record as first saved.
                        XMRDFModel xmmodel = xmsource.getDocumentSourceMetadata(externalid, user);
                        newDoc = setMeta(newDoc,xmmodel);
                        docDao.saveOrUpdate(newDoc);
                } catch (Exception e2){
                    LOG.error(e2);
                }
                // Reading the size goes through getXMediaDocumentContentAsInputStream, so on a
                // cache miss the whole content is fetched from the source and cached now, not on
                // first access.
                try{
                    //postprocess doc
                    getXmediaDocumentContentSize(new URI(xmediaURI), user); //this makes the doc to be read
                } catch (Exception e3){
                    LOG.error(e3);
                }
                //send event
                try{
                    // The sender is the fixed URI xmedia:component#sourceHandler, also used by
                    // deleteDocument, and the message carries retUri under the EVENT_NEWDOC type
                    // with the current time.
                    URI sender = new URI("xmedia:component#sourceHandler");
                    XMEvent xevent = new XMEvent();
                    XMMessage xmessage = MessageUtils.createXMessage(retUri);
                    xevent.setUri(InfrastructureOntologySupport.EVENT_NEWDOC.asJavaURI());
                    xevent.setTimeStamp(System.currentTimeMillis());
                    getEventHandler().raise(sender, xevent, xmessage, user);
                } catch (Exception e4){
                    LOG.error(e4);
                }
                
                return retUri;
        
        }
        
        /**
         * Uses the same lookup as the duplicate check in addDocument, but instead of failing it
         * rebuilds the URI of the first match from the stored sourceid fragment and the record id.
         * It returns null when no record matches or when the stored sourceid does not parse; an
         * invalid user or an unregistered source still throws.
         */
        public URI getDocumentURI(URI source, String externalid, XMUser user) throws RemoteException, InvalidUserException, InvalidSourceException{
            LOG.debug("getting document URI by its  source="+source+", externalid= "+externalid+", User= "+user);

            URI du = null;
            Helper.invalidUser(LOG, user, userHandler);
            XMSource xmsource = getSource(source.toString());
            if (xmsource == null) throw new InvalidSourceException(" source not valid "+source.toString(), source);
            List<XMDoc> existingDocs = docDao.loadDocsBySourceIDANdExtID(source.toString(),externalid);
            if (existingDocs.size()!=0) {
                XMDoc doc = existingDocs.get(0);
                try {
                    du = new URI("xmedia:doc/"+new URI(doc.getSourceid()).getFragment()+"#"+doc.getId());
                } catch (URISyntaxException e) {
                    LOG.error(e);    
                }
                return du;
            }

            
            return du;
        }
        
        /**
         * Builds one URI per stored record, in the order getAllDocuments returns them, with the
         * same xmedia:doc/<fragment>#<id> shape as addDocument. A record whose sourceid does not
         * parse leaves a null slot, so the array length always equals the record count.
         */
        public URI[] getAllDocumentsIDs(XMUser user) throws RemoteException, InvalidUserException {
            if (LOG.isDebugEnabled()){
                LOG.debug("getting all documents ids");
            }
            
            Helper.invalidUser(LOG, user, userHandler);
            
            List<XMDoc> docsList = docDao.getAllDocuments();
            URI[] docsIDsArray = new URI[docsList.size()];
            for (int i=0; i < docsIDsArray.length; i++){
                XMDoc doc = docsList.get(i);
                URI docURI = null;
                try {
                    String sourceid = new URI(doc.getSourceid()).getFragment();
                    docURI = new URI("xmedia:doc/"+sourceid+"#"+doc.getId());
                } catch (URISyntaxException e) {
                    LOG.error(e);
                }
                
                if (LOG.isDebugEnabled()){
                    LOG.debug(docURI);
                }
                docsIDsArray[i] = docURI;
            }
            
            return docsIDsArray;
        }
        
        /**
         * Reverses the URI built by addDocument. For xmedia:doc/files#42, the scheme-specific part
         * doc/files yields source id files (the text after the four-character doc/ prefix), the
         * source is looked up as xmedia:source#files, and record 42 is loaded for its external id.
         * Returns {XMSource, external id String}; a missing doc/ prefix, an unregistered source or
         * an unknown record each raise RemoteException.
         */
        private Object[] decodeDocURI(URI document) throws RemoteException{
            String sourceRes = document.getSchemeSpecificPart();
            if (sourceRes == null || !sourceRes.startsWith("doc/")) 
                throw new RemoteException(" document uri not valid "+document);
            String sourceid = sourceRes.substring(4, sourceRes.length()); 
            if (getSource("xmedia:source#"+sourceid)==null) throw new RemoteException(" source not valid "+sourceid);
            String intDocId = document.getFragment();
           
            XMSource source = getSource("xmedia:source#"+sourceid); 
            if (source   ==null) 
                throw new RemoteException(" internal doc id not valid "+intDocId);
            XMDoc xmdoc = docDao.loadDocById(intDocId);
            if ( xmdoc == null) 
                throw new RemoteException(" document not found "+document);
            String extid = xmdoc.getExtid();
            return new Object[]{source , extid};
        }

        /**
         * Returns raw content straight from the owning source, bypassing cache and documentCache.
         * This method and the two below follow the same sequence: check isValid, decode the URI,
         * then delegate with the external id.
         */
        public  byte[]  getDocumentContentAsByteArray(URI document, XMUser user) throws RemoteException, SourceException, InvalidUserException{
            LOG.info("URI: "+document+" User: "+user);
            
            if (!userHandler.isValid(user)) throw new RemoteException(" token not valid for user "+user);
            Object[] decodedURI = decodeDocURI(document);
            XMSource source = (XMSource)decodedURI[0];
            String extid =  (String)decodedURI[1];
            return source.getDocumentContentAsByteArray(extid, user);
            
        }
        
        public InputStream getDocumentContentAsInputStream(URI document, XMUser user) throws RemoteException, SourceException, InvalidUserException{
            LOG.info("URI: "+document+" User: "+user);
            
            if (!userHandler.isValid(user)) throw new RemoteException(" token not valid for user "+user);
            Object[] decodedURI = decodeDocURI(document);
            XMSource source = (XMSource)decodedURI[0];
            String extid =  (String)decodedURI[1];
            return source.getDocumentContentAsInputStream(extid, user);
        }
        
        /**
         * Returns the size the source reports for the external id, not the size of the cached
         * XMedia form that getXmediaDocumentContentSize measures.
         */
        public long getDocumentContentSize(URI document, XMUser user) throws RemoteException, SourceException, InvalidUserException{
            LOG.info("URI: "+document+" User: "+user);
            
            if (!userHandler.isValid(user)) throw new RemoteException(" token not valid for user "+user);
            Object[] decodedURI = decodeDocURI(document);
            XMSource source = (XMSource)decodedURI[0];
            String extid =  (String)decodedURI[1];
            return source.getDocumentContentSize(extid, user);
        }

        /**
         * Uses SER_RDF as the default serialization.
         */
        public XMRDFModel getDocumentMetadata(URI document, XMUser user) throws RemoteException {
            
            return getDocumentMetadata(document, user, InfrastructureOntologySupport.SER_RDF.asJavaURI());
        }

        /**
         * Builds a fresh in-memory RDF2Go model that describes the stored record, not the source's
         * metadata. Type, external id, source and inserting user are always added, while mime,
         * name, description and status appear only when non-null. Only the URI fragment selects
         * the record. SemUtils serializes the model in the requested syntax.
         */
        public XMRDFModel getDocumentMetadata(URI document, XMUser user, URI rdfSerializationLang) throws RemoteException {
            if (!userHandler.isValid(user)) throw new RemoteException(" token not valid for user "+user);
            String intID = document.getFragment();
            if (intID == null){
                throw new RemoteException(" document id null "+document);
            }
            XMDoc docBean = docDao.loadDocById(intID);
            if (docBean == null) {
                throw new RemoteException(" document not found inside xmedia "+document);
            }
            Model m = RDF2Go.getModelFactory().createModel(); 
            m.open();
            org.ontoware.rdf2go.model.node.URI doc = m.createURI(document.toString());
            m.addStatement(doc, RDFS.Class, InfrastructureOntologySupport.DOC_CLASS);
            m.addStatement(doc, InfrastructureOntologySupport.DOC_EXTERNALID, docBean.getExtid());
            m.addStatement(doc, InfrastructureOntologySupport.DOC_SOURCE, docBean.getSourceid());
            m.addStatement(doc, InfrastructureOntologySupport.DOC_INSUSER, docBean.getInsertionUser());
            if (docBean.getMime() != null)
                m.addStatement(doc, InfrastructureOntologySupport.DOC_MIME, docBean.getMime());
            if (docBean.getName() != null)
                m.addStatement(doc, InfrastructureOntologySupport.DOC_NAME, docBean.getName());
            if (docBean.getDescription() != null)
                m.addStatement(doc, InfrastructureOntologySupport.DOC_DESCRIPTION, docBean.getDescription());
            if (docBean.getStatus() != null)
                m.addStatement(doc, InfrastructureOntologySupport.DOC_STATUS, docBean.getStatus());
            return SemUtils.getXMRDFModel(m, rdfSerializationLang);

        } 

        public XMRDFModel getSourceMetadata(URI source, XMUser user) throws RemoteException {
            
            return getSourceMetadata(source, user, InfrastructureOntologySupport.SER_RDF.asJavaURI());
        }
        
        /**
         * Delegates to the source registered under the exact URI string; SourceException and
         * InvalidUserException from the source are logged and rethrown as RemoteException carrying
         * only the message.
         */
        public XMRDFModel getSourceMetadata(URI source, XMUser user, URI rdfSerializationLang) throws RemoteException {
            XMSource xmsource = getSource(source.toString());
            if (xmsource == null) throw new RemoteException(" source not valid "+source);
            try {
                return xmsource.getSourceMetadata(user, rdfSerializationLang);
            } catch (SourceException e) {
                LOG.error(e, e);
                e.printStackTrace();
                throw new RemoteException(e.getMessage());
            } catch (InvalidUserException e) {
                LOG.error(e, e);
                e.printStackTrace();
                throw new RemoteException(e.getMessage());
            }
        }

        /**
         * Asks the creator registered for aSourceType to build a source from the configuration,
         * then registers the source under its own URI. When that URI is already registered, it
         * returns null and leaves the existing entry in place. A missing creator, a failing
         * newSource, or getUri raising InvalidUserException each become a RemoteException.
         */
        protected URI instantiateNewSource(URI aSourceType, XMRDFModel itsConfiguration , XMUser user) throws RemoteException {
            XMSourceCreator sourcesCreator = getSourceCreator(aSourceType.toString());
            if (sourcesCreator == null) throw new RemoteException(" could not instantiate source of type: "+aSourceType+" there is no compatible source creator, registered.");
            XMSource source = null;
            try {
                source = sourcesCreator.newSource(itsConfiguration, user);
            } catch (Exception e) {
                LOG.error(e);
                e.printStackTrace();
                // The configuration's serialization goes into the message only when a
                // configuration was given; otherwise the text null is printed.
                throw new RemoteException(" could not instantiate source of type: "+aSourceType+" , with configuration: "+(itsConfiguration!=null?itsConfiguration.getModelSerialization():itsConfiguration));
            }
            URI sourceUri = null;
            try {
                sourceUri = source.getUri(user);
            } catch (InvalidUserException e1) {
                LOG.error(e1);
                throw new RemoteException(" could not add source: "+source+" to registry ");
            }
            if (sources.containsKey(sourceUri.toString())){
                sourceUri = null;
            } else sources.put(sourceUri.toString(),source);
            
            return sourceUri;
                
        }
        
        /**
         * Any exception from instantiateNewSource is logged and leaves sourceUri null, so every
         * failure, not only a duplicate URI, surfaces as the RemoteException in the else branch.
         * On success, an XMSourceBean with the URI, type, configuration serialization, user name
         * and current time is saved; a failure there is only logged, and the in-memory
         * registration stays.
         */
        public URI addNewSource(URI aSourceType, XMRDFModel itsConfiguration , XMUser user) throws RemoteException {
            URI sourceUri = null;
            try{
                sourceUri = instantiateNewSource(aSourceType, itsConfiguration, user);
            } catch (Exception e){
                LOG.error(e);
            }
            if (sourceUri != null){
                try{
                        XMSourceBean sbean = new XMSourceBean(sourceUri.toString(), aSourceType.toString(), itsConfiguration.getModelSerialization(), user.getName(), System.currentTimeMillis());
                        sourceDao.saveOrUpdate(sbean);
                } catch (Exception e){
                    LOG.error(e);
                }
                return sourceUri;
            } else {
                String errorMsg = "could not add source "+itsConfiguration.getModelSerialization()+" to source handler: uri already exists."; 
                LOG.error(errorMsg);
                throw new RemoteException(errorMsg);
            }
        }
        
        /**
         * This string-based variant always throws RemoteException.
         */
        public String addNewSource(String type, String configuration) throws RemoteException {
            throw new RemoteException("not implemented");
            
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

    
        public XMDocDAOImpl getDocDao() {
            return docDao;
        }
        
    
        public void setDocDao(XMDocDAOImpl docDao) {
            this.docDao = docDao;
        }

    
        /**
         * Returns the string form of the object of the first statement matching (rdfdoc, uri,
         * any), or null when nothing matches; further matches are ignored.
         */
        protected String getValueFromRDF(Model model, Resource rdfdoc, org.ontoware.rdf2go.model.node.URI uri) {
            String val = null;
            ClosableIterator<? extends Statement> findStatements = model.findStatements(rdfdoc, uri , Variable.ANY);
            if (findStatements.hasNext()) {
                val = findStatements.next().getObject().toString();
            }
            return val;
        }


        /**
         * Parses the RDF/XML serialization into a temporary model. For every subject linked to
         * DOCMETA_CLASS through RDFS.Class, it copies mime, name, size and md5 onto xmdoc, each
         * only when present; with several such subjects, later ones overwrite earlier values. A
         * null model returns xmdoc untouched, and a parse or read failure is printed and keeps
         * whatever was copied so far. The same instance is returned, changed in place.
         */
        public XMDoc setMeta(XMDoc xmdoc, XMRDFModel xmmodel) {
            if (xmmodel == null) {
                return xmdoc;
            }
            if (LOG.isDebugEnabled()){
                    LOG.debug(xmmodel.getModelSerialization());
            }
            Model model = RDF2Go.getModelFactory().createModel(); 
            model.open();
            ClosableIterator<? extends Statement> it_subjects = null;
            try { 
                    
                    model.readFrom(new StringReader(xmmodel.getModelSerialization()), Syntax.RdfXml);
                    it_subjects = model.findStatements(Variable.ANY, RDFS.Class, InfrastructureOntologySupport.DOCMETA_CLASS);
                    while(it_subjects.hasNext()){
                        Statement st_subject = it_subjects.next();
                        Resource rdfdoc = st_subject.getSubject();
                        String mime = getValueFromRDF(model, rdfdoc, InfrastructureOntologySupport.DOC_MIME);
                        String size = getValueFromRDF(model, rdfdoc, InfrastructureOntologySupport.DOC_SIZE);
                        String md5 = getValueFromRDF(model, rdfdoc, InfrastructureOntologySupport.DOC_MD5);
                        String name = getValueFromRDF(model, rdfdoc, InfrastructureOntologySupport.DOC_NAME);
                        if (mime != null) xmdoc.setMime(mime);
                        if (name != null) xmdoc.setName(name);
                        // Size must be a plain decimal long: "2048" sets 2048, while "2 KB" raises
                        // NumberFormatException, which is logged and leaves the size unchanged.
                        if (size != null) {
                            try {
                                xmdoc.setSize(Long.parseLong(size));
                            } catch (NumberFormatException e) {
                                LOG.error(e);
                            }
                        }
                        if (md5 != null) xmdoc.setMd5(md5);
                    } 
                    
            } catch (ModelRuntimeException e1) {
                    e1.printStackTrace();
            } catch (IOException e1) {
                    e1.printStackTrace();
            } finally {
                    if (it_subjects != null) {
                            it_subjects.close();
                    }
                    if (model != null) {
                            model.close();
                    }
            }
            return xmdoc;
    }

    
        public XMEventHandler getEventHandler() {
            return eventHandler;
        }

    
        public void setEventHandler(XMEventHandler eventHandler) {
            this.eventHandler = eventHandler;
        }


        /**
         * Reads the whole XMedia stream into memory with IOUtils.toByteArray and closes it in
         * finally; read or close failures become SourceException. The user is checked here with
         * isValid and again by Helper.invalidUser in the stream method.
         */
        public byte[] getXMediaDocumentContentAsByteArray(URI document, XMUser user) throws RemoteException, InvalidUserException, SourceException {
            LOG.info("URI: "+document+" User: "+user);
            
            if (!userHandler.isValid(user)) throw new RemoteException(" token not valid for user "+user);
            
            InputStream inputStream = null;
            try {
                inputStream = getXMediaDocumentContentAsInputStream(document, user);
                return IOUtils.toByteArray(inputStream);
            } catch (IOException e) {
                LOG.error(e, e);
                throw new SourceException (e);
            } finally {
                if (inputStream != null){
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LOG.error(e, e);
                        throw new SourceException(e);
                    }
                }
            }
        }


        /**
         * Serves the shared-format (XMedia) form of a document. A cache error is logged and
         * treated as a miss. On a hit, the cached stream is returned as is. On a miss, the URI is
         * decoded, the source's XMedia stream is fetched and passed through
         * documentCache.cacheDocument, and the stream that call returns is what the caller
         * receives and must close.
         */
        public InputStream getXMediaDocumentContentAsInputStream(URI document, XMUser user) throws RemoteException, SourceException, InvalidUserException {
            LOG.info("URI: "+document+" User: "+user);

            Helper.invalidUser(LOG, user, userHandler);
            
            InputStream documentIS = null;
            try {
                // Look for the document in the cache.
                documentIS = cache.get(document, user);
            } catch (XMException e) {
                LOG.warn("Cannot get cached document " + document + " : " + e.getMessage());
                documentIS = null;
            }
            
            if (documentIS != null) {
                // There is already a cached entry. Returns this entry.
                return documentIS;
            } else {
                // The document is not cached. Getting a stream on the remote server.
                Object[] decodedURI = decodeDocURI(document);
                XMSource source = (XMSource)decodedURI[0];
                String extid =  (String)decodedURI[1];
                documentIS = source.getXmediaDocumentContentAsInputStream(extid, user);
            }
            // Only a freshly fetched stream reaches this block; if caching it fails, the whole
            // call fails with SourceException and the uncached stream is not returned.
            try {
                // Cache the document.
                documentIS = documentCache.cacheDocument(document, documentIS, user);
            } catch (XMException e) {
                LOG.error(e, e);
                throw new SourceException(e);
            } 
            
            return documentIS;
        }


        /**
         * The size is the available() count of the XMedia stream just after it is obtained, and
         * the stream is closed before returning. On a cache miss, the call also fetches and caches
         * the document, and addDocument relies on that.
         */
        public long getXmediaDocumentContentSize(URI document, XMUser user) throws RemoteException, InvalidUserException, SourceException {
            LOG.info("URI: "+document+" User: "+user);
            
            if (!userHandler.isValid(user)) throw new RemoteException(" token not valid for user "+user);
            
            InputStream inputStream = null;
            try {
                inputStream = getXMediaDocumentContentAsInputStream(document, user);
                return inputStream.available();
            } catch (IOException e) {
                LOG.error(e, e);
                throw new SourceException(e);
            } finally {
                if (inputStream != null){
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LOG.error(e, e);
                        throw new SourceException(e);
                    }
                }
            }
        }


        /**
         * Looks the record up by the URI fragment only and returns {sourceid, externalid}; an
         * unknown id yields {null, null} rather than an exception, so callers must test the
         * elements.
         */
        public String[] getExternalID(URI document, XMUser user) throws RemoteException {
            if (LOG.isDebugEnabled()){
                LOG.debug("getting external document id for xmedia document "+document.toString());
            }
            if (!userHandler.isValid(user)) throw new RemoteException(" token not valid for user "+user);
            String xmediaid = document.getFragment();
            XMDoc doc = docDao.loadDocById(xmediaid);
            if (doc == null){
                return new String[]{null,null};
            }
            return new String[]{doc.getSourceid(), doc.getExtid()};
        }


        /**
         * Returns true when a record exists for the fragment; the source part of the URI plays no
         * role.
         */
        public boolean docExists(URI document, XMUser user) throws RemoteException {
            if (LOG.isDebugEnabled()){
                LOG.debug(" is document inside xmedia "+document.toString());
            }
            if (!userHandler.isValid(user)) throw new RemoteException(" token not valid for user "+user);
            String xmediaid = document.getFragment();
            XMDoc doc = docDao.loadDocById(xmediaid);
            return doc != null;
        }


        /**
         * Removes only the stored record; this method does not touch cached content or the
         * rdf:type fact written by saveDocumentType. The delete event is raised after the record
         * is gone, and a failure to raise it is printed without undoing the deletion.
         */
        public void deleteDocument(URI document, XMUser user) throws RemoteException, DocumentNotFoundException {
            LOG.debug("deleting document with URI= "+document);

            if (!userHandler.isValid(user)) throw new RemoteException(" token not valid for user "+user);
            String xmediaid = document.getFragment();
            XMDoc doc = docDao.loadDocById(xmediaid);
            if (doc == null){
                throw new DocumentNotFoundException(" document not found in X-Media", document);
            } else {
                docDao.deleteDoc(doc);
                //send delete event
                try{
                    URI sender = new URI("xmedia:component#sourceHandler");
                    XMEvent xevent = new XMEvent();
                    XMMessage xmessage = MessageUtils.createXMessage(document);
                    xevent.setUri(InfrastructureOntologySupport.EVENT_DELETEDOC.asJavaURI());
                    xevent.setTimeStamp(System.currentTimeMillis());
                    getEventHandler().raise(sender, xevent, xmessage, user);
                } catch (Exception e4){
                    e4.printStackTrace();
                }
            }
      
            
        }


        /**
         * The array is sized from one snapshot of the registry and filled from another. In
         * sourcesUris[i++], Java evaluates the index before getUri runs, so a source whose getUri
         * fails leaves its slot null and the sources after it still fill the next slots.
         */
        public URI[] getSourcesIDs(XMUser user) throws RemoteException, SourceException, InvalidUserException {
            
            URI[] sourcesUris = new URI[getSources().size()];
            int i = 0;
            for (XMSource source : getSources()){
                try {
                    sourcesUris[i++] = source.getUri(user);
                } catch (Exception e) {
                    LOG.error(e);
                }
            }
            
            return sourcesUris;
        }


        /**
         * Builds URIs the same way as getAllDocumentsIDs, limited to records whose stored sourceid
         * equals the given URI string exactly; the source does not have to be registered.
         */
        public URI[] getAllDocumentsIDsBySource(URI source, XMUser user) throws RemoteException, SourceException, InvalidUserException {
            if (LOG.isDebugEnabled()){
                LOG.debug("getting all documents ids for the source "+source);
            }
            
            Helper.invalidUser(LOG, user, userHandler);
            
            List<XMDoc> docsList = docDao.loadDocsBySourceID(source.toString());
            URI[] docsIDsArray = new URI[docsList.size()];
            for (int i=0; i < docsIDsArray.length; i++){
                XMDoc doc = docsList.get(i);
                URI docURI = null;
                try {
                    String sourceid = new URI(doc.getSourceid()).getFragment();
                    docURI = new URI("xmedia:doc/"+sourceid+"#"+doc.getId());
                } catch (URISyntaxException e) {
                    LOG.error(e);
                }
                
                if (LOG.isDebugEnabled()){
                    LOG.debug(docURI);
                }
                docsIDsArray[i] = docURI;
            }
            
            return docsIDsArray;
        }


        /**
         * Reads the element stream fully into memory; unlike getXMediaDocumentContentAsByteArray,
         * a failure to close is only logged, and the only user check is the one in the stream
         * method.
         */
        public byte[] getXMediaDocumentElementAsByteArray(URI documentElement, XMUser user) throws RemoteException,
                SourceException, InvalidUserException {
            InputStream inputStream = null;
            try {
                inputStream = getXMediaDocumentElementAsInputStream(documentElement, user);
                return IOUtils.toByteArray(inputStream);
            } catch (IOException e) {
                LOG.error(e, e);
                throw new SourceException(e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LOG.error(e, e);
                    }
                }
            }
        }

        /**
         * Serves one element of a document's shared form, such as an image, from the cache. On a
         * miss, it derives the owning document URI with ODFUtils or HTMLUtils according to
         * sharedFormat, loads the whole document so documentCache stores its elements, closes that
         * stream and asks the cache again. If the element is still missing, the call fails with
         * SourceException.
         */
        public InputStream getXMediaDocumentElementAsInputStream(URI documentElement, XMUser user) throws RemoteException,
                    SourceException, InvalidUserException {
            Helper.checkNull(LOG,documentElement, "document element", true);
            Helper.checkNull(LOG,user, "user", true);

            Helper.invalidUser(LOG, user, userHandler);
            
            InputStream docElem = null;
            LOG.info("Getting document element " + documentElement);
            
            try {
                // Looks for the inputStream on the element in the cache.
                docElem = cache.get(documentElement, user);
            } catch (XMException e) {
                LOG.warn("Cannot get cached image " + documentElement + " : " + e.getMessage());
                docElem = null;
            }
            
            if (docElem != null) {
                // The element is in the cache.
                return docElem;
            }
            // Not in the cache. We will need the complete document in the cache.
            // Getting the document uri for this element.
            URI document = null;
            try {
                // Only ODF and HTML have a mapping from element URI to document URI; an element
                // URI the utility rejects becomes a SourceException naming it.
                if (XMSharedFormat.ODF.equals(sharedFormat)) {
                    document = ODFUtils.getDocumentUri(documentElement);
                }
                if (XMSharedFormat.HTML.equals(sharedFormat)) {
                    document = HTMLUtils.getDocumentUri(documentElement);
                }
            } catch (XMException e) {
                String errorMessage = documentElement + " is an invalid document element URI: " + e.getMessage();
                LOG.error(errorMessage, e);
                throw new SourceException(errorMessage);
            }
            
            // Getting an inputStream on the whole document.
            InputStream documentIS = null;
            // The document is loaded only for its effect of filling the cache on a miss; the
            // returned stream itself is never read.
            try {
                documentIS = getXMediaDocumentContentAsInputStream(document, user);
            } catch (SourceException e) {
                String errorMessage = "Cannot get " + document + " document in XMedia format: " + e.getMessage();
                LOG.error(errorMessage, e);
                throw new SourceException(errorMessage);
            } finally {
                // Closes the document inputStream. This one will not be used: the cache is open and can be read independently.
                if (documentIS != null) {
                    try {
                        documentIS.close();
                    } catch (IOException e) {
                    }
                }
            }
            
            try {
                // Looks for the image in the cache.
                docElem = cache.get(documentElement, user);
            } catch (XMException e) {
                String errorMessage = "Cannot get " + documentElement + " element: " + e.getMessage();
                LOG.error(errorMessage, e);
                throw new SourceException(errorMessage);
            }
            
            // A null here means the document loaded but produced no cache entry for this element
            // URI.
            if (docElem == null) {
                String errorMessage = "image not found " + documentElement;
                LOG.error(errorMessage);
                throw new SourceException(errorMessage);
            }
        
            return docElem;
        
        }

        /**
         * Answers from the stored record, not from the source, so the value is whatever setMeta
         * copied when the document was added, and null if the source gave no mime.
         */
        public String getDocumentMimetype(URI document, XMUser user) throws RemoteException, SourceException, InvalidUserException {
            Helper.checkNull(LOG,document, "document", true);
            Helper.checkNull(LOG, user, "user", true);

            Helper.invalidUser(LOG, user, userHandler);             
            String intID = document.getFragment();
            if (intID == null){
                throw new SourceException(" document id null "+document);
            }
            XMDoc docBean = docDao.loadDocById(intID);
            if (docBean == null) {
                throw new SourceException(" document not found inside xmedia "+document);
            }
            return docBean.getMime();
        }

        /**
         * Puts the source under its URI and replaces any entry with the same URI, whereas
         * instantiateNewSource keeps the first. A RemoteException from getUri is printed and
         * nothing is registered; no XMSourceBean is written.
         */
        public void registerSource(XMSource source, XMUser user) throws org.alnora.kernel.sources.SourceException,InvalidUserException {
            Helper.checkNull(LOG,source, "source", true);
            try {
                sources.put(source.getUri(user).toString(), source);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Removes by the URI the source reports for this user; if that differs from the key it was
         * registered under, nothing is removed.
         */
        public void unRegisterSource(XMSource source, XMUser user) throws org.alnora.kernel.sources.SourceException,InvalidUserException {
            Helper.checkNull(LOG,source, "source", true);
            try {
                sources.remove(source.getUri(user).toString());
                LOG.info("removed source from registry: " +source.getUri(user));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Registers under the creator's source type string and replaces any creator already
         * registered for that type.
         */
        public void registerSourceCreator(XMSourceCreator sourceCreator, XMUser user) throws org.alnora.kernel.sources.SourceException, InvalidUserException, RemoteException{
            Helper.checkNull(LOG,sourceCreator, "sourceCreaor", true);
            sourcesCreators.put(sourceCreator.getXMSourceType().toString(), sourceCreator);
        }
        
        public void unRegisterSourceCreator(XMSourceCreator sourceCreator, XMUser user) throws org.alnora.kernel.sources.SourceException,InvalidUserException {
            Helper.checkNull(LOG,sourceCreator, "sourceCreator", true);
            sourcesCreators.remove(sourceCreator.getXMSourceType().toString());
            LOG.info("removed source from registry: " +sourceCreator.getXMSourceType());
            }

        /**
         * Decodes the URI like the content methods and returns what the owning source reports as
         * an alternative access method for the external id.
         */
        public String getAltAccessMethod(URI document, XMUser user) throws RemoteException, SourceException, InvalidUserException{
           Object[] decodedURI = decodeDocURI(document);
           XMSource source = (XMSource)decodedURI[0];
           String extid =  (String)decodedURI[1];
           return source.getAltAccessMethod(extid, user);
            
        }
        
        /**
         * Creators keyed by the string form of the source type URI they build;
         * instantiateNewSource selects one by exact match.
         */
        private final Map<String, XMSourceCreator> sourcesCreators = new HashMap<String, XMSourceCreator>();
        
        /**
         * Returns a copy, so callers cannot change the registry through the list.
         */
        public List<XMSourceCreator> getSourcesCreators() {
                return new ArrayList<XMSourceCreator>(sourcesCreators.values());
        }

        
        public XMSharedFormat getSharedFormat() {
            return sharedFormat;
        }

        
        public void setSharedFormat(XMSharedFormat sharedFormat) {
            this.sharedFormat = sharedFormat;
        }

        
        public String getXmediaHost() {
            return xmediaHost;
        }

        
        public void setXmediaHost(String xmediaHost) {
            this.xmediaHost = xmediaHost;
        }

        
        public XMCache getCache() {
            return cache;
        }

        
        public void setCache(XMCache cache) {
            this.cache = cache;
        }

        
        /**
         * Replaces the instance init would build; if init runs afterwards, it overwrites this
         * value unconditionally.
         */
        public void setDocumentCache(DocumentCache documentCache) {
            this.documentCache = documentCache;
        }

}
