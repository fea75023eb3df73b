/*
 * Translates between file names and MIME types using two fixed lookup tables built once in the
 * static initializer: one keyed by lowercase extension with a leading dot, the other keyed by MIME
 * type. inferMimetype reduces a name to its last path segment with fileBaseName, takes the text
 * after the last dot with fileExtension, and looks that up in the forward table. inferExtension
 * reads the reverse table directly. The two tables are filled separately, so a lookup in one
 * direction does not always round-trip through the other. A sorted list of the forward table's
 * distinct MIME types is derived at load time and handed out as a copy; all static state is
 * written only during class initialization.
 */
package org.alnora.simpleimpl.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for dealing with mimetypes and linking them to file extensions.
 * A mimetype is inferred from the extension of a file name, and an
 * extension from a mimetype.
 *
 */
public class MIMEUtils {

    /**
     * map of extensions to mimetypes
     */
    private static final Map<String, String> mimemappings = new HashMap<String, String>();
    /**
     * Reverse table from MIME type to a single extension, leading dot included. It is filled by
     * hand rather than derived from mimemappings, so it holds types the forward table lacks:
     * inferExtension("application/knote") gives ".knd", yet inferMimetype("x.knd") gives null.
     * Where several extensions share a type, it keeps just one.
     */
    private static final Map<String, String> mimemappingsInv = new HashMap<String, String>();
    
    /**
     * Sorted list of the MIME types that appear as values in mimemappings, each listed once, built
     * at the end of the static block and only read afterwards.
     */
    private static final List<String> knownMimeTypes = new ArrayList<String>();

    static{
        // Keys are lowercase and start with a dot, because inferMimetype lowercases the name and
        // prepends '.' to the bare extension before the lookup; a key containing capitals could
        // never match. Several extensions may share one type, e.g. .jpe, .jpeg and .jpg all give
        // image/jpeg.
        mimemappings.put(".ai","application/postscript");
        mimemappings.put(".aif","audio/x-aiff");
        mimemappings.put(".aifc","audio/x-aiff");
        mimemappings.put(".aiff","audio/x-aiff");
        mimemappings.put(".asc","text/plain");
        mimemappings.put(".au","audio/basic");
        mimemappings.put(".avi","video/x-msvideo");
        mimemappings.put(".bcpio","application/x-bcpio");
        mimemappings.put(".bin","application/octet-stream");
        mimemappings.put(".c","text/plain");
        mimemappings.put(".cc","text/plain");
        mimemappings.put(".ccad","application/clariscad");
        mimemappings.put(".cdf","application/x-netcdf");
        mimemappings.put(".chm","application/chm");
        mimemappings.put(".class","application/octet-stream");
        mimemappings.put(".cpio","application/x-cpio");
        mimemappings.put(".cpt","application/mac-compactpro");
        mimemappings.put(".csh","application/x-csh");
        mimemappings.put(".css","text/css");
        mimemappings.put(".csv","text/csv");
        mimemappings.put(".cwk","application/x-clarisworks");
        mimemappings.put(".dcr","application/x-director");
        mimemappings.put(".dir","application/x-director");
        mimemappings.put(".dms","application/octet-stream");
        mimemappings.put(".doc","application/msword");
        mimemappings.put(".drw","application/drafting");
        mimemappings.put(".dvi","application/x-dvi");
        mimemappings.put(".dwg","application/acad");
        mimemappings.put(".dxf","application/dxf");
        mimemappings.put(".dxr","application/x-director");
        mimemappings.put(".eps","application/postscript");
        mimemappings.put(".etx","text/x-setext");
        mimemappings.put(".exe","application/octet-stream");
        mimemappings.put(".ez","application/andrew-inset");
        mimemappings.put(".f","text/plain");
        mimemappings.put(".f90","text/plain");
        mimemappings.put(".fli","video/x-fli");
        mimemappings.put(".gif","image/gif");
        mimemappings.put(".gtar","application/x-gtar");
        mimemappings.put(".gz","application/x-gzip");
        mimemappings.put(".h","text/plain");
        mimemappings.put(".hdf","application/x-hdf");
        mimemappings.put(".hh","text/plain");
        mimemappings.put(".hqx","application/mac-binhex40");
        mimemappings.put(".htm","text/html");
        mimemappings.put(".html","text/html");
        mimemappings.put(".ice","x-conference/x-cooltalk");
        mimemappings.put(".ief","image/ief");
        mimemappings.put(".iges","model/iges");
        mimemappings.put(".igs","model/iges");
        mimemappings.put(".ips","application/x-ipscript");
        mimemappings.put(".ipx","application/x-ipix");
        mimemappings.put(".jpe","image/jpeg");
        mimemappings.put(".jpeg","image/jpeg");
        mimemappings.put(".jpg","image/jpeg");
        mimemappings.put(".js","application/x-javascript");
        mimemappings.put(".kar","audio/midi");
        mimemappings.put(".latex","application/x-latex");
        mimemappings.put(".lha","application/octet-stream");
        mimemappings.put(".log","text/plain");
        mimemappings.put(".lsp","application/x-lisp");
        mimemappings.put(".lzh","application/octet-stream");
        mimemappings.put(".m","text/plain");
        mimemappings.put(".man","application/x-troff-man");
        mimemappings.put(".me","application/x-troff-me");
        mimemappings.put(".mesh","model/mesh");
        mimemappings.put(".mid","audio/midi");
        mimemappings.put(".midi","audio/midi");
        mimemappings.put(".mif","application/vnd.mif");
        mimemappings.put(".mime","www/mime");
        mimemappings.put(".mov","video/quicktime");
        mimemappings.put(".movie","video/x-sgi-movie");
        mimemappings.put(".mp2","audio/mpeg");
        mimemappings.put(".mp3","audio/mpeg");
        mimemappings.put(".mpe","video/mpeg");
        mimemappings.put(".mpeg","video/mpeg");
        mimemappings.put(".mpg","video/mpeg");
        mimemappings.put(".mpga","audio/mpeg");
        mimemappings.put(".ms","application/x-troff-ms");
        mimemappings.put(".msh","model/mesh");
        mimemappings.put(".nc","application/x-netcdf");
        mimemappings.put(".oda","application/oda");
        mimemappings.put(".pbm","image/x-portable-bitmap");
        mimemappings.put(".pdb","chemical/x-pdb");
        mimemappings.put(".pdf","application/pdf");
        mimemappings.put(".pgm","image/x-portable-graymap");
        mimemappings.put(".pgn","application/x-chess-pgn");
        mimemappings.put(".png","image/png");
        mimemappings.put(".pnm","image/x-portable-anymap");
        mimemappings.put(".pot","application/vnd.ms-powerpoint");
        mimemappings.put(".ppm","image/x-portable-pixmap");
        mimemappings.put(".pps","application/vnd.ms-powerpoint");
        mimemappings.put(".ppt","application/vnd.ms-powerpoint");
        mimemappings.put(".ppz","application/vnd.ms-powerpoint");
        mimemappings.put(".pre","application/x-freelance");
        mimemappings.put(".prt","application/pro_eng");
        mimemappings.put(".ps","application/postscript");
        mimemappings.put(".qt","video/quicktime");
        mimemappings.put(".ra","audio/x-realaudio");
        mimemappings.put(".ram","audio/x-pn-realaudio");
        mimemappings.put(".ras","image/cmu-raster");
        mimemappings.put(".rgb","image/x-rgb");
        mimemappings.put(".rm","audio/x-pn-realaudio");
        mimemappings.put(".roff","application/x-troff");
        mimemappings.put(".rpm","audio/x-pn-realaudio-plugin");
        mimemappings.put(".rtf","text/rtf");
        mimemappings.put(".rtx","text/richtext");
        mimemappings.put(".scm","application/x-lotusscreencam");
        mimemappings.put(".set","application/set");
        mimemappings.put(".sgm","text/sgml");
        mimemappings.put(".sgml","text/sgml");
        mimemappings.put(".sh","application/x-sh");
        mimemappings.put(".shar","application/x-shar");
        mimemappings.put(".silo","model/mesh");
        mimemappings.put(".sit","application/x-stuffit");
        mimemappings.put(".skd","application/x-koan");
        mimemappings.put(".skm","application/x-koan");
        mimemappings.put(".skp","application/x-koan");
        mimemappings.put(".skt","application/x-koan");
        mimemappings.put(".smi","application/smil");
        mimemappings.put(".smil","application/smil");
        mimemappings.put(".snd","audio/basic");
        mimemappings.put(".sol","application/solids");
        mimemappings.put(".spl","application/x-futuresplash");
        mimemappings.put(".src","application/x-wais-source");
        mimemappings.put(".step","application/STEP");
        mimemappings.put(".stl","application/SLA");
        mimemappings.put(".stp","application/STEP");
        mimemappings.put(".sv4cpio","application/x-sv4cpio");
        mimemappings.put(".sv4crc","application/x-sv4crc");
        mimemappings.put(".swf","application/x-shockwave-flash");
        mimemappings.put(".t","application/x-troff");
        mimemappings.put(".tar","application/x-tar");
        mimemappings.put(".tcl","application/x-tcl");
        mimemappings.put(".tex","application/x-tex");
        mimemappings.put(".texi","application/x-texinfo");
        mimemappings.put(".texinfo","application/x-texinfo");
        mimemappings.put(".tif","image/tiff");
        mimemappings.put(".tiff","image/tiff");
        mimemappings.put(".tr","application/x-troff");
        mimemappings.put(".tsi","audio/TSP-audio");
        mimemappings.put(".tsp","application/dsptype");
        mimemappings.put(".tsv","text/tab-separated-values");
        mimemappings.put(".txt","text/plain");
        mimemappings.put(".unv","application/i-deas");
        mimemappings.put(".ustar","application/x-ustar");
        mimemappings.put(".vcd","application/x-cdlink");
        mimemappings.put(".vda","application/vda");
        mimemappings.put(".viv","video/vnd.vivo");
        mimemappings.put(".vivo","video/vnd.vivo");
        mimemappings.put(".vrml","model/vrml");
        mimemappings.put(".wav","audio/x-wav");
        mimemappings.put(".wrl","model/vrml");
        mimemappings.put(".xbm","image/x-xbitmap");
        mimemappings.put(".xlc","application/vnd.ms-excel");
        mimemappings.put(".xll","application/vnd.ms-excel");
        mimemappings.put(".xlm","application/vnd.ms-excel");
        mimemappings.put(".xls","application/vnd.ms-excel");
        mimemappings.put(".xlw","application/vnd.ms-excel");
        mimemappings.put(".xml","text/xml");
        mimemappings.put(".xpm","image/x-xpixmap");
        mimemappings.put(".zip","application/x-zip-compressed");
        mimemappings.put(".zmod","application/zmod");
        mimemappings.put(".zm","application/zmod");
        // Two-part key that only matches because fileExtension returns "html.zip" whole for names
        // ending in .html.zip; without that case "report.html.zip" would yield "zip" and map to
        // application/x-zip-compressed instead of application/html-zip.
        mimemappings.put(".html.zip", "application/html-zip");


        //---------------------------------------------
        //inverted
        //---------------------------------------------

        mimemappingsInv.put("application/InterviewDocument", ".sl");
        // Each put replaces any earlier value for the same key, so where a type appears twice the
        // later line is the one inferExtension returns.
        mimemappingsInv.put("application/knote", ".knd");
        mimemappingsInv.put("application/SLA", ".stl");
        mimemappingsInv.put("application/STEP", ".step");
        // Replaces the .step value put just above, so inferExtension("application/STEP") returns
        // ".stp".
        mimemappingsInv.put("application/STEP", ".stp");
        mimemappingsInv.put("application/acad", ".dwg");
        mimemappingsInv.put("application/andrew-inset", ".ez");
        mimemappingsInv.put("application/chm", ".chm");
        mimemappingsInv.put("application/clariscad", ".ccad");
        mimemappingsInv.put("application/drafting", ".drw");
        mimemappingsInv.put("application/dsptype", ".tsp");
        mimemappingsInv.put("application/dxf", ".dxf");
        mimemappingsInv.put("application/i-deas", ".unv");
        mimemappingsInv.put("application/mac-binhex40", ".hqx");
        mimemappingsInv.put("application/mac-compactpro", ".cpt");
        mimemappingsInv.put("application/vnd.ms-powerpoint", ".ppt");
        mimemappingsInv.put("application/msword", ".doc");
        mimemappingsInv.put("application/octet-stream", ".bin");
        mimemappingsInv.put("application/oda", ".oda");
        mimemappingsInv.put("application/pdf", ".pdf");
        mimemappingsInv.put("application/postscript", ".ps");
        mimemappingsInv.put("application/pro_eng", ".prt");
        mimemappingsInv.put("application/set", ".set");
        mimemappingsInv.put("application/smil", ".smil");
        mimemappingsInv.put("application/solids", ".sol");
        mimemappingsInv.put("application/vda", ".vda");
        mimemappingsInv.put("application/vnd.mif", ".mif");
        mimemappingsInv.put("application/vnd.ms-excel", ".xls");
        mimemappingsInv.put("application/x-bcpio", ".bcpio");
        mimemappingsInv.put("application/x-chess-pgn", ".pgn");
        mimemappingsInv.put("application/x-clarisworks", ".cwk");
        mimemappingsInv.put("application/x-cpio", ".cpio");
        mimemappingsInv.put("application/x-csh", ".csh");
        mimemappingsInv.put("application/x-dvi", ".dvi");
        mimemappingsInv.put("application/x-freelance", ".pre");
        mimemappingsInv.put("application/x-futuresplash", ".spl");
        mimemappingsInv.put("application/x-gtar", ".gtar");
        mimemappingsInv.put("application/x-gzip", ".gz");
        mimemappingsInv.put("application/x-hdf", ".hdf");
        mimemappingsInv.put("application/x-ipix", ".ipx");
        mimemappingsInv.put("application/x-ipscript", ".ips");
        mimemappingsInv.put("application/x-javascript", ".js");
        mimemappingsInv.put("application/x-latex", ".latex");
        mimemappingsInv.put("application/x-lisp", ".lsp");
        mimemappingsInv.put("application/x-lotusscreencam", ".scm");
        mimemappingsInv.put("application/x-msword", ".doc");
        mimemappingsInv.put("application/x-netcdf", ".cdf");
        mimemappingsInv.put("application/x-sh", ".sh");
        mimemappingsInv.put("application/x-shar", ".shar");
        mimemappingsInv.put("application/x-shockwave-flash", ".swf");
        mimemappingsInv.put("application/x-stuffit", ".sit");
        mimemappingsInv.put("application/x-sv4cpio", ".sv4cpio");
        mimemappingsInv.put("application/x-sv4crc", ".sv4crc");
        mimemappingsInv.put("application/x-tar", ".tar");
        mimemappingsInv.put("application/x-tcl", ".tcl");
        mimemappingsInv.put("application/x-tex", ".tex");
        mimemappingsInv.put("application/x-texinfo", ".texi");
        mimemappingsInv.put("application/x-troff", ".roff");
        mimemappingsInv.put("application/x-troff-man", ".man");
        mimemappingsInv.put("application/x-troff-me", ".me");
        mimemappingsInv.put("application/x-troff-ms", ".ms");
        mimemappingsInv.put("application/x-ustar", ".ustar");
        mimemappingsInv.put("application/x-wais-source", ".src");
        mimemappingsInv.put("application/x-zip-compressed", ".zip");
        mimemappingsInv.put("audio/TSP-audio", ".tsi");
        mimemappingsInv.put("audio/basic", ".au");
        mimemappingsInv.put("audio/midi", ".mid");
        mimemappingsInv.put("audio/mpeg", ".mp3");
        mimemappingsInv.put("audio/x-aiff", ".aifc");
        mimemappingsInv.put("audio/x-pn-realaudio", ".rm");
        mimemappingsInv.put("audio/x-pn-realaudio-plugin", ".rpm");
        mimemappingsInv.put("audio/x-realaudio", ".ra");
        mimemappingsInv.put("audio/x-wav", ".wav");
        mimemappingsInv.put("chemical/x-pdb", ".pdb");
        mimemappingsInv.put("image/cmu-raster", ".ras");
        mimemappingsInv.put("image/gif", ".gif");
        mimemappingsInv.put("image/ief", ".ief");
        mimemappingsInv.put("image/jpeg", ".jpg");
        mimemappingsInv.put("image/png", ".png");
        mimemappingsInv.put("image/tiff", ".tif");
        mimemappingsInv.put("image/x-portable-anymap", ".pnm");
        mimemappingsInv.put("image/x-portable-bitmap", ".pbm");
        mimemappingsInv.put("image/x-portable-graymap", ".pgm");
        mimemappingsInv.put("image/x-portable-pixmap", ".ppm");
        mimemappingsInv.put("image/x-rgb", ".rgb");
        mimemappingsInv.put("image/x-xbitmap", ".xbm");
        mimemappingsInv.put("image/x-xpixmap", ".xpm");
        mimemappingsInv.put("model/iges", ".igs");
        mimemappingsInv.put("model/mesh", ".mesh");
        // Likewise replaces .mesh, so inferExtension("model/mesh") returns ".msh".
        mimemappingsInv.put("model/mesh", ".msh");
        mimemappingsInv.put("model/vrml", ".vrml");
        mimemappingsInv.put("text/css", ".css");
        mimemappingsInv.put("text/csv", ".csv");
        mimemappingsInv.put("text/html", ".html");
        mimemappingsInv.put("text/plain", ".txt");
        mimemappingsInv.put("text/richtext", ".rtx");
        mimemappingsInv.put("text/rtf", ".rtf");
        mimemappingsInv.put("text/sgml", ".sgml");
        mimemappingsInv.put("text/tab-separated-values", ".tsv");
        mimemappingsInv.put("text/x-setext", ".etx");
        mimemappingsInv.put("text/xml", ".xml");
        mimemappingsInv.put("video/mpeg", ".mpeg");
        mimemappingsInv.put("video/quicktime", ".mov");
        mimemappingsInv.put("video/vnd.vivo", ".viv");
        mimemappingsInv.put("video/x-fli", ".fli");
        mimemappingsInv.put("video/x-msvideo", ".avi");
        mimemappingsInv.put("video/x-sgi-movie", ".movie");
        mimemappingsInv.put("www/mime", ".mime");
        mimemappingsInv.put("x-conference/x-cooltalk", ".ice");
        mimemappingsInv.put("application/zmod", ".zmod");
        // Values keep their leading dot, unlike the bare extensions fileExtension returns, so
        // inferExtension("application/html-zip") gives ".html.zip" while
        // fileExtension("a.html.zip") gives "html.zip".
        mimemappingsInv.put("application/html-zip", ".html.zip");

        // The list is filled only here, after mimemappings is complete, so entries added to
        // mimemappings later are not reflected in it. Each mime type of the extensions is listed
        // once.
        for (String mime : mimemappings.values()){
            // The contains test keeps each type once; the ten extensions mapped to text/plain, for
            // example, add a single entry. HashMap iteration order is arbitrary, which is why the
            // list is sorted afterwards.
            if (!knownMimeTypes.contains(mime))
                knownMimeTypes.add(mime);
        }
        // Natural String order is case-sensitive, so capitalised types such as application/SLA and
        // application/STEP sort before application/acad, since 'S' precedes 'a'.
        Collections.sort(knownMimeTypes);
    }

    /**
     * Returns a fresh ArrayList on each call, so a caller may add to, remove from or reorder its
     * copy without changing the shared list seen by later callers.
     */
    public static List<String> getKnownMimeTypes(){
        ArrayList<String> list = new ArrayList<String>();
        list.addAll(knownMimeTypes);
        return list;
    }
    
    /**
     * Infers the mimetype by looking at the file's extension treating it as case insensitive
     * @param filename
     * @return the mimetype for a known extension, "text/html" for an unknown one when the
     *         name starts with "http://", otherwise null
     */
    public static String inferMimetype(String filename) {
        if (filename == null) {
            return null;
        }

        // The whole input is lowercased before the path is stripped so the extension can match the
        // lowercase keys; e.g. "C:/Docs/Report.PDF" becomes "report.pdf", extension "pdf", key
        // ".pdf", result application/pdf.
        String lname = MIMEUtils.fileBaseName(filename.toLowerCase());
        String extension = fileExtension(lname);
        String res = mimemappings.get("." + extension);

        if (res == null) {
            if (filename.startsWith("http://")) {
                return "text/html";
            }
        }
        return res;
    }
    
    /**
     * Infers extension of a file from its mimetype
     * @param mimetype
     * @return extension for known types or "" (empty string) for not known types
     */
    public static String inferExtension(String mimetype) {
        // Null gives null, while any other unknown type gives the empty string, so callers can
        // tell a missing argument from an unmatched one.
        if (mimetype == null) {
            return null;
        }

        // Exact, case-sensitive match: "IMAGE/PNG" misses and yields "" although "image/png"
        // yields ".png".
        String res = mimemappingsInv.get(mimetype);
        if (res == null) {
            return "";
        }
        return res;

    }
    
    /**
     * Gets the name of a file, minus the path, from a full filename.
     * The text after the last separator is returned; on Windows a forward
     * slash is also accepted. For names starting with "http://" the query
     * part after '?' is removed.
     *
     * @param fileName  the filename to query, null returns null
     * @return the name of the file without the path, null if null passed in
     */
    public static String fileBaseName(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Only the last separator counts; e.g. "/a/b/c.txt" gives index 4 and the name "c.txt".
        // With no separator the whole input is kept as the name.
        int slash = fileName.lastIndexOf(File.separatorChar);
        // On Windows the forward slash is looked for only when the name holds no backslash at all;
        // on other systems a backslash is treated as an ordinary character of the name.
        if (slash < 0 && 
            File.separatorChar == '\\') {
                slash = fileName.lastIndexOf('/');
        }
        String name = "";
        if (slash < 0) {
            name = fileName;
        } else {
            name = fileName.substring(slash + 1);
        }
        if (fileName.startsWith("http://")) {
            return removeParametersFromUrl(name);
        }
        return name;
    }

    private static String removeParametersFromUrl(String url) {
        if (url == null) {
            return null;
        }
        // Everything from the first '?' onwards is cut, so "page?a=1?b=2" becomes "page" and a
        // segment that starts with '?' becomes the empty string.
        int qmark = url.indexOf('?');
        if (qmark < 0) {
            return url;
        }
        return url.substring(0, qmark);
    }
    
    /**
     * Gets the extension of a filename.
     * 
     * This method returns the textual part of the filename after the last dot,
     * or "html.zip" for names ending with ".html.zip".
     * There must be no directory separator after the dot.
     * <pre>
     * foo.txt      --> "txt"
     * a/b/c.jpg    --> "jpg"
     * a/b.txt/c    --> ""
     * a/b/c        --> ""
     * </pre>
     * 
     * @param fileName the filename to retrieve the extension of.
     * @return the extension of the file or an empty string if none exists.
     */
    public static String fileExtension(String fileName) {
        //html.zip?
        if (fileName.endsWith(".html.zip")) {
            return "html.zip";
        }
        // fileName must not be null, since this method has no null check and endsWith above is
        // called on it directly. The separator search mirrors fileBaseName so that a dot inside a
        // directory name is not taken for the extension.
        int slash = fileName.lastIndexOf(File.separatorChar);
        if (slash < 0 && 
            File.separatorChar == '\\') {
                slash = fileName.lastIndexOf('/');
        }
        if (slash < 0) {
            // With no separator the whole name is searched, and a dot at index 0 still counts as
            // no extension, so ".profile" gives "".
            slash = 0;
        } else {
            // slash now points at the first character of the last segment, so a leading dot there,
            // as in "dir/.hidden" (slash 3 becomes 4, dot at 4), is also rejected by the test
            // below.
            slash++;
        }
        int dot =  fileName.lastIndexOf('.');
        // E.g. "a/b.txt/c": the last '/' is at 7, so slash becomes 8; the last dot is at 3, and 3
        // <= 8, so "" is returned rather than "txt/c".
        if (dot <= slash) {
            return "";
        }
        // Only the text after the last dot is returned, so "archive.tar.gz" gives "gz" and a
        // trailing dot, as in "name.", gives the empty string.
        return fileName.substring(dot + 1);
    }
    
}
