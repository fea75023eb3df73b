package org.alnora.simpleimpl.utils;

import static org.junit.Assert.assertTrue;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.TypeMapping;

import org.apache.axis.client.Service;
import org.apache.axis.encoding.ser.ArrayDeserializerFactory;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.alnora.kernel.box.XMTaskContext;
import org.junit.Test;
import org.springframework.beans.BeanWrapperImpl;

public class AxisEncodingServicePostProcessorTest {

	private static final String NS = "urn:test:axis";

	private static void postProcess(Service service, String className, String wsdlClass) {
		AxisEncodingServicePostProcessor processor = new AxisEncodingServicePostProcessor();
		BeanWrapperImpl bean = new BeanWrapperImpl(processor);
		bean.setPropertyValue("targetNameSpace", NS);
		bean.setPropertyValue("className", className);
		bean.setPropertyValue("wsdlClass", wsdlClass);
		processor.postProcessJaxRpcService(service);
	}

	@Test
	public void registersBeanAndArrayMappings() throws Exception {
		Service service = new Service();
		postProcess(service, XMTaskContext.class.getName(), "TaskContext");
		postProcess(service, String[].class.getName(), "ArrayOfString");

		TypeMapping map = service.getTypeMappingRegistry().getTypeMapping(AxisEncodingServicePostProcessor.DEFAULT_ENCODING_STYLE_URI);
		QName bean = new QName(NS, "TaskContext");
		QName array = new QName(NS, "ArrayOfString");
		assertTrue(map.getSerializer(XMTaskContext.class, bean) instanceof BeanSerializerFactory);
		assertTrue(map.getDeserializer(XMTaskContext.class, bean) instanceof BeanDeserializerFactory);
		assertTrue(map.getSerializer(String[].class, array) instanceof ArraySerializerFactory);
		assertTrue(map.getDeserializer(String[].class, array) instanceof ArrayDeserializerFactory);
	}
}
