/*
 * Maps file names ending in .trix, in any letter case, to the TriX format URI and hands every
 * other name to the next guesser.
 */
package org.alnora.kernel.ontologies.reader.impl;

/**
 * Guesser which is able to recognise TriX files.
 * 
 */
public class OntologyTrixGuesser extends FileFormatGuesserChain implements XMOntologyFileFormatGuesser {

	public String guessFormat(String fileName) {
	
        String fileNameLC = fileName.toLowerCase();
        if (fileNameLC.endsWith(".trix")) {
        	return "http://www.x-media-project/rdf/serialization/languages/trix";
        }
    	return invokeNext(fileName);
    }

}
