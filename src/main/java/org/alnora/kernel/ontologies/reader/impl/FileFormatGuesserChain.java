package org.alnora.kernel.ontologies.reader.impl;

import org.alnora.simpleimpl.utils.ChainItem;

/**
 * Basic implementation of a {@link XMOntologyFileFormatGuesser} chain of responsibility member.
 */
public class FileFormatGuesserChain extends ChainItem<XMOntologyFileFormatGuesser> {


    /**
     * Invokes the next element in the chain, if any.
     *
     * @param fileName the name of the file to guess the format of.
     * @return the format guessed by the next element, or an empty string if there is no next element.
     */
    protected String invokeNext(String fileName) {
        // The empty string is the "unknown format" result at the end of the chain. Callers test
        // its length, not null.
        String language = "";
        if (getNext()!=null)
            language = getNext().guessFormat(fileName);
        return language;
    }


}
