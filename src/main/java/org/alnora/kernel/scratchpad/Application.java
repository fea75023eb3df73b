/*
 * Read-only view of an application; ApplicationHandler indexes it by name and by target concepts.
 */
package org.alnora.kernel.scratchpad;

import java.util.List;
import java.util.Map;

public interface Application {
    
    public String getName();

    public String getType();

    public String getSrc();

    public Map<String,String> getParameters();

    public List<String> getTargetConcepts();

}
