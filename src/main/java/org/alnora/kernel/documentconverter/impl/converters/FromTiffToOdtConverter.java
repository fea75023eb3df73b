/*
 * Builds an ODT from a TIFF by filling in a prepared, unpacked ODT skeleton under
 * odfResourcesPath/imageOdt and zipping it. Each call copies the skeleton into a temporary
 * directory and works only on that copy. It either points the picture's xlink:href at a link taken
 * from infos[0], or writes the image bytes into Pictures/image.tif in the copy and points the href
 * there. The content.xml of the copy is generated from the template contentImageTemp.xml, which
 * stays in odfResourcesPath and is only read. The copy is deleted in finally, and odfResourcesPath
 * must be set through the constructor or the setter before converting.
 */
package org.alnora.kernel.documentconverter.impl.converters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.alnora.kernel.documentconverter.MimeType;
import org.alnora.kernel.documentconverter.impl.ConversionException;
import org.alnora.kernel.documentconverter.impl.DocumentConverterStrategy;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.utils.Utils;

/**
 * Converts image in TIFF format to xmedia(odt) document. 
 */
public class FromTiffToOdtConverter implements DocumentConverterStrategy
{
	/**
	 * Selects the href attribute whose value is exactly Pictures/image.jpg, so the template must
	 * contain that attribute. If it does not, selectSingleNode returns null and the following
	 * setText throws NullPointerException.
	 */
	private static final String XLINK_HREF_PICTURE_XPATH = "//*[@xlink:href='Pictures/image.jpg']/@xlink:href";
	private static final Log LOG = LogFactory.getLog(FromTiffToOdtConverter.class);

	private static final String IMAGE_FILE_NAME = "image.tif";
	private static final String IMAGE_ODT_UNZIPPED_PATH = "imageOdt";
	private static final String IMAGES_IN_ODT_PATH = "Pictures";
	private static final String ODF_RESOURCES_PATH_PREFIX_MESSAGE = "Odf resources path";
	private static final String INFOS_PREFIX_MESSAGE = "Information";
	private static final String TIFF_LINK_PREFIX_MESSAGE = "Tiff link";
	private static final String CONTENT_IMAGE_TEMP_FILE_NAME = "contentImageTemp.xml";
	private static final String CONTENT_FILE_NAME = "content.xml";

	/**
	 * Stays null after the no-argument constructor until setOdfResourcesPath is called.
	 */
	private String odfResourcesPath;

	/**
	 * Instantiates a new instance.
	 */
	public FromTiffToOdtConverter(){
	}

	/**
	 * Instantiates a new instance.
	 *
	 * @param odfResourcesPath Odf resources path
	 */
	public FromTiffToOdtConverter(String odfResourcesPath) {
		Helper.checkNull(LOG, odfResourcesPath, ODF_RESOURCES_PATH_PREFIX_MESSAGE, true);
		Helper.checkEmpty(LOG, odfResourcesPath, ODF_RESOURCES_PATH_PREFIX_MESSAGE, true);
		
		this.odfResourcesPath = odfResourcesPath;
	}

	public InputStream convertDocument(InputStream inputDocument,
			final String inputMime, final String outputMime, String... infos)
			throws ConversionException
	{
		Helper.checkNull(LOG, 
						new Object[] { inputDocument, inputMime, outputMime }, 
						new String[] { Messages.INPUT_DOCUMENT_PREFIX_MESSAGE, Messages.INPUT_MIME_PREFIX_MESSAGE, Messages.OUTPUT_MIME_PREFIX_MESSAGE }, 
						true);
		HelperConverters.checkMime(inputMime, MimeType.TIFF.getFileExtension());
		HelperConverters.checkMime(outputMime, MimeType.ODT.getFileExtension());

		LOG.info("Tiff --> ODT conversion begins.");
		
		// For example, a resources path of /res gives /res/imageOdt on a Unix system.
		String odtImageDir = odfResourcesPath + File.separator
				+ IMAGE_ODT_UNZIPPED_PATH;
		File odtImageCopy = null;

		try
		{
			// each conversion works on its own copy of the unpacked ODT skeleton, so that
			// concurrent conversions do not write into each other's files
			odtImageCopy = Utils.createTempDirectory();
			FileUtils.copyDirectory(new File(odtImageDir), odtImageCopy);
			// From here on every write goes into the private copy, not into the shared skeleton.
			odtImageDir = odtImageCopy.getAbsolutePath();
			// read whole, so that available() tells an empty image from one not yet arrived
			inputDocument = new ByteArrayInputStream(IOUtils.toByteArray(inputDocument));
			InputStream res = null;

			// When infos holds anything, the link is used even if image bytes were supplied.
			if (infos.length != 0)
			{
				res = insertLink(odtImageDir, infos);
			}
			else
			{
				// No image data falls back to a link, which then fails because infos is empty.
				if (inputDocument.available() > 0)
				{
					res = embedImage(inputDocument, odtImageDir);
				}
				else
				{
					res = insertLink(odtImageDir, infos);
				}
			}
			
			LOG.info("Tiff --> ODT conversion is over.");
			return res;
		}
		catch (FileNotFoundException e)
		{
			LOG.error(e);
			throw new ConversionException(e);
		}
		catch (IOException e)
		{
			LOG.error(e);
			throw new ConversionException(e);
		}
		catch (DocumentException e)
		{
			LOG.error(e);
			throw new ConversionException(e);
		}
		finally
		{
			// deleteQuietly does nothing for a null argument and ignores failures, so an early
			// exception is not masked here.
			FileUtils.deleteQuietly(odtImageCopy);
		}
	}

	/**
	 * Writes infos[0] as the picture href into the copy's content.xml and returns the zipped copy.
	 * It throws IllegalArgumentException when infos is empty.
	 */
	private InputStream insertLink(String odtImageDir, String... infos)
			throws FileNotFoundException, DocumentException, IOException
	{
		File contentTemp = null;
		File content = null;
		FileReader contentReader = null;
		FileWriter contentWriter = null;
		XMLWriter writer = null;
		try
		{
			Helper.checkNull(LOG, infos, INFOS_PREFIX_MESSAGE, true);
			if (infos.length < 1)
			{
				throw new IllegalArgumentException("Tiff link is not present in information.");
			}
			Helper.checkNull(LOG, infos[0], TIFF_LINK_PREFIX_MESSAGE, true);
			Helper.checkEmpty(LOG, infos[0], TIFF_LINK_PREFIX_MESSAGE, true);
	
			// The template is read from the resources path, not from the copy, so every call
			// starts from the same unchanged href.
			contentTemp = new File(odfResourcesPath + File.separator
					+ CONTENT_IMAGE_TEMP_FILE_NAME);
			content = new File(odtImageDir + File.separator
					+ CONTENT_FILE_NAME);
	
			SAXReader xmlReader = new SAXReader(false);
	
			contentReader = new FileReader(contentTemp);
	
			Document doc = xmlReader.read(contentReader);
			Node node = doc.selectSingleNode(XLINK_HREF_PICTURE_XPATH);
			node.setText(infos[0]);
	
			contentWriter = new FileWriter(content);
			writer = new XMLWriter(contentWriter);
			writer.write(doc);
			// The writer is closed before zipping so that content.xml is fully flushed when it is
			// packed.
			writer.close();
	
			return Utils.zip(odtImageDir);
		}
		finally
		{
			if (contentReader != null)
			{
				contentReader.close();
			}
			// contentWriter is non-null only once content.xml was opened for writing, so the
			// template is copied back only in that case.
			if (contentWriter != null)
			{
				contentWriter.close();
				// restores the content file from the template
				FileUtils.copyFile(contentTemp, content);
			}
			if (writer != null)
			{
				writer.close();
			}
		}
	}

	/**
	 * Copies the TIFF bytes into the copy's Pictures folder, points the href at them and returns
	 * the zipped copy. The Pictures folder must already exist in the skeleton, or FileOutputStream
	 * throws FileNotFoundException.
	 */
	private InputStream embedImage(InputStream inputDocument,
			String odtImageDir)
            throws FileNotFoundException, IOException, DocumentException
    {
		File fileImageOut = null;		
		FileOutputStream imageOut = null;
		XMLWriter writer = null;
		FileReader contentReader = null;
		FileWriter contentWriter = null;
		File contentTemp = null;
		File content = null;
		try
		{
			String imageOutPath = odtImageDir + File.separator
					+ IMAGES_IN_ODT_PATH + File.separator + IMAGE_FILE_NAME;
			fileImageOut = new File(imageOutPath);
			imageOut = new FileOutputStream(imageOutPath);
	
			IOUtils.copy(inputDocument, imageOut);
	
			contentTemp = new File(odfResourcesPath + File.separator
					+ CONTENT_IMAGE_TEMP_FILE_NAME);
			content = new File(odtImageDir + File.separator
					+ CONTENT_FILE_NAME);
	
			SAXReader xmlReader = new SAXReader(false);
	
			contentReader = new FileReader(contentTemp);
	
			Document doc = xmlReader.read(contentReader);
			Node node = doc.selectSingleNode(XLINK_HREF_PICTURE_XPATH);
			// The href becomes the relative path inside the package, Pictures/image.tif.
			node.setText(IMAGES_IN_ODT_PATH + '/' + IMAGE_FILE_NAME);
	
			contentWriter = new FileWriter(content);
			writer = new XMLWriter(contentWriter);
			writer.write(doc);
			writer.close();
	
			return Utils.zip(odtImageDir);

		} finally {
			// The image stream is closed before the file is deleted, since some platforms refuse
			// to delete a file that is still open.
			if (imageOut != null) {
				imageOut.close();
			}
			if (fileImageOut != null && fileImageOut.exists()){
				FileUtils.forceDelete(fileImageOut);
			}
			if (contentReader != null)
			{
				contentReader.close();
			}
			if (contentWriter != null)
			{
				contentWriter.close();
				// restores the content file from the template
				FileUtils.copyFile(contentTemp, content);
			}
			if (writer != null)
			{
				writer.close();
			}
		}
	}
	
	/**
	 * Retrieves Odf resources path.
	 *
	 * @return Odf resources path.
	 */
	public String getOdfResourcesPath() {
		return odfResourcesPath;
	}

	/**
	 * Sets Odf resources path.
	 *
	 * @param odfResourcesPath Odf resources path
	 */
	public void setOdfResourcesPath(String odfResourcesPath) {
		// Applies the same null and empty checks as the constructor.
		Helper.checkNull(LOG, odfResourcesPath, ODF_RESOURCES_PATH_PREFIX_MESSAGE, true);
		Helper.checkEmpty(LOG, odfResourcesPath, ODF_RESOURCES_PATH_PREFIX_MESSAGE, true);
		
		this.odfResourcesPath = odfResourcesPath;
	}	
}
