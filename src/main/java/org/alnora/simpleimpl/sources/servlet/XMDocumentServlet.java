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
import org.alnora.kernel.XMSharedFormat;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.sources.SourceException;
import org.alnora.simpleimpl.handlers.XMSourceHandlerImpl;
import org.alnora.simpleimpl.utils.SpringAppContext;
import org.alnora.simpleimpl.utils.spring.security.providers.Helper;

/**
 * This servlet returns for a specified document the X-Media content. It is
 * possible to get the raw content (with its original mime type) or the serialized content
 * (represented in the shared format of the source handler).
 * X-Media user is got from security context (from Request).
 */
public class XMDocumentServlet extends HttpServlet{
	private static final long serialVersionUID = 7798940708111898129L;
	
	private static final Log LOG = LogFactory.getLog(XMDocumentServlet.class);
	
	public static final String SOURCE_HANDLER_BEAN_NAME_INIT_PARAM_NAME = "sourceHandlerBeanName";
	public static final String DOCUMENT_URI_PARAM_NAME = "uri";
	public static final String ORIGINAL_FORMAT_PARAM_NAME = "raw";

	private XMSourceHandlerImpl sourceHandler;
	/**
	 * Shared by all requests; set once at init.
	 */
	private XMSharedFormat sharedFormat = XMSharedFormat.ODF;
	
	@Override
	public void init() throws ServletException {
		String sourceHandlerBeanName = this.getInitParameter(SOURCE_HANDLER_BEAN_NAME_INIT_PARAM_NAME);
		checkInitParams(sourceHandlerBeanName);
		sourceHandler = (XMSourceHandlerImpl)SpringAppContext.getContext().
											getBean(sourceHandlerBeanName);
		// The shared format is read once at init and picks the MIME type of serialized responses.
		sharedFormat = sourceHandler.getSharedFormat();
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
		LOG.info("XM Document Servlet doGet");
		String documentUri=req.getParameter(DOCUMENT_URI_PARAM_NAME);
		LOG.info("Document URI = " + documentUri);	
		String requiredOriginalFormat=req.getParameter(ORIGINAL_FORMAT_PARAM_NAME);
		LOG.info("Required Original Format = " + requiredOriginalFormat);
		
		InputStream document = null;
		OutputStream out = null;
		// each request its own type, so that concurrent requests do not see each other's
		String responseMimeType = "text/html";
		// Only null is rejected here; an empty or malformed URI reaches the source handler or
		// fails in URI parsing.
		if (documentUri==null){
			String errorMessage = "Input document URI is null";
			LOG.error(errorMessage);	
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, errorMessage);
			return;
		}
		// The user comes from the security context on the request, not from request parameters;
		// without one the reply is 401.
		XMUser user = Helper.getXMUser(req);
		
		if (user == null) {
			String errorMessage = "Could not get X-Media user in HttpServletRequest";
			LOG.error(errorMessage);	
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, errorMessage);
			return;
		}
		
		LOG.info("user: " + user.getName());	
 
		try {
			/* get content input stream as specified */
			if ((requiredOriginalFormat!=null)&&("true".equalsIgnoreCase(requiredOriginalFormat))){
				responseMimeType=sourceHandler.getDocumentMimetype(new URI(documentUri), user);
				document = sourceHandler.getDocumentContentAsInputStream(new URI(documentUri),user);
			}
			else{
				// If the shared format is neither ODF nor HTML, the MIME type stays text/html.
				if (XMSharedFormat.ODF.equals(sharedFormat))
					responseMimeType = "application/vnd.oasis.opendocument.text";
				if (XMSharedFormat.HTML.equals(sharedFormat))
					responseMimeType = "text/html";
				document = sourceHandler.getXMediaDocumentContentAsInputStream(new URI(documentUri), user);
			}
			
			resp.setContentType(responseMimeType);
			// The content is read whole first, so that its length is the one declared.
			byte[] content = IOUtils.toByteArray(document);
			resp.setContentLength(content.length);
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
			if (document != null)
				document.close();
		}
    }
}
