package org.alnora.kernel.scrapers;

/**
 * Representation of an external source which provides results that can be transformed
 * into RDF statements
 * XMScraper is used by controllers to know who to acknowledge when a query result comes back
 * to a particular queue that a scraper is sending back from an external source
 * 
 */
public interface XMScraper {

}
