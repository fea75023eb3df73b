package org.alnora.kernel.dto;

import java.io.Serializable;
import java.net.URI;

import javax.xml.bind.annotation.XmlType;

/**Encapsulates an XMEvent in the XMedia Kernel Fusion mechanism.<br/>
* Fields exposed: 
* 1.uri: The identifier of the event. It is an event uri
* 2.timeStamp: the time stamp of the event in ms
*
**/
@XmlType(name = "XMEvent", namespace = "http://www.xmedia-project.org/kernel/ws/")
public class XMEvent implements Serializable {

	/**
	 * Changing this id breaks reading events serialized with the current value.
	 */
	private static final long serialVersionUID = -8239995564858060159L;
	private URI uri;
    /**
     * Defaults to the creation time so that an event built with the no-arg constructor still
     * carries a non-negative timestamp.
     */
    private long timeStamp = System.currentTimeMillis();

    /**Default Constructor.
     */
    public XMEvent() {
    }

    /**Constructor
     */
    public XMEvent(URI uri, long timestamp) {
    	// Validated before any field is set, so a rejected timestamp leaves the new object
    	// unbuilt.
    	checkTimeStamp(timestamp);
        this.uri = uri;
        this.timeStamp = timestamp;
    }
    
    /**sets the event uri
     */    
    public void setUri(URI uri){
    	this.uri = uri;
    }
    /**
	 * @param timeStamp the timeStamp to set
	 * @throws IllegalArgumentException if {@code timestamp < 0}
	 */
	public void setTimeStamp(long timeStamp) {
		// The old value is kept when the check throws.
		checkTimeStamp(timeStamp);
		this.timeStamp = timeStamp;
	}    
	
    /**gets the time stamp
     */    
    public long getTimeStamp() {
        return timeStamp;
    }
    
    /**gets the uri of the event
     */            
    public URI getUri(){
    	return uri;
    }

	/**
	 * @param timestamp
	 * @throws IllegalArgumentException if {@code timestamp < 0}
	 */
	private void checkTimeStamp(long timestamp) {
		// Zero is accepted; only negative values are rejected.
		if (timestamp < 0){
    		throw new IllegalArgumentException("Time stamp is less than 0, it's " + timestamp + " ms.");
    	}
	}
	
	/**
	 * Returns <code>true</code> if the uri and the timestamp of this object are equal to those of <code>obj</code>.
	 */
    @Override
    public boolean equals(Object obj) {
    	// Equality needs a non-null uri on this object, or the getUri().equals call throws
    	// NullPointerException.
    	boolean isEqual = false;
    	if (obj instanceof XMEvent) {
    		XMEvent aEvent = (XMEvent) obj;
    		if (this.getUri().equals(aEvent.getUri()) && 
    			this.getTimeStamp() == aEvent.getTimeStamp()) {
    			isEqual = true;
    		}
    	}
    	return isEqual;
    }

    @Override
    public int hashCode() {
    	return (uri == null ? 0 : uri.hashCode()) ^ (int) (timeStamp ^ (timeStamp >>> 32));
    }
}
