// Replaces the vendor platform's com.valmeren.xml.nom.XMLException (working replacement):
// the checked exception of the NOM stand-in's parsers.
package com.valmeren.xml.nom;

public class XMLException extends Exception
{
    public XMLException(String message)
    {
        super(message);
    }

    public XMLException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
