package org.alnora.kernel.scratchpad;

import java.net.URI;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Writes scratchpad data as XML.
 */
public class Helper {

    /**
     * One application as an element of {@code <applications xmlns="xmedia://applications">}: name,
     * type, src and the individual it was chosen for as attributes, each parameter as a child.
     * Every value is XML-escaped; the fragment starts on a new line.
     */
    public static String writeApplicationData(Application application, URI individual) {
        // Parameters follow in the map's iteration order.
        StringBuffer sb = new StringBuffer();
        // A null name, type or src gives an empty attribute, but a null individual prints as
        // "null" through String.valueOf.
        sb.append("\n<application name=\"").append(escape(application.getName()))
                .append("\" type=\"").append(escape(application.getType()))
                .append("\" src=\"").append(escape(application.getSrc()))
                .append("\" individual=\"").append(escape(String.valueOf(individual)))
                .append("\">");
        Map<String, String> parameters = application.getParameters();
        // A null map gives an element with no parameter children.
        if (parameters != null) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                sb.append("\n<parameter name=\"").append(escape(parameter.getKey())).append("\">")
                        .append(escape(parameter.getValue())).append("</parameter>");
            }
        }
        sb.append("\n</application>");
        return sb.toString();
    }

    /**
     * escapeXml also replaces double quotes, which matters inside the double-quoted attributes.
     */
    private static String escape(String value) {
        return value == null ? "" : StringEscapeUtils.escapeXml(value);
    }
}
