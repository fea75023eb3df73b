package org.alnora.simpleimpl.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves a list of components set up in the bean declaration
 */
public class ComponentEnumeratorFromList implements ComponentEnumerator {
  
  /** The log. */
  public Log log = LogFactory.getLog(ComponentEnumeratorFromList.class);

  /** The components. */
  ArrayList components = null;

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
    log.debug("returning components from a list in config :" + components);
    // Returns the configured list itself rather than a copy, so callers see later changes and can
    // change it; it is null when no list was set.
    return components;
  }
}
