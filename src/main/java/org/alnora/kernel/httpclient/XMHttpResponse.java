package org.alnora.kernel.httpclient;

import java.util.Map;

/**
 * Headers and body of a successful HTTP response.
 */
public class XMHttpResponse {
    private static final String CONTENT_TYPE_HEADER = "Content-Type";

    /**
     * Kept as passed in, not copied; header names may differ in case from Content-Type.
     */
    private final Map<String, String> headers;
    private final byte[] body;

    public XMHttpResponse(Map<String, String> headers, byte[] body) {
        this.headers = headers;
        this.body = body;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * The media type of the Content-Type header (name matched ignoring case) without its
     * parameters, e.g. "text/html; charset=UTF-8" gives "text/html"; null when there is no such
     * header.
     */
    public String getContentType() {
        // The first matching header wins when several names differ only in case, so map order
        // decides.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (CONTENT_TYPE_HEADER.equalsIgnoreCase(header.getKey()) && header.getValue() != null) {
                String value = header.getValue();
                int parametersStart = value.indexOf(';');
                // Trim drops the space before ';', so "text/html ; charset=x" gives "text/html".
                return (parametersStart == -1 ? value : value.substring(0, parametersStart)).trim();
            }
        }
        return null;
    }
}
