package org.alnora.kernel.dto;

import java.io.Serializable;
import java.net.URI;

/**Encapsulates the serializationLanguage of the RDFModel. <br/>
* it incorporates the validation language of the rdf model-- it is validated accroding to it and transmuted to a given format--- <br/>
* Other compliant to this 
**/
public class XMRDFModel implements Serializable {

	/**
	 * Changing this id breaks reading models serialized with the current value.
	 */
	private static final long serialVersionUID = 2315298792120966278L;
	private URI serializationLanguage;
    private String modelSerialization;
    
    /**no arg contrasucter
     */
    public XMRDFModel() {
    }
    
    /**constructor
     * @param serializationLanguage the reference to the language
     * @param modelSerialization the seriailisation
     */
    public XMRDFModel(URI serializationLanguage, String modelSerialization) {
        // Neither value is checked, and either may be null.
        this.serializationLanguage = serializationLanguage;
        this.modelSerialization = modelSerialization;
    }
    /**
     * @return the serailisation of the model
     */
    public String getModelSerialization() {
        return modelSerialization;
    }
    
    /**gets the serialseriailzation language
     */    
    public URI getSerializationLanguage() {
		return serializationLanguage;
	}
    
    /**sets the model serialization
     */    
    public void setModelSerialization(String modelSerialization) {
		this.modelSerialization = modelSerialization;
	}
    
    /**sets the serialisation ltanguage
     */    
    public void setSerializationLanguage(URI serializationLanguage) {
		this.serializationLanguage = serializationLanguage;
	}
    
    /**
     * Returns the raw serialization text, which is null when none has been set.
     */
    @Override
    public String toString() {
    	return modelSerialization;
    }
}
