package com.melvirel.bre.repository;

/**
 * Keys for the repository settings read from the connection pool component. A key stays absent
 * when its optional element is missing.
 */
public enum RuleRepositoryProperties 
{
    DEFAULTDB, //Repository database
    DATASOURCE, //Server
    DRIVERNAME,
    USERNAME,
    PASSWORD,
    READCONNECTIONS, //Maximum Read Connections
    UPDATECONNECTIONS, //Maximum Write Connections
    QUERYCACHESIZE, //Query Cache Size
    QUERYCACHEREFRESHINTERVAL, //Query Cache Refresh Interval 
    CURSORCACHESIZE, //Cursor Cache Size
    CURSORCACHEREFRESHINTERVAL, //Cursor Cache Refresh Interval
    DBPROVIDER, //provider information
    JDBCDRIVER, //jdbc Driver type
    CONNECTIONSTRING, //connection string
    XMLENCODING,
    MULTIBYTE
}
