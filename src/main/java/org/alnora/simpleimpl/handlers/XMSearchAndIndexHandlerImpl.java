/*
 * Routes search and indexing calls to pluggable indexers, keyed by the string form of each
 * indexer's URI, and stores a DAO record that links each index it creates to its indexer id and
 * its owner. Calls on an existing index first load that record to find the indexer id, then look
 * up the registered indexer and pass the call to it. init registers every component from the
 * enumerator as a user logged in with the configured admin account, so userHandler, indexDAO, the
 * admin credentials and componentEnumerator must be set before init runs. A query-only indexer
 * gets one index created when it registers if the DAO holds none for it.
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
import org.alnora.kernel.handlers.InvalidIndexException;
import org.alnora.kernel.handlers.InvalidIndexerException;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.UserHandlerException;
import org.alnora.kernel.handlers.XMEventHandler;
import org.alnora.kernel.handlers.XMSearchAndIndexHandler;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.indexers.IndexerException;
import org.alnora.kernel.indexers.XMIndexer;
import org.alnora.kernel.indexers.XMIndexerQueryOnly;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.dto.XMIndexBean;
import org.alnora.simpleimpl.dto.XMIndexBeanDAOImpl;
import org.alnora.simpleimpl.utils.ComponentEnumerator;
import org.alnora.simpleimpl.utils.Utils;

public class XMSearchAndIndexHandlerImpl implements XMSearchAndIndexHandler {
  public static final Log LOG = LogFactory.getLog(XMSearchAndIndexHandlerImpl.class);

    /**
     * Keys are URI.toString() values, the same form the DAO stores as indexer ids, so both lookups
     * agree.
     */
    private Map<String, XMIndexer> indexers = new HashMap<String, XMIndexer>(); //loaded indexers

    private XMUserHandler userHandler;

    private XMEventHandler eventHandler;

    private XMIndexBeanDAOImpl indexDAO;

    private ComponentEnumerator componentEnumerator;

    public XMSearchAndIndexHandlerImpl() {
      LOG.info(getClass().getName() + " - started.");
    }

    public Map<String, XMIndexer> getIndexers() {
      // Returns a copy, so changes to the returned map do not register or remove indexers.
      return new HashMap<String, XMIndexer>(indexers);
    }

    public void setIndexers(Map<String, XMIndexer> indexers) {
      // The existing map instance is cleared and refilled, so any indexer missing from the
      // argument is dropped.
      this.indexers.clear();
      this.indexers.putAll(indexers);
    }

    public XMEventHandler getEventHandler() {
      return eventHandler;
    }

    public void setEventHandler(XMEventHandler eventHandler) {
      this.eventHandler = eventHandler;
    }

    public XMUserHandler getUserHandler() {
      return userHandler;
    }

    public void setUserHandler(XMUserHandler userHandler) {
      this.userHandler = userHandler;
    }

    public XMIndexBeanDAOImpl getIndexDAO() {
      return indexDAO;
    }

    public void setIndexDAO(XMIndexBeanDAOImpl indexDAO) {
      this.indexDAO = indexDAO;
    }

    /**
     * Returns null for a null schema or an unregistered id instead of throwing; callers turn null
     * into InvalidIndexerException.
     */
    private XMIndexer findIndexerFromSchema(String schema) {
      XMIndexer indexer;

      LOG.debug("Getting index for schema: "+schema);

      if (schema == null) {
        return null;
      } else {
        indexer = indexers.get(schema);
      }
      if (indexer == null) {
        return indexer;
      }

      LOG.debug("Schema: " + schema + ", registered Source: " + indexer.toString());

      return indexers.get(schema);
    }

    private String getIndexerIDFromURI(URI indexerType) {
      return indexerType.toString();
    }

    /**
     * Both a null index and an index with no DAO record give null, which retrieveXMIndexerFromUri
     * reports as InvalidIndexException.
     */
    private String retrieveIndexerIdFromIndexURI(URI index) {
      if (index == null) {
        return null;
      }
      XMIndexBean indexBean = indexDAO.loadIndexById(index.toString());
      if (indexBean == null) {
        return null;
      }
      return indexBean.getIndexerid();
    }

    /**
     * Resolution takes two steps: the index URI goes to the stored indexer id through the DAO,
     * then that id goes to the registered indexer through the map. An index whose indexer has
     * since been unregistered still has a record, so it fails in the second step with
     * InvalidIndexerException.
     */
    private XMIndexer retrieveXMIndexerFromUri(URI index)
            throws InvalidIndexException, InvalidIndexerException {
      String indexerid = retrieveIndexerIdFromIndexURI(index);

      if (indexerid == null) {
        throw new InvalidIndexException(index);
      }

      XMIndexer xmindexer = findIndexerFromSchema(indexerid);

      if (xmindexer == null) {
        throw new InvalidIndexerException(" indexer not valid ", null);
      }

      return xmindexer;
    }

    public URI newIndex(URI indexer,
            XMUser user) throws InvalidIndexerException, RemoteException,
                                    InvalidUserException, IndexerException {
      // The id is the URI's string form, the same key registerIndexer used.
      String indexerid = getIndexerIDFromURI(indexer);
      XMIndexer xmindexer = findIndexerFromSchema(indexerid);

      if (xmindexer == null) {
        throw new InvalidIndexerException(" indexer not valid: is null", indexer);
      }

      // The indexer creates the index first. Only then is the record saved, with the indexer id,
      // the index URI string and the user's URI string, so user must be non-null here.
      URI newIndex = xmindexer.createNewIndex(user);

      LOG.info("created new index: "+newIndex);

      XMIndexBean xmindex = new XMIndexBean(indexerid, newIndex.toString(), user.getUri().toString());

      indexDAO.saveOrUpdate(xmindex);

      return newIndex;
    }

    public void removeIndex(URI index,
            XMUser user) throws InvalidIndexException, InvalidUserException,
                                    IndexerException, InvalidIndexerException, RemoteException {
      // The indexer removes the index before the record is deleted. If the indexer throws, the
      // record stays and the index can still be resolved.
      XMIndexer xmindexer = retrieveXMIndexerFromUri(index);
      xmindexer.removeIndex(index, user);
      indexDAO.delete(indexDAO.loadIndexById(index.toString()));
    }

    public void addOrUpdateResourceToIndex(URI index, URI resourceToIndex,
            XMRDFModel metadata, XMUser user) throws InvalidIndexException,
                    InvalidIndexerException, RemoteException, InvalidUserException, IndexerException {
      XMIndexer xmindexer = retrieveXMIndexerFromUri(index);

      String metadataString=null;
      // Null metadata is passed on as a null serialization string, and the indexer decides how to
      // handle it.
      if(metadata!=null)
          metadataString=metadata.getModelSerialization();

      xmindexer.addOrUpdateResourceToIndex(index, resourceToIndex, metadataString, user);
    }

    public void deleteResourceFromIndex(URI index, URI resourceToIndex,
            XMUser user) throws InvalidIndexException, InvalidIndexerException, RemoteException,
                                    InvalidUserException, IndexerException {
      XMIndexer xmindexer = retrieveXMIndexerFromUri(index);
      xmindexer.deleteResourceFromIndex(index, resourceToIndex, user);
    }

    public String searchByIndex(URI index,
            String sparqlQuerySelect, XMUser user) throws RemoteException,
                    InvalidIndexException, InvalidIndexerException, IndexerException, InvalidUserException {
      XMIndexer xmindexer = retrieveXMIndexerFromUri(index);
      // The indexer's result string is returned unchanged.
      return xmindexer.search(index, sparqlQuerySelect, user);
    }

    public String search(String sparqlQuerySelect,
            XMUser user) throws IndexerException {
        throw new IndexerException("not implemented");
    }

    public XMRDFModel construct(String sparqlQueryConstruct,
            XMUser user, URI rdfSerLang) throws IndexerException {
        throw new IndexerException("not implemented");
    }

    public XMRDFModel construct(String sparqlQueryConstruct, XMUser user) throws IndexerException {
        throw new IndexerException("not implemented");
    }

    /**
     * Lists every index the DAO holds, whatever indexer it belongs to.
     */
    public URI[] getAllIndexesUris(XMUser user) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("getting all indexes uris");
      }
      List<XMIndexBean> indexesList = indexDAO.getAllIndexes();

      return getIndexesIds(indexesList);
    }

    public URI[] getAllIndexesByIndexerURI(URI indexer, XMUser user) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("getting all indexes uris by indexer: "+indexer.toString());
      }

      // Filters on the same string form of the indexer URI that newIndex stored.
      String indexerid = getIndexerIDFromURI(indexer);
      List<XMIndexBean> indexesList = indexDAO.loadIndexesByIndexerID(indexerid);

      return getIndexesIds(indexesList);
    }

    /**
     * Converts each stored index id with Utils.toURI and keeps the DAO list order; an empty list
     * gives an empty array.
     */
    private URI[] getIndexesIds(List<XMIndexBean> indexesList) {
      URI[] indexesIDsArray=new URI[indexesList.size()];
      for (int i = 0; i < indexesIDsArray.length; i++) {
        indexesIDsArray[i] = Utils.toURI(indexesList.get(i).getIndexid());
      }

      return indexesIDsArray;
    }

    public URI[] getAllIndexersUris(XMUser user) throws RemoteException,
            InvalidIndexerException, InvalidUserException {

      // An indexer whose getUri throws is only logged and left out.
      List<URI> indexersUris = new ArrayList<URI>();
      // Iterates over a copy, so registrations made during the loop do not affect it.
      for (XMIndexer indexer : getIndexers().values()) {
        try {
          indexersUris.add(indexer.getUri(user));
        } catch (Exception e) {
          LOG.error(e);
        }
      }

      return indexersUris.toArray(new URI[indexersUris.size()]);
    }

    /**
     * Registering an indexer whose URI string is already present replaces the earlier indexer
     * under that key.
     */
    public void registerIndexer(XMIndexer indexer, XMUser user) throws IndexerException, InvalidUserException {
            Helper.checkNull(LOG, indexer, "indexer", true);

            URI indexerUri = indexer.getUri(user);
            // An indexer whose URI is null is skipped with a warning and is not added to the map.
            if (indexerUri == null) {
                LOG.warn("null indexer uri. please check its configuration");
                return;
            }
            indexers.put(indexer.getUri(user).toString(), indexer);
            LOG.debug("Added indexer = "+indexer.getUri(user));

      if(indexer instanceof XMIndexerQueryOnly){
          LOG.debug(indexerUri+" is a query only indexer.");
          // Errors while creating the index are only logged, and the indexer stays registered
          // either way.
          try {
              // a query-only indexer gets an index created if it has none yet
              List indexes = indexDAO.loadIndexesByIndexerID(indexerUri.toString());
              if (indexes.size() == 0) {
                  // newIndex looks up indexerUri.toString(), the key just added, so it finds this
                  // indexer.
                  newIndex(indexerUri, user);
              }
          } catch (RemoteException e) {
              LOG.error(e);
          } catch (InvalidUserException e) {
              LOG.error(e);
          } catch (IndexerException e) {
              LOG.error(e);
          } catch (InvalidIndexerException e) {
              LOG.error(e);
          }
      }
    }

    public void unRegisterIndexer(XMIndexer indexer, XMUser user) throws IndexerException, InvalidUserException {
            Helper.checkNull(LOG, indexer, "indexer", true);

            // Only the map entry is removed. DAO records for this indexer's indexes stay, so later
            // calls on those indexes throw InvalidIndexerException.
            indexers.remove(indexer.getUri(user).toString());
            LOG.debug("Removed indexer = "+indexer.getUri(user));
    }

    public void init() {
        // Without an enumerator init does nothing. A failure for one indexer is printed and
        // skipped, and the remaining indexers are still registered.
        if (componentEnumerator != null) {
            // A login error leaves this null, and registration then goes ahead with a null user.
            XMUser user = this.getSAIHandlerUser();
            List<XMIndexer> indexers = componentEnumerator.getComponentsList();
            if (indexers == null) {
                LOG.warn("init  register, NO INDEXERS DECLARED");
            }
            else {
                LOG.debug("initializing indexers.size= " + indexers.size());
                for (XMIndexer indexer: indexers) {
                    try {
                        registerIndexer(indexer, user);
                    } catch (IndexerException e) {
                        e.printStackTrace();
                    } catch (InvalidUserException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Logs in to the user handler with the admin account of the settings.
     * @return the logged-in user, or null if the login failed with an error
     */
    protected XMUser getSAIHandlerUser() {
        XMUser user = null;
        try {
            user = this.userHandler.login(this.adminUser, this.adminPassword);
            // A login that returns null without throwing becomes IllegalStateException. It is not
            // caught here, so it escapes init.
            if (user == null) {
                throw new IllegalStateException("could not login to userHandler! ");
            }
        }
        catch (RemoteException e) {
            LOG.error(e);
        } catch (UserHandlerException e) {
            LOG.error(e);
        }

        return user;
    }

    public void setComponentEnumerator(ComponentEnumerator componentEnumerator) {
        this.componentEnumerator = componentEnumerator;
    }

    /**
     * The account init registers the indexers with (settings kernel.admin.user and
     * kernel.admin.password).
     */
    private String adminUser;
    private String adminPassword;

    public void setAdminUser(String adminUser) {
        this.adminUser = adminUser;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }



}
