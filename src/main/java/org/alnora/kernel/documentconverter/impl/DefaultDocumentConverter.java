package org.alnora.kernel.documentconverter.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.alnora.kernel.documentconverter.XMDocumentConverter;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.InvalidUserException;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.simpleimpl.Helper;
import org.alnora.simpleimpl.utils.ComponentEnumerator;

/**
 * This class manages the basic functionality of converter.
 * Converters are mapped using a map structure.
 * The couple for looking up a converter are instances of the class ConversionFormat and
 * for the sake of simplicity they are strings.
 *
 */
public class DefaultDocumentConverter implements XMDocumentConverter {

	private static final Log LOG = LogFactory.getLog(DefaultDocumentConverter.class);

	private static final String CONVERTERS_PREFIX_MESSAGE = "Converters";

	private static final String USER_HANDLER_PREFIX_MESSAGE = "User handler";

	private final XMUserHandler userHandler;

	/**
	 * Keys are ConversionFormat, so any change to its equals or hashCode changes which strategy is
	 * found.
	 */
	private Map<ConversionFormat, DocumentConverterStrategy> converters = new HashMap<ConversionFormat, DocumentConverterStrategy>();

	/**
	 * Constructor.
	 *
	 * @param userHandler the user handler <b>cannot be null</b>.
	 * @param converters map of converter strategy <b>cannot be null</b>.
	 */
	public DefaultDocumentConverter(XMUserHandler userHandler, Map<ConversionFormat, DocumentConverterStrategy> converters) {
		Helper.checkNull(LOG, new Object[] { userHandler, converters },
				new String[] { USER_HANDLER_PREFIX_MESSAGE, CONVERTERS_PREFIX_MESSAGE }, true);
		this.userHandler = userHandler;
		// The caller's map is copied into the internal map, so later changes to that map have no
		// effect.
		loadConverters(converters);
	}

	/**
	 * Constructor.
	 *
	 * @param userHandler the user handler <b>cannot be null</b>.
	 */
	public DefaultDocumentConverter(XMUserHandler userHandler) {
		// Converters come from setConverters, init or the component enumerator afterwards; until
		// then every lookup fails.
		Helper.checkNull(LOG, new Object[] { userHandler }, new String[] { USER_HANDLER_PREFIX_MESSAGE,
				CONVERTERS_PREFIX_MESSAGE }, true);
		this.userHandler = userHandler;
	}

	private void loadConverters(Map<ConversionFormat, DocumentConverterStrategy> converters) {
		LOG.info("Loading converters:");
		if (!this.converters.isEmpty()) {
			this.converters.clear();
		}
		for (ConversionFormat cf : converters.keySet()) {
			LOG.info("(" + cf.getInputMime() + " -> " + cf.getOutputMime() + ") : "
					+ converters.get(cf).getClass().getName());
		}
		this.converters.putAll(converters);
	}

	private ComponentEnumerator componentEnumerator = null;

	public ComponentEnumerator getComponentEnumerator() {
		return componentEnumerator;
	}

	public void setComponentEnumerator(ComponentEnumerator componentEnumerator) {
		this.componentEnumerator = componentEnumerator;
	}

	/**
	 * Rebuilds the map from componentEnumerator, which must be set first or this throws
	 * NullPointerException. When two mappings share a format, the later one wins.
	 */
	private void init() {
		List<StrategyMimeMapping> mimemappings = componentEnumerator.getComponentsList();
		LOG.debug("initializing mime converter strategy map:  size= " + mimemappings.size());
		Map<ConversionFormat, DocumentConverterStrategy> tempConverters = new HashMap<ConversionFormat, DocumentConverterStrategy>();
		for (StrategyMimeMapping mimemapping : mimemappings) {
			DocumentConverterStrategy strategy = mimemapping.getStrategy();
			ConversionFormat cf = mimemapping.getConversionFormat();
			tempConverters.put(cf, strategy);
		}
		loadConverters(tempConverters);
	}

	public InputStream convertDocumentToInputStream(InputStream inputStream, String inputMime, String outputMime,
			XMUser user, String... infos) throws ConversionException, InvalidUserException {
		Helper.checkNull(LOG, new Object[] { inputStream, inputMime, outputMime }, new String[] { "Input stream",
				"Input mime", "Output mime" }, true);
		Helper.invalidUser(LOG, user, userHandler);
		LOG.info("Conversion starts.");
		try {
			// there is no chance to call the strategy if input mime equals output mime
			if (inputMime.equalsIgnoreCase(outputMime)) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				IOUtils.copy(inputStream, outputStream);
				InputStream result = new ByteArrayInputStream(outputStream.toByteArray());
				outputStream.close();
				return result;
			}
			ConversionFormat conversionFormat = new ConversionFormat(inputMime, outputMime);
			// Lookup order: (in,out), (null,out), (in,null), then (null,null). A specific pair is
			// always preferred over a wildcard.
			DocumentConverterStrategy converterStrategy = converters.get(conversionFormat);
			if (converterStrategy == null) {
				// if the converter is not found the input mime is set to null
				// then look again
				conversionFormat.setInputMime(null);
				converterStrategy = converters.get(conversionFormat);
				if (converterStrategy == null) {
					// if the converter is not found the output mime is set to null
					// then look again
					conversionFormat.setInputMime(inputMime);
					conversionFormat.setOutputMime(null);
					converterStrategy = converters.get(conversionFormat);
					if (converterStrategy == null) {
						// if the converter is not found the input mime is set to null
						// then look again
						conversionFormat.setInputMime(null);
						converterStrategy = converters.get(conversionFormat);
					}
				}
			}
			if (converterStrategy == null) {
				throw new FormatNotSupportedException("The converter strategy is missing for input mime:" + inputMime
						+ " and output mime:" + outputMime);
			}

			// The strategy gets the original MIME strings, not the wildcard key that matched.
			return converterStrategy.convertDocument(inputStream, inputMime, outputMime, infos);
		} catch (IOException e) {
			LOG.error(e);
			throw new ConversionException(e);
		}
	}

	public byte[] convertDocumentToBytes(InputStream inputStream, String inputMime, String outputMime, XMUser user,
			String... infos) throws ConversionException, InvalidUserException {
		try {
			// The whole converted document is read into memory.
			return IOUtils.toByteArray(convertDocumentToInputStream(inputStream, inputMime, outputMime, user, infos));
		} catch (InvalidUserException e) {
			LOG.error(e);
			throw e;
		} catch (IOException e) {
			LOG.error(e);
			throw new ConversionException(e);
		}
	}

	/**
	 * Returns the live internal map, and setConverters replaces it without logging or null checks.
	 */
	public Map<ConversionFormat, DocumentConverterStrategy> getConverters() {
		return converters;
	}

	public void setConverters(Map<ConversionFormat, DocumentConverterStrategy> converters) {
		this.converters = converters;
	}

}
