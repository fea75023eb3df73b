package org.alnora.simpleimpl.utils;

import java.util.List;

/**
 * The Interface ComponentEnumerator.
 */
public interface ComponentEnumerator {
  
  /**
   * Gets the components list.
   * 
   * @return the components list
   */
  public List getComponentsList();
}
