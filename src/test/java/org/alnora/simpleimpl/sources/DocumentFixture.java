package org.alnora.simpleimpl.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.alnora.KernelContext;
import org.alnora.kernel.documentconverter.XMDocumentConverter;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.simpleimpl.odf.ODFDocument;
import org.alnora.simpleimpl.utils.Utils;

/** Small documents for the tests of conversions, sources and servlets. */
public final class DocumentFixture {

	public static final String ODT = "application/vnd.oasis.opendocument.text";
	public static final String HTMLZ = "application/html-zip";

	private DocumentFixture() {
	}

	/** An 8x8 picture in an ImageIO format (jpg, gif, tiff). */
	public static byte[] picture(String format) throws IOException {
		// 8x8 RGB without alpha, with one red pixel at (1,1) so that the picture is not uniform.
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, 0xff0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The boolean result is ignored, so a format with no ImageIO writer gives an empty array.
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/** Writes page.html, with the text and the JPEG pic.jpg (an attribute before its src), and pic.jpg into the folder. */
	public static File page(File folder, String text, byte[] jpeg) throws IOException {
		FileUtils.writeStringToFile(new File(folder, "page.html"), "<html><head><title>page</title></head><body><p>"
				+ text + "</p><img alt=\"picture\" src=\"pic.jpg\"></body></html>", "UTF-8");
		FileUtils.writeByteArrayToFile(new File(folder, "pic.jpg"), jpeg);
		return folder;
	}

	/**
	 * Maps each entry name to its bytes; reading stops at the end of the current entry. A repeated
	 * name keeps the last one.
	 */
	public static Map<String, byte[]> unzip(byte[] zip) throws IOException {
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry())
			entries.put(entry.getName(), IOUtils.toByteArray(in));
		return entries;
	}

	public static String text(byte[] odt) throws Exception {
		return new ODFDocument(new ByteArrayInputStream(odt)).getTextContent();
	}

	/** An ODF text that LibreOffice loads: the context's converter turns it into zipped HTML holding a page. */
	public static void assertOfficeLoads(byte[] odt) throws Exception {
		// An ODF package must hold the ODF text mimetype in its mimetype entry.
		assertEquals(ODT, new String(unzip(odt).get("mimetype"), "UTF-8"));
		XMDocumentConverter converter = KernelContext.bean("documentConverter");
		XMUser admin = ((XMUserHandler) KernelContext.bean("userHandler")).login("admin", "admin");
		byte[] zipped = converter.convertDocumentToBytes(new ByteArrayInputStream(odt), ODT, HTMLZ, admin, "o.odt");
		// The converted page is named after the hash of the file name passed in, "o.odt".
		assertTrue(unzip(zipped).containsKey("xmedia_" + Utils.getHash("o.odt") + ".html"));
	}
}
