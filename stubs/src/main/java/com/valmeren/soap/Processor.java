// Replaces the vendor platform's SOAP processor, com.valmeren.soap.Processor (plain stand-in).
// start(configFile) reads a processor configuration (<configuration implementation="..."> with
// its <component>s), creates the ApplicationConnector named there and opens it; handle(envelope)
// runs one SOAP 1.1 transaction; main(args) serves envelopes over HTTP on 127.0.0.1.
package com.valmeren.soap;

import com.sun.net.httpserver.HttpServer;
import com.valmeren.management.ManagedComponent;
import com.valmeren.soap.fault.Fault;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class Processor
{
    public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String FAULT_START = "<SOAP:Envelope xmlns:SOAP=\"" + SOAP_NS + "\"><SOAP:Body><SOAP:Fault>";
    /** Organizational user of an envelope that names none (setting `bre.user`). */
    public static final String DEFAULT_USER = "cn=admin,cn=organizational users,o=system,dc=melvirel,dc=local";

    /** The SOAP middleware this processor runs in; only its name is asked for. */
    public static class Middleware
    {
        private final String name;

        Middleware(String name) { this.name = name; }

        public String getName() { return name; }
    }

    /** The processor's connection to the middleware. */
    public static class Connector
    {
        private final Middleware middleware;

        Connector(Middleware middleware) { this.middleware = middleware; }

        public Middleware getMiddleware() { return middleware; }
    }

    private final Document document = new Document();
    private final Connector connector;
    private final ManagedComponent managedComponent;
    private ApplicationConnector applicationConnector;
    private HttpServer server;

    private Processor(String configFile) throws Exception
    {
        int configuration = document.load(configFile);
        if (configuration == 0)
        {
            throw new IllegalArgumentException("Cannot read the processor configuration " + configFile);
        }
        String name = Node.getAttribute(configuration, "name", new File(configFile).getName().replaceFirst("\\.xml$", ""));
        connector = new Connector(new Middleware(name));
        managedComponent = new ManagedComponent(name, configuration, configFile);
        String implementation = Node.getAttribute(configuration, "implementation", "");
        applicationConnector = (ApplicationConnector) Class.forName(implementation).getDeclaredConstructor().newInstance();
        applicationConnector.init(configuration, managedComponent);
    }

    /** Reads the configuration file, creates the connector it names and opens it. */
    public static Processor start(String configFile) throws Exception
    {
        Processor processor = new Processor(configFile);
        processor.applicationConnector.open(processor);
        return processor;
    }

    public Connector getConnector()
    {
        return connector;
    }

    /** The document that holds the processor configuration. */
    public Document getDocument()
    {
        return document;
    }

    /** The implementation type of a method, as the product's method sets give it. */
    static String implementationType(String method)
    {
        switch (method)
        {
            case "ApplyRules":
            case "ParseExpression":
                return "BREENGINE";
            case "ImportRuleContent":
            case "UnloadRuleContent":
                return "BREDEPLOY";
            default:
                return "BRE2";
        }
    }

    /**
     * Runs one transaction: createTransaction, canProcess, process, then commit, or abort when the
     * response holds a fault or process answers false. Answers the response envelope.
     */
    public String handle(String envelope)
    {
        Element method;
        String user;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(envelope))).getDocumentElement();
            Element body = child(root, "Body");
            method = body == null ? null : firstElement(body);
            if (!"Envelope".equals(root.getLocalName()) || method == null)
            {
                return faultEnvelope(Fault.Codes.CLIENT.getName(), "The request is not a SOAP envelope with a body block", null);
            }
            Element userElement = child(child(child(child(root, "Header"), "header"), "sender"), "user");
            user = userElement == null || userElement.getTextContent().trim().isEmpty()
                ? EIBProperties.getProperty("bre.user", DEFAULT_USER) : userElement.getTextContent().trim();
        }
        catch (Exception e)
        {
            return faultEnvelope(Fault.Codes.CLIENT.getName(), "Invalid request: " + e.getMessage(), null);
        }

        String name = method.getLocalName();
        String namespace = method.getNamespaceURI() == null ? "" : method.getNamespaceURI();
        Document doc = new Document();
        int request = 0, response = 0;
        try
        {
            request = doc.parseString(toText(method));
            response = doc.parseString("<" + name + "Response xmlns=\"" + escape(namespace) + "\"/>");
        }
        catch (Exception e)
        {
            return faultEnvelope(Fault.Codes.CLIENT.getName(), "Invalid request: " + e.getMessage(), null);
        }
        BodyBlock requestBlock = new BodyBlock(request);
        BodyBlock responseBlock = new BodyBlock(response);
        ApplicationTransaction transaction = null;
        boolean processed = true;
        try
        {
            transaction = applicationConnector.createTransaction(new SOAPTransaction(user));
            String type = implementationType(name);
            if (transaction.canProcess(type))
            {
                processed = transaction.process(requestBlock, responseBlock);
            }
            else
            {
                responseBlock.setFault(new Fault(Fault.Codes.SERVER, "No application connector processes implementation type " + type));
            }
        }
        catch (Throwable t)
        {
            Fault fault = new Fault(Fault.Codes.SERVER, "Exception while processing " + name + ": " + t);
            fault.getDetail().addDetailEntry(t);
            responseBlock.setFault(fault);
        }
        try
        {
            if (transaction != null)
            {
                if (responseBlock.getFault() == null && processed) transaction.commit();
                else transaction.abort();
            }
        }
        catch (Throwable t)
        {
            Fault fault = new Fault(Fault.Codes.SERVER, "Exception while ending the transaction of " + name + ": " + t);
            fault.getDetail().addDetailEntry(t);
            responseBlock.setFault(fault);
        }
        Fault fault = responseBlock.getFault();
        String answer = fault == null
            ? "<SOAP:Envelope xmlns:SOAP=\"" + SOAP_NS + "\"><SOAP:Body>" + Node.writeToString(response, false) + "</SOAP:Body></SOAP:Envelope>"
            : faultEnvelope(fault.getCode(), fault.getFaultString(), fault.getDetail());
        Node.delete(request);
        Node.delete(response);
        return answer;
    }

    private static String faultEnvelope(String code, String text, Fault.Detail detail)
    {
        StringBuilder sb = new StringBuilder(FAULT_START);
        sb.append("<faultcode>SOAP:").append(escape(code)).append("</faultcode>");
        sb.append("<faultstring>").append(escape(text)).append("</faultstring>");
        if (detail != null && !detail.getEntries().isEmpty())
        {
            sb.append("<detail>");
            for (Throwable t : detail.getEntries())
            {
                sb.append("<entry class=\"").append(escape(t.getClass().getName())).append("\"");
                if (t instanceof SOAPFault && ((SOAPFault) t).getFaultCode() != null)
                {
                    sb.append(" faultcode=\"").append(escape(((SOAPFault) t).getFaultCode())).append("\"");
                }
                sb.append(">").append(escape(String.valueOf(t.getMessage())));
                if (t instanceof SOAPFault && ((SOAPFault) t).getDetailText() != null && !((SOAPFault) t).getDetailText().isEmpty())
                {
                    sb.append(": ").append(escape(((SOAPFault) t).getDetailText()));
                }
                for (Throwable cause = t.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause())
                {
                    sb.append("; caused by ").append(escape(cause.toString()));
                }
                sb.append("</entry>");
            }
            sb.append("</detail>");
        }
        return sb.append("</SOAP:Fault></SOAP:Body></SOAP:Envelope>").toString();
    }

    private static Element child(Element parent, String localName)
    {
        if (parent == null) return null;
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && localName.equals(n.getLocalName())) return (Element) n;
        }
        return null;
    }

    private static Element firstElement(Element parent)
    {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    private static String toText(Element element) throws Exception
    {
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(element), new StreamResult(out));
        return out.toString();
    }

    static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Closes the connector, the HTTP server when serving, and the managed component. */
    public synchronized void close()
    {
        if (server != null)
        {
            server.stop(0);
            server = null;
        }
        if (applicationConnector != null)
        {
            applicationConnector.close(this);
            applicationConnector = null;
            managedComponent.unregister();
        }
    }

    /** Serves SOAP envelopes (HTTP POST, any path) on 127.0.0.1:`bre.soap.port`. */
    public void serve(int port) throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String answer;
            try (InputStream in = exchange.getRequestBody())
            {
                answer = handle(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(answer.startsWith(FAULT_START) ? 500 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        // One thread a request, as a processor serves transactions side by side (a rule action
        // may call this processor while the request that runs it waits).
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "soap " + port);
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** args[0]: the processor configuration file. Serves until killed. */
    public static void main(String[] args) throws Exception
    {
        Processor processor = start(args[0]);
        Runtime.getRuntime().addShutdownHook(new Thread(processor::close));
        int port = Integer.parseInt(EIBProperties.getProperty("bre.soap.port", "8085"));
        processor.serve(port);
        System.out.println("SOAP processor " + processor.connector.getMiddleware().getName() + " serving on http://127.0.0.1:" + port + "/");
    }
}
