package org.alnora.kernel.documentconverter.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.alnora.kernel.dto.XMUser;
import org.alnora.kernel.handlers.XMUserHandler;
import org.junit.Test;

public class DefaultDocumentConverterTest {

    /** A user handler that accepts every user. */
    private static final XMUserHandler ANY_USER = (XMUserHandler) Proxy.newProxyInstance(
            XMUserHandler.class.getClassLoader(), new Class[] { XMUserHandler.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return Boolean.TRUE;
                }
            });

    private final DefaultDocumentConverter converter = new DefaultDocumentConverter(ANY_USER,
            new HashMap<ConversionFormat, DocumentConverterStrategy>());

    @Test
    public void equalMimeTypesGiveTheInputUnchanged() throws Exception {
        byte[] doc = "<html>x</html>".getBytes("UTF-8");
        assertArrayEquals(doc, IOUtils.toByteArray(converter.convertDocumentToInputStream(
                new ByteArrayInputStream(doc), "text/html", "TEXT/HTML", new XMUser())));
    }

    @Test
    public void pairWithoutStrategyIsNotSupported() throws Exception {
        try {
            converter.convertDocumentToBytes(new ByteArrayInputStream(new byte[0]), "text/html",
                    "application/pdf", new XMUser());
            fail();
        } catch (FormatNotSupportedException expected) {
        }
    }
}
