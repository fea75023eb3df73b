/*
 * Fetches a resource with HTTP GET and returns its headers and body when the server answers 200,
 * turning every other status and any URL or I/O error into HttpClientException. The two-argument
 * form resolves a path against a base URL and hands the result to the one-argument form. That form
 * builds a fresh HttpClient, applies the optional proxy settings and the retry count, runs the
 * request, and always releases the connection. Retry count and proxy are read when a request
 * starts, so setter changes only affect later requests.
 */
package org.alnora.kernel.httpclient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.simpleimpl.Helper;

public class XMHttpClient {
    private static final Log LOG = LogFactory.getLog(XMHttpClient.class);

    /**
     * Argument labels handed to the Helper null and emptiness checks alongside the values they
     * describe.
     */
    private static final String URL_PREFIX_MESSAGE = "Url";
    private static final String RESOURCE_PATH_PREFIX_MESSAGE = "Resource Path";

    /**
     * Passed to DefaultHttpMethodRetryHandler for every request; stays 3 when the no-argument
     * constructor is used.
     */
    private int retryCount = 3;
    /**
     * Null by default, in which case requests go out without a proxy.
     */
    private ProxyConfiguration proxyConfiguration;

    public XMHttpClient() {
    }

    public XMHttpClient(int retryCount) {
        this.retryCount = retryCount;
    }

    public XMHttpResponse executeRequest(String url, String path) throws HttpClientException {
        Helper.checkNull(LOG, new Object[]{url, path},
                new String[]{URL_PREFIX_MESSAGE, RESOURCE_PATH_PREFIX_MESSAGE}, true);
        Helper.checkEmpty(LOG, url, URL_PREFIX_MESSAGE, true);
        Helper.checkEmpty(LOG, path, RESOURCE_PATH_PREFIX_MESSAGE, true);
        try {
            return executeRequest(new URL(new URL(url), path).toExternalForm());
        } catch (MalformedURLException e) {
            LOG.error(e);
            throw new HttpClientException(e);
        }
    }

    public XMHttpResponse executeRequest(String url) throws HttpClientException {
        Helper.checkNull(LOG, url, URL_PREFIX_MESSAGE, true);
        Helper.checkEmpty(LOG, url, URL_PREFIX_MESSAGE, true);

        // A new client for each call, so no connection or client state carries over between
        // requests.
        HttpClient httpClient = new HttpClient();

        if (proxyConfiguration != null && proxyConfiguration.isEnabled()) {
            HostConfiguration hostConfiguration = httpClient.getHostConfiguration();
            hostConfiguration.setProxy(proxyConfiguration.getHost(), proxyConfiguration.getPort());
            // Proxy credentials are set only when a username is present, and they are scoped to
            // the proxy's host and port rather than to the target server.
            if (proxyConfiguration.getUsername() != null) {
                httpClient.getState().setProxyCredentials(
                        new AuthScope(proxyConfiguration.getHost(), proxyConfiguration.getPort()),
                        new UsernamePasswordCredentials(proxyConfiguration.getUsername(),
                                proxyConfiguration.getPassword()));
            }
        }

        GetMethod method = new GetMethod(url);

        // The false flag stops retries of a request that was already fully sent, so retries only
        // cover failures before that point.
        httpClient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                new DefaultHttpMethodRetryHandler(retryCount, false));

        try {
            int statusCode = httpClient.executeMethod(method);

            // Only exactly 200 counts as success; a 204 or a 404, for instance, ends in
            // HttpClientException with the status line in the message.
            if (statusCode != HttpStatus.SC_OK) {
                String message = "Getting URL " + url +
                        " - The response is failed: it's not a OK response (code " +
                        HttpStatus.SC_OK + "), it's the code " +
                        method.getStatusLine();
                LOG.warn(message);
                throw new HttpClientException(message);
            } else {
                Map<String, String> headers = new HashMap<String, String>();

                // A HashMap keeps one value per name, so for a repeated header only the last one
                // seen survives.
                for (Header header : method.getResponseHeaders()) {
                    headers.put(header.getName(), header.getValue());
                }

                // The body is read into memory here, before the finally block releases the
                // connection it comes from.
                return new XMHttpResponse(headers, method.getResponseBody());
            }
        } catch (HttpException e) {
            LOG.error(e);
            throw new HttpClientException(e);
        } catch (IOException e) {
            LOG.error(e);
            throw new HttpClientException(e);
        } finally {
            // Runs after success and after every failure, so the connection goes back to the
            // client either way.
            method.releaseConnection();
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public ProxyConfiguration getProxyConfiguration() {
        return proxyConfiguration;
    }

    public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
        this.proxyConfiguration = proxyConfiguration;
    }
}
