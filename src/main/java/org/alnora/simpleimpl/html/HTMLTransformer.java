package org.alnora.simpleimpl.html;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.XMException;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.utils.HTMLUtils;

/**
 * This class transforms a HTML file in what we call an XMedia HTML file. Basically inserts a HTML base HREF tag and
 * substitute all the images URL with the "getImage" servlet ones.
 * <p>
 * /XMediaKernel/getImage?uri=inputStream_URI
 *
 */
public class HTMLTransformer
{
    private static final Log LOG = LogFactory.getLog(HTMLTransformer.class);

    public static final String IMAGE_SERVLET_NAME = "getImage";
    public static final String IMAGE_URI_PARAMETER = "uri";

    private final int baseHRefLenght = 100;

    private final String host;

    public HTMLTransformer(String host)
    {
        Helper.checkNull(LOG, host, "Host", true);

        this.host = host;
    }

    public InputStream transform(InputStream originalHtml, URI document) throws XMException
    {
        Helper.checkNull(LOG, originalHtml, "Original HTML", true);
        Helper.checkNull(LOG, document, "Document URI", true);

        InputStream xmediaHtml = null;
        try
        {
            String html = IOUtils.toString(originalHtml);
            html = addBaseHRef(html);
            html = transformIMGTags(html, document);
            html = transformBackgroundImages(html, document);
            xmediaHtml = IOUtils.toInputStream(html);
        }
        catch (IOException e)
        {
            LOG.error(e, e);
            throw new XMException(e);
        }
        return xmediaHtml;
    }

    private String addBaseHRef(String html)
    {
        // Searched in any case in the HTML itself, so the index is the HTML's own.
        int headEnd = StringUtils.indexOfIgnoreCase(html, "</HEAD>");
        if (headEnd != -1)
        {
            // The base goes just before "</HEAD>".
            html = html.substring(0, headEnd) + "\n" + getBaseHRef() + "\n"+ html.substring(headEnd);
        }
        else //no head return... To be managed..... Even no html return
        {
            int htmlStart = StringUtils.indexOfIgnoreCase(html, "<HTML>");
            if (htmlStart == -1)//even no html?!?
            {
               html = "<HTML>\n" + html;
               htmlStart = 0;
            }
            // The offsets assume a bare six-character "<HTML>"; the head goes right after it.
            html = html.substring(0, htmlStart + 6) + "\n<HEAD>\n" + getBaseHRef() + "\n</HEAD>\n" + html.substring(htmlStart + 6);
        }
        return html;
    }

    private String getBaseHRef()
    {
        String baseHRef = "\t<BASE HREF=\"http://" + host + "/XMediaKernel/\"/>";
        // Pads the tag with a comment of dashes so the result is close to baseHRefLenght
        // characters whatever the host length; a negative count adds no dashes.
        int missingChars = baseHRefLenght - baseHRef.length();
        baseHRef += "<!-- ";
        for (int i = 0; i < missingChars; i++)
        {
            baseHRef += "-";
        }
        baseHRef += " -->";
        if (missingChars < 0)
        {
            LOG.warn("Warning: Base HREF lenght(" + baseHRefLenght + ") is too short to contain " + host);
        }

        return baseHRef;
    }

    private String transformIMGTags(String html, URI document) throws XMException
    {
        // Other attributes may stand before SRC, within the tag.
        return transformImages(html, document, "<IMG[^>]*\\sSRC=\"([^\"]*)\"");
    }

    private String transformBackgroundImages(String html, URI document) throws XMException
    {
        return transformImages(html, document, "BACKGROUND=\"([^\"]*)\"");
    }

    private String transformImages(String html, URI document, String pattern) throws XMException
    {
        String transformedHtml = "";

        // Matched in any case on the HTML itself, so the offsets are the HTML's own and the
        // replaced URL keeps its original case.
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(html);
        int base = 0;
        while (m.find())
        {
            // Only the captured URL (group 1) is rewritten; the text between matches, including
            // the attribute name and quotes, is copied unchanged.
            transformedHtml += html.substring(base, m.start(1)) + HTMLUtils.getImageRef(document, html.substring(m.start(1), m.end(1)));
            base = m.end(1);

        }

        if (base < html.length())
        {
            transformedHtml += html.substring(base);
        }

        return transformedHtml;
    }
}
