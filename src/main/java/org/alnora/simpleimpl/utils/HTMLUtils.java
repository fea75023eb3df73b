package org.alnora.simpleimpl.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.XMException;
import org.alnora.simpleimpl.Helper;

/**
 * Helper class for manipulation of HTML Image uris
 * Image uris are encoded so they can be deliverd via HTTP as HTML
 * Image URIs are URIs of logical images.
 * A logical image is an Image (regardless file format) + range (corresponding to CLOIUD fragments.)
 * An example image uri:
 * http://host/cloud.mpeg/file%2Fimage%2F%28x%20%3D%20200%29&%28y%20%3D%2050%29& %28width%20%3D10%29&%28height%20%3D%2040%29
 * It is encoded
 * http://host/cloud.mpeg/file/image/%28x%20%3D200%29&%28y%20%3D%2050%29&%28width%20=%2010%29&%28height%20=%2040%29
 * a document URI is: 
 * http://host/cloud.mpeg
 * an /image/ ID can be:
 * file%2Fimage%2F%28x%20=%20200%29&%28y%20=%2050%29&%28width%20=%20100%29&%28height%20=%2040%29
 * or
 * file/image/(x = 200)&(y = 50)&(width = 100)&(height = 40)
 * but generally the ID should be dealt with as an opaque term, so in the helper methods, it will always be encoded as
 * %2Fimage%2F%28x%20%3D200%29&%28y%20%3D%2050%29&%28width%20=%2010%29&%28height%20=%2040%29
 */
public class HTMLUtils {
  
  /** The Constant LOG. */
  private final static Log LOG = LogFactory.getLog(HTMLUtils.class);
  
  /** The ENCODING. */
  public static String ENCODING="UTF-8";
  
  /**
   * Gets the image uri.
   * 
   * @param documentUri_ the document uri_
   * @param imageId_ the image id_
   * 
   * @return the image uri
   * 
   * @throws XMException the xM exception
   */
  public static URI getImageUri(URI documentUri_, String imageId_) throws XMException {
    Helper.checkNull(LOG,documentUri_,"Document URI",true);
    Helper.checkNull(LOG,imageId_,"Image ID",true);
    URI imageUri = null;
    try {
      String imageIdEncoded = URLEncoder.encode("/image/"+imageId_, ENCODING);
      // No separator is added, so a document URI ending in "/" keeps that slash in front of the
      // encoded marker.
      imageUri = new URI(documentUri_.toString()+imageIdEncoded);
    } catch (UnsupportedEncodingException e) {
      LOG.error(e,e);
      throw new XMException(e);
     } catch (URISyntaxException e) {
      LOG.error(e,e);
      throw new XMException(e);
     }
     return imageUri;
  }
  
  /**
   * Gets the document uri.
   * 
   * @param imageUri_ the image uri_
   * 
   * @return the document uri
   * 
   * @throws XMException the xM exception
   */
  public static URI getDocumentUri(URI imageUri_) throws XMException {
    Helper.checkNull(LOG,imageUri_,"Image URI",true);
    URI documentUri = null;
    try {
      String startImageID = URLEncoder.encode("/image/", ENCODING);
      // Looks for the first occurrence of the encoded marker "%2Fimage%2F"; if a document URI
      // already holds that text, the split happens too early.
      int imageIdStart = imageUri_.toString().indexOf(startImageID);
      if (imageIdStart == -1) {
        String errorMessage="found no image ID in "+imageUri_.toString();
        LOG.error(errorMessage);
        throw new XMException(errorMessage);
      }
      // Everything before the encoded marker is the document URI, so this reverses
      // getImageUri(URI, String).
      documentUri = new URI(imageUri_.toString().substring(0,imageIdStart));
     } catch (URISyntaxException e) {
      LOG.error(e,e);
      throw new XMException(e);
     } catch (UnsupportedEncodingException e) {
      LOG.error(e,e);
      throw new XMException(e);
     }
     return documentUri;
  }
  
  /**
   * Gets the image id.
   * 
   * @param imageUri_ the image uri_
   * 
   * @return the image id
   * 
   * @throws XMException the xM exception
   */
  public static String getImageId(URI imageUri_) throws XMException {
    Helper.checkNull(LOG,imageUri_,"Image URI",true);
    String imageId = null;
    try {
      String startImageID = URLEncoder.encode("/image/", ENCODING);
      int imageIdStart = imageUri_.toString().indexOf(startImageID);
      if (imageIdStart == -1) {
        String errorMessage="found no image ID in "+imageUri_.toString();
        LOG.error(errorMessage);
        throw new XMException(errorMessage);
      }
      // The decoded tail begins with "/image/", which is seven characters long, so substring(7)
      // leaves only the ID. URLDecoder also turns "+" into a space, so an ID encoded with spaces
      // decodes back to those spaces.
      imageId = URLDecoder.decode(imageUri_.toString().substring(imageIdStart), ENCODING).substring(7);
     } catch (UnsupportedEncodingException e) {
      LOG.error(e,e);
      throw new XMException(e);
     }
     return imageId;
  }
  
  /**
   * Checks if is image uri.
   * 
   * @param imageUri_ the image uri_
   * 
   * @return true, if is image uri
   * 
   * @throws XMException the xM exception
   */
  public static boolean isImageUri(URI imageUri_) throws XMException {
    Helper.checkNull(LOG,imageUri_,"Image URI",true);
    String startImageID = null;
    try {
      startImageID = URLEncoder.encode("/image/", ENCODING);
    } catch (UnsupportedEncodingException e) {
      LOG.error(e,e);
      throw new XMException(e);
     }
    // This uses the same encoded marker test as getDocumentUri and getImageId, so a true result
    // means those calls will not fail for lack of a marker.
    int imageIdStart = imageUri_.toString().indexOf(startImageID);
    if (imageIdStart == -1) {
      return false;
    }
    else {
      return true;
    }
  }
  
  /**
   * Gets the image uri.
   * 
   * @param imageRef_ the image ref_
   * 
   * @return the image uri
   * 
   * @throws XMException the xM exception
   */
  public static URI getImageUri(String imageRef_) throws XMException {
    Helper.checkNull(LOG,imageRef_,"Image Reference",true);
    URI imageUri = null;
    // The prefix "getImage?uri=" is 13 characters long, which is why the URI is read from
    // substring(13). Any other reference is rejected.
    if (imageRef_.startsWith("getImage?uri=") == false) {
        String errorMessage=imageRef_+" is not a correct image reference";
        LOG.error(errorMessage);
        throw new XMException(errorMessage);
      }
      try {
        // This single decode undoes the outer encoding from getImageRef(URI) and brings back the
        // image URI with its inner "%2Fimage%2F" marker still in place.
        imageUri = new URI(URLDecoder.decode(imageRef_.substring(13), ENCODING));
       } catch (UnsupportedEncodingException e) {
        LOG.error(e,e);
        throw new XMException(e);
       } catch (URISyntaxException e) {
        LOG.error(e,e);
        throw new XMException(e);
       }
       return imageUri;
  }
  
  /**
   * Gets the document uri.
   * 
   * @param imageRef_ the image ref_
   * 
   * @return the document uri
   * 
   * @throws XMException the xM exception
   */
  public static URI getDocumentUri(String imageRef_) throws XMException {
    Helper.checkNull(LOG,imageRef_,"Image Reference",true);
    URI imageUri = getImageUri(imageRef_);
    // The reference is turned back into an image URI first, so a bad prefix or a missing marker
    // fails with an XMException from either step.
    return getDocumentUri(imageUri);
  }
  
  /**
   * Gets the image id.
   * 
   * @param imageRef_ the image ref_
   * 
   * @return the image id
   * 
   * @throws XMException the xM exception
   */
  public static String getImageId(String imageRef_) throws XMException {
    Helper.checkNull(LOG,imageRef_,"Image Reference",true);
    URI imageUri = getImageUri(imageRef_);
    // Parses in two steps: the reference decodes to an image URI, and a second decode inside
    // getImageId yields the plain ID.
    return getImageId(imageUri);
  }
  
  /**
   * Gets the image ref.
   * 
   * @param documentUri_ the document uri_
   * @param imageId_ the image id_
   * 
   * @return the image ref
   * 
   * @throws XMException the xM exception
   */
  public static String getImageRef(URI documentUri_, String imageId_) throws XMException {
    Helper.checkNull(LOG,documentUri_,"Document URI",true);
    Helper.checkNull(LOG,imageId_,"Image ID",true);
    URI imageUri = getImageUri(documentUri_, imageId_);
    // The ID is encoded twice in the result: once inside the image URI, and again when the whole
    // URI is encoded into the query parameter.
    return getImageRef(imageUri);
  }
  
  /**
   * Gets the image ref.
   * 
   * @param imageUri_ the image uri_
   * 
   * @return the image ref
   * 
   * @throws XMException the xM exception
   */
  public static String getImageRef(URI imageUri_) throws XMException {
    Helper.checkNull(LOG,imageUri_,"Image Uri",true);
    String imageRef = null;
    try {
      // Encoding the whole URI keeps it as a single uri parameter value. The "%" signs of the
      // encoded marker become "%25", so the marker appears as "%252Fimage%252F" in the reference.
      imageRef = "getImage?uri="+URLEncoder.encode(imageUri_.toString(), ENCODING);
    } catch (UnsupportedEncodingException e) {
      LOG.error(e,e);
      throw new XMException(e);
     }
     return imageRef;
  }
  
}
