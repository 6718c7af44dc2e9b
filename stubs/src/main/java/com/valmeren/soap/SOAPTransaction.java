// Replaces the vendor platform's com.valmeren.soap.SOAPTransaction (plain stand-in): the
// processor's view of one incoming SOAP request, with the credentials of its sender.
package com.valmeren.soap;

public class SOAPTransaction
{
    /** The credentials of the sender of a request. */
    public static class UserCredentials
    {
        private final String organizationalUser;

        UserCredentials(String organizationalUser)
        {
            this.organizationalUser = organizationalUser;
        }

        /** The DN of the organizational user, e.g. cn=admin,cn=organizational users,o=system,dc=melvirel,dc=local. */
        public String getOrganizationalUser()
        {
            return organizationalUser;
        }
    }

    private final UserCredentials credentials;

    SOAPTransaction(String organizationalUser)
    {
        credentials = new UserCredentials(organizationalUser);
    }

    public UserCredentials getUserCredentials()
    {
        return credentials;
    }
}
