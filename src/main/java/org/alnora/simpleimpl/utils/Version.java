package org.alnora.simpleimpl.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version in the OSGi grammar:
 * <pre>
 *   version ::= major('.'minor('.'micro('.'qualifier)?)?)?
 *   major, minor, micro ::= digit+
 *   qualifier ::= (alpha|digit|'_'|'-')+
 * </pre>
 * Missing numbers are 0 and a missing qualifier is "". Versions order by major, minor and micro
 * numerically, then by qualifier as a string.
 */
public class Version implements Comparable<Version> {

    /**
     * matches() requires the whole text to fit, and the qualifier cannot hold a dot, so
     * "1.2.3.x.y" is rejected.
     */
    private static final Pattern GRAMMAR =
            Pattern.compile("(\\d+)(?:\\.(\\d+)(?:\\.(\\d+)(?:\\.([a-zA-Z0-9_\\-]+))?)?)?");

    private final int major;
    private final int minor;
    private final int micro;
    private final String qualifier;

    private Version(int major, int minor, int micro, String qualifier) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.qualifier = qualifier;
    }

    /**
     * Parses the trimmed text; as in OSGi, null or blank text gives 0.0.0.
     *
     * @throws IllegalArgumentException if the text does not follow the grammar
     */
    public static Version parseVersion(String version) {
        // Trimming lets " 1.2 " parse as 1.2.0.
        String text = version == null ? "" : version.trim();
        if (text.length() == 0) {
            return new Version(0, 0, 0, "");
        }
        Matcher m = GRAMMAR.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("invalid version format: " + version);
        }
        // Integer.parseInt throws NumberFormatException, an IllegalArgumentException, on overflow.
        return new Version(Integer.parseInt(m.group(1)), toInt(m.group(2)), toInt(m.group(3)),
                m.group(4) == null ? "" : m.group(4));
    }

    private static int toInt(String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }

    public int compareTo(Version other) {
        if (major != other.major) {
            // Compares without subtracting, so large numbers cannot overflow into the wrong sign.
            return major < other.major ? -1 : 1;
        }
        if (minor != other.minor) {
            return minor < other.minor ? -1 : 1;
        }
        if (micro != other.micro) {
            return micro < other.micro ? -1 : 1;
        }
        // Compared by char code: "RC1" sorts before "beta" because capitals come first, and "10"
        // sorts before "9".
        return qualifier.compareTo(other.qualifier);
    }

    /**
     * major.minor.micro, followed by "." and the qualifier when there is one.
     */
    public String toString() {
        String base = major + "." + minor + "." + micro;
        // Missing numbers print as 0, so "1.2" prints as 1.2.0 and toString need not give back the
        // parsed text.
        return qualifier.length() == 0 ? base : base + "." + qualifier;
    }
}
