package com.melvirel.bre.core;

import com.melvirel.bre.engine.XObject;
import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * ObjContext is container class for XML objects on which rule is executed.
 * This object is used by RuleSession.
 * 
 */

public class ObjContext
{
	/**
	 * Keyed by XObject identifier. Each entry keeps the cloned object node and its metadata node,
	 * so removeObject can delete both.
	 */
	Hashtable<String,XObjectHashData> xObjRef;
	int	_objectsNode;
	XObject triggerObject;

	/**
	 * Constructor that creates an empty objects element in the given document.
	 * 
	 * @param oDocument
	 */
	ObjContext(Document oDocument)
	{
		_objectsNode = oDocument.createElement("objects");
		xObjRef = new Hashtable<String,XObjectHashData>();
	}

	/**
	 * @param objectsNode
	 */
	public ObjContext(int objectsNode)
	{
		_objectsNode = objectsNode;
		xObjRef = new Hashtable<String, XObjectHashData>();
	}
	
	/**
	 * Constructor is used to create object from trigger event data.
	 *  
	 * @param object  XObject representing trigger object.
	 */
	ObjContext(XObject object)
	{
		// A trigger without XML is rejected first, because the objects element is created in the
		// trigger's own document.
		if(object.toXml() <= 0)
		    throw new RuntimeException("Invalid trigger Object");
		
		try
		{
            // Creating the objects element in the trigger's document lets addObject append clones
            // to it directly.
            _objectsNode = Node.getDocument(object.toXml()).createElement("objects");
            
            xObjRef = new Hashtable<String,XObjectHashData>();
            addObject(object);
            triggerObject = object;
		}
		catch(Exception e)
		{
		    throw new RuntimeException("Invalid trigger Object " 
					    		+ Node.getDocument(object.toXml())
					    		+ " " 
					    		+ object.toXml() 
					    		+ Node.writeToString(object.toXml(), true));
        }
	}

	/**
	 * This method returns JML representation of objects.
	 * 
	 * @return objects xml
	 */
	public int getObjects()
	{
		return _objectsNode;
	}

	/**
	 * This method add XOBject to the context and returns xml representation of
	 * added XObject.
	 * 
	 * @param object object to be added
	 * @return XML representation of object in context
	 */
	public int addObject(XObject object)
	{
		
		// A deep clone is stored, so rules work on the copy. The XObject keeps pointing to its own
		// XML until refreshXObects runs.
		int curObjNode = Node.appendToChildren(Node.clone(object.toXml(), true),_objectsNode);
		int metaObj = 0;
		if(object.getMetadata() > 0)
		{
			// Metadata goes on a shallow copy of the object element, added as a sibling under the
			// same parent. The object clone itself gets no extra children.
			metaObj = Node.clone(object.toXml(), false);
			Node.appendToChildren(Node.clone(object.getMetadata(), true), metaObj);
			Node.appendToChildren(metaObj,Node.getParent(curObjNode));
		}
		
		if(object.toOriginalXml() > 0)
		{	
		    // The copy of the original XML sits under an "old" element that is not tracked in the
		    // map. removeObject and updateObject leave it in place.
		    int oldNode = Node.createElement("old",_objectsNode);
		    Node.appendToChildren(Node.clone(object.toOriginalXml(), true), oldNode);
		}

		// An earlier entry with the same identifier is replaced in the map.
		xObjRef.put(object.getIdentifier(),new XObjectHashData(object,curObjNode,metaObj));
		return curObjNode;
	}

	/**
	 * This method updates existing object with new one
	 * 
	 * @param object object to be updated
	 * @return updated xml representation
	 */
	public int updateObject(XObject object)
	{
		// The previous nodes of the same identifier are deleted before the new clone is added.
		this.removeObject(object.getIdentifier());
		return addObject(object);
	}

	/**
	 * This method return object for identifier <b>name</b> else null.
	 * 
	 * @param name name of identifier
	 * @return XObject for identifier specified by name
	 */
	public XObject getObject(String name)
	{
	    XObjectHashData xObjectHashData = xObjRef.get(name);
	    if(xObjectHashData != null)
		return xObjectHashData.xObject;
	    else 
		return null;
	}

	/**
	 * This method returns JML of node representing identifier.
	 * 
	 * @param name name of identifier
	 * @return node representing XObject identified by name
	 */
	public int getObjectNode(String name)
	{
		XObjectHashData xObjectHashData = xObjRef.get(name);
		if(xObjectHashData != null)
			return xObjectHashData.xObject.toXml();
		else
			return 0;
	}
	
	/**
	 * Helper method return node which is referenced by tag name and namespace from the objects node.
	 * 
	 * @param tag node name
	 * @param namespace node namespace
	 * @return node in document
	 */
	public int getElementFromObjectNode(String tag, String namespace)
	{
		int node = 0;
		// A null or empty namespace falls back to a lookup by tag name alone.
		if((namespace != null) && (!namespace.equals("")))
			node = Node.getElementNS(_objectsNode, tag, namespace);
		else
			node = Node.getElement(_objectsNode, tag);
		
		return node;
	}

	/**
	 * This method returns JML of old object node representing identifier.
	 * 
	 * @param identifier name of identifier
	 * @return node representing XObject identified by name
	 */

	public int getOldObjectNode(String identifier)
	{
		XObjectHashData xObjectHashData = xObjRef.get(identifier);
		if(xObjectHashData != null)
			return xObjectHashData.xObject.toOriginalXml();
		else
			return 0;
	}

	/**
	 * This method remove the object for identifier <b>name</b>
	 * 
	 * @param name name of identifier node
	 */
	public void removeObject(String name)
	{
		XObjectHashData xObjectHashData = xObjRef.get(name);
		if(xObjectHashData != null)
		{
		    xObjRef.remove(name);
		    
		    int objectNode = xObjectHashData.nodeXml;
		    if(objectNode != 0)
		    {
			Node.delete(objectNode);
			objectNode = 0;
		    }
		    
		    objectNode = xObjectHashData.metadata;
		    if(objectNode != 0)
		    {
			Node.delete(objectNode);
			objectNode = 0;
		    }
		}
	}

	/**
	 * This method remove the object from context
	 * 
	 * @param object XObject to be deleted
	 */
	public void removeObject(XObject object)
	{
	    removeObject(object.getIdentifier());
	}

	/**
	 * Returns trigger object
	 * 
	 * @return XObject trigger object
	 */
	public XObject getTriggerObject()
	{
		return triggerObject;
	}

	/**
	 * This method is used to check whether passed identifier is trigger object or not.
	 * 
	 * @param name identifier name
	 * @return true if identifier is trigger object otherwise false
	 */
	public boolean isTriggerObject(String name)
	{
		// This is an identity comparison: it is true only for the same XObject instance that was
		// set as trigger.
		if(triggerObject == null)
			return false;
		XObjectHashData xObjectHashData = xObjRef.get(name);
		if((xObjectHashData != null) && (triggerObject == xObjectHashData.xObject))
			return true;
		else
			return false;
	}

	/**
	 * Returns document of objects.
	 * 
	 * @return document
	 */
	public Document getDocument()
	{
	    return Node.getDocument(_objectsNode);
	}

	/**
	 * This method is used to release all the resources associated by this object. All xobjects added
	 * in context will also be released.
	 *
	 */
	public void cleanup()
	{
	    Enumeration<XObjectHashData> xObjectHashData = xObjRef.elements();
	    while(xObjectHashData.hasMoreElements())
	    {
		xObjectHashData.nextElement().xObject.cleanUp();
	    }
	    
	    xObjRef.clear();
		// Zeroing the handle makes a second cleanup, such as the one from finalize, skip the
		// delete.
		if(_objectsNode != 0)
		{
			Node.delete(_objectsNode);
			_objectsNode= 0;
		}
	}

	
	/**
	 * refresh all the XObjects in context. This is needed in case node has been destroyed.
	 *  
	 */
	public void refreshXObects()
	{
	    Enumeration<XObjectHashData> xObjectHashData = xObjRef.elements();
	    while(xObjectHashData.hasMoreElements())
	    {
		XObjectHashData hashData = xObjectHashData.nextElement();
		// Each XObject gets a fresh copy of the context's node, so it reflects changes made during
		// evaluation. The context keeps its own node.
		hashData.xObject.setXml(Node.clone(hashData.nodeXml, true));
	    }
	}

	/**
	 * finalize method is called before the object is garbage collected.
	 */
	@Override
	protected void finalize()
	{
		cleanup();
	}

	/**
	 * XObjectHashData internal class. Instance of this class is used to save the entry in HashTable.
	 */
	private class XObjectHashData
	{
	    int nodeXml;
	    int metadata;
	    XObject xObject;
	    XObjectHashData(XObject xObject, int nodeXml,int metadata)
	    {
		this.xObject = xObject;
		this.nodeXml = nodeXml;
		this.metadata = metadata;
	    }
	}
}
