package org.alnora.simpleimpl.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Static access to the web application's Spring context for objects Spring does not create, such
 * as servlets. Declaring this class as a bean in that context fills it:
 * <pre>
 * &lt;bean class="org.alnora.simpleimpl.utils.SpringAppContext"/&gt;
 * </pre>
 */
public class SpringAppContext implements ApplicationContextAware {

    /**
     * Static so that objects Spring does not create can reach it. Volatile so that other threads
     * see it once it is set. A second context that declares the bean replaces the first.
     */
    private static volatile ApplicationContext context;

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    /**
     * Null until the context holding the bean has been loaded.
     */
    public static ApplicationContext getContext() {
        return context;
    }
}
