/*
 * Returns one document element as a JPEG image to a user named by request parameters. init
 * resolves a user handler and a source handler from bean names in the init parameters, and all
 * requests share them. doGet builds the user from userName, a URI derived from that name, and
 * userToken, and passes it to Helper.invalidUser with the user handler. It then fetches the
 * element at imageUri and copies its bytes to the response. Errors are logged with stack traces
 * and rethrown for the container to answer; POST runs the same code.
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
import org.alnora.simpleimpl.utils.SpringAppContext;

/**
 * This servlet returns for a specified document element (an image) its content
 * as a JPEG image.
 */
public class XMODFImageServlet extends HttpServlet{
	private static final long serialVersionUID = -3228604621174442429L;
	
	private static final Log LOG = LogFactory.getLog(XMODFImageServlet.class);
	
	public static final String USER_HANDLER_BEAN_NAME_INIT_PARAM_NAME = "userHandlerBeanName";
	public static final String SOURCE_HANDLER_BEAN_NAME_INIT_PARAM_NAME = "sourceHandlerBeanName";
	public static final String IMAGE_URI_PARAM_NAME = "imageUri";
	public static final String USER_NAME_PARAM_NAME = "userName";
	public static final String USER_TOKEN_PARAM_NAME = "userToken";
	
	/**
	 * Never reassigned, so every response is declared image/jpeg whatever the element holds.
	 */
	private String responseMimeType = "image/jpeg";
	private XMUserHandler userHandler;
	private XMSourceHandler sourceHandler;
	
	@Override
	public void init() throws ServletException {
		String userHandlerBeanName = this.getInitParameter(USER_HANDLER_BEAN_NAME_INIT_PARAM_NAME);
		String sourceHandlerBeanName = this.getInitParameter(SOURCE_HANDLER_BEAN_NAME_INIT_PARAM_NAME);
		// A missing or blank bean name ends init with a ServletException before Spring is asked
		// for either bean.
		checkInitParams(userHandlerBeanName, sourceHandlerBeanName);
		sourceHandler = (XMSourceHandler)SpringAppContext.getContext().
								getBean(sourceHandlerBeanName);
		userHandler = (XMUserHandler)SpringAppContext.getContext().
								getBean(userHandlerBeanName);
	}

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
		LOG.info("XM ODF Image Servlet doGet");
		// No check is made before this value reaches the URI constructor; a malformed value such
		// as "a b" fails there and ends as a ServletException.
		String imageUri=req.getParameter(IMAGE_URI_PARAM_NAME);
		LOG.info("Image URI = " + imageUri);	
		String userName=req.getParameter(USER_NAME_PARAM_NAME);
		LOG.info("User Name = " + userName);		
		String userToken=req.getParameter(USER_TOKEN_PARAM_NAME);
		
		InputStream image = null;
		OutputStream out = null;
		try {
			// The user URI is built from userName in the infrastructure users namespace, so the
			// caller supplies only the name and the token.
			XMUser user = new XMUser(userName, InfrastructureOntologySupport.uriInNamespace(InfrastructureOntologySupport.XMEDIA_INFRA_USERS_NS, userName), userToken);
			Helper.invalidUser(LOG, user, userHandler);
			// The output stream is taken before the element is fetched, so the finally block also
			// closes it when the fetch fails.
			out = resp.getOutputStream();
		
			/* get a serialized content */
			image = sourceHandler.getXMediaDocumentElementAsInputStream(new URI(imageUri), user);
			resp.setContentType(responseMimeType);
			// The image is read whole first, so that its length is the one declared.
			byte[] content = IOUtils.toByteArray(image);
			resp.setContentLength(content.length);
			
			out.write(content);
			out.flush();
		}catch (RemoteException e) {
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
			// Each stream is closed only if it was obtained; the image stream is null when the
			// fetch itself failed.
			if(image != null)
				image.close();
			if(out != null)
				out.close();
		}
		
		LOG.info("XM ODF Image Servlet is over");
    }

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
											throws ServletException, IOException {
		LOG.info("XM ODF Image Servlet doGet");
		// POST is served exactly as GET, including parameter reading and user checking.
		doGet(req, resp);
	} 
}
