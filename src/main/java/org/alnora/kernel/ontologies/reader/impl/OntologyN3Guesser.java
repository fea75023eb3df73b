package org.alnora.kernel.ontologies.reader.impl;

/**
 * This class guesses the serialisation of an RDF ontology in N3 format.
 */
public class OntologyN3Guesser
    extends FileFormatGuesserChain
    implements XMOntologyFileFormatGuesser {

    /**
     * This method guesses a file format by matching the extension of a N3 serialisation,
     * ignoring case. In other words, if the file name is myfile.n3 it guesses that it is in
     * N3 format. Otherwise the next guesser in the chain is asked.
     *
     * @param fileName the name of the file to guess the format of.
     * @return the file format. An empty string signals that the format of the file is unknown.
     */
    public String guessFormat(String fileName) {
        String language = "";
        // Lower-casing lets ".N3" match too. The next guesser still receives the original name.
        String fileNameLC = fileName.toLowerCase();
        if (fileNameLC.endsWith(".n3")) {
            language = "http://www.x-media-project/rdf/serialization/languages/n3";
        } else {
            language = invokeNext(fileName);
        }
        return language;
    }
}
