package org.alnora.kernel.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**Encapsulates an XMMessage for the XMedia fusion mechanism.<br/>
* Fields exposed:<br/>
* 1. features: The properties-- name - value properties for msg<br/>
* 
**/
public class XMMessage implements Serializable{

	private static final long serialVersionUID = 631516011050990542L;
	private XMMessageFeature features[];
    
    /**
     * No argument constructor. 
     */
    public XMMessage() {
    }
    
    /**
     * Constructor with <code>XMMessageFeature</code>. 
     */
    public XMMessage(XMMessageFeature features[]) {
        // The array is copied so later changes to the caller's array do not reach this message;
        // the XMMessageFeature objects themselves are shared. A null array throws
        // NullPointerException.
        this.features = features.clone();
    }
    
    /**sets the list of XMMessageFeatures
     */    
    public void setFeatures(XMMessageFeature[] features){
        // Same copy rule as the constructor; null is rejected with NullPointerException rather
        // than clearing the features.
        this.features = features.clone();
    }
    /**
     * @return the list of <code>XMMessageFeature</code> if one exists, null otherwise.
     */
    public XMMessageFeature[] getFeatures() {
    	if (features == null) {
    		return null;
    	}
        // Returns a copy, so callers cannot reorder or replace the stored entries.
        return features.clone();
    }
    /**
     * Returns <code>true</code> if the <code>features</code> of this object are equal to those of <code>obj</code>.
     */
    @Override
    public boolean equals(Object obj) {
    	boolean isEqual = false; 
    	if (obj instanceof XMMessage) {
    		XMMessageFeature[] someFeatures = ((XMMessage) obj).getFeatures();
    		if (features == null && someFeatures == null) {
    			isEqual = true;
    		} else if (features != null && someFeatures != null && features.length == someFeatures.length) {
    			// Features are compared as name-to-value maps, so order does not matter. With
    			// duplicate names the later value wins, so arrays of equal length with different
    			// duplicates can still compare equal.
    			isEqual = toMap(features).equals(toMap(someFeatures));
    		}
    	}
    	return isEqual;
    }

    /**
     * The hash of the same name-to-value map that equals compares.
     */
    @Override
    public int hashCode() {
    	if (features == null) {
    		return 0;
    	}
    	return toMap(features).hashCode();
    }

    /**
     * The features as a name-to-value map; with duplicate names the later value wins.
     */
    private static Map<String, String> toMap(XMMessageFeature[] someFeatures) {
    	Map<String, String> map = new HashMap<String, String>();
    	for (int i = 0; i < someFeatures.length; i++) {
    		map.put(someFeatures[i].getName(), someFeatures[i].getValue());
    	}
    	return map;
    }
}
