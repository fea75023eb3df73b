/*
 * Holds one picture from an ODF document, with its caption and caption XPath, on top of the XML,
 * XPath and element given to ODFElement, and opens the picture's temporary copy on request.
 */
package org.alnora.simpleimpl.odf;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.dom4j.Element;

public class ODFImage extends ODFElement {
	private final String picturePath;

	private final String tempPicturePath;

	private final String caption;

	private final String captionXPath;

	public ODFImage(String xml, String picturePath, String tempPicturePath,
			String xPath, String caption, String captionXPath, Element imageElement) {
		super(xml, xPath, imageElement);
		this.picturePath = picturePath;
		this.tempPicturePath = tempPicturePath;
		this.caption = caption;
		this.captionXPath = captionXPath;
	}

	public String getCaption() {
		return caption;
	}

	public String getCaptionXPath() {
		return captionXPath;
	}

	public String getPicturePath() {
		return picturePath;
	}

	/**
	 * A null temporary path means the picture isn't in the document; each call opens a new stream
	 * that the caller must close.
	 */
	public InputStream getPicture() throws ODFToolkitException {
		if (tempPicturePath == null) {
			throw new ODFToolkitException("Picture not in the ODF Document");
		}
		try {
			return new FileInputStream(tempPicturePath);
		} catch (FileNotFoundException e) {
			throw new ODFToolkitException(e);
		}
	}
}
