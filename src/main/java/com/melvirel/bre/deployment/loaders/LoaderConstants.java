/*
 * Holds the fixed strings the loader uses: request templates, the XMLStore key of the ISV index
 * file, and XPath paths that read prompts, index entries and response status.
 */
package com.melvirel.bre.deployment.loaders;

public final class LoaderConstants {
  
  /**
   * Parsed and appended under the SOAP body; organization, overwrite and isvname children are then
   * added.
   */
  public static final String IMPORTREQUEST = "<ImportRuleContent xmlns=\"http://schemas.melvirel.com/ruleengine/4.2\"/>";
  public static final String UNLOADREQUEST = "<UnloadRuleContent xmlns=\"http://schemas.melvirel.com/ruleengine/4.2\"/>";
  public static final String INDEXFILE = "/Melvirel/rule/deployment/ruleisvcatalog";
  /**
   * A load needs at least four matches here, or it fails.
   */
  public static final String PROMPTSEARCH = ".//ruleengine/prompt";
  public static final String SOAPPROCESSOR_SEARCH = ".//ruleengine/prompt[@id='ruleServiceDn']/text()";
  public static final String ORGANIZATION_SEARCH = ".//ruleengine/prompt[@id='organizationDn']/text()";
  public static final String OVERWRITE_SEARCH = ".//ruleengine/prompt[@id='overwrite']/text()";
  public static final String PROXYUSER_SEARCH = ".//ruleengine/prompt[@id='proxyuser']/text()";
  
  /**
   * Relative to an index-file isv entry; they match the child elements written when a load
   * registers the ISV.
   */
  public static final String SERVICETAG = "./cpcservicedn";
  public static final String PROXYUSER = "./ownerdn";
  public static final String ORGANIZATION = "./organization";
  public static final String OVERWRITE = "./overwrite";
  
  /**
   * A missing status defaults to "Unknown", which is only logged.
   */
  public static final String IMPORT_STATUS_RESPONSE = "//ImportRuleContentResponse/status/text()";
  public static final String UNLOAD_STATUS_RESPONSE = "//UnloadRuleContentResponse/status/text()";
  
  private LoaderConstants() {
    //Constants class - non-constructable
  }
}
