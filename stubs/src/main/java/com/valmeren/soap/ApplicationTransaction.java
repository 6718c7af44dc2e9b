// Replaces the vendor platform's com.valmeren.soap.ApplicationTransaction (plain stand-in):
// one SOAP transaction of an application connector, driven by Processor.handle.
package com.valmeren.soap;

public interface ApplicationTransaction
{
    boolean canProcess(String implementationType);

    boolean process(BodyBlock request, BodyBlock response);

    void commit();

    void abort();
}
