package org.alnora.kernel.documentconverter.impl;

/**
 * Map an Strategy with an ConversionFormat.
 * 
 */
public class StrategyMimeMapping {

	private DocumentConverterStrategy strategy;

	private ConversionFormat conversionFormat;

	/**
	 * Constructor.
	 * 
	 * @param strategy the strategy
	 * @param conversionFormat the conversion format
	 */
	public StrategyMimeMapping(DocumentConverterStrategy strategy, ConversionFormat conversionFormat) {
		this.strategy = strategy;
		this.conversionFormat = conversionFormat;
	}

	public DocumentConverterStrategy getStrategy() {
		return strategy;
	}

	public ConversionFormat getConversionFormat() {
		return conversionFormat;
	}
}
