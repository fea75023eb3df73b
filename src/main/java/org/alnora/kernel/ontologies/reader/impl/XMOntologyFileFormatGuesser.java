package org.alnora.kernel.ontologies.reader.impl;

/**
 * Interface implemented by components which try to guess what is the file
 * format of given file.
 *
 */
public interface XMOntologyFileFormatGuesser {

    /**
     * Guess format of given file. If format is not known to the guesser,
     * it will return null.
     *
     * @param fileName Name of the file.
     * @return Format uri, or null if format is unknown to the guesser.
     */
    public abstract String guessFormat(String fileName);
}
