/*
 * Turns an ODF element reference into one URI by appending the URL-encoded XPath to the document
 * URI, and splits such URIs apart again. The splitting and checking methods look for the encoded
 * form of /office:document-content to find where the XPath begins. Checked encoding and URI syntax
 * exceptions are logged and rethrown as XMException.
 */
package org.alnora.simpleimpl.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.XMException;
import org.alnora.simpleimpl.Helper;

public class ODFUtils {

    private static final Log LOG = LogFactory.getLog(ODFUtils.class);

    public static String ENCODING = "UTF-8";

    /**
     * No separator is inserted, so the XPath must start with /office:document-content for the
     * other methods to find it. For example, file:/a.odt plus /office:document-content/office:body
     * gives file:/a.odt%2Foffice%3Adocument-content%2Foffice%3Abody.
     */
    public static URI getOdfElementUri(URI documentUri, String odfElementXPath) throws XMException {
        Helper.checkNull(LOG, documentUri, "Document URI", true);
        Helper.checkNull(LOG, odfElementXPath, "ODF Element XPATH", true);
        URI odfElementUri = null;
        try {
            String xpathEncoded = URLEncoder.encode(odfElementXPath, ENCODING);
            odfElementUri = new URI(documentUri.toString() + xpathEncoded);
        } catch (UnsupportedEncodingException e) {
            LOG.error(e, e);
            throw new XMException(e);
        } catch (URISyntaxException e) {
            LOG.error(e, e);
            throw new XMException(e);
        }
        return odfElementUri;
    }

    public static URI getDocumentUri(URI odfElementUri) throws XMException {
        Helper.checkNull(LOG, odfElementUri, "ODF Element URI", true);
        URI documentUri = null;
        try {
            String startXPath = URLEncoder.encode("/office:document-content", ENCODING);
            // indexOf finds the first occurrence, so if the document URI itself contains the
            // encoded marker, the split happens there.
            int xPathStart = odfElementUri.toString().indexOf(startXPath);
            if (xPathStart == -1) {
                throw new XMException("found no ODF XPATH in " + odfElementUri.toString());
            }
            documentUri = new URI(odfElementUri.toString().substring(0, xPathStart));
        } catch (URISyntaxException e) {
            LOG.error(e, e);
            throw new XMException(e);
        } catch (UnsupportedEncodingException e) {
            LOG.error(e, e);
            throw new XMException(e);
        }
        return documentUri;
    }

    public static String getOdfElementXPath(URI odfElementUri) throws XMException {
        Helper.checkNull(LOG, odfElementUri, "ODF Element URI", true);
        String odfElementXPath = null;
        try {
            String startXPath = URLEncoder.encode("/office:document-content", ENCODING);
            int xPathStart = odfElementUri.toString().indexOf(startXPath);
            if (xPathStart == -1) {
                throw new XMException("found no ODF XPATH in " + odfElementUri.toString());
            }
            // URLDecoder reverses URLEncoder, so + turns back into a space; the example URI above
            // yields /office:document-content/office:body.
            odfElementXPath = URLDecoder.decode(odfElementUri.toString().substring(xPathStart), ENCODING);
        } catch (UnsupportedEncodingException e) {
            LOG.error(e, e);
            throw new XMException(e);
        }
        return odfElementXPath;
    }

    public static boolean isOdfElementUri(URI odfElementUri) throws XMException {
        Helper.checkNull(LOG, odfElementUri, "ODF Element URI", true);
        String startXPath = null;
        try {
            startXPath = URLEncoder.encode("/office:document-content", ENCODING);
        } catch (UnsupportedEncodingException e) {
            LOG.error(e, e);
            throw new XMException(e);
        }
        // Any URI that contains the encoded marker anywhere counts, which matches exactly the URIs
        // that the two splitting methods accept.
        int xPathStart = odfElementUri.toString().indexOf(startXPath);
        if (xPathStart != -1) {
            return true;
        }
        return false;
    }
}
