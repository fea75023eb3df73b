package org.alnora.simpleimpl.html;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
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
        // Searches an upper-cased copy, so the tag matches in any case; the index stays valid in
        // the original because upper-casing keeps the length for plain ASCII markup.
        int headEnd = html.toUpperCase().indexOf("</HEAD>");
        if (headEnd != -1)
        {
            // Cuts one character before "</HEAD>", so the character just ahead of the closing tag
            // is replaced by the newline; a "</HEAD>" at index 0 would make substring throw.
            html = html.substring(0, headEnd - 1) + "\n" + getBaseHRef() + "\n"+ html.substring(headEnd);
        }
        else //no head return... To be managed..... Even no html return
        {
            int htmlStart = html.toUpperCase().indexOf("<HTML>");
            if (htmlStart == -1)//even no html?!?
            {
               html = "<HTML>\n" + html;
               htmlStart = 0;
            }
            // The offsets assume a bare six-character "<HTML>"; the character after the tag, or
            // the first character of a prepended document, is dropped by the +7.
            html = html.substring(0, htmlStart + 6) + "\n<HEAD>\n" + getBaseHRef() + "\n</HEAD>\n" + html.substring(htmlStart + 7);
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
        // The [^SRC]* class excludes the letters S, R and C individually, so any attribute
        // containing them before SRC stops the match.
        return transformImages(html, document, "<IMG[^SRC]*SRC=\"([^\"]*)\"");
    }

    private String transformBackgroundImages(String html, URI document) throws XMException
    {
        return transformImages(html, document, "BACKGROUND=\"([^\"]*)\"");
    }

    private String transformImages(String html, URI document, String pattern) throws XMException
    {
        String transformedHtml = "";

        Pattern p = Pattern.compile(pattern);
        // Matches on upper-cased text but copies from the original, so the offsets must line up
        // and the replaced URL keeps its original case.
        Matcher m = p.matcher(html.toUpperCase());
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
