package org.alnora.kernel.documentconverter.impl.converters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.documentconverter.impl.ConversionException;
import org.alnora.kernel.documentconverter.impl.DocumentConverterStrategy;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.utils.Utils;

/**
 * Converts a pdf document into html by running the external PdfToHtml executable.
 */
public class FromPdfToHtmlConverter implements DocumentConverterStrategy {

    /**
     * Prefix constant message to print in exception when Ghost executable path is not present
     */
    private static final String GHOST_EXECUTABLE_PATH_PREFIX_MESSAGE = "Ghost executable path";

    /**
     * Prefix constant message to print in exception when PdfToHtml executable path is not present
     */
    private static final String PDF_TO_HTML_EXECUTABLE_PATH_PREFIX_MESSAGE = "PdfToHtml executable path";


    private static final Log LOG = LogFactory.getLog(FromPdfToHtmlConverter.class);

    /**
     * PdfToHtml executable path
     */
    private String pdftToHtmlExePath;

    /**
     * Args passed by default to PdfToHtml interpreter.
     */
    private static final String DEFAULT_ARGS = "-c -dev jpeg -noframes";

    /**
     * Ghost Directory bin Path to add to the ENV path
     */
    private String ghostDirectoryBinPath;

    /**
     * Constructor used for constructor injection.
     *
     * @param pdftToHtmlExePath   Path to the actual <em>pdftohtml.exe</em> file.
     * @param ghostDirectoryBinPath Ghost Directory bin Path to add to the ENV path
     */
    public FromPdfToHtmlConverter(String pdftToHtmlExePath, String ghostDirectoryBinPath) {
        Helper.checkNull(LOG, new Object[]{pdftToHtmlExePath, ghostDirectoryBinPath},
                new String[]{PDF_TO_HTML_EXECUTABLE_PATH_PREFIX_MESSAGE, GHOST_EXECUTABLE_PATH_PREFIX_MESSAGE}, true);
        this.pdftToHtmlExePath = pdftToHtmlExePath;
        this.ghostDirectoryBinPath = ghostDirectoryBinPath;
    }

    /**
     * A constructor used only for setter injection.
     */
    public FromPdfToHtmlConverter() {
    }

    /**
     * Setter injection.
     *
     * @param pdftToHtmlExePath pdftToHtmlExePath
     */
    public void setPdftToHtmlExePath(String pdftToHtmlExePath) {
        Helper.checkNull(LOG, new Object[]{pdftToHtmlExePath},
                new String[]{PDF_TO_HTML_EXECUTABLE_PATH_PREFIX_MESSAGE}, true);
        this.pdftToHtmlExePath = pdftToHtmlExePath;
    }

    /**
     * Setter injection.
     *
     * @param ghostDirectoryBinPath ghostDirectoryBinPath
     */
    public void setGhostDirectoryBinPath(String ghostDirectoryBinPath) {
        Helper.checkNull(LOG, new Object[]{ghostDirectoryBinPath},
                new String[]{GHOST_EXECUTABLE_PATH_PREFIX_MESSAGE}, true);
        this.ghostDirectoryBinPath = ghostDirectoryBinPath;
    }

    /**
     * Converts the inputStream representing a pdf document into html.<br>
     * The <b>supported</b> <i>inMime</i> and <i>outMime</i> are equals "pdf" and "html" respectively.
     *
     * @param inputDocument - InputStream representing the pdf document to convert to html. Can't contain
     *                        <tt>null</tt>.
     * @param inputMime     - mime representing the pdf document. (<em><tt>pdf</tt></em>. Can't contain
     *                        <tt>null</tt>.
     * @param outputMime    - should be <em><tt>html</tt></em>. Can't contain <tt>null</tt>.
     * @param infos         - optional: the output directory (<em>infos[0]</em>, the temporary directory
     *                        by default) and a value whose hash names the html file (<em>infos[1]</em>)
     * @return the html document
     * @throws ConversionException checked exception wrapping the cause exception
     */
    public InputStream convertDocument(InputStream inputDocument,
                                       String inputMime,
                                       String outputMime, String... infos)
            throws ConversionException {
        // Checks
        Helper.checkNull(LOG, new Object[]{inputDocument, inputMime, outputMime},
                new String[]{Messages.INPUT_DOCUMENT_PREFIX_MESSAGE, Messages.INPUT_MIME_PREFIX_MESSAGE, Messages.OUTPUT_MIME_PREFIX_MESSAGE}, true);
        HelperConverters.checkMime(inputMime, "pdf");
        HelperConverters.checkMime(outputMime, "html");
        FileOutputStream fileInputOutputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader output = null;
        File inputFile = null;
        try {
            // inputDocument is copied locally
            inputFile = File.createTempFile("fromPdfToHtmlInput",
                    ".pdf");
            fileInputOutputStream = new FileOutputStream(inputFile);
            IOUtils.copy(inputDocument, fileInputOutputStream);
            // html result
            String outputDir = System.getProperty("java.io.tmpdir");
            if (infos != null && infos.length >= 1) {
                outputDir = infos[0];
            }
            File outputFile = null;
            if (infos != null && infos.length >= 2) {
                try {
                    // Naming by hash means the same infos[1] overwrites the earlier html in that
                    // directory rather than creating a new file.
                    outputFile = new File(outputDir, "xmedia_" + Utils.getHash(infos[1]) + ".html");
                } catch (NoSuchAlgorithmException e) {
                    LOG.error(e, e);
                    // falls back to a temporary html file name
                    outputFile =
                            File.createTempFile("fromPdfToHtmlOutput",
                            ".html",
                            new File(outputDir));
                }
            } else {
                outputFile =
                        File.createTempFile("fromPdfToHtmlOutput",
                ".html",
                new File(outputDir));
            }
            // launcher
            ProcessBuilder launcher = new ProcessBuilder();
            // set to the environment the path to Ghoscript bin directory
            Map<String, String> environment = launcher.environment();
            // The variable is looked up as "Path" first, then "PATH", and the new value is always
            // stored as "Path" with a ";" separator. If neither exists, envPath is null and
            // indexOf throws NullPointerException.
            String envPath = environment.get("Path");
            if (envPath == null) {
                envPath = environment.get("PATH");
            }
            // The bin directory is appended only if it is not already a substring of the path, so
            // repeated calls do not keep growing it.
            if (envPath.indexOf(ghostDirectoryBinPath) == -1) {
                environment.put("Path", envPath + ";" + ghostDirectoryBinPath);
            }
            // stderr is merged into stdout so a single reader drains all output. An unread stream
            // can block the child process.
            launcher.redirectErrorStream(true);
            // the process launch command: executable, DEFAULT_ARGS, input and output files,
            // each path kept as a single argument
            List<String> words = new ArrayList<String>();
            words.add(pdftToHtmlExePath);
            // Example: the launch command becomes [exe, "-c", "-dev", "jpeg", "-noframes",
            // input.pdf, output.html].
            words.addAll(Arrays.asList(DEFAULT_ARGS.split(" ")));
            words.add(inputFile.getAbsolutePath());
            words.add(outputFile.getAbsolutePath());
            // setting the command to the launcher
            launcher.command(words);
            // running the process
            Process p = launcher.start();
            inputStreamReader = new InputStreamReader(p.getInputStream());
            output = new BufferedReader(inputStreamReader);
            // logging the command line output if any
            String line;
            // Output is read to end-of-stream before waitFor, so the process cannot stall on a
            // full output pipe.
            while ((line = output.readLine()) != null) {
                LOG.info(line);
            }
            // waiting until process is over; a PDF that pdftohtml cannot read leaves an empty html
            if (p.waitFor() != 0) {
                throw new ConversionException("pdftohtml could not convert the document, exit code " + p.exitValue());
            }
            output.close();
            // destroying process
            p.destroy();
            // The caller owns the returned stream and must close it; the temp input pdf is
            // deleted below.
            return new FileInputStream(outputFile);
        } catch (FileNotFoundException e) {
            LOG.error(e);
            throw new ConversionException(e);
        } catch (IOException e) {
            LOG.error(e);
            throw new ConversionException(e);
        } catch (InterruptedException e) {
            LOG.error(e);
            throw new ConversionException(e);
        } finally {
            try {
                if (fileInputOutputStream != null) {
                    fileInputOutputStream.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (output != null) {
                    output.close();
                }
                if (inputFile != null && !inputFile.delete()) {
                    LOG.warn("could not remove temp file: " + inputFile.getAbsolutePath());
                }
            } catch (IOException e) {
                LOG.error(e);
                // A close failure here replaces any exception already thrown in the try block, so
                // the original cause can be lost.
                throw new ConversionException(e);
            }
        }
    }
}
