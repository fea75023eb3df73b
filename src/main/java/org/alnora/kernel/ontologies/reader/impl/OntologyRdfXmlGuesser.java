/*
 * Maps file names ending in .rdf, .rdfs or .owl, in any letter case, to the RDF/XML format URI;
 * every other name goes to the next guesser in the chain.
 */
package org.alnora.kernel.ontologies.reader.impl;

/**
 * Guesser which is able to recognise RDF/XML files.
 *
 */
public class OntologyRdfXmlGuesser extends FileFormatGuesserChain implements
        XMOntologyFileFormatGuesser {

    public String guessFormat(String fileName) {

        String fileNameLC = fileName.toLowerCase();
        if (fileNameLC.endsWith(".rdf") || fileNameLC.endsWith(".rdfs") ||
                fileNameLC.endsWith(".owl")) {
            return "http://www.x-media-project/rdf/serialization/languages/rdf_xml";
        }
        return invokeNext(fileName);
    }
}
