package com.melvirel.bre.audit;

import com.valmeren.xml.nom.Document;

/**
 * A row that can write itself as a tuple/new element into the given document.
 */
public interface TraceData {
    
    /**
     * Gives persistance structure
     * @param document the document in which the nodes are created
     * @return the tuple node
     */
    public int toPersistantFormat(Document document);
}
