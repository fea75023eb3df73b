package org.alnora.simpleimpl.utils;

import javax.xml.namespace.QName;
import javax.xml.rpc.Service;
import javax.xml.rpc.encoding.TypeMapping;
import javax.xml.rpc.encoding.TypeMappingRegistry;

import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.remoting.jaxrpc.JaxRpcServicePostProcessor;

/**
 * Spring callback used to register a serialiser/de-serialiser at runtime
 */
public class AxisEncodingServicePostProcessor implements JaxRpcServicePostProcessor {
    private Log log = LogFactory.getLog(AxisEncodingServicePostProcessor.class);

    String targetNamespace=null;
    String wsdlClass=null;
    String className=null;

    /** Default encoding style URI */
    public static final String DEFAULT_ENCODING_STYLE_URI = "http://schemas.xmlsoap.org/soap/encoding/";

    /**
    * Perform any post-processing of the JAX-RPC service.
    * <p>Must not invoke <code>Service.getPort</code> or <code>Service.call</code>
    * at this stage: JAX-RPC allows this only within Stub initialization.
    * @param service the JAX-RPC service to post-process
    * @see javax.xml.rpc.Service#getPort(javax.xml.namespace.QName, Class)
    * @see javax.xml.rpc.Service#call(javax.xml.namespace.QName, String)
    */
    public void postProcessJaxRpcService(Service service) {

        // The class name, namespace and local part come from the setters, so all three must be
        // configured before Spring calls this; a null class name or local part fails here rather
        // than being skipped.
        registerDeSerializer(service, this.getClassName(), new QName(this.getTargetNameSpace(), this.getWsdlClass()));
    }

  private void registerDeSerializer(Service service, String className, QName elementName) {
    try {
      registerDeSerializer(service, Class.forName(className), elementName);
    } catch (ClassNotFoundException e) {
      log.error("Class not found: "+className);
      // the service is not used without the mapping of the type
      throw new IllegalArgumentException("Class not found: " + className, e);
    }
  }

  private void registerDeSerializer(Service service, Class<?> clazz, QName elementName) {
    TypeMappingRegistry reg = service.getTypeMappingRegistry();
    TypeMapping map = reg.getDefaultTypeMapping();

    // A pair that is already mapped is left with its existing factories instead of being replaced.
    if (map.isRegistered(clazz, elementName)==false) {
    log.info("  registering mapping " + service.getServiceName() +", " +clazz.getCanonicalName() + ", " + elementName.toString());

    // Array types get the generic array factories, which are not bound to the class or element
    // name; every other class is mapped as a bean.
    if (clazz.isArray()) {
            map.register(clazz, elementName,  new ArraySerializerFactory(),  new ArrayDeserializerFactory());
    }
    else
    {
      map.register(clazz, elementName,  new BeanSerializerFactory(clazz, elementName),  new BeanDeserializerFactory(clazz,elementName));
    }


    }



  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public String getTargetNameSpace() {
    return targetNamespace;
  }

  public void setTargetNameSpace(String targetNamespace) {
    this.targetNamespace = targetNamespace;
  }

  public String getWsdlClass() {
    return wsdlClass;
  }

  public void setWsdlClass(String wsdlClass) {
    this.wsdlClass = wsdlClass;
  }
}
