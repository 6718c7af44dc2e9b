/*
 * Migrates COBOC SOAP nodes found in LDAP to rule repository SOAP nodes. migrate creates one
 * sibling node for each COBOC node, and for each of that node's processors with rules enabled it
 * builds a rule engine configuration. It then creates a matching processor, an OS process where a
 * monitor processor exists, and a socket connection point. It also writes the new processor DN
 * back into the COBOC processor's configuration. Every method shares the XML document, directory,
 * LDAP root and rollback element that migrate sets up, so migrate must run first. Created node DNs
 * and OS process DNs are recorded under the rollback element so rollback can delete them in
 * reverse order, or deleteRollbackNode can drop the record once migration is kept.
 */
package com.melvirel.bre.installer.upgrade;

import com.melvirel.basicutil.util.PortGenerator;
import com.melvirel.bre.repository.Configuration;
import com.valmeren.connector.nom.Connector;
import com.valmeren.contentmanagement.util.LDAPUtilities;
import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.directory.soap.LDAPDirectory;
import com.valmeren.util.logger.MelvirelLogger;
import com.valmeren.util.logger.Severity;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Find;
import com.valmeren.xml.nom.Node;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPEntry;

import java.util.Properties;
import java.util.Vector;

public class CreateRuleEngineProcessor
{
    String errorMsg;
    LDAPDirectory directory;
    /**
     * Handle of a detached rollback element in doc whose children are soapnode and osprocess text
     * elements, each holding a created DN. A value of 0 means there is no record.
     */
    int rollbackNode; 
    Connector connector;
    Document doc;
    String ldapRoot;
    /**
     * numSOAPNode and lastParentDn together give the naming suffix: the counter rises only while
     * successive calls to getSOAPNodeName see the same parent DN, and resets to 0 when the parent
     * changes.
     */
    int numSOAPNode = 0;
    MelvirelLogger isvpLogger;
    String lastParentDn = "";
    
    /**
     * Becomes the name attribute of the component element that holds the connection pool settings.
     */
    private static final String RULE_CONNECTION_POOL_JMX_COMPONENT = "Rule Repository ConnectionPool";
    
    /**
     * These attribute names and values are set on the configuration element of every generated
     * rule engine processor configuration.
     */
    public static String IMPLEMENTATION = "implementation";
    public static String IMPLEMENTATION_CLASS = "com.melvirel.bre.ws.RuleService";
    public static String HTMLFILE = "htmfile";
    public static String HTMLFILE_VALUE = "/melvirel/ruleengine/admin/ruleengineConfig.htm";
    public static String CLASSPATH = "classpath";
    public static String CLASSPATH_VALUE = "custom";

    public String getErrorMessage()
    {
        return errorMsg;
    }

    public void setISVPLogger(MelvirelLogger isvpLogger) {
        this.isvpLogger  = isvpLogger;
    }
    
    /**
     * Creates the Rule repository SOAP processor for each COBOC SOAP processor  in each coboc SOAP node existing in the organization.
     * @param connector
     * @param document
     */
    public boolean migrate(Connector connector,Document document) throws Exception
    {
        logMessage(Severity.INFO,"Migrate : "+getClass().getName());
        
        // LDAP OR filter matching SOAP nodes whose labeleduri is either of the two COBOC
        // namespaces.
        String searchPattern = "|(labeleduri=http://schemas.melvirel.com/1.0/coboc)" +
          "(labeleduri=http://schemas.melvirel.com/4.2/coboc)";
        
        this.connector = connector;
        directory = connector.getMiddleware().getDirectory();
        doc = document;
        if(doc == null)
        doc = new Document();
        
        ldapRoot = directory.getDirectorySearchRoot();
        // The rollback element is created fresh on each call, so only entries created during this
        // run are recorded.
        rollbackNode = doc.createElement("rollback");  
        
           Vector<LDAPEntry>  soapnodeEntries = new  Vector<LDAPEntry>();
        try
        {
            soapnodeEntries = LDAPUtilities._getSOAPNodes(directory, searchPattern);
            for(int i =0;i<soapnodeEntries.size();i++)
            {
                LDAPEntry cobocSoapNodeEntry = soapnodeEntries.get(i);
                String cobocSOAPNodeDN = cobocSoapNodeEntry.getDN();
                //creates the SOAPNode under the same SOAP node container as COBOC in organization
                String newRuleEngineSOAPNodeDN = createRuleengineSOAPNode(cobocSoapNodeEntry);
                
                if(newRuleEngineSOAPNodeDN == null)
                {
                  errorMsg = "Failed to create SOAPNode :"+newRuleEngineSOAPNodeDN;
                  return false;
                }
                
                int numberOfProcessorsCreated = 0;
                String computer = LDAPUtilities.getLocalHostName();
                
                //find all the coboc processors in the coboc soap node.
                LDAPEntry[] processorEntries = directory.search(cobocSOAPNodeDN, 2,
                                "|(objectclass=bussoapprocessor)"+ "(computer="+computer+")",null,false);
                
                for(int j =0 ;j< processorEntries.length;j++)
                {
                    //creates one SOAP processor corresponding to each coboc processor in the coboc SOAP node 
                    String ruleProcDN = createRuleEngineSOAPProcessor(newRuleEngineSOAPNodeDN,processorEntries[j],numberOfProcessorsCreated);
                    
                    // An empty string means rules are disabled for this COBOC processor: it is
                    // skipped and not counted. Null means creation failed.
                    if(!"".equals(ruleProcDN))
                    {
                        if(ruleProcDN == null)
                        {
                            //if Processor creation fails remove the new SOAP node with the processors created in it.
                            LDAPUtilities._deleteLDAPEntry(newRuleEngineSOAPNodeDN, 1);
                            errorMsg = "Failed to create SOAP Processor : "+ruleProcDN;
                            return false;
                        }
                        
                        // The counter is raised before the next processor is created, so each
                        // processor gets a distinct name suffix under the same node.
                        numberOfProcessorsCreated++;
                        //after RuleProcessor is created successfully create one connection point corresponding to each new rule processor.
                        String conPointDN = createConnectionPoint(ruleProcDN, processorEntries[j].getAttribute("computer").getStringValue());
                        if(conPointDN==null)
                        {
                            //if connection point creation fails remove the new SOAP node with its processors.
                            LDAPUtilities._deleteLDAPEntry(newRuleEngineSOAPNodeDN, 1);
                            errorMsg = "Failed to create connection point : "+conPointDN;
                            return false;
                        }
                        
                    }
                }
                
                if(numberOfProcessorsCreated == 0)
                {
                    //no coboc processor with rule engine configuration exists, so the new SOAP node is not needed
                    logMessage(Severity.INFO,"removing the soap node : "+newRuleEngineSOAPNodeDN +" as there are no rule processors created");
                    LDAPUtilities._deleteLDAPEntry(newRuleEngineSOAPNodeDN, 0);
                }
            
                // The node DN is recorded as a soapnode child; rollback later passes it to
                // _deleteRecursive, which removes it together with anything beneath it.
                if(rollbackNode > 0)
                {
                    //after every RuleAdmin SOAP node created store the entry in rollback node for reverting back if required
                    Node.createTextElement("soapnode", newRuleEngineSOAPNodeDN, rollbackNode);
                }
            }
          
        }
        catch(DirectoryException e)
        {
          errorMsg = e.getMessage();
          return false;
        }
        return true;
    }
    
    /**
     * Converts the old COBOC configuration to new rule engine configuration.
     * @param iconfig
     */
    private String getRuleEngineConfig(int iconfig)
    {
        Properties cobocProperties = COBOCDBproperties.getCobocProperties(iconfig);
        
        // Rules are skipped only when coboc.rules.enable is explicitly "false" in any letter case;
        // a missing property leaves them enabled.
        String isRuleEnabled = cobocProperties.getProperty("coboc.rules.enable");
        if("false".equalsIgnoreCase(isRuleEnabled))
        {
            //rules are disabled for this coboc processor, so dont create a rule processor.
            return null;
        }
        
        // The configurations tree is built only to be serialized. It is deleted from doc once the
        // string exists, so repeated calls don't leave orphan nodes behind.
        int iconfigurations = doc.createElement("configurations");
        
        Node.createTextElement("cancelReplyInterval", "30000", iconfigurations);
        
        Node.createTextElement("spyPublish", "false", iconfigurations);
        
        // Existing jreconfig and routing settings are copied into the new configuration; the COBOC
        // configuration, written back later, keeps them.
        int jreConfig = Find.firstMatch(iconfig, "?<jreconfig>");
        // firstMatch gives 0 when there is no match, so the copy happens only when the element
        // exists. Duplicating leaves the original in iconfig, which is later written back to the
        // COBOC processor.
        if(jreConfig > 0)
            Node.duplicateAndAppendToChildren(jreConfig, jreConfig, iconfigurations);
        
        int routing = Find.firstMatch(iconfig, "?<routing>");
        if(routing > 0)
            Node.duplicateAndAppendToChildren(routing, routing, iconfigurations);
        
        
        int iconfiguration = Node.createElement("configuration", iconfigurations);
        Node.setAttribute(iconfiguration,CLASSPATH, CLASSPATH_VALUE);
        Node.setAttribute(iconfiguration,HTMLFILE, HTMLFILE_VALUE);
        Node.setAttribute(iconfiguration,IMPLEMENTATION, IMPLEMENTATION_CLASS);
        
        // - Get & append the classpath to configuration
        int iclasspath = getNewRuleEngineClassPathNode();
        // The parsed classpath node is moved under the configuration element; if parsing failed
        // the handle is 0.
        Node.appendToChildren(iclasspath, iclasspath, iconfiguration);
        
        // - Get & append the JMX connection pool to configuration
        int icomponent = COBOCDBproperties.getJMXComponentForConnectionPool(doc,cobocProperties);
        Node.setAttribute(icomponent, "name", RULE_CONNECTION_POOL_JMX_COMPONENT);
        Node.appendToChildren(icomponent, icomponent, iconfiguration);    
        
        String ruleengineConfig = Node.writeToString(iconfigurations, false);
        Node.delete(iconfigurations);
        return ruleengineConfig;
    }
    
    /**
     * Creates a rule repository SOAP node corresponding to each COBOC SOAP Node 
     * @param cobocSoapNodeEntry
     */
    private String createRuleengineSOAPNode(LDAPEntry cobocSoapNodeEntry) throws Exception
    {
        String cobocSOAPNodeDN = cobocSoapNodeEntry.getDN();
        
        logMessage(Severity.INFO,"Creating RuleEngine SOAPNode corresponding to : "+cobocSOAPNodeDN);
        
        String cobocSOAPNodeConfig = null; 
        
        LDAPAttribute soapNodeConfiguration = cobocSoapNodeEntry.getAttribute("bussoapnodeconfiguration");
        if(soapNodeConfiguration != null)
            cobocSOAPNodeConfig = soapNodeConfiguration.getStringValue();
        else
        {
            logMessage(Severity.ERROR,"The bussoapnodeconfiguration entry for "+cobocSOAPNodeDN +" is missing in the LDAP");
            cobocSOAPNodeConfig = prepareDefaultConfig();
        }
        // Drops the first RDN to get the container DN: "cn=COBOC,cn=soap nodes,o=system" gives
        // "cn=soap nodes,o=system", so the new node becomes a sibling of the COBOC node.
        String parentDN = cobocSOAPNodeDN.substring(cobocSOAPNodeDN.indexOf(",")+1);
        String soapNodeName = getSOAPNodeName(parentDN);
        String description = "SOAP Node created during upgrade";
        LDAPAttribute ldapAttr = cobocSoapNodeEntry.getAttribute("description");
        if(ldapAttr !=null)
            description = cobocSoapNodeEntry.getAttribute("description").getStringValue();
        
        
        String newSOAPNodeDN = "cn="+soapNodeName+","+parentDN;
        // The DN and description are escaped. The configuration XML is concatenated unescaped and
        // therefore parses as child elements of string until it is reset below.
        String updateReq = "<Update><tuple><new><entry dn=\"" +Configuration.escapeAttribute(newSOAPNodeDN) + "\">"+
        "<objectclass>"+"<string>top</string>" + "<string>bussoapnode</string>"+"</objectclass>"+
        "<cn><string>" + soapNodeName + "</string></cn>"+
        "<description><string>" + Configuration.escapeAttribute(description) + "</string></description>" +
        "<busmethodsets>"+"<string>" + "cn=Method Set RuleAdmin 4.2,cn=Melvirel Rule Engine,"+ ldapRoot + "</string>"+
        "<string>" + "cn=Method Set RuleEngine 4.2,cn=Melvirel Rule Engine,"+ ldapRoot + "</string>"+
        "</busmethodsets>"+
        "<labeleduri>"+"<string>http://schemas.melvirel.com/ruleadmin/4.2</string>"+ "<string>http://schemas.melvirel.com/ruleengine/4.2</string>"+"</labeleduri>"+
        "<bussoapnodeconfiguration>" + "<string>"+cobocSOAPNodeConfig+"</string>" + "</bussoapnodeconfiguration>"+        
        "</entry>"+
        "</new>"+
        "</tuple>"+
        "</Update>";
        
        int iUpdate = 0;
        try
        {
            // A parse failure is only logged and leaves iUpdate at 0, which the following find and
            // update calls then receive.
            iUpdate = doc.parseString(updateReq);
        }
        catch(Exception e)
        {
            logMessage(Severity.ERROR,e.getMessage());
        }
        
        //assuming in both COBOC and RuleAdmin soap nodes configuration is same 
        int bussoapnodeconfig = Find.firstMatch(iUpdate, "?<bussoapnodeconfiguration>");
        // Setting the string element's data puts the configuration back in as a single text value,
        // replacing the child elements it was parsed into.
        Node.setDataElement(bussoapnodeconfig, "string", cobocSOAPNodeConfig);
        
        if(!LDAPUtilities._sendLDAPUpdateRequest(iUpdate,0))
        {
            // Null tells migrate to stop and report failure; no rollback entry is written for this
            // node.
            return null;
        }
        return newSOAPNodeDN;
        
    }
    
    /**
     * Creates the rule repository SOAP processor.
     * @param parentDN parent node DN .
     * @param soapPrcoessorEntry coboc soap processor entry.
     * @param noOfCobocProcessor number of coboc processors in the SOAP node.
     * @return SOAP processor DN.
     */
    private String createRuleEngineSOAPProcessor(String parentDN, LDAPEntry soapPrcoessorEntry , int noOfCobocProcessor) throws Exception
    {
        String cobocConfig = soapPrcoessorEntry.getAttribute("bussoapprocessorconfiguration").getStringValue();
        int iconfig = 0;
        try
        {
            iconfig = doc.parseString(cobocConfig);
        }
        catch(Exception e)
        {
            logMessage(Severity.ERROR,e.getMessage());
        }
        
        //assuming directly to paste same classpath which is used for all rule engine soap processor.
        String ruleEngineConfig = getRuleEngineConfig(iconfig);
        
        if(ruleEngineConfig == null)
        {
            //rule engine configuration was not found in corresponding coboc processor .
            return "";
        }
        
        logMessage(Severity.INFO,"creating SOAP Processor entry corresponding to :"+soapPrcoessorEntry.getDN());

        // The index passed in gives the suffix, so index 0 yields the unsuffixed name.
        String processorName = getSOAPProcesorName(noOfCobocProcessor);
        
        String processorDN = "cn="+processorName+","+parentDN;
        String computer = soapPrcoessorEntry.getAttribute("computer").getStringValue();
        
        String osProcessDN = null;
        
        // An OS process is looked up or created only when the computer has a monitor SOAP
        // processor; otherwise the processor entry gets no busosprocesshost attribute.
        String monitorProcessorDN = LDAPUtilities._getMonitorSOAPProcessorDN(directory, computer);
        
        if(monitorProcessorDN != null)
        {
            String organizationName = getOrganizationName(processorDN);
            // For organization "system", index 0 and computer "host1", the name is
            // "systemOSProcess0_host1", created under the monitor processor's DN.
            String osProcessName = organizationName + "OSProcess"+noOfCobocProcessor+"_"+computer;
            osProcessDN = "cn="+osProcessName+","+monitorProcessorDN;
            // An OS process that already exists is reused and not recorded for rollback, so
            // rollback never deletes it.
            if(!LDAPUtilities._isDnExist(osProcessDN))
            {
                
                osProcessDN = LDAPUtilities._createOSProcess(doc, monitorProcessorDN, osProcessName, rollbackNode);
                
                if(rollbackNode > 0)
                {
                    // Only OS processes created here are recorded, under osprocess, for rollback.
                    Node.createTextElement("osprocess", osProcessDN, rollbackNode);
                    
                }
            }
        }
        
        String automaticstart = "true";
        automaticstart = soapPrcoessorEntry.getAttribute("automaticstart").getStringValue();
        String updateReq = "<Update><tuple><new><entry dn=\"" +Configuration.escapeAttribute(processorDN) + "\">";
        if(osProcessDN != null)
        {
            updateReq += "<busosprocesshost>"+"<string>"+Configuration.escapeAttribute(osProcessDN)+"</string>"+"</busosprocesshost>";
        }
        updateReq +=
        "<objectclass>"+"<string>top</string>" + "<string>bussoapprocessor</string>"+"</objectclass>"+
        "<cn><string>" + processorName + "</string></cn>"+
        "<computer>"+"<string>"+computer+"</string>"+"</computer>"+
        "<bussoapprocessorconfiguration>"+ "<string>"+ruleEngineConfig+"</string>" +"</bussoapprocessorconfiguration>"+
        "<automaticstart>"+"<string>"+automaticstart+"</string>"+"</automaticstart>"+
        "</entry>"+"</new>"+"</tuple>"+"</Update>";
        
        int iUpdate = 0;
        try
        {
            iUpdate = doc.parseString(updateReq);
        }
        catch(Exception e)
        {
            logMessage(Severity.ERROR,e.getMessage());
        }
        
        // The escaped-free configuration parsed into child elements is replaced with its text form
        // here, as for the SOAP node configuration.
        int bussoapprocconfig = Find.firstMatch(iUpdate, "?<bussoapprocessorconfiguration>");
        Node.setDataElement(bussoapprocconfig, "string", ruleEngineConfig);
        
        if(!LDAPUtilities._sendLDAPUpdateRequest(iUpdate,0))
        {
            // On failure the COBOC processor configuration is left unchanged and iconfig is not
            // deleted.
            return null;
        }
        
        // The COBOC configuration is updated only after the rule processor entry exists, so it
        // never refers to a DN that wasn't created. After that, the parsed configuration is freed.
        updateCobocProcessorWithRuleProcessorDN(soapPrcoessorEntry.getDN(),processorDN, iconfig);
        Node.delete(iconfig);
        return processorDN;
        
    }
    
    /**
     * Update the COBOC configuration with rule engine processor DN, so that the COBOC processor knows the corresponding rule engine SOAP processor
     * @param cobocPrcessorDN
     * @param ruleProcessorDN
     * @param cobocConfig
     */
    private void updateCobocProcessorWithRuleProcessorDN(String cobocPrcessorDN, String ruleProcessorDN, int cobocConfig) throws Exception
    {
        // When no coboc element is found, no property is added but the configuration is still
        // written back unchanged.
        int icoboc = Find.firstMatch(cobocConfig,"?<configuration><coboc>");
        if(icoboc>0)
        {
            int iProperty = Node.createElement("property",icoboc);
            Node.createTextElement("key", "coboc.ruleengineservice", iProperty);
            Node.createTextElement("value", ruleProcessorDN, iProperty);
        }
        
        String newConfiguration = Node.writeToString(cobocConfig, false);
        
        // A failed update is only logged; the rule processor stays and migrate continues.
        boolean isSuccess = LDAPUtilities._updateProcessorConfiguration(cobocPrcessorDN, newConfiguration, rollbackNode);
        if(!isSuccess)
        {
            logMessage(Severity.ERROR,"Failed to update the coboc processor :"+cobocPrcessorDN + " with rule repository dn");
        }
    }
    
    /**
     *  creates connection point corresponding to each rule processor entry.
     * @param parentDN
     * @param machineName
     */
    private String createConnectionPoint(String parentDN, String machineName) throws Exception
    {
      logMessage(Severity.INFO,"creating connection point for processor :"+ parentDN);
      
      // The connection point always has the same cn, so it stays unique only because each one sits
      // directly under its own processor DN.
      int portNum = PortGenerator.getPortNumber();
      String connectionPointName = "connectionPoint";
      
      String connectionPointDN = "cn="+connectionPointName+","+parentDN;
      
      String updateReq = "<Update><tuple><new><entry dn=\"" +Configuration.escapeAttribute(connectionPointDN) + "\">"+
      "<objectclass>"+"<string>top</string>" + "<string>busconnectionpoint</string>"+"</objectclass>"+
      "<cn><string>" + connectionPointName + "</string></cn>"+
      "<busprivatepoint>"+ "<string>false</string>"+"</busprivatepoint>"+      
      "<description>"+ "<string></string>"+"</description>"+      
      "<labeleduri>"+"<string>socket://"+machineName+":"+portNum+"</string>"+"</labeleduri>"+    
    "</entry>"+"</new>"+"</tuple>"+"</Update>";
      int iUpdate = 0;
      try
      {
          iUpdate = doc.parseString(updateReq);
      }
      catch(Exception e)
      {
        logMessage(Severity.ERROR,e.getMessage());
      }
      if(!LDAPUtilities._sendLDAPUpdateRequest(iUpdate,0))
      {
          return null;
      }
      
      
      return connectionPointDN;
    }
    
    private String getSOAPNodeName(String parentDn)
    {
        // Two COBOC nodes in turn under the same container give "Rule Repository Service" and then
        // "Rule Repository Service_1"; a different container resets the suffix.
        String name = "Rule Repository Service";
        
        if(lastParentDn.equals(parentDn))
        {
            numSOAPNode++;
        }
        else
        {
            numSOAPNode = 0;
        }
        
        if(numSOAPNode >0)
            name+= "_"+numSOAPNode ; 
        
        lastParentDn = parentDn;
        
        return name;
    }
    
    /**
     * get new unique rule soap processor name per ogranization
     * @param numOfCobocProcessor  number of coboc processors exists in organization
     */
    private String getSOAPProcesorName(int numOfCobocProcessor)
    {
        // Index 0 gives "Rule Repository Processor" and index 2 gives "Rule Repository
        // Processor_2"; names only need to be unique under one SOAP node.
        String name = "Rule Repository Processor";
        if(numOfCobocProcessor >0)
            name+= "_"+numOfCobocProcessor ; 
         
         return name;
    }
    
    /**
     * static classpath of rule engine SOAP processor
     */
    public int getNewRuleEngineClassPathNode()
    {
        // Every rule engine processor gets the same four jar locations, whatever the COBOC
        // processor used. A parse failure is logged and the method returns 0.
        String strClasspath = "<classpath>" + 
        "<location>components/ruleengine/ruleengine.jar</location>" +
        "<location>components/dbconnection/dbconnection.jar</location>" +
        "<location>components/audit/auditartifactapi.jar</location>" +
        "<location>components/audit/auditartifact.jar</location>" +
    "</classpath>";
        
        int classpathNode = 0;
        try
        {
            classpathNode = doc.parseString(strClasspath);
        }
        catch(Exception e)
        {
            logMessage(Severity.ERROR,e.getMessage());
        }
        
        return classpathNode;
    }
    
    /**
     * Rollback all created RuleAdmin nodes when  migration failed
     */
    public boolean rollback()
    {
        // Rollback walks the recorded DNs from the last child back to the first, so entries are
        // removed in the reverse of their creation order. Both soapnode and osprocess entries are
        // passed to _deleteRecursive.
        int lastNode = Node.getLastChildElement(rollbackNode);
        
        while(lastNode > 0)
        {
            try
            {
                String soapNodeDN = Node.getDataWithDefault(lastNode, null);
                if(soapNodeDN==null)
                    continue;
                
                boolean isSuccess = LDAPUtilities._deleteRecursive(soapNodeDN);
                
                // On the first failed deletion, the record is discarded and false is returned; any
                // earlier entries stay in LDAP.
                if(!isSuccess)
                {   
                    errorMsg = "Failed to Delete SOAPNode : "+soapNodeDN;
                    logMessage(Severity.ERROR,errorMsg);
                    if(rollbackNode >0)
                    {
                        Node.delete(rollbackNode);
                        rollbackNode = 0;
                    }
                    return false;
                }
            }
            catch(Exception e)
            {
                errorMsg = e.getMessage();
                logMessage(Severity.ERROR,errorMsg);
                if(rollbackNode >0)
                {
                    Node.delete(rollbackNode);
                    rollbackNode = 0;
                }
                return false;
            }
            finally
            {
                // Placing the step in finally makes it run after the continue for an empty element
                // too, so the loop always moves to the previous element.
                lastNode = Node.getPreviousElement(lastNode);  
            }
        }
        
        if(rollbackNode >0)
        {
            // On success the whole record is removed from doc, so a second rollback call finds no
            // entries.
            Node.delete(rollbackNode);
        }
        return true;
    }
    
    /**
     * returns the organization name given any entry dn in corresponding organization.
     * @param dn
     */
    private String getOrganizationName(String dn)
    {
        // Takes the value from the first "o=" up to the next comma, so
        // "cn=P,cn=S,o=system,cn=melvirel" gives "system".
        String orgDN = dn.substring(dn.indexOf("o="));
        if (orgDN == null) {
            return null;
        }
        return orgDN.substring(2, orgDN.indexOf(","));
    } 
    
    /**
     * Discards the rollback record without touching LDAP, for use once the migrated entries are to
     * be kept.
     */
    public void deleteRollbackNode()
    {
        if(rollbackNode >0)
        {
            Node.delete(rollbackNode);
            rollbackNode = 0;
        }
    }

    /**
     * Generates the default configuration which will be used when there is error while retrieving processor configuration for soap node, 
     */
    private static String prepareDefaultConfig()
    {
        // Used as the new node configuration when the COBOC node has no bussoapnodeconfiguration:
        // failover routing with a dynamic routing algorithm and a numprocessors value of 100000.
        StringBuilder stBuilder = new StringBuilder();
        
        stBuilder.append("<configuration>");
        stBuilder.append("<routing ui_algorithm=\"failover\" ui_type=\"loadbalancing\">");
        stBuilder.append("<numprocessors>100000</numprocessors>");
        stBuilder.append(" <algorithm>com.valmeren.transport.routing.DynamicRouting</algorithm>");
        stBuilder.append("</routing>");
        stBuilder.append("</configuration>");
        
        return stBuilder.toString();
    }
    
    
    public void logMessage(Severity severity, String msg)
    {
        // Messages go to the logger only when its severity is enabled. Without a logger every
        // message is printed to standard output whatever its severity.
        if(isvpLogger != null)
        {
            if(isvpLogger.isEnabled(severity))
            {
              isvpLogger.log(severity, msg);
            }
        }
        else
        {
            System.out.println(msg);
        }
    }
    
    public static void main(String args[]) throws Exception
    {
        
        Connector con = Connector.getInstance("create ruleengine processor");
        Document document = new Document();
        if(!con.isOpen())
            con.open();
        
        CreateRuleEngineProcessor ruleProcessor = new CreateRuleEngineProcessor();
        
        // Migration runs with a fresh document; on failure the error is printed and the created
        // entries are rolled back. The process exits with status 0 in both cases.
        boolean bSuccess = ruleProcessor.migrate(con, document);
                
        if(!bSuccess)
        {  
            System.out.println("Migration failed :"+ruleProcessor.getErrorMessage());
            ruleProcessor.rollback();
        }
        else
        {
            System.out.println("Created Successfully.");
        }
        
        System.exit(0);
    }
}
