/*
 * Returns one element of a document, read through the source handler, as a JPEG image to a user
 * taken from the request's security context. init looks up a single source handler bean by the
 * name in its init parameter, and every request uses it. doGet rejects a missing uri with 400 and
 * an unresolved user with 401, then copies the element's bytes to the response. Handler and URI
 * failures become error statuses here instead of exceptions thrown to the container.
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
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.XMSourceHandler;
import org.alnora.kernel.sources.SourceException;
import org.alnora.simpleimpl.utils.SpringAppContext;
import org.alnora.simpleimpl.utils.spring.security.providers.Helper;

/**
 * This servlet returns for a specified document element (an image) its content
 * as a JPEG image.
 * X-Media user is got from security context (from Request).
 */
public class XMImageServlet extends HttpServlet{
	private static final long serialVersionUID = -7272114155764314303L;
	
	private static final Log LOG = LogFactory.getLog(XMImageServlet.class);
	
	public static final String SOURCE_HANDLER_BEAN_NAME_INIT_PARAM_NAME = "sourceHandlerBeanName";

	private XMSourceHandler sourceHandler;
	/**
	 * Never reassigned in this class, so every response is declared image/jpeg whatever the
	 * element holds.
	 */
	private String responseMimeType = "image/jpeg";
	
	@Override
	public void init() throws ServletException {
		String sourceHandlerBeanName = this.getInitParameter(SOURCE_HANDLER_BEAN_NAME_INIT_PARAM_NAME);
		// Fails init with a ServletException when the bean name is absent or only spaces, before
		// any Spring lookup.
		checkInitParams(sourceHandlerBeanName);
		sourceHandler = (XMSourceHandler)SpringAppContext.getContext().
											getBean(sourceHandlerBeanName);
	}

	private void checkInitParams(String sourceHandlerBeanName) throws ServletException {
		List<String> params = Arrays.asList(new String[]{sourceHandlerBeanName});
		for(String param:params){
			if(param == null || "".equalsIgnoreCase(param.trim()))
				throw new ServletException("Missing parameters: sourceHandler bean name=" + sourceHandlerBeanName);
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
								throws ServletException, IOException {
		LOG.info("XM Image Servlet doGet");
		// Only null is rejected below; a malformed value such as "a b" reaches the URI constructor
		// and is answered with 400 by the URISyntaxException handler.
		String imageUri=req.getParameter("uri");
		LOG.info("Image URI = " + imageUri);	

		InputStream image = null;
		OutputStream out = null;
		if (imageUri==null){
			String errorMessage = "Input image URI is null";
			LOG.error(errorMessage);	
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, errorMessage);
			return;
		}
		// The user comes from the request itself, not from parameters, so this servlet takes no
		// user name or token.
		XMUser user = Helper.getXMUser(req);
		
		if (user == null) {
			String errorMessage = "Could not get X-Media user in HttpServletRequest";
			LOG.error(errorMessage);	
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, errorMessage);
			return;
		}
		
		LOG.info("user: " + user.getName());	
 
		try {
			/* get a serialized content */
			image = sourceHandler.getXMediaDocumentElementAsInputStream(new URI(imageUri), user);
			resp.setContentType(responseMimeType);
			// The image is read whole first, so that its length is the one declared.
			byte[] content = IOUtils.toByteArray(image);
			resp.setContentLength(content.length);
			// Status and length are set before the body is written, since writing may commit the
			// response.
			resp.setStatus(HttpServletResponse.SC_OK);
			
			out = resp.getOutputStream();
			out.write(content);
			out.flush();
		}catch(SourceException e){
			LOG.error(e);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		}catch (InvalidUserException e) {
			LOG.error(e);
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
		}catch (URISyntaxException e) {
			LOG.error(e);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		} catch (RemoteException e) {
			LOG.error(e);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		} finally {
			// Closes the element stream on every path; it is null when the failure came before the
			// handler returned it.
			if (image != null)
				image.close();
		}
    }
}
