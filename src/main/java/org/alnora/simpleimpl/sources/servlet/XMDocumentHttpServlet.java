/*
 * Serves a document's content as a JPEG response to callers who pass their identity as request
 * parameters rather than through a security context. At init the servlet reads two bean names from
 * its init parameters, checks they are present, and looks both handlers up in the Spring context;
 * those handlers then serve every request. Each GET or POST checks all five request parameters and
 * builds an XMUser, which it passes to Helper.invalidUser with the user handler. It then resolves
 * the document URI from the source URI and external id, and copies the content to the response.
 * Handler and URI failures are logged and rethrown, so the container produces the error response.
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
import org.alnora.kernel.handlers.InvalidSourceException;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.XMSourceHandler;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.sources.SourceException;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.utils.SpringAppContext;

/**
 * This servlet returns the content of a X-Media document, identified by its source URI
 * and external id, as a JPEG image.
 */
public class XMDocumentHttpServlet extends HttpServlet{
	private static final long serialVersionUID = -752064203539159083L;
	private static final String RESPONSE_MIME_TYPE = "image/jpeg";
	
	private static final Log LOG = LogFactory.getLog(XMDocumentHttpServlet.class);
	
	public static final String USER_URI_PARAM_NAME = "userURI";
	public static final String USER_TOKEN_PARAM_NAME = "userToken";
	public static final String USER_NAME_PARAM_NAME = "userName";
	public static final String SOURCE_URI_PARAM_NAME = "sourceURI";
	public static final String EXTERNAL_ID_PARAM_NAME = "externalId";
	public static final String USER_HANDLER_BEAN_NAME_INIT_PARAM_NAME = "userHandlerBeanName";
	public static final String SOURCE_HANDLER_BEAN_NAME_INIT_PARAM_NAME = "sourceHandlerBeanName";
	
	private XMUserHandler userHandler;
	private XMSourceHandler sourceHandler;
	
	@Override
	public void init() throws ServletException {
		String userHandlerBeanName = this.getInitParameter(USER_HANDLER_BEAN_NAME_INIT_PARAM_NAME);
		String sourceHandlerBeanName = this.getInitParameter(SOURCE_HANDLER_BEAN_NAME_INIT_PARAM_NAME);
		// Runs before the lookups, so a missing or blank bean name stops initialisation with a
		// ServletException instead of asking Spring for that name.
		checkInitParams(userHandlerBeanName, sourceHandlerBeanName);
		
		sourceHandler = (XMSourceHandler)SpringAppContext.getContext().
						getBean(sourceHandlerBeanName);
		userHandler = (XMUserHandler)SpringAppContext.getContext().
						getBean(userHandlerBeanName);
	}

	/**
	 * A name made only of spaces trims to "" and is rejected like null; the message shows both
	 * names, so one failure reports the state of both.
	 */
	private void checkInitParams(String userHandlerBeanName, String sourceHandlerBeanName) throws ServletException {
		List<String> params = Arrays.asList(new String[]{userHandlerBeanName, sourceHandlerBeanName});
		for(String param:params){
			if(param == null || "".equalsIgnoreCase(param.trim()))
				throw new ServletException("Missing parameters: userHandler bean name=" + userHandlerBeanName
											+ " sourceHandler bean name=" + sourceHandlerBeanName);
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
								throws ServletException, IOException {
		LOG.info("Document Servlet starts.");
		String userName = req.getParameter(USER_NAME_PARAM_NAME);
		String userURI = req.getParameter(USER_URI_PARAM_NAME);
		String userToken = req.getParameter(USER_TOKEN_PARAM_NAME);
		String sourceURI = req.getParameter(SOURCE_URI_PARAM_NAME);
		String externalId = req.getParameter(EXTERNAL_ID_PARAM_NAME);
		
		// Throws before any stream is opened, so the finally block has nothing to close on this
		// path.
		checkParams(sourceURI, externalId, userName, userURI, userToken);
		
		InputStream document = null;
		OutputStream out = null;
		try {
			// Both userURI and sourceURI must parse as URIs; a value such as "a b" fails with
			// URISyntaxException and ends as a ServletException.
			XMUser user = new XMUser(userName, new URI(userURI), userToken);
			Helper.invalidUser(LOG, user, userHandler);
			out = resp.getOutputStream();
		
			// Two handler calls: the first turns the source URI and external id into a document
			// URI for this user, the second opens that document's content.
			document = sourceHandler.getDocumentContentAsInputStream(sourceHandler.getDocumentURI(
					new URI(sourceURI),externalId, user),user);
			resp.setContentType(RESPONSE_MIME_TYPE);
			// The content is read whole first, so that its length is the one declared; an empty
			// stream sends a response with no body.
			byte[] content = IOUtils.toByteArray(document);
			resp.setContentLength(content.length);
			
			out.write(content);
			out.flush();
		}catch (RemoteException e) {
			LOG.error(e);
			throw e;
		}catch(SourceException e){
			LOG.error(e);
			throw new ServletException(e);	
		}catch (InvalidUserException e) {
			LOG.error(e);
			throw new ServletException(e);	
		}catch (URISyntaxException e) {
			LOG.error(e);
			throw new ServletException(e);
		}catch (InvalidSourceException e) {
			LOG.error(e);
			throw new ServletException(e);
		}finally{
			// Both streams are closed whether the copy succeeded or failed; either one is still
			// null if the failure came before it was obtained.
			if(document != null)
				document.close();
			if(out != null)
				out.close();
		}
		
		LOG.info("Document Servlet is over.");
    }
	
	private void checkParams(String sourceURI, String externalId, String userName,
							String userURI, String userToken) throws ServletException {
		List<String> params = Arrays.asList(new String[]{sourceURI, externalId, userName, userURI, userToken});
		for(String param:params){
			// Example: externalId="  " throws, and the message lists every value, with a non-null
			// token shown as "***" so the token itself never appears in the message.
			if(param == null || "".equalsIgnoreCase(param.trim()))
				throw new ServletException("Missing parameters: source uri=" + sourceURI
											+ " external id=" + externalId
											+ " user name=" + userName
											+ " user uri=" + userURI
											+ " user token=" + (userToken == null ? null : "***"));
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
											throws ServletException, IOException {
		// POST takes exactly the GET path, so the parameters may come from the query string or a
		// form body.
		doGet(req, resp);
	} 
}
