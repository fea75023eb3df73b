/*
 * Converts documents in two stages: any input whose mime type is not ODT is first turned into ODT
 * by the converter passed to the constructor. The ODT result then goes to the subclass's abstract
 * three-argument convertDocument, together with the target mime type and the extra infos. ODT
 * input skips the first stage and goes straight to the subclass. The intermediate ODT stream is
 * closed here, so a subclass must finish reading it before its method returns.
 */
package org.alnora.kernel.documentconverter.impl.converters;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.documentconverter.MimeType;
import org.alnora.kernel.documentconverter.impl.ConversionException;
import org.alnora.kernel.documentconverter.impl.DocumentConverterStrategy;
import org.alnora.simpleimpl.Helper;

/**
 * Abstract class for converting documents.
 *
 */
public abstract class AbstractXMediaConverter implements DocumentConverterStrategy{

    /** The logger. */
    private static final Log LOG = LogFactory.getLog(AbstractXMediaConverter.class);

    /** The "Input document" String. */
    protected static final String INPUT_DOCUMENT_PREFIX_MESSAGE = "Input document";

    /** The "Xmedia converter" String. */
    private static final String XMEDIA_CONVERTER_PREFIX_MESSAGE = "Xmedia converter";

    /** The "Input mime" String. */
    private static final String INPUT_MIME_PREFIX_MESSAGE = "Input mime";

    /** The "Output mime" String. */
    protected static final String OUTPUT_MIME_PREFIX_MESSAGE = "Output mime";

    /** The xmedia converter. */
    private final DocumentConverterStrategy xmediaConverter;

    /**
     * Instantiates a new AbstractXMediaConverter.
     *
     * @param xmediaConverter the xmedia converter
     *
     * @throws NullPointerException if
     * <code>xmediaConverter</code> is <code>null</code>
     */
    protected AbstractXMediaConverter(
            final DocumentConverterStrategy xmediaConverter){
        // A missing wrapped converter is rejected here, so convertDocument can call it without a
        // null check.
        Helper.checkNull(LOG, xmediaConverter, XMEDIA_CONVERTER_PREFIX_MESSAGE, true);
        this.xmediaConverter = xmediaConverter;
    }

    /**
     * {@inheritDoc}
     */
    public InputStream convertDocument(final InputStream inputDocument,
            final String inputMime, final String outputMime, final String ... infos)
    throws ConversionException {
        // All three arguments are checked before any work, and both mime strings must also be
        // non-empty; infos is not checked and may be empty.
        Helper.checkNull(LOG, new Object[]{inputDocument, inputMime, outputMime},
                new String[]{INPUT_DOCUMENT_PREFIX_MESSAGE, INPUT_MIME_PREFIX_MESSAGE,
                OUTPUT_MIME_PREFIX_MESSAGE}, true);
        Helper.checkEmpty(LOG, inputMime, INPUT_MIME_PREFIX_MESSAGE, true);
        Helper.checkEmpty(LOG, outputMime, OUTPUT_MIME_PREFIX_MESSAGE, true);

        // Only an exact string match on the ODT mime type skips the first stage; for example, a
        // GIF mime goes through the wrapped converter first.
        if (!MimeType.ODT.getMimeType().equals(inputMime)){
            InputStream input = null;
            try{
                // The infos are not passed to the wrapped converter; they reach only the
                // subclass's stage.
                input = xmediaConverter.convertDocument(inputDocument, inputMime,
                        MimeType.ODT.getMimeType());
                return convertDocument(input, outputMime,
                        infos);
            }catch (final ConversionException e){
                // Rethrown as is, so a ConversionException from either stage is not wrapped a
                // second time.
                throw e;
            }catch (final Exception e){
                // Any other exception, runtime ones included, is logged and wrapped, so callers
                // only ever see ConversionException.
                LOG.error(e);
                throw new ConversionException(e);
            }finally{
                // The intermediate stream is closed after the subclass has returned, whether it
                // succeeded or failed; a failing close replaces the result with a
                // ConversionException.
                if (input != null){
                    try{
                        input.close();
                    }catch (final IOException e){
                        LOG.error(e);
                        throw new ConversionException(e);
                    }
                }
            }
        }else{
            // ODT input is handed on as it is, and closing it is left to the caller.
            return convertDocument(inputDocument, outputMime, infos);
        }
    }

    /**
     * Convert documents.
     *
     * @param inputDocument as an InputStream
     * @param outputMime A mime type.
     * @param infos additional informations
     *
     * @return an InputStream
     *
     * @throws ConversionException if an error occurs
     */
    protected abstract InputStream convertDocument(final InputStream inputDocument,
            final String outputMime, final String ... infos)
    throws ConversionException;

}
