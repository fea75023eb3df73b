package org.alnora.kernel.handlers;

import java.net.URI;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.kamodules.KAModuleException;
import org.alnora.kernel.kamodules.XMKAModule;

/**
 * Remote registry of knowledge acquisition modules; every call takes the acting XMUser. The
 * methods declare RemoteException as Java RMI requires; registerKA and unRegisterKA take the module
 * object itself. The template and model-argument variants of getKAModuleMetadata and process are
 * deprecated in favour of the URI-only forms.
 */
public interface XMKAHandler extends Remote {

  /**
   * Registers a KAmodule identified by it's URI and defined by the XMRDFModel metadata.
   *
   * @return kaModuleUri URI identifying the KAModule in the KAHandler namespace.
   * @throws RemoteException
   */
  URI registerKAModule(URI kaModuleURI, XMRDFModel metadata, XMUser user) throws RemoteException, KAModuleException, InvalidUserException;


  /**
   * Returns Metadata about the kaModuleURI
   *
   * @param kaURI the kaModule identifier
   * @return
   * @throws RemoteException
   */
  XMRDFModel getKAModuleMetadata(URI kaURI, XMUser user) throws RemoteException, InvalidUserException, KAModuleException;

  /**
     * @param remoteKamURI the kaModule identifier
     * @param templateURI  it is a URI identifying a template about wanted KAModule Metadata data formatting.
     * @return
     * @throws RemoteException
     * @deprecated use {{@link #getKAModuleMetadata(java.net.URI, org.alnora.kernel.dto.XMUser)}}
     */
    @Deprecated
    XMRDFModel getKAModuleMetadata(URI remoteKamURI, XMUser user, URI templateURI) throws RemoteException, InvalidUserException, KAModuleException;


  //TODO separate the configuration of the KA from the KAModule mata data
  void updateKAModuleConfiguration(URI kaModuleURI, XMRDFModel kmData, XMUser user) throws RemoteException, InvalidUserException, KAModuleException;

  //TODO return a XMResultset instead of void
  void process(URI kaModuleURI, URI inModel, URI inputMethodURI, URI outputMethodURI, XMUser user) throws RemoteException, InvalidUserException, KAModuleException;

  /**
     * Process the kaModuleURI with the passed model
     *
     * @param moduleUri
     * @param modelUri
     * @param templateURI it is a URI identifying a template id about wanted process data formatting.
     * @return result of the kaModule processing
     * @throws RemoteException
     * @deprecated use {@link #process(java.net.URI, java.net.URI, java.net.URI, java.net.URI, org.alnora.kernel.dto.XMUser)}
     */
    @Deprecated
    XMRDFModel process(URI moduleUri, URI modelUri, URI templateURI, XMUser user) throws RemoteException, InvalidUserException, KAModuleException;


    /**
     * @deprecated use {@link #process(java.net.URI, java.net.URI, java.net.URI, java.net.URI, org.alnora.kernel.dto.XMUser)}
     */
    @Deprecated
    XMRDFModel process(URI moduleUri, URI modelUri, XMRDFModel inputModel, XMUser user) throws RemoteException, InvalidUserException, KAModuleException;

  //TODO separate getExamples URI from learnKnowledgeModel method
  void learnKnowledgeModel(URI kaModuleURI, URI kMURI, URI examplesURI, XMUser user) throws RemoteException, InvalidUserException, KAModuleException;

  /**
   * Unlike learnKnowledgeModel, this takes no examples URI: only the module and the knowledge
   * model are named.
   */
  void updateKnowledgeModel(URI kaModuleURI, URI kMURI, XMUser user) throws RemoteException, InvalidUserException, KAModuleException;

  /**
   * Gets all URIs of the KAModules whose metadata matches a filter condition.
   *
   * This method accepts the following special characters:
   *   * (asterisk) used as a wildcard in the filter string, it will match any URI
   *   + (plus sign) as a separator for multiple filter conditions, equivalent to a logical AND. The conditions may appear in any order.
   *
   * @param filter the filter string that is used for matching metadata.
   * @return URI[] an array with the matching URIs.
   * @throws RemoteException
   */
  URI[] getKAModules(String filter, XMUser user) throws RemoteException, InvalidUserException, KAModuleException;

  /**
   * Returns every registered module URI with no filter, unlike getKAModules, which matches
   * metadata against a filter string.
   */
  URI[] getKAModulesIDs(XMUser user) throws RemoteException, InvalidUserException, KAModuleException;

  //registration method

  void registerKA(XMKAModule ka, XMUser user) throws RemoteException, KAModuleException, InvalidUserException;

  /**
   * Counterpart of registerKA. It takes the module object rather than its URI.
   */
  void unRegisterKA(XMKAModule ka, XMUser user) throws RemoteException, KAModuleException, InvalidUserException;

}
