/*
 * Fetches a document or its metadata from a remote web application over HTTP(S) and writes the
 * response body to a local file. Each download call builds a fresh HttpClient through
 * createHttpClient and then runs the same sequence: GET the context path, POST form credentials to
 * j_security_check, follow the login redirect, GET the target resource, stream it to the file, and
 * GET kmquit.jsp. Session cookies live only in that client's state, so no login is shared between
 * calls. The optional proxy setting, fixed at construction, is the only state kept between calls.
 */
package org.alnora.simpleimpl.sources.ksource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.cookie.CookieSpec;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.httpclient.ProxyConfiguration;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.utils.EasySSLProtocolSocketFactory;

/**
 * K@Connector in Java.
 *
 * This Java version uses only the HTTP protocol.
 *
 */
public class KConnectorHTTP {
    private static final Log log = LogFactory.getLog(KConnectorHTTP.class);

    /**
     * Null unless the constructor received a proxy configuration that reports itself enabled;
     * createHttpClient uses a proxy only when this is non-null.
     */
    private ProxyConfiguration proxyConfiguration;

    /**
     * Create a connector.
     */
    public KConnectorHTTP() {
        log.info("KConnectorHTTP is constructed.");
    }

    /**
     * Create a connector using the given proxy, if it is enabled.
     */
    public KConnectorHTTP(ProxyConfiguration proxyConfiguration) {
        Helper.checkNull(log, proxyConfiguration, "Proxy configuration", true);
        // A disabled configuration is dropped here, so the field stays null and requests go
        // straight to the host.
        if (proxyConfiguration.isEnabled()) {
            this.proxyConfiguration = proxyConfiguration;
        }
        log.info("KConnectorHTTP is constructed with proxy.");
    }

    /**
     * Downloads a document from K@Connector.
     * @param docID document ID as retrieved from the search service
     * @param afile local file to save document
     * @param protocol connection protocol (http or https)
     * @param site K@Connector host
     * @param port K@Connector port
     * @param context context path of the web application
     * @param userID K@ user id
     * @param password K@ user password
     * @throws KConnectorException when document cannot be downloaded
     */
    public void downloadDoc(String docID, File afile, String protocol, String site, int port, String context, String userID, String password ) throws KConnectorException {
        if (log.isInfoEnabled())
            log.info("Retrieving doc with id=" + docID + ", saving it to file=" + afile.getAbsolutePath()+", protocol="+protocol+", host="+site+", port="+port+", context="+context+", userid"+userID);

        try {
            // Registering replaces the https Protocol that commons-httpclient holds in static
            // state, so this client and any later one in the JVM that resolves "https" get this
            // socket factory, with this call's port as its default port.
            if ("https".equals(protocol))
            {
                // to allow self-signed certificates
                Protocol easyhttps = new Protocol("https", new EasySSLProtocolSocketFactory(), port);

                Protocol.registerProtocol("https", easyhttps);
            }

            // Must come after the registration above, because createHttpClient resolves the
            // protocol by name when it sets the host.
            HttpClient client = createHttpClient(site, port, protocol);

            // A GET to the login form page
            GetMethod authget = new GetMethod(context);
            int statuscode;
            // The first GET lets the server put its session cookie into the client state before
            // the credentials are posted; its status is only logged and never checked. With
            // context "/km" this requests "/km".
            client.executeMethod(authget);

            log.debug("Login form get: " + authget.getStatusLine().toString());
            // Releasing returns the connection to the client's connection manager so the next
            // request can use it; the same is done after every request below.
            authget.releaseConnection();

            // Print out cookies in the state
            Cookie[] ck = client.getState().getCookies();
            for (int i = 0; i < ck.length; i++) {
                log.debug(ck[i]);
            }

            // Build a set of cookies
            CookieSpec cookiespec = CookiePolicy.getDefaultSpec();
            // The matched cookies are only logged; the requests themselves carry whatever cookies
            // the client state holds, whatever this match returns.
            Cookie[] initcookies = cookiespec.match(site, port, context, false, client.getState().getCookies());
            log.debug("Initial set of cookies:");

            if (initcookies.length == 0) {
                log.debug(" -- None");
            } else {
                for (int i = 0; i < initcookies.length; i++) {
                    log.debug(" -- " + initcookies[i].toString());
                }
            }

            // A POST request to authenticate
            PostMethod authpost = new PostMethod(context + "/j_security_check");
            // Prepare login parameters
            NameValuePair userNV = new NameValuePair("j_username", userID);
            NameValuePair passwordNV = new NameValuePair("j_password", password);
            NameValuePair actionNV = new NameValuePair("Submit", "  LOGIN  ");
            // j_username and j_password are the servlet form-login field names expected by
            // j_security_check; the array order sets the order of the fields in the posted body.
            authpost.setRequestBody(new NameValuePair[]{actionNV, userNV, passwordNV});

            // A successful login is answered with a redirect

            client.executeMethod(authpost);

            log.debug("Login form post: " + authpost.getStatusLine().toString());
            authpost.releaseConnection();
            Cookie[] logoncookies = cookiespec.match(site, port, context, false, client.getState().getCookies());
            log.debug("Logon cookies:");
            if (logoncookies.length == 0) {
                log.debug(" - None");
            } else {
                for (int i = 0; i < logoncookies.length; i++) {
                    log.debug(" - " + logoncookies[i].toString());
                }
            }

            // Login is judged only by the status of the POST: 301, 302, 303 or 307 counts as
            // success, and any other code, including 200, leaves logged false and ends in
            // KConnectorException below.
            boolean logged = false;
            statuscode = authpost.getStatusCode();
            if ((statuscode == HttpStatus.SC_MOVED_TEMPORARILY)
                    || (statuscode == HttpStatus.SC_MOVED_PERMANENTLY)
                    || (statuscode == HttpStatus.SC_SEE_OTHER)
                    || (statuscode == HttpStatus.SC_TEMPORARY_REDIRECT)) {
                // get the new uri
                Header header = authpost.getResponseHeader("location");
                // A redirect without a Location header throws a RuntimeException, which the
                // HttpException and IOException handlers below do not catch, so it reaches the
                // caller unwrapped.
                if (header == null) {
                    final String message = "Invalid redirect";
                    log.error(message);
                    throw new RuntimeException(message);
                }
                String newuri = header.getValue();
                // A missing or empty Location value falls back to the context path, so the
                // follow-up GET still goes to the application.
                if ((newuri == null) || (newuri.equals(""))) {
                    newuri = context;
                }

                log.debug("Redirect target: " + newuri);
                GetMethod redirect = new GetMethod(newuri);
                // Set before the redirect GET runs; that GET's status is only logged, so whatever
                // it returns the login counts as done.
                logged=true;
                client.executeMethod(redirect);

                log.debug("Redirect: " + redirect.getStatusLine().toString());

                redirect.releaseConnection();

            }

            if (!logged)  {
                throw new KConnectorException("could not LOG in for user "+userID);
            }

            // Get doc, dump it to file
            GetMethod getDoc = new GetMethod(context+"/GetDocServlet.do/fakename?formatType=1&docid="+docID);
            // Only 200 is accepted. With context "/km" and docID "123" the request path is
            // "/km/GetDocServlet.do/fakename?formatType=1&docid=123", with docID appended as
            // given.
            if (client.executeMethod(getDoc) != HttpStatus.SC_OK) {
                getDoc.releaseConnection();
                throw new KConnectorException("could not get document "+docID+": "+getDoc.getStatusLine());
            }
            if (log.isDebugEnabled())
                log.debug("dumping to "+afile.getAbsolutePath());
            OutputStream outstream = null;
            try
            {
                // FileOutputStream creates or truncates the target file, and copyLarge moves the
                // body through a buffer. An IOException from the copy passes through finally to
                // the outer handler, which wraps it.
                outstream = new FileOutputStream(afile);
                IOUtils.copyLarge(getDoc.getResponseBodyAsStream(), outstream);
            }
            finally {
                // Close errors are swallowed so they cannot replace an exception thrown by the
                // copy.
                if (outstream != null) {
                    try {
                        outstream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            getDoc.releaseConnection();

            // Ends the remote session; its status is not checked, so a failure here does not undo
            // the finished download.
            GetMethod getQuit = new GetMethod(context+"/kmquit.jsp");
            client.executeMethod(getQuit);
            getQuit.releaseConnection();
        } catch (HttpException e) {
            log.error(e);
            throw new KConnectorException(e);
        } catch (IOException e) {
            log.error(e);
            throw new KConnectorException(e);
        }


    }

    /**
     * Downloads a document's meta data from K@Connector and saves it to a
     * properties file, as returned by documentInfoSimple.jsp.
     *
     * @param docID document ID as retrieved from the search service
     * @param afile local file to save the meta data
     * @param protocol connection protocol (http or https)
     * @param site K@Connector host
     * @param port K@Connector port
     * @param context context path of the web application
     * @param userID K@ user id
     * @param password K@ user password
     * @throws KConnectorException when meta data cannot be downloaded
     */

    public void downloadMeta(String docID, File afile, String protocol, String site, int port, String context, String userID, String password ) throws KConnectorException {
        // Runs the same login sequence as downloadDoc; only the fetched path and the error
        // handling around the file copy differ.
        if (log.isInfoEnabled())
            log.info("Retrieving doc metadata with id=" + docID + ", saving it to file=" + afile.getAbsolutePath()+", protocol="+protocol+", host="+site+", port="+port+", context="+context+", userid"+userID);

        try {
            if ("https".equals(protocol))
            {
                // to allow self-signed certificates
                Protocol easyhttps = new Protocol("https", new EasySSLProtocolSocketFactory(), port);

                Protocol.registerProtocol("https", easyhttps);
            }

            HttpClient client = createHttpClient(site, port, protocol);

            // A GET to the login form page
            GetMethod authget = new GetMethod(context);
            int statuscode;
            client.executeMethod(authget);

            log.debug("Login form get: " + authget.getStatusLine().toString());
            authget.releaseConnection();

            // Print out cookies in the state
            Cookie[] ck = client.getState().getCookies();
            for (int i = 0; i < ck.length; i++) {
                log.debug(ck[i]);
            }

            // Build a set of cookies
            CookieSpec cookiespec = CookiePolicy.getDefaultSpec();
            Cookie[] initcookies = cookiespec.match(site, port, context, false, client.getState().getCookies());
            log.debug("Initial set of cookies:");

            if (initcookies.length == 0) {
                log.debug(" -- None");
            } else {
                for (int i = 0; i < initcookies.length; i++) {
                    log.debug(" -- " + initcookies[i].toString());
                }
            }

            // A POST request to authenticate
            PostMethod authpost = new PostMethod(context + "/j_security_check");
            // Prepare login parameters
            NameValuePair userNV = new NameValuePair("j_username", userID);
            NameValuePair passwordNV = new NameValuePair("j_password", password);
            NameValuePair actionNV = new NameValuePair("Submit", "  LOGIN  ");
            authpost.setRequestBody(new NameValuePair[]{actionNV, userNV, passwordNV});

            // A successful login is answered with a redirect

            client.executeMethod(authpost);

            log.debug("Login form post: " + authpost.getStatusLine().toString());
            authpost.releaseConnection();
            Cookie[] logoncookies = cookiespec.match(site, port, context, false, client.getState().getCookies());
            log.debug("Logon cookies:");
            if (logoncookies.length == 0) {
                log.debug(" - None");
            } else {
                for (int i = 0; i < logoncookies.length; i++) {
                    log.debug(" - " + logoncookies[i].toString());
                }
            }

            // Same rule as in downloadDoc: only a redirect status after the POST counts as a
            // successful login.
            boolean logged = false;
            statuscode = authpost.getStatusCode();
            if ((statuscode == HttpStatus.SC_MOVED_TEMPORARILY)
                    || (statuscode == HttpStatus.SC_MOVED_PERMANENTLY)
                    || (statuscode == HttpStatus.SC_SEE_OTHER)
                    || (statuscode == HttpStatus.SC_TEMPORARY_REDIRECT)) {
                // get the new uri
                Header header = authpost.getResponseHeader("location");
                if (header == null) {
                    final String message = "Invalid redirect";
                    log.error(message);
                    throw new RuntimeException(message);
                }
                String newuri = header.getValue();
                if ((newuri == null) || (newuri.equals(""))) {
                    newuri = context;
                }

                log.debug("Redirect target: " + newuri);
                GetMethod redirect = new GetMethod(newuri);
                logged=true;
                client.executeMethod(redirect);

                log.debug("Redirect: " + redirect.getStatusLine().toString());

                redirect.releaseConnection();

            }

            if (!logged)  {
                throw new KConnectorException("could not LOG in for user "+userID);
            }

            // Get doc meta data, dump it to file
            GetMethod getDoc = new GetMethod(context+"/documentInfoSimple.jsp?docid="+docID);
            // With context "/km" and docID "123" this fetches
            // "/km/documentInfoSimple.jsp?docid=123"; any status other than 200 stops before the
            // local file is touched.
            if (client.executeMethod(getDoc) != HttpStatus.SC_OK) {
                getDoc.releaseConnection();
                throw new KConnectorException("could not get meta data of document "+docID+": "+getDoc.getStatusLine());
            }
            if (log.isDebugEnabled())
                log.debug("dumping to "+afile.getAbsolutePath());
            OutputStream outstream = null;
            try
            {
                outstream = new FileOutputStream(afile);
                IOUtils.copyLarge(getDoc.getResponseBodyAsStream(), outstream);
            }
            catch(Exception e)
            {
                // Any failure while opening the file or copying, checked or unchecked, is wrapped
                // here, whereas downloadDoc leaves that to the outer handlers, which wrap only I/O
                // errors.
                log.error(e);
                throw new KConnectorException(e);
            }
            finally {
                if (outstream != null) {
                    try {
                        outstream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }

            getDoc.releaseConnection();

            GetMethod getQuit = new GetMethod(context+"/kmquit.jsp");
            client.executeMethod(getQuit);
            getQuit.releaseConnection();
        } catch (HttpException e) {
            log.error(e);
            throw new KConnectorException(e);
        } catch (IOException e) {
            log.error(e);
            throw new KConnectorException(e);
        }
    }

    /**
     * Builds a fresh client for each download, so cookies from one call never reach another. Proxy
     * credentials are scoped to the proxy host and port and are set only when a username is
     * present. setHost looks the protocol up by name, so "https" picks up the registration made in
     * the caller.
     */
    private HttpClient createHttpClient(String site, int port, String protocol){
        HttpClient client = new HttpClient();

        HostConfiguration hostConfiguration = client.getHostConfiguration();
        if (proxyConfiguration!=null) {
            // manage proxy
            hostConfiguration.setProxy(proxyConfiguration.getHost(), proxyConfiguration.getPort());
            if (proxyConfiguration.getUsername()!=null) {
                // credentials
                client.getState().setProxyCredentials(
                        new AuthScope(proxyConfiguration.getHost(), proxyConfiguration.getPort()),
                        new UsernamePasswordCredentials(proxyConfiguration.getUsername(), proxyConfiguration.getPassword())
                        );
            }
        }

        hostConfiguration.setHost(site, port, protocol);

        return client;
    }

}
