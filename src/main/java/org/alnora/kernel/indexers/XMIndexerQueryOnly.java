package org.alnora.kernel.indexers;

/***
 * Interface that marks out indexers that can only process queries (in constrast to indexers that can
 * actually build indexes from data, too).
 */
public interface XMIndexerQueryOnly extends XMIndexer {

}
