/*
 * Turns an RDF/XML configuration into a ready SourceFS. newSource parses the configuration, reads
 * the URI and displacement of a subject typed as a file-system source, and then wires in the
 * document converter and user handler held by this creator. Those two must be set through the
 * setters before newSource is called, because their current values are passed to each new source.
 */
package org.alnora.simpleimpl.sources.filesystem;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ontoware.aifbcommons.collection.ClosableIterator;
import org.ontoware.rdf2go.RDF2Go;
import org.ontoware.rdf2go.exception.ModelRuntimeException;
import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.Statement;
import org.ontoware.rdf2go.model.Syntax;
import org.ontoware.rdf2go.model.node.Resource;
import org.ontoware.rdf2go.model.node.Variable;
import org.ontoware.rdf2go.vocabulary.RDFS;
import org.alnora.kernel.documentconverter.XMDocumentConverter;
import org.alnora.kernel.dto.XMRDFModel;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.XMUserHandler;
import org.alnora.kernel.sources.XMSource;
import org.alnora.kernel.sources.XMSourceCreator;
import org.alnora.simpleimpl.InfrastructureOntologySupport;
import org.alnora.simpleimpl.dto.XMRDFModelImpl;
import org.alnora.simpleimpl.utils.Utils;

public class SourceFSCreator implements XMSourceCreator {

	private static final Log LOG = LogFactory.getLog(SourceFSCreator.class);
	public static final URI SOURCEURI = Utils.toURI("http://www.alnora.org/infrastructure#sourceFS");
	XMDocumentConverter documentConverter = null;
	XMUserHandler userHandler = null;

	public SourceFSCreator() {
	}
	
	public URI getXMSourceType() {
		return SourceFSCreator.SOURCEURI;
	}
	
	
	public void setDocumentConverter(XMDocumentConverter documentConverter) {
		this.documentConverter = documentConverter;
	}
	
	public void setUserHandler(XMUserHandler userHandler) {
		this.userHandler = userHandler;
	}
	
	/**
	 * Builds a sample configuration with one file-system source and its displacement, prints its
	 * RDF/XML and returns it with no serialization language set; main only runs this.
	 */
	private static XMRDFModel getTestModel() {

		Model m = RDF2Go.getModelFactory().createModel();
		m.open();
	
		org.ontoware.rdf2go.model.node.URI uuri = m.createURI("xmedia:source#fs1");
		m.addStatement(uuri, RDFS.Class, InfrastructureOntologySupport.SOURCEFS_CLASS);
		m.addStatement(uuri, InfrastructureOntologySupport.SOURCEFS_DISPLACEMENT, "/usr/local/fs1");

		XMRDFModelImpl xmodel = new XMRDFModelImpl();
		xmodel.setSerializationLanguage(null);
		xmodel.setModelSerialization(m.serialize(Syntax.RdfXml));
		System.out.println(m.serialize(Syntax.RdfXml));
		return xmodel;
	}

	public static void main(String[] args) {
		getTestModel();
	}
	
	/**
	 * If no subject matches, the source keeps a timestamp-based URI and the default displacement.
	 * If several subjects are typed SOURCEFS_CLASS, each overwrites the previous values, so the
	 * last one iterated wins. For each subject only the first displacement statement is read, and
	 * its object's string form becomes the displacement. Parse or read failures close the model
	 * and surface as IllegalArgumentException.
	 */
	public XMSource newSource(XMRDFModel configuration, XMUser user) {
		
		URI sourceUri = Utils.toURI("xmedia:source#localfs" + Long.toString(System.currentTimeMillis()));
		String displacement = "src/tests/resources/fsource1/";

		if (LOG.isDebugEnabled()) {
			LOG.debug(configuration.getModelSerialization());
		}

		Model model = RDF2Go.getModelFactory().createModel();
		model.open();
		try {
			model.readFrom(new StringReader(configuration.getModelSerialization()), Syntax.RdfXml);

			ClosableIterator<? extends Statement> subjects = 
					model.findStatements(Variable.ANY,
					RDFS.Class, InfrastructureOntologySupport.SOURCEFS_CLASS);

			while (subjects.hasNext()) {
				Statement subjectStatement = subjects.next();

				Resource source = subjectStatement.getSubject();
				sourceUri = source.asURI().asJavaURI();
				displacement = 
				model.findStatements(source,
						InfrastructureOntologySupport.SOURCEFS_DISPLACEMENT, Variable.ANY)
						.next().getObject().toString();

				if (LOG.isDebugEnabled()) {
					LOG.debug("sourceFS- uri:" + sourceUri + ", displacement: " + displacement);
					LOG.debug(displacement.toString());
				}
			}
			subjects.close();
		} 
		catch (ModelRuntimeException e) {
			model.close();
			throw new IllegalArgumentException("malformed source configuration", e);
		}
		catch (IOException e) {
			model.close();
			throw new IllegalArgumentException("unreadable source configuration", e);
		}
		model.close();
		
		// The converter and handler are copied from this creator's fields at this moment, so later
		// setter calls do not reach sources already created.
		SourceFS source = new SourceFS(sourceUri);
		source.setDisplacement(displacement);
		source.setDocumentConverter(documentConverter);
		source.setUserHandler(userHandler);
		return source;
	}
}
