package org.alnora.kernel.handlers;

import java.net.URI;
import java.rmi.Remote;
import java.rmi.RemoteException;

import org.alnora.kernel.XMException;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.kbfacade.XMKBFacadeException;
import org.alnora.kernel.kbfacade.dto.XMRDFProvenance;
import org.alnora.oms.model.api.IOntology;

/**
 * Remote facade over the knowledge base. Only getProvenanceLiteral declares RemoteException. The
 * annotation methods report every failure as XMException and name the user by URI rather than by
 * an XMUser.
 */
public interface XMKBFacade extends Remote {

    /**
     * 
     * @return
     * @throws RemoteException
     * @throws XMKBFacadeException
     */
    public XMRDFProvenance[] getProvenanceLiteral(String resourceURI, String literalText, String language, String datatypeURI, String templateURI, XMUser xmmUser) throws RemoteException, XMKBFacadeException;

    /**
     *  The manual addition of annotations to KB
     * @param resourceUri
     * @param userUri
     * @param annotRDF
     * @param annotUserRDF
     */
    public void addAnnotations(URI resourceUri, URI userUri, IOntology annotRDF, IOntology annotUserRDF) throws RemoteException, XMException;

    /**
     * 
     * @param resourceUri
     * @param userUri
     * @param annotRDF
     * @param annotUserRDF
     * @throws XMException
     */
    public void removeAnnotations(URI resourceUri, URI userUri, IOntology annotRDF, IOntology annotUserRDF) throws RemoteException, XMException;
}
