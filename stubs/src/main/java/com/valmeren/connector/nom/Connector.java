// Replaces the platform's com.valmeren.connector.nom.Connector (the SOAP bus client). Working
// replacement: builds SOAP 1.1 envelopes as NOM nodes and sends them by the namespace of the
// method in the body: the rule service's methods over HTTP to the SOAP processor stand-in
// (setting bre.soap.url), the XML store's methods to the file-backed XmlStore, and the methods of
// services that are not here (notification inbox, BPM engine, ...) to the outbox folder
// (setting bre.outbox.dir), answered with an empty <MethodResponse/>.
package com.valmeren.connector.nom;

import com.valmeren.directory.soap.DirectoryException;
import com.valmeren.exception.ExceptionGroup;
import com.valmeren.exception.TimeoutException;
import com.valmeren.soap.Processor;
import com.valmeren.transport.MessageOptions;
import com.valmeren.util.system.EIBProperties;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class Connector
{
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XMLSTORE_NS = "http://schemas.melvirel.com/1.0/xmlstore";
    /** The namespaces of the rule service, the one service the SOAP processor stand-in runs. */
    private static final Set<String> PROCESSOR_NS = Set.of(
        "http://schemas.melvirel.com/ruleengine/4.2", "http://schemas.melvirel.com/ruleadmin/4.2");
    private static final Map<String, Connector> instances = new HashMap<>();
    private static final AtomicLong outboxCount = new AtomicLong();

    private final Document document = new Document();
    private final Middleware middleware;
    private boolean open;
    private long timeout = 30000;

    private Connector(String name)
    {
        middleware = new Middleware(name);
    }

    /** The connector of a client name; one per name and JVM. */
    public static synchronized Connector getInstance(String name)
    {
        return instances.computeIfAbsent(name, Connector::new);
    }

    public Document getDocument()
    {
        return document;
    }

    public Middleware getMiddleware()
    {
        return middleware;
    }

    public void open()
    {
        open = true;
    }

    public boolean isOpen()
    {
        return open;
    }

    public boolean isClosed()
    {
        return !open;
    }

    /** The time a request may take, in milliseconds. */
    public void setTimeout(long milliseconds)
    {
        timeout = milliseconds;
    }

    /** One NOM document serves every thread here, so there is nothing to configure. */
    public void setDocPerThreadConfig(int documentPerThread)
    {
    }

    /**
     * A new envelope whose header names the sender (setting bre.user) and, when given, the
     * receiver; answers its (empty) Body.
     */
    public int createSOAPMessage(String receiver, String messageId)
    {
        int envelope = parse("<SOAP:Envelope xmlns:SOAP=\"" + SOAP_NS + "\"><SOAP:Header><header><sender/></header>"
            + "</SOAP:Header><SOAP:Body/></SOAP:Envelope>");
        int header = Node.getFirstChildElement(Node.getFirstChildElement(envelope));
        Node.setDataElement(Node.getFirstChildElement(header), "user",
            EIBProperties.getProperty("bre.user", Processor.DEFAULT_USER));
        if (receiver != null)
        {
            Node.setDataElement(header, "receiver", receiver);
        }
        return Node.getNextElement(Node.getFirstChildElement(envelope));
    }

    /** A new envelope holding an empty method element; answers the method element. */
    public int createSOAPMethod(String namespace, String method) throws DirectoryException
    {
        return Node.appendToChildren(parse("<" + method + " xmlns=\"" + namespace + "\"/>"), createSOAPMessage(null, null));
    }

    /** Sends the envelope the node belongs to; answers the response envelope. */
    public int sendAndWait(int node) throws TimeoutException, ExceptionGroup
    {
        String answer = exchange(Node.writeToString(Node.getRoot(node), false));
        try
        {
            return document.parseString(answer);
        }
        catch (Exception e)
        {
            throw new ExceptionGroup("Unreadable response: " + e.getMessage(), e);
        }
    }

    /** Sends the envelope the node belongs to without waiting for its answer. */
    public void send(int node, MessageOptions options) throws TimeoutException, ExceptionGroup
    {
        exchange(Node.writeToString(Node.getRoot(node), false));
    }

    private int parse(String xml)
    {
        try
        {
            return document.parseString(xml);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Delivers a request envelope by the namespace of its method; answers the response envelope. */
    private String exchange(String request) throws TimeoutException, ExceptionGroup
    {
        Element method = null;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(new InputSource(new StringReader(request))).getDocumentElement();
            for (org.w3c.dom.Node n = envelope.getFirstChild(); n != null && method == null; n = n.getNextSibling())
            {
                if ("Body".equals(n.getLocalName()))
                {
                    method = XmlStore.firstElement((Element) n);
                }
            }
        }
        catch (Exception e)
        {
            throw new ExceptionGroup("The request is not an XML envelope: " + e.getMessage(), e);
        }
        if (method == null)
        {
            throw new ExceptionGroup("The request envelope has no method in its body");
        }
        String namespace = method.getNamespaceURI() == null ? "" : method.getNamespaceURI();
        if (XMLSTORE_NS.equals(namespace))
        {
            return envelope(XmlStore.answer(method));
        }
        if (PROCESSOR_NS.contains(namespace))
        {
            return post(request);
        }
        Path outbox = Paths.get(EIBProperties.getProperty("bre.outbox.dir", "target/outbox"));
        try
        {
            Files.createDirectories(outbox);
            Files.writeString(outbox.resolve(System.currentTimeMillis() + "-" + outboxCount.incrementAndGet() + "-"
                + method.getLocalName() + ".xml"), request, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new ExceptionGroup("Cannot write to the outbox " + outbox + ": " + e.getMessage(), e);
        }
        return envelope("<" + method.getLocalName() + "Response xmlns=\"" + XmlStore.escape(namespace) + "\"/>");
    }

    private static String envelope(String bodyContent)
    {
        return "<SOAP:Envelope xmlns:SOAP=\"" + SOAP_NS + "\"><SOAP:Body>" + bodyContent + "</SOAP:Body></SOAP:Envelope>";
    }

    private String post(String request) throws TimeoutException, ExceptionGroup
    {
        String url = EIBProperties.getProperty("bre.soap.url",
            "http://127.0.0.1:" + EIBProperties.getProperty("bre.soap.port", "8085") + "/");
        try
        {
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(timeout)).build();
            HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMillis(timeout))
                .header("Content-Type", "text/xml; charset=utf-8").header("SOAPAction", "\"\"")
                .POST(HttpRequest.BodyPublishers.ofString(request, StandardCharsets.UTF_8)).build();
            return client.send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        }
        catch (HttpTimeoutException e)
        {
            throw new TimeoutException("No answer from " + url + " within " + timeout + " ms");
        }
        catch (IOException e)
        {
            throw new ExceptionGroup("Cannot reach the SOAP processor at " + url + ": " + e, e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new ExceptionGroup("Interrupted while waiting for " + url, e);
        }
    }
}
