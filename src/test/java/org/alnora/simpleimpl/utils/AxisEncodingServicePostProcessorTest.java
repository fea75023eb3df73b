package org.alnora.simpleimpl.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.TypeMapping;

import org.apache.axis.client.Service;
import org.apache.axis.client.ServiceFactory;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.alnora.kernel.box.XMTaskContext;
import org.junit.Test;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.remoting.jaxrpc.JaxRpcServicePostProcessor;
import org.springframework.remoting.jaxrpc.LocalJaxRpcServiceFactoryBean;

public class AxisEncodingServicePostProcessorTest {

	private static final String NS = "urn:test:axis";

	private static AxisEncodingServicePostProcessor processor(String className, String wsdlClass) {
		AxisEncodingServicePostProcessor processor = new AxisEncodingServicePostProcessor();
		BeanWrapperImpl bean = new BeanWrapperImpl(processor);
		bean.setPropertyValue("targetNameSpace", NS);
		bean.setPropertyValue("className", className);
		bean.setPropertyValue("wsdlClass", wsdlClass);
		return processor;
	}

	/** The client service as Spring builds it, post-processed, then asked for a call. */
	@Test
	public void registersBeanAndArrayMappings() throws Exception {
		LocalJaxRpcServiceFactoryBean factory = new LocalJaxRpcServiceFactoryBean();
		factory.setServiceFactoryClass(ServiceFactory.class);
		factory.setNamespaceUri(NS);
		factory.setServiceName("Tasks");
		factory.setServicePostProcessors(new JaxRpcServicePostProcessor[] {
				processor(XMTaskContext.class.getName(), "TaskContext"), processor(String[].class.getName(), "ArrayOfString") });
		factory.afterPropertiesSet();
		Service service = (Service) factory.getObject();
		assertNotNull(service.createCall(new QName(NS, "TasksPort"), "getTask"));

		TypeMapping map = service.getTypeMappingRegistry().getTypeMapping(AxisEncodingServicePostProcessor.DEFAULT_ENCODING_STYLE_URI);
		QName bean = new QName(NS, "TaskContext");
		QName array = new QName(NS, "ArrayOfString");
		assertTrue(map.getSerializer(XMTaskContext.class, bean) instanceof BeanSerializerFactory);
		assertTrue(map.getDeserializer(XMTaskContext.class, bean) instanceof BeanDeserializerFactory);
		assertTrue(map.getSerializer(String[].class, array) instanceof ArraySerializerFactory);
		assertTrue(map.getDeserializer(String[].class, array) instanceof ArrayDeserializerFactory);
	}
}
