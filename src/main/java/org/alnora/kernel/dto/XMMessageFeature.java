package org.alnora.kernel.dto;

import java.io.Serializable;

/**Encapsulates a name value pair to be used as features of an event message. <br/>
* Fields exposed:1.name<br/>
* usecase: one of the feature name constants below<br/>
* 2.value<br/>
* usecase: a document URI or a literal<br/>
* 
**/
public class XMMessageFeature implements Serializable {

	private static final long serialVersionUID = -3405621879634254770L;

	/**
	 * Feature name to be used when the value of the feature is an URI identifying a document to process.
	 */
	public static final String DOCUMENT_FEATURE_NAME = "http://wwww.x-media-project.com/events#document";
	/**
	 * Feature name to be used when the value of the feature is an URI identifying a domain repository to process.
	 */
	public static final String DOMAIN_REPOSITORY_FEATURE_NAME = "http://wwww.x-media-project.com/events#domain";
	/**
	 * Feature name to be used when the value of the feature is an URI identifying a comm repository to process.
	 */
	public static final String COMM_REPOSITORY_FEATURE_NAME = "http://wwww.x-media-project.com/events#COMM";
	/**
	 * Feature name to be used when the value of the feature is an URI identifying a domain repository to process in the context of adding an item to the domain repository .
	 */
	public static final String DOMAIN_REPOSITORY_ADD_FEATURE_NAME = "http://wwww.x-media-project.com/events#domainadd";
	/**
	 * Feature name to be used when the value of the feature is an URI identifying a comm repository to process in the context of adding an item to the comm repository .
	 */
	public static final String COMM_REPOSITORY_ADD_FEATURE_NAME = "http://wwww.x-media-project.com/events#COMMadd";
	/**
	 * Feature name to be used when the value of the feature is an URI identifying a domain repository to process in the context of removing an item from the domain repository .
	 */
	public static final String DOMAIN_REPOSITORY_DELETE_FEATURE_NAME = "http://wwww.x-media-project.com/events#domaindelete";
	/**
	 * Feature name to be used when the value of the feature is an URI identifying a comm repository to process in the context of removing an item from the comm repository .
	 */
	public static final String COMM_REPOSITORY_DELETE_FEATURE_NAME = "http://wwww.x-media-project.com/events#COMMdelete";
	/**
	 * Feature name for identifying the module that raised the event.
	 */
	public static final String MODULE_FEATURE_NAME = "http://wwww.x-media-project.com/events#module";
	/**
	 * Feature name for identifying the type of the error event was raised for. 
	 * <p>
	 * Possible values are identified by other "*_TYPE_FEATURE_VALUE" string constants, such as {@link #OBJECT_IDENTIFICATION_ERROR_TYPE_FEATURE_VALUE}
	 */
	public static final String ERROR_TYPE_FEATURE_NAME = "http://wwww.x-media-project.com/events#errortype";
	/**
	 * Feature name for identifying the type of the error correction for which event was raised.
	 * <p>
	 * Possible values are identified by other "*_TYPE_FEATURE_VALUE" string constants, such as {@link #SPLITTING_CORRECTION_TYPE_FEATURE_VALUE}
	 */
	public static final String CORRECTION_TYPE_FEATURE_NAME = "http://wwww.x-media-project.com/events#correctiontype";
	/**
	 * The feature value for {@link #ERROR_TYPE_FEATURE_NAME} when the error is related to a wrongly identified object scope.
	 */
	public static final String OBJECT_IDENTIFICATION_ERROR_TYPE_FEATURE_VALUE = "http://wwww.x-media-project.com/events#objectidentificationerror";
	/**
	 * The feature value for {@link #ERROR_TYPE_FEATURE_NAME} when the error is related to an extraction.
	 */
	public static final String ESTRACTION_ERROR_TYPE_FEATURE_VALUE = "http://wwww.x-media-project.com/events#extractionerror";
	/**
	 * The feature value for {@link #CORRECTION_TYPE_FEATURE_NAME} when the correction is related to splitting two individuals into separate ones.
	 */
	public static final String SPLITTING_CORRECTION_TYPE_FEATURE_VALUE = "http://wwww.x-media-project.com/events#individualsplitting";
	/**
	 * The feature value for {@link #CORRECTION_TYPE_FEATURE_NAME} when the correction is related to merging two individuals into one.
	 */
	public static final String MERGING_CORRECTION_TYPE_FEATURE_VALUE = "http://wwww.x-media-project.com/events#individualsmerging";
	
	/**
	 * Name and value may be null; equals then throws NullPointerException when it calls
	 * getName().equals or getValue().equals.
	 */
	private String name;
			
	private String value;
	
	/**
	 * Constructor with name and value. 
	 */	
	public XMMessageFeature(String name, String value){
		// Values are stored as given, without checks against the constants above.
		this.name = name;
		this.value = value;
	}
    
    /**
     * No arg constructor.
     */
    public XMMessageFeature() {
    }
    
    /**
     * Returns the name of this <code>Feature</code>.
     * @return Returns the name of this <code>Feature</code>.
     */
    public String getName() {
        return name;
    }
    /**sets the name of this feature
     */    
    public void setName(String name) {
        this.name = name;
    }
    /**
     * Returns the value of this <code>Feature</code>.
     * @return Returns the value of this <code>Feature</code>.
     */
    public String getValue() {
        return value;
    }
    /**sets the value of this feature
     */    
    public void setValue(String value) {
        this.value = value;
    }
    
    /**
	 * Returns <code>true</code> if the name and the value of this object are equal to those of <code>obj</code>.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		if (obj instanceof XMMessageFeature) {
			XMMessageFeature aMessageFeature = (XMMessageFeature) obj;
			// Both name and value of this feature must be non-null here, or a NullPointerException
			// is thrown.
			if (this.getName().equals(aMessageFeature.getName()) && 
					this.getValue().equals(aMessageFeature.getValue())) {
				isEqual = true;
			}
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		return (name == null ? 0 : name.hashCode()) ^ (value == null ? 0 : value.hashCode());
	}
    
}
