/*
 * Runs the context's document converter on small documents made on the fly, and checks the output
 * by unzipping it and reading its entries. PDF and Word inputs are made first by the JOD strategy
 * bean alone, and then fed to the full converter. Zipped HTML output names its entries "xmedia_"
 * plus the hash of a name passed in the infos, so the tests rebuild those names with
 * Utils.getHash. Every conversion runs as the admin user, who is logged in before each test.
 */
package org.alnora.kernel.documentconverter.impl.converters;

import static org.alnora.simpleimpl.sources.DocumentFixture.HTMLZ;
import static org.alnora.simpleimpl.sources.DocumentFixture.assertOfficeLoads;
import static org.alnora.simpleimpl.sources.DocumentFixture.ODT;
import static org.alnora.simpleimpl.sources.DocumentFixture.page;
import static org.alnora.simpleimpl.sources.DocumentFixture.picture;
import static org.alnora.simpleimpl.sources.DocumentFixture.text;
import static org.alnora.simpleimpl.sources.DocumentFixture.unzip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.alnora.KernelContext;
import org.alnora.kernel.documentconverter.XMDocumentConverter;
import org.alnora.kernel.documentconverter.impl.ConversionException;
import org.alnora.kernel.documentconverter.impl.DocumentConverterStrategy;
import org.alnora.kernel.documentconverter.impl.FormatNotSupportedException;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.simpleimpl.odf.ODFDocument;
import org.alnora.simpleimpl.utils.Utils;
import org.junit.Before;
import org.junit.Test;

/** Every conversion strategy of the context's converter, with LibreOffice and pdftohtml. */
public class DocumentConvertersTest {

	private static final String PDF = "application/pdf";

	private XMDocumentConverter converter;
	private XMUser admin;

	@Before
	public void setUp() throws Exception {
		converter = KernelContext.bean("documentConverter");
		admin = ((XMUserHandler) KernelContext.bean("userHandler")).login("admin", "admin");
	}

	/**
	 * The infos are passed through as given; depending on the strategy, the tests below pass a
	 * folder of images, an entry name, or both.
	 */
	private byte[] convert(byte[] in, String inMime, String outMime, String... infos) throws Exception {
		return converter.convertDocumentToBytes(new ByteArrayInputStream(in), inMime, outMime, admin, infos);
	}

	/** A document made by LibreOffice (the JOD strategy alone), as input of another conversion. */
	private static byte[] office(byte[] in, String inMime, String outMime) throws Exception {
		DocumentConverterStrategy jod = KernelContext.bean("jodConverter");
		return IOUtils.toByteArray(jod.convertDocument(new ByteArrayInputStream(in), inMime, outMime));
	}

	/**
	 * Reads the content.xml entry of an OpenDocument zip as UTF-8, the place where picture
	 * references show.
	 */
	private static String content(byte[] openDocument) throws Exception {
		return new String(unzip(openDocument).get("content.xml"), "UTF-8");
	}

	@Test
	public void officeDocumentBecomesOdtAndOdtBecomesText() throws Exception {
		// Plain text goes to ODT and back to text, and the round trip must keep the words.
		byte[] odt = convert("Plain words".getBytes("UTF-8"), "text/plain", ODT);
		assertTrue(new String(convert(odt, ODT, "text/plain")).contains("Plain words"));
	}

	@Test
	public void htmlPageWithPictureBecomesOdtAndZippedHtml() throws Exception {
		byte[] jpeg = picture("jpg");
		// ß is longer once upper-cased
		File folder = page(Utils.createTempDirectory(), "Hello html straße", jpeg);
		byte[] html = FileUtils.readFileToByteArray(new File(folder, "page.html"));

		// For ODT, the one info is the folder the page's images are read from, and the picture
		// must arrive byte for byte under PicturesFS.
		byte[] odt = convert(html, "text/html", ODT, folder.getAbsolutePath());
		assertTrue(text(odt).contains("Hello html"));
		assertArrayEquals(jpeg, unzip(odt).get("PicturesFS/pic.jpg"));
		assertOfficeLoads(odt);

		// For zipped HTML, the infos are the entry name and then the folder. The page and the
		// picture are both renamed from the hash of their file names, and the page's src must
		// point at the renamed picture.
		Map<String, byte[]> zipped = unzip(convert(html, "text/html", HTMLZ, "page.html", folder.getAbsolutePath()));
		String image = "xmedia_" + Utils.getHash("pic.jpg") + ".jpg";
		assertArrayEquals(jpeg, zipped.get(image));
		assertTrue(new String(zipped.get("xmedia_" + Utils.getHash("page.html") + ".html"), "UTF-8").contains("src=\"" + image + "\""));
		// no folder of images: the page alone, zipped
		zipped = unzip(convert(html, "text/html", HTMLZ, "page.html"));
		assertTrue(new String(zipped.get("xmedia_" + Utils.getHash("page.html") + ".html"), "UTF-8").contains("Hello html"));
	}

	@Test
	public void pdfBecomesHtmlZippedHtmlAndOdt() throws Exception {
		byte[] pdf = office("Hello pdf".getBytes("UTF-8"), "text/plain", PDF);
		assertTrue(new String(convert(pdf, PDF, "text/html"), "UTF-8").contains("Hello pdf"));

		// The page entry is named from the hash of the name "a.pdf", and a picture entry with the
		// same hash and the suffix 001.jpg must also be present.
		Map<String, byte[]> zipped = unzip(convert(pdf, PDF, HTMLZ, "a.pdf"));
		String page = new String(zipped.get("xmedia_" + Utils.getHash("a.pdf") + ".html"), "UTF-8");
		assertTrue(page.contains("Hello pdf"));
		assertTrue(zipped.containsKey("xmedia_" + Utils.getHash("a.pdf") + "001.jpg"));

		byte[] odt = convert(pdf, PDF, ODT);
		assertTrue(text(odt).contains("Hello pdf"));
		assertOfficeLoads(odt);
		// A damaged PDF must throw ConversionException and must not come back as an empty ODT.
		try {
			convert("not a pdf".getBytes("UTF-8"), PDF, ODT);
			fail("a damaged PDF is not an empty document");
		} catch (ConversionException expected) {
		}
	}

	@Test
	public void picturesBecomeOdtAndZippedHtml() throws Exception {
		// Each row holds the fixture name, the MIME type and the extension expected inside the
		// ODT; TIFF is expected as "tif".
		String[][] pictures = { { "jpg", "image/jpeg", "jpg" }, { "gif", "image/gif", "gif" }, { "tiff", "image/tiff", "tif" } };
		for (String[] p : pictures) {
			byte[] picture = picture(p[0]);
			// a stream that tells of no bytes before they are read, as a network one may
			byte[] odt = converter.convertDocumentToBytes(new BufferedInputStream(new ByteArrayInputStream(picture)) {
				public int available() {
					return 0;
				}
			}, p[1], ODT, admin);
			// The picture must be stored unchanged at Pictures/image plus its extension, and
			// content.xml must refer to it.
			assertArrayEquals(p[1], picture, unzip(odt).get("Pictures/image." + p[2]));
			assertTrue(p[1], content(odt).contains("Pictures/image." + p[2]));
			// as the cache and the indexer read it
			assertEquals(p[1], 1, new ODFDocument(new ByteArrayInputStream(odt)).getImages().length);
			assertOfficeLoads(odt);
		}

		byte[] picture = picture("gif");
		// The single info "x" names both the page entry and the picture entry of the zip.
		Map<String, byte[]> zipped = unzip(convert(picture, "image/gif", HTMLZ, "x"));
		String image = "xmedia_" + Utils.getHash("x") + ".gif";
		assertArrayEquals(picture, zipped.get(image));
		assertTrue(new String(zipped.get("xmedia_" + Utils.getHash("x") + ".html"), "UTF-8").contains(image));
	}

	/** Conversions at the same time, as a shared converter gets them: each ODT holds its own picture only. */
	@Test
	public void picturesConvertedAtOnceKeepTheirOwn() throws Exception {
		// Two threads run 40 jobs, alternating jpg and gif, so conversions overlap on the one
		// converter.
		ExecutorService pool = Executors.newFixedThreadPool(2);
		List<Future<Map<String, byte[]>>> odts = new ArrayList<Future<Map<String, byte[]>>>();
		for (int i = 0; i < 20; i++) {
			for (final String format : new String[] { "jpg", "gif" }) {
				odts.add(pool.submit(new Callable<Map<String, byte[]>>() {
					public Map<String, byte[]> call() throws Exception {
						return unzip(convert(picture(format), "image/" + ("jpg".equals(format) ? "jpeg" : format), ODT));
					}
				}));
			}
		}
		pool.shutdown();
		// Job i is jpg when i is even, because jpg is submitted before gif in each round; job 3,
		// for example, must hold Pictures/image.gif and no jpg.
		for (int i = 0; i < odts.size(); i++) {
			String own = "Pictures/image." + (i % 2 == 0 ? "jpg" : "gif");
			Map<String, byte[]> odt = odts.get(i).get();
			assertTrue(own, odt.containsKey(own) && !odt.containsKey("Pictures/image." + (i % 2 == 0 ? "gif" : "jpg")));
			assertTrue(own, new String(odt.get("content.xml"), "UTF-8").contains(own));
		}
	}

	@Test
	public void anyOfficeDocumentBecomesZippedHtml() throws Exception {
		byte[] doc = office("Hello zipped".getBytes("UTF-8"), "text/plain", "application/msword");
		Map<String, byte[]> zipped = unzip(convert(doc, "application/msword", HTMLZ, "d.doc"));
		assertTrue(new String(zipped.get("xmedia_" + Utils.getHash("d.doc") + ".html"), "UTF-8").contains("Hello zipped"));
	}

	@Test
	public void equalMimeTypesPassAndPairsWithoutStrategyAreNotSupported() throws Exception {
		byte[] page = "<html>x</html>".getBytes("UTF-8");
		// The MIME types differ only in case, so the input comes back unchanged.
		assertArrayEquals(page, convert(page, "text/html", "TEXT/HTML"));
		try {
			// There is no strategy from PNG to PDF, so the converter throws
			// FormatNotSupportedException.
			convert(picture("png"), "image/png", PDF);
			fail();
		} catch (FormatNotSupportedException expected) {
		}
	}
}
