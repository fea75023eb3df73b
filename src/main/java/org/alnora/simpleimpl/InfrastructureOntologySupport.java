/*
 * Holds the namespace strings and the RDF2Go URI constants for serialization formats, users,
 * groups, document properties, event types, media formats and source kinds. Most constants come
 * from toURI(String), which appends a local name to XMEDIA_INFRA_NS. The media formats use the
 * two-argument toURI with the media-format namespace, and the user-action URI is given whole.
 * uriInNamespace returns a java.net.URI instead of an RDF2Go one.
 */
package org.alnora.simpleimpl;

import org.ontoware.rdf2go.model.node.URI;
import org.ontoware.rdf2go.model.node.impl.URIImpl;

public class InfrastructureOntologySupport {

    public static final String XMEDIA_INFRA_NS = "http://www.alnora.org/infrastructure#";
    public static final String XMEDIA_INFRA_USERS_NS = "http://www.x-media-project.org/ontologies/kernel/users#";
    public static final String XMEDIA_INFRA_GROUPS_NS = "http://www.alnora.org/groups#";
    public static final String XMEDIA_EXTERNALDOCS_NS = "http://www.alnora.org/extdoc#";
    public static final String XMEDIA_KAMODULES_NS = "http://www.alnora.org/ka#";
    public static final String XMEDIA_MEDIAFORMATS_NS = "http://www.alnora.org/mediaformat#";
    public static final String XMEDIA_SOURCES_NS = "http://www.alnora.org/source#";
    public static final String XMEDIA_KERNEL_NS = "http://www.x-media-project.org/ontologies/kernel#";

    private static final URI toURI(String s) {
        // XMEDIA_INFRA_NS is a compile-time constant, so it already holds its value when the
        // static URI fields below call this during class initialization.
        return new URIImpl(InfrastructureOntologySupport.XMEDIA_INFRA_NS + s, false);
    }

    /**
     * The namespace with the local name as its fragment, quoted where a URI fragment cannot hold it
     * as it is (a space, say), so that getFragment gives the name back.
     */
    public static java.net.URI uriInNamespace(String namespace, String localName) throws java.net.URISyntaxException {
        // The namespace is parsed first so that its own fragment, such as the empty one after a
        // trailing '#', is dropped, and the three-argument constructor then sets localName as the
        // new fragment. With localName "my doc" the result ends in "#my%20doc", and getFragment
        // returns "my doc". A namespace ending in '/' still gets a '#' before the name.
        java.net.URI ns = new java.net.URI(namespace);
        return new java.net.URI(ns.getScheme(), ns.getSchemeSpecificPart(), localName);
    }

    private static final URI toURI(String namespace, String s) {
        return new URIImpl(namespace + s, false);
    }

    /**
     * Builds a numbered member name: li(3) is XMEDIA_INFRA_NS followed by "_3".
     */
    public static URI li(int i) {
        return toURI("_" + i);
    }

    public static final URI SER_RDF = toURI("RdfXml");
    public static final URI SER_NTRIPLES = toURI("Ntriples");
    public static final URI SER_TRIG = toURI("Trig");
    public static final URI SER_TRIX = toURI("Trix");
    public static final URI SER_TURTLE = toURI("Turtle");

    public static final URI USER_CLASS = toURI("user");
    public static final URI USER_LOGIN = toURI("login");
    public static final URI USER_PASSWORD = toURI("password");
    /**
     * USER_NAME and DOC_NAME both use the local name "name", so they are equal URIs. DOC_SOURCE
     * and SOURCE_CLASS likewise share "source".
     */
    public static final URI USER_NAME = toURI("name");
    public static final URI USER_EMAIL = toURI("email");

    public static final URI GROUP_CLASS = toURI("UserGroup");
    public static final URI GROUP_NAME = toURI("groupName");

    public static final URI DOC_CLASS = toURI("document");
    public static final URI DOCMETA_CLASS = toURI("docmeta");
    public static final URI DOC_EXTERNALID = toURI("extid");
    public static final URI DOC_INSUSER = toURI("insuser");
    public static final URI DOC_MIME = toURI("mime");
    public static final URI DOC_NAME = toURI("name");
    public static final URI DOC_DESCRIPTION = toURI("description");
    public static final URI DOC_STATUS = toURI("status");
    public static final URI DOC_SOURCE = toURI("source");
    public static final URI DOC_MD5 = toURI("md5");
    public static final URI DOC_SIZE = toURI("size");

    public static final URI EVENT_NEWDOC = toURI("newdocument");
    public static final URI EVENT_NEWRDF = toURI("newrdf");
    public static final URI EVENT_DELETEDRDF = toURI("deletedrdf");
    public static final URI EVENT_NEWFUSEDRDF = toURI("newfusedrdf");
    public static final URI EVENT_FUSIONFAILED = toURI("fusionfailed");
    public static final URI EVENT_INDEX = toURI("index");
    public static final URI EVENT_DELETEDOC = toURI("deletedocument");
    public static final URI EVENT_CORRECTEDRDF = toURI("correctedrdf");
    public static final URI EVENT_USERCORRECTION = toURI("usercorrection");

    /**
     * These three sit in the media-format namespace, not in XMEDIA_INFRA_NS, because they go
     * through the two-argument toURI.
     */
    public static final URI MEDIA_FMT_ODT = toURI(InfrastructureOntologySupport.XMEDIA_MEDIAFORMATS_NS, "odt");
    public static final URI MEDIA_FMT_PDF = toURI(InfrastructureOntologySupport.XMEDIA_MEDIAFORMATS_NS, "pdf");
    public static final URI MEDIA_FMT_TXT = toURI(InfrastructureOntologySupport.XMEDIA_MEDIAFORMATS_NS, "txt");

    /**
     * Given as a full string rather than through toURI, and it does not begin with
     * XMEDIA_KERNEL_NS.
     */
    public static final URI TRACING_USERACTIONURI = new URIImpl("http://www.alnora.org/kernel#UserAction");

    public static final URI SOURCE_CLASS = toURI("source");
    public static final URI SOURCEFS_CLASS = toURI("sourceFS");
    public static final URI SOURCEFS_DISPLACEMENT = toURI("displacement");

    public static final URI SOURCEHTTP_CLASS = toURI("sourceHTTP");

    public static final URI SOURCEK_CLASS = toURI("sourceK");
    public static final URI SOURCEK_PROTOCOL = toURI("protocol");
    public static final URI SOURCEK_HOSTNAME = toURI("hostName");
    public static final URI SOURCEK_PORTNUMBER = toURI("portNumber");
    public static final URI SOURCEK_CONTEXTPATH = toURI("contextPath");
}
