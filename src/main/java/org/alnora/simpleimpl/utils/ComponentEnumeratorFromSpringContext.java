package org.alnora.simpleimpl.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Retrieves a list of component beans with a certain interface from the spring context
 * 
 * <bean id="registry"
 * class="org.alnora.simpleimpl.utils.ComponentEnumeratorFromSpringContext">
 * <constructor-arg value="org.alnora.simpleimpl.query.XQueryResultFactory" />
 * </bean>
 */
public class ComponentEnumeratorFromSpringContext implements ComponentEnumerator, ApplicationContextAware {
  
  /** The log. */
  public Log log = LogFactory.getLog(ComponentEnumeratorFromSpringContext.class);

  /** The components. */
  ArrayList components = null;
  
  /** The ctx. */
  private ApplicationContext ctx;

  /** Name of the type whose beans are looked up in the context */
  String className = "java.lang.String";

  /* (non-Javadoc)
   * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
   */
  public void setApplicationContext(ApplicationContext ctx) throws BeansException {
    log.debug("setting app context for this bean");
    this.ctx = ctx;
  }
  
  /**
   * Instantiates a new component enumerator from spring context.
   * 
   * @param className the class name
   */
  public ComponentEnumeratorFromSpringContext(String className) {
    this.className = className;   
  }

  /**
   * Gets the components.
   * 
   * @return the components
   */
  public ArrayList getComponents() {
    return components;
  }

  /**
   * Sets the components.
   * 
   * @param components the new components
   */
  public void setComponents(ArrayList components) {
    this.components = components;
  }

  /* (non-Javadoc)
   * @see org.alnora.simpleimpl.utils.ComponentEnumerator#getComponentsList()
   */
  public List getComponentsList() {
    log.debug("returning components from spring context :");
    String[] beanNames = null;
    try {
        beanNames = ctx.getBeanNamesForType(Class.forName(className));
    }
    catch (ClassNotFoundException e) {
    	// an unknown class name is a mistake of the configuration, not a list of no components
    	throw new IllegalArgumentException("unknown component class " + className, e);
    }
    ArrayList mylist = new ArrayList();
    if (beanNames!=null){
      for (String beanName : beanNames) {
        log.info("--> " + beanName);
        try {
            // A bean that fails to be created is logged and skipped, so the list can hold fewer
            // beans than there are names.
            Object bean = ctx.getBean(beanName);
            mylist.add(bean);          
        }
        catch (BeansException e) {
          log.warn("Skipping bean " + beanName);
          log.error(e.getMessage());
          e.printStackTrace();
        }
      }
    }
    // Always builds a new list from the context; the components field set through setComponents is
    // never used here.
    return mylist;
  }
}
