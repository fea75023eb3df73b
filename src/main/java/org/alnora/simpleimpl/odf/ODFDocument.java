/*
 * Copies an ODF package from a stream into a temp file and parses its content.xml with dom4j.
 * Every paragraph, heading, image and table is then indexed by its DOM element. Pictures stored
 * inside the package are written to a per-document folder in the system temp directory. The temp
 * package is deleted as soon as parsing ends, while the picture folder stays until clean runs or
 * parsing fails. Query methods rerun an XPath over the kept document and map each hit back through
 * the indexes, so they return only elements registered during parsing. Nothing may be queried
 * after clean, because clean drops the document.
 */
package org.alnora.simpleimpl.odf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ODFDocument {
	private static final String ERROR_WRITING_ODF_FILE_MESSAGE = "Error writing ODF file.";
	private static final String ERROR_PARSING_ODF_FILE_MESSAGE = "Error parsing ODF file.";
	private static final String ERROR_CACHING_ODF_PICTURES_MESSAGE = "Error parsing ODF file.";

	private static final Log LOG = LogFactory.getLog(ODFDocument.class);

	/**
	 * Maps each paragraph or heading element found while parsing to its wrapper; every paragraph
	 * query looks elements up here.
	 */
	private ODFTextParagraphs odfTextParagraphs = new ODFTextParagraphs();

	/**
	 * Name of the picture folder under the temp directory. It is empty before the constructor sets
	 * it and after clean, and cleanTempFiles treats empty as no folder.
	 */
	private String odfPictureDir = "";
	private ODFImages odfImages = new ODFImages();

	private ODFTables odfTables = new ODFTables();

	private Document doc;

	/**
	 * Distinct non-empty paragraph styles in first-seen order, filled once while parsing.
	 */
	private String[] odfStyles;

	/**
	 * Creates a new ODF document from ODF (in an input stream)
	 * 
	 */
	public ODFDocument(InputStream odfFileContent) throws ODFToolkitException {
		File tempFile = null;

		try {
			LOG.debug("Getting the temp ODF file");
			tempFile = getODFFile();
			// Drops the four-character ".odt" suffix, so a temp file named temp123.odt gives the
			// folder name temp123. The name has to be set before parsing, because savePicture
			// writes into that folder and cleanTempFiles removes it on a parse error.
			this.odfPictureDir = tempFile.getName().substring(0, tempFile.getName().length() - 4);

			LOG.debug("Writing the ODF file");
			writeODFFile(tempFile, odfFileContent);

		} catch (IOException e) {
			LOG.error(ERROR_WRITING_ODF_FILE_MESSAGE, e);
			throw new ODFToolkitException(ERROR_WRITING_ODF_FILE_MESSAGE, e);
		}

		// parse the file and update text and images
		LOG.info("Parsing the ODF file");
		try {
			parseODFFile(tempFile);
		} catch (ZipException e) {
			LOG.error(ERROR_PARSING_ODF_FILE_MESSAGE, e);
			cleanTempFiles();
			throw new ODFToolkitException(ERROR_PARSING_ODF_FILE_MESSAGE, e);
		} catch (IOException e) {
			LOG.error(ERROR_PARSING_ODF_FILE_MESSAGE, e);
			cleanTempFiles();
			throw new ODFToolkitException(ERROR_PARSING_ODF_FILE_MESSAGE, e);
		} catch (DocumentException e) {
			LOG.error(ERROR_PARSING_ODF_FILE_MESSAGE, e);
			cleanTempFiles();
			throw new ODFToolkitException(ERROR_PARSING_ODF_FILE_MESSAGE, e);
		} finally {
			// If parsing throws, the pictures saved so far go too. If writing throws, the temp
			// .odt file stays on disk.
			tempFile.delete();
		}
		LOG.debug("ODF file parsed");
	}

	private File getODFFile() throws IOException {
		// Appends a separator when java.io.tmpdir lacks one, so the picture folder path built from
		// the same property lines up.
		String tempdir = System.getProperty("java.io.tmpdir");
		if (!(tempdir.endsWith("/") || tempdir.endsWith("\\"))) {
			tempdir = tempdir + System.getProperty("file.separator");
		}
		// createTempFile picks a name not yet taken, which gives each open document its own
		// picture folder name.
		return File.createTempFile("temp", ".odt", new File(tempdir));
	}

	/**
	 * Returns the temp file for a picture, creating the picture directory if needed.
	 */
	private File getPictureFile(String odfPictureFileName) {
		String tempdirString = System.getProperty("java.io.tmpdir");
		if (!(tempdirString.endsWith("/") || tempdirString.endsWith("\\"))) {
			tempdirString = tempdirString + System.getProperty("file.separator");
		}
		File tempDir = new File(tempdirString + odfPictureDir);
		if (!tempDir.exists()) {
			// The folder is created by the first saved picture, so a document with no embedded
			// pictures leaves no folder.
			tempDir.mkdir();
		}
		// The part kept starts at the last slash and includes it: Pictures/a.png becomes /a.png,
		// and the file lands directly in the picture folder with no subfolders.
		int lastSlash = odfPictureFileName.lastIndexOf('/');
		if (lastSlash != -1) {
			odfPictureFileName = odfPictureFileName.substring(lastSlash);
		}
		return new File(tempdirString + odfPictureDir + "/" + odfPictureFileName);
	}

	/**
	 * Writes the ODF file
	 */
	private void writeODFFile(File odfFile, InputStream odfFileContent) throws IOException {
		OutputStream odfOutputStream = null;
		try {
			// Copies the whole stream; closing odfFileContent is left to the caller.
			odfOutputStream = new FileOutputStream(odfFile);
			IOUtils.copy(odfFileContent, odfOutputStream);
		} finally {
			if (odfOutputStream != null) {
				odfOutputStream.close();
			}
		}
	}

	/**
	 * Parses the ODF file to retrieve text and picture paragraphs and save images locally
	 */
	private void parseODFFile(File odfFile) throws ZipException, IOException, DocumentException {
		ZipFile odfZip = null;
		try {
			// The zip stays open across all three scans because savePicture reads picture entries
			// from it during the image scan; the finally block closes it.
			odfZip = new ZipFile(odfFile);

			// parsing content.xml
			String content = getContent(odfZip);

			// skip anything before the first '<'
			int startXML = content.indexOf('<');
			// Cuts any characters before the first '<', for example leading white space, so the
			// reader starts at markup.
			if (startXML != 0) {
				content = content.substring(startXML).trim();
			}

			// building dom4j document
			SAXReader xmlReader = new SAXReader(false);
			// external entities and DTDs are never loaded
			xmlReader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			doc = xmlReader.read(new StringReader(content));
			// Merges adjacent text nodes before the elements are serialized and indexed.
			doc.normalize();

			// styles
			Vector<String> styles = new Vector<String>();

			// finding all the paragraphs
			List<Element> textNodes = doc.selectNodes("/office:document-content/office:body//text:p | /office:document-content/office:body//text:h");
			// The query matches every text:p and text:h at any depth under the body, including
			// those inside tables, frames and captions.
			LOG.debug("n text paragraphs = " + textNodes.size());
			Iterator textNodesIterator = textNodes.iterator();
			while (textNodesIterator.hasNext()) {
				Element textElement = (Element) textNodesIterator.next();
				String xml = textElement.asXML();
				String style = "";
				Attribute styleName = textElement.attribute("style-name");
				if (styleName != null) {
					style = styleName.getText();
				}
				// The unique path includes sibling positions, so it can be passed back to
				// getTextParagraph. The type comes from the plain path, whose last step is text:p
				// or text:h.
				String xPath = textElement.getUniquePath();
				ODFParagraphType type = getParagraphTypeFromXPath(textElement.getPath());
				LOG.debug("Adding text paragraph: type=" + type + " style=" + style + " xpath=" + xPath);
				this.odfTextParagraphs.addParagraph(textElement, new ODFTextParagraph(xml, style, type, xPath, textElement));
				// Skips the empty style of paragraphs that have no style-name attribute and skips
				// repeats, so each style is listed once.
				if (!style.equals("") && !styles.contains(style)) {
					LOG.debug("Adding style " + style);
					styles.add(style);
				}
			}
			this.odfStyles = styles.toArray(new String[0]);

			// finding all the images
			List<Element> imageNodes = doc
					.selectNodes("/office:document-content/office:body//text:p[@text:style-name!='Illustration']/draw:frame | /office:document-content/office:body//text:p[@text:style-name!='Illustration']/draw:a/draw:frame | /office:document-content/office:body//text:p[@text:style-name!='Illustration']/text:span/draw:frame | /office:document-content/office:body//draw:page/draw:frame | /office:document-content/office:body//table:table-cell/draw:frame");
			// The query takes frames directly in a paragraph, inside a draw:a link or inside a
			// text:span, frames on a draw:page, and frames in a table cell. A paragraph without a
			// text:style-name never matches the != test, because XPath compares an empty node-set
			// as false.
			LOG.debug("n possible images = " + imageNodes.size());
			Iterator imageNodesIterator = imageNodes.iterator();
			while (imageNodesIterator.hasNext()) {
				Element frameElement = (Element) imageNodesIterator.next();
				String caption = null;
				String captionXPath = null;
				LOG.debug("frame path = " + frameElement.getPath());
				// A frame with a text box holding an Illustration paragraph is a captioned image:
				// the caption is that paragraph's text, and the image sits in the frame nested in
				// that paragraph.
				Element imageElement = (Element) frameElement.selectSingleNode("draw:text-box/text:p[@text:style-name='Illustration']");
				if (imageElement != null) {
					caption = imageElement.getStringValue();
					captionXPath = imageElement.getUniquePath();
					// When either lookup finds no draw:image, imageElement is null and the frame
					// is skipped.
					imageElement = (Element) imageElement.selectSingleNode("draw:frame/draw:image");
				} else {
					imageElement = (Element) frameElement.selectSingleNode("draw:image");
				}
				if (imageElement != null) {

					String xml = imageElement.asXML();
					String xPath = imageElement.getUniquePath();
					// The href attribute holds the picture's location inside the package or
					// outside it.
					String picturePath = imageElement.attribute("href").getValue();
					String tempPicturePath = null;

					if (!picturePath.toLowerCase().startsWith("http://") && !picturePath.toLowerCase().startsWith("..")) {
						tempPicturePath = savePicture(odfZip, picturePath);
					}
					LOG.info("Adding image: picture path=" + picturePath + " xpath=" + xPath + " caption=\"" + caption + "\" caption xpath =" + captionXPath);
					this.odfImages.addImage(imageElement, new ODFImage(xml, picturePath, tempPicturePath, xPath, caption, captionXPath, imageElement));
				}
			}

			// finding all tables
			List<Element> tableNodes = doc.selectNodes("/office:document-content/office:body//table:table");
			// Every table:table at any depth is indexed, nested tables included.
			LOG.debug("n tables = " + tableNodes.size());
			Iterator tableNodesIterator = tableNodes.iterator();
			while (tableNodesIterator.hasNext()) {
				Element tableElement = (Element) tableNodesIterator.next();
				String xPath = tableElement.getUniquePath();
				String xml = tableElement.asXML();
				LOG.debug("Adding table: xpath=" + xPath + " xml =" + xml);
				this.odfTables.addTable(tableElement, new ODFTable(xml, xPath, tableElement));
			}
		} finally {
			if (odfZip != null) {
				odfZip.close();
			}
		}
	}

	/**
	 * Looks only at the last step, so both a full path ending in "text:p" and the bare name
	 * "text:h" work; any other name gives null.
	 */
	private ODFParagraphType getParagraphTypeFromXPath(String xPath) {
		ODFParagraphType paragraphType = null;
		if (xPath.endsWith("text:h")) {
			paragraphType = ODFParagraphType.HEADING;
		}
		if (xPath.endsWith("text:p")) {
			paragraphType = ODFParagraphType.PARAGRAPH;
		}
		return paragraphType;
	}

	/**
	 * Returns the empty string for null or any other type.
	 */
	private String getXPathFromParagraphType(ODFParagraphType paragraphType) {
		String xPath = "";
		if (paragraphType == ODFParagraphType.HEADING) {
			xPath = "text:h";
		}
		if (paragraphType == ODFParagraphType.PARAGRAPH) {
			xPath = "text:p";
		}
		return xPath;
	}

	/**
	 * Reads the whole content.xml entry as one UTF-8 string.
	 */
	private String getContent(ZipFile odfZip) throws IOException {
		InputStream contentInputStream = null;
		String content = null;
		try {
			// parsing content.xml
			ZipEntry contentEntry = odfZip.getEntry("content.xml");
			contentInputStream = odfZip.getInputStream(contentEntry);
			content = IOUtils.toString(contentInputStream, "UTF-8");
		} finally {
			if (contentInputStream != null) {
				contentInputStream.close();
			}
		}
		return content;
	}

	private String savePicture(ZipFile odfZip, String picturePath) throws IOException {
		// Zip entry names carry no "./" prefix, so "./Pictures/a.png" is looked up as
		// "Pictures/a.png".
		if (picturePath.startsWith("./")) {
			picturePath = picturePath.substring(2);
		}
		InputStream pictureInputStream = null;
		OutputStream pictureOutputStream = null;
		File pictureFile = null;
		try {
			LOG.debug("writing image " + picturePath);
			ZipEntry pictureEntry = odfZip.getEntry(picturePath);
			// A missing entry gives null, and the image is then indexed without a local copy.
			if (pictureEntry == null) {
				return null;
			}
			pictureInputStream = odfZip.getInputStream(pictureEntry);
			pictureFile = getPictureFile(picturePath);
			LOG.debug("Picture file = " + pictureFile.getAbsolutePath());
			pictureOutputStream = new FileOutputStream(pictureFile);
			IOUtils.copy(pictureInputStream, pictureOutputStream);
		} catch (IOException e) {
			LOG.error(ERROR_PARSING_ODF_FILE_MESSAGE, e);
			return null;
		} finally {
			if (pictureOutputStream != null) {
				pictureOutputStream.close();
			}
			if (pictureInputStream != null) {
				pictureInputStream.close();
			}
		}
		return pictureFile.getAbsolutePath();
	}

	/**
	 * Reruns the parsing query and keeps only indexed elements, so the result follows the order in
	 * which the query returns the elements.
	 */
	public ODFTextParagraph[] getTextParagraphs() {
		Vector<ODFTextParagraph> textParagraphs = new Vector<ODFTextParagraph>();
		List<Element> textNodes = doc.selectNodes("/office:document-content/office:body//text:p | /office:document-content/office:body//text:h");
		Iterator<Element> textNodesIterator = textNodes.iterator();
		while (textNodesIterator.hasNext()) {
			Element textElement = textNodesIterator.next();
			ODFTextParagraph textParagraph = this.odfTextParagraphs.getParagraph(textElement);
			if (textParagraph != null) {
				textParagraphs.add(textParagraph);
			}
		}
		return textParagraphs.toArray(new ODFTextParagraph[0]);
	}

	/**
	 * Accepts any XPath and returns the first hit that is an indexed paragraph, or null when there
	 * is none.
	 */
	public ODFTextParagraph getTextParagraph(String xPath) {
		List<Element> textNodes = doc.selectNodes(xPath);
		Iterator<Element> textNodesIterator = textNodes.iterator();
		while (textNodesIterator.hasNext()) {
			Element textElement = textNodesIterator.next();
			ODFTextParagraph textParagraph = this.odfTextParagraphs.getParagraph(textElement);
			if (textParagraph != null) {
				return textParagraph;
			}
		}
		return null;
	}

	/**
	 * Narrows the query to the element name for the given type.
	 */
	public ODFTextParagraph[] getTextParagraphs(ODFParagraphType type) {
		String typeXPath = getXPathFromParagraphType(type);
		Vector<ODFTextParagraph> textParagraphs = new Vector<ODFTextParagraph>();
		List<Element> textNodes = doc.selectNodes("/office:document-content/office:body//" + typeXPath);
		Iterator<Element> textNodesIterator = textNodes.iterator();
		while (textNodesIterator.hasNext()) {
			Element textElement = textNodesIterator.next();
			ODFTextParagraph textParagraph = this.odfTextParagraphs.getParagraph(textElement);
			if (textParagraph != null) {
				textParagraphs.add(textParagraph);
			}
		}
		return textParagraphs.toArray(new ODFTextParagraph[0]);
	}

	/**
	 * The style must equal the text:style-name attribute exactly; paragraphs and headings are both
	 * searched.
	 */
	public ODFTextParagraph[] getTextParagraphs(String style) {
		Vector<ODFTextParagraph> textParagraphs = new Vector<ODFTextParagraph>();
		List<Element> textNodes = doc.selectNodes("/office:document-content/office:body//text:p[@text:style-name='" + style
				+ "'] | /office:document-content/office:body//text:h[@text:style-name='" + style + "']");
		Iterator<Element> textNodesIterator = textNodes.iterator();
		while (textNodesIterator.hasNext()) {
			Element textElement = textNodesIterator.next();
			ODFTextParagraph textParagraph = this.odfTextParagraphs.getParagraph(textElement);
			if (textParagraph != null) {
				textParagraphs.add(textParagraph);
			}
		}
		return textParagraphs.toArray(new ODFTextParagraph[0]);
	}

	/**
	 * Combines the element name for the type with the exact style match.
	 */
	public ODFTextParagraph[] getTextParagraphs(ODFParagraphType type, String style) {
		String typeXPath = getXPathFromParagraphType(type);
		Vector<ODFTextParagraph> textParagraphs = new Vector<ODFTextParagraph>();
		List<Element> textNodes = doc.selectNodes("/office:document-content/office:body//" + typeXPath + "[@text:style-name='" + style + "']");
		Iterator<Element> textNodesIterator = textNodes.iterator();
		while (textNodesIterator.hasNext()) {
			Element textElement = textNodesIterator.next();
			ODFTextParagraph textParagraph = this.odfTextParagraphs.getParagraph(textElement);
			if (textParagraph != null) {
				textParagraphs.add(textParagraph);
			}
		}
		return textParagraphs.toArray(new ODFTextParagraph[0]);
	}

	public String[] getTextStyles() {
		// A copy is returned, so callers cannot change the stored list.
		return this.odfStyles.clone();
	}

	public ODFImage[] getImages() {
		Vector<ODFImage> images = new Vector<ODFImage>();
		// This query reaches draw:image at any depth under a frame, wider than the parsing query.
		// Any image not indexed during parsing is dropped here.
		List<Element> imageNodes = doc
				.selectNodes("/office:document-content/office:body//text:p[@text:style-name!='Illustration']//draw:frame//draw:image | /office:document-content/office:body//draw:page/draw:frame//draw:image | /office:document-content/office:body//table:table-cell/draw:frame//draw:image");
		Iterator<Element> imageNodesIterator = imageNodes.iterator();
		while (imageNodesIterator.hasNext()) {
			Element imageElement = imageNodesIterator.next();
			ODFImage image = this.odfImages.getImage(imageElement);
			if (image != null) {
				images.add(image);
			}
		}
		return images.toArray(new ODFImage[0]);
	}

	public ODFImage getImage(String xPath) {
		List<Element> imageNodes = doc.selectNodes(xPath);
		Iterator<Element> imageNodesIterator = imageNodes.iterator();
		while (imageNodesIterator.hasNext()) {
			Element imageElement = imageNodesIterator.next();
			// Only the first match is looked up, and its mapping is returned even when it is null;
			// no match at all also gives null.
			return this.odfImages.getImage(imageElement);
		}
		return null;
	}

	public ODFTable[] getTables() {
		Vector<ODFTable> tables = new Vector<ODFTable>();
		// Same query as during parsing, so each table found was indexed.
		List<Element> tableNodes = doc.selectNodes("/office:document-content/office:body//table:table");
		Iterator<Element> tableNodesIterator = tableNodes.iterator();
		while (tableNodesIterator.hasNext()) {
			Element tableElement = tableNodesIterator.next();
			ODFTable table = odfTables.getTable(tableElement);
			if (table != null) {
				tables.add(table);
			}
		}
		return tables.toArray(new ODFTable[0]);
	}

	public ODFTable getTable(String xPath) {
		// Returns the first hit that is an indexed table, or null.
		List<Element> tableNodes = doc.selectNodes(xPath);
		Iterator<Element> tableNodesIterator = tableNodes.iterator();
		while (tableNodesIterator.hasNext()) {
			Element tableElement = tableNodesIterator.next();
			ODFTable table = this.odfTables.getTable(tableElement);
			if (table != null) {
				return table;
			}
		}
		return null;
	}

	public String getTextContent() {
		StringBuilder text = new StringBuilder();
		// Walks the whole tree from the root, not only the body.
		appendText(doc.getRootElement(), text);
		return text.toString();
	}

	/**
	 * The element's texts in document order, each paragraph and heading ended by a line break, a
	 * tab and a line break within a paragraph kept as white space.
	 */
	private void appendText(Element element, StringBuilder text) {
		Iterator nodes = element.nodeIterator();
		while (nodes.hasNext()) {
			Node node = (Node) nodes.next();
			if (node instanceof Element) {
				appendText((Element) node, text);
			} else if (node instanceof Text || node instanceof CDATA) {
				text.append(node.getText());
			}
		}
		// Example: <text:p>a<text:tab/>b</text:p> gives "a\tb\n".
		if (getParagraphTypeFromXPath(element.getQualifiedName()) != null || "text:line-break".equals(element.getQualifiedName())) {
			text.append('\n');
		} else if ("text:tab".equals(element.getQualifiedName())) {
			text.append('\t');
		}
	}

	public String getXmlContent() {
		return doc.asXML();
	}

	/**
	 * Returns the live document, so changes made through it show up in later queries.
	 */
	public Document getXMLDocument() {
		return doc;
	}

	/**
	 * Must be the last call: doc becomes null, so every query method fails afterward.
	 */
	public void clean() {
		LOG.debug("cleaning ODF file");
		this.odfTextParagraphs = new ODFTextParagraphs();
		this.odfImages = null;
		this.doc = null;
		LOG.debug("removing temp files");
		cleanTempFiles();
		// Reset only after cleanTempFiles has used the name; the empty name then makes a second
		// clean delete nothing.
		this.odfPictureDir = "";
		LOG.debug("ODF file cleaned");
	}

	private void cleanTempFiles() {
		// same directory layout as in getPictureFile
		String tempdirString = System.getProperty("java.io.tmpdir");
		if (!(tempdirString.endsWith("/") || tempdirString.endsWith("\\"))) {
			tempdirString = tempdirString + System.getProperty("file.separator");
		}

		File pictureDir = new File(tempdirString + this.odfPictureDir);
		LOG.debug("temp dir = " + tempdirString + this.odfPictureDir);
		// Once cleaned the name is empty, and the temp folder itself must not be emptied.
		if (this.odfPictureDir.length() > 0 && pictureDir.exists() && pictureDir.isDirectory()) {
			LOG.debug("removing temp pictures from " + tempdirString + this.odfPictureDir);
			// Files are deleted one by one because File.delete removes only an empty directory,
			// and the pictures sit directly in this folder.
			String[] pictures = pictureDir.list();
			LOG.debug("found " + pictures.length + " pictures");
			for (int i = 0; i < pictures.length; i++) {
				LOG.debug("deleting picture = " + tempdirString + this.odfPictureDir + File.separator + pictures[i]);
				File picture = new File(tempdirString + this.odfPictureDir + File.separator + pictures[i]);
				picture.delete();
			}
			LOG.debug("deleting dir = " + tempdirString + this.odfPictureDir);
			pictureDir.delete();
		}
	}

}
