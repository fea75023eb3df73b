/*
 * Sends a document to a user named in the request, either as ODF produced by the source handler or
 * as its original bytes with their own MIME type. init looks up a user handler and a source
 * handler from bean names given as init parameters, and all requests share both. doGet builds an
 * XMUser from userName and userToken and passes it to Helper.invalidUser with the user handler. It
 * then picks a branch from the odf parameter and copies the chosen stream to the response.
 * Failures are logged with their stack trace and rethrown, leaving the error response to the
 * container; POST follows the same path.
 */
package org.alnora.simpleimpl.sources.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.dto.XMUser;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.XMSourceHandler;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.sources.SourceException;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.handlers.XMSourceHandlerImpl;
import org.alnora.simpleimpl.utils.SpringAppContext;

/** 
 * This servlet returns a X-Media document either serialized as an ODF file
 * or as its original content.
 */
public class XMODFDocumentServlet extends HttpServlet{
	private static final long serialVersionUID = 1L;
	
	private static final Log LOG = LogFactory.getLog(XMODFDocumentServlet.class);
	
	public static final String USER_HANDLER_BEAN_NAME_INIT_PARAM_NAME = "userHandlerBeanName";
	public static final String SOURCE_HANDLER_BEAN_NAME_INIT_PARAM_NAME = "sourceHandlerBeanName";
	public static final String DOCUMENT_URI_PARAM_NAME = "document";
	public static final String USER_NAME_PARAM_NAME = "userName";
	public static final String USER_TOKEN_PARAM_NAME = "userToken";
	public static final String ODF_PARAM_NAME = "odf";
	
	private XMUserHandler userHandler;
	private XMSourceHandler sourceHandler;
	
	@Override
	public void init() throws ServletException {
		String userHandlerBeanName = this.getInitParameter(USER_HANDLER_BEAN_NAME_INIT_PARAM_NAME);
		String sourceHandlerBeanName = this.getInitParameter(SOURCE_HANDLER_BEAN_NAME_INIT_PARAM_NAME);
		// Missing or blank bean names stop init with a ServletException before the Spring lookups.
		checkInitParams(userHandlerBeanName, sourceHandlerBeanName);
		sourceHandler = (XMSourceHandler)SpringAppContext.getContext().
								getBean(sourceHandlerBeanName);
		userHandler = (XMUserHandler)SpringAppContext.getContext().
								getBean(userHandlerBeanName);
	}

	private void checkInitParams(String userHandlerBeanName, String sourceHandlerBeanName) throws ServletException {
		List<String> params = Arrays.asList(new String[]{userHandlerBeanName, sourceHandlerBeanName});
		for(String param:params){
			// Each name is trimmed first, so a value of "  " counts as missing.
			if(param == null || "".equalsIgnoreCase(param.trim()))
				throw new ServletException("Missing parameters: userHandler bean name=" + userHandlerBeanName
											+ " sourceHandler bean name=" + sourceHandlerBeanName);
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
								throws ServletException, IOException {
		LOG.info("XM Document Servlet doGet");
		String documentUri=req.getParameter(DOCUMENT_URI_PARAM_NAME);
		LOG.info("Document URI = " + documentUri);	
		String userName=req.getParameter(USER_NAME_PARAM_NAME);
		LOG.info("User Name = " + userName);		
		// The token is read but, unlike the name, the document URI and the odf flag, not logged.
		String userToken=req.getParameter(USER_TOKEN_PARAM_NAME);
		String odf = req.getParameter(ODF_PARAM_NAME);
		LOG.info("ODF = " + odf);		
		
		InputStream document = null;
		OutputStream out = null;
		// each request its own type, so that concurrent requests do not see each other's
		String responseMimeType = "text/html";
		try {
			// The user URI is not a parameter: it is derived from userName in the infrastructure
			// users namespace, so only the name and token come from the caller.
			XMUser user = new XMUser(userName, InfrastructureOntologySupport.uriInNamespace(InfrastructureOntologySupport.XMEDIA_INFRA_USERS_NS, userName), userToken);
			Helper.invalidUser(LOG, user, userHandler);
			out = resp.getOutputStream();
		
			/* get a serialized content */
			if ((odf!=null)&&("true".equalsIgnoreCase(odf))){
				// Case-insensitive match: odf=TRUE takes this ODF branch, while odf=yes or no odf
				// parameter at all takes the raw branch below.
				responseMimeType = "application/vnd.oasis.opendocument.text";
				document = sourceHandler.getXMediaDocumentContentAsInputStream(new URI(documentUri), user);
			}
			else{
				// The raw branch needs the configured bean to be an XMSourceHandlerImpl, since
				// only that class is asked for the MIME type and the cast throws
				// ClassCastException otherwise.
				responseMimeType=((XMSourceHandlerImpl)sourceHandler).getDocumentMimetype(new URI(documentUri), user);
				/* otherwise, get the original content */ 
				document = sourceHandler.getDocumentContentAsInputStream(new URI(documentUri),user);
			}
			
			resp.setContentType(responseMimeType);
			// The content is read whole first, so that its length is the one declared.
			byte[] content = IOUtils.toByteArray(document);
			resp.setContentLength(content.length);
			
			out.write(content);
			out.flush();
		}catch (RemoteException e) {
			// Passing the exception twice logs it both as the message and with its stack trace.
			LOG.error(e, e);
			throw e;
		}catch(SourceException e){
			LOG.error(e, e);
			throw new ServletException(e);	
		}catch (InvalidUserException e) {
			LOG.error(e, e);
			throw new ServletException(e);	
		}catch (URISyntaxException e) {
			LOG.error(e, e);
			throw new ServletException(e);
		}finally{
			// Each stream is closed on every path through the try, but only if it was obtained; it
			// is still null when the failure came earlier.
			if(document != null)
				document.close();
			if(out != null)
				out.close();
		}
		
		LOG.info("XM ODF Image Servlet is over");
    }

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
											throws ServletException, IOException {
		LOG.info("XM ODF Image Servlet doGet");
		// Delegates to doGet, so form parameters sent by POST are read the same way.
		doGet(req, resp);
	} 
}
