package com.melvirel.bre.engine;

/**
 * <code>XObject</code> will be used to represent any nom xml object. The engine is able to
 * retrieve the NOM head pointer from the underllying object. If the object metadata is present the
 * engine will use the metadata information to decide on the switch statements and related
 * conditional executions.
 * 
 */
public interface XObject {
    /**
     * Converts the object to xml.
     * 
     * @return int
     */
    public int toXml();

    /**
     * Sets the xml representation for this object.
     * 
     * @param xml
     */
    public void setXml(int xml);

    /**
     * Returns the xml storage object of the object.
     * 
     * @return int
     */
    public int toOriginalXml();

    /**
     * Returns the xml metadata.
     * 
     * @return int
     */
    public int getMetadata();

    /**
     * Clean up the object.
     */
    public void cleanUp();

    /**
     * Returns the identifier of this object.
     * 
     * @return String
     */
    public String getIdentifier();
}
