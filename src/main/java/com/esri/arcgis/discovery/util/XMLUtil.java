package com.esri.arcgis.discovery.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLUtil {

	
	/**
	 * Parses an XML string and returns a Document object.
	 * @param xmlData XML string to parse into a Document object
	 * @throws Exception 
	 */
	public static Document createXMLDocumentFromString(String xmlData) throws Exception {
		
		Args.checkForNull(xmlData);
		
		// The parser reads the characters themselves, so no charset comes between the string and it.
		StringReader reader = new StringReader(xmlData);
		
		try{
			//Create DocumentBuilder from DocumentBuilderFactory
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// This setting applies only in validating mode, which is not enabled here. Whitespace
			// text nodes between elements therefore stay in the tree.
			dbf.setIgnoringElementContentWhitespace(true);
			// Features must be set before newDocumentBuilder; a builder that already exists does
			// not pick up later changes.
			disableExternalEntities(dbf);
			
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			return db.parse(new InputSource(reader));
		}
		finally {
			
			reader.close();
		}
	}

	
	/**
	 * Creates a Document object from the specified file and returns a reference to the Document object.
	 * If the file does not exist, it returns null.
	 * @param filename XML file
	 * @throws Exception 
	 */
	public static Document openXMLDocument(String filename) throws Exception {
		
		FileInputStream xmlFile = null;
		
		try {
			xmlFile = new FileInputStream(filename);
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setIgnoringElementContentWhitespace(true);
			disableExternalEntities(dbf);
			
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			return db.parse(xmlFile);
		} catch (FileNotFoundException e) {
			// Only a file that cannot be opened gives null; parse errors still throw.
			return null;
		} 
		finally {
			if(xmlFile!=null)
			{
				xmlFile.close();
			}
		}
	}

	
	/**
	 * Creates a Document object from the specified stream and returns a reference to the Document object.
	 * @param inStream XML input stream
	 * @throws Exception 
	 */
	public static Document openXMLDocument(InputStream inStream) throws Exception {
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringElementContentWhitespace(true);
		disableExternalEntities(dbf);
		
		DocumentBuilder db = dbf.newDocumentBuilder();
		
		// The caller keeps ownership of inStream; it is not closed here.
		return db.parse(inStream);
	}
	
	
	/**
	 * Creates an empty Document object and returns a reference to the Document object.
	 * @param rootElemName name of the root element to add, or null for none
	 * @throws Exception 
	 */
	public static Document createNewXMLDocument(String rootElemName) throws Exception {
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringElementContentWhitespace(true);
		
		DocumentBuilder db = dbf.newDocumentBuilder();
		
		Document document = db.newDocument();
		
		if(rootElemName!=null)
		{
		  Element rootElem = document.createElement(rootElemName);
		
		  document.appendChild(rootElem);
		}
		
		return document;
	}
	
	
	/**
	 * Keeps the parser from loading external entities and DTDs; features the parser
	 * does not support are skipped.
	 */
	private static void disableExternalEntities(DocumentBuilderFactory dbf) {
		
		// The two SAX features turn off external general and parameter entities; the Apache
		// feature stops loading an external DTD when not validating.
		String[] features = {
			"http://xml.org/sax/features/external-general-entities",
			"http://xml.org/sax/features/external-parameter-entities",
			"http://apache.org/xml/features/nonvalidating/load-external-dtd"
		};
		
		for (String feature : features) {
			try {
				// Each feature is set on its own, so an unsupported one does not stop the rest
				// from being set.
				dbf.setFeature(feature, false);
			} catch (Exception e) {
				// feature not supported by this parser
			}
		}
	}
		
	
	/**
	 * Searches a child Node for a TEXT_NODE value and returns it as a String.
	 * If this is not the expected result, try calling runXPathQuery for a Node instead.
	 * "anyDepth" = false indicates that the element is a direct child of the target Node's
     * "anyDepth" = true indicates that the element could be several levels down.
	 * @param parentNode Target Node to search through
	 * @param elementName Element within the target Node that will give us the desired text content
	 * @param bAnyDepth true if the element could be several levels down within the target Node.
	 * @return The first occurrence of a text content from the specified elementName.
	 */
	public static String getTextContentOfChildElement(Node parentNode, String elementName, boolean bAnyDepth) {
		return getTextContentOfChildElement(parentNode, elementName, bAnyDepth, true);
	}	

	
	/**
	 * Searches a child Node for a TEXT_NODE value and returns it as a String.
	 * "anyDepth" = false indicates that the element is a direct child of the target Node's
     * "anyDepth" = true indicates that the element could be several levels down.
	 * @param parentNode Target Node to search through
	 * @param elementName Element within the target Node that will give us the desired text content
	 * @param bAnyDepth true if the element could be several levels down within the target Node.
	 * @param returnEmptyAsNull true if you want to return null when the result from the xpath
	 *        is an empty string.
	 * @return The first occurrence of a text content from the specified elementName.
	 */
	public static String getTextContentOfChildElement(Node parentNode, String elementName, boolean bAnyDepth, boolean returnEmptyAsNull) {
		
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		String expr = null;
		
		// elementName is inserted unescaped, so it may be a path or carry predicates.
		if(bAnyDepth)
			//Any depth of the tree
			expr = ".//"+elementName+"/text()";
		else
			//Direct parent/child relationship
			expr = "./"+elementName+"/text()";
		
		Object result = null;
		
		try {
			// A STRING result is the value of the first matching text node; for <a>x<b/>y</a> with
			// elementName "a" that is "x".
			result = xpath.evaluate(expr,
									parentNode, XPathConstants.STRING);
		} catch (Exception e) {
			// Any XPath error, such as an invalid elementName, gives null instead of an exception.
			return null;
		}
		
		if(result!=null)
		{
			// When nothing matches, the result is "", so with returnEmptyAsNull a missing element
			// and an empty one both give null.
			if(returnEmptyAsNull && result.equals(""))
				return null;
			else
				return (String)result;
		}
		else
			return null;
	}

	
	/**
	 * Returns a list of text content values of all of the child elements of "parentElement"
	 * @param parentElement
	 * @return List of text content values of all of the child elements of "parentElement", or an empty
	 *         list (never null) if there are no child elements.
	 */
	public static List<String> getTextContentOfChildElements(Element parentElement, String elementName) {

		String expr = "./"+elementName;

		Object result = null;
		
		try {
			result = XPathFactory.newInstance().newXPath().evaluate(expr,
	        		   parentElement, XPathConstants.NODESET);
		} catch (Exception e) {
			// The empty list is immutable; only the list built below accepts additions.
			return Collections.emptyList();
		} 

		
		NodeList childNodes = (NodeList)result;
		int len = childNodes.getLength();
		
		if (len == 0)
			return Collections.emptyList();
		
		List<String> values = new LinkedList<String>();
		
		for (int i=0; i < len; i++) {
			Node node = childNodes.item(i);
			
			// Only the first child node's value is taken, so <v>a<b/>c</v> gives "a". Elements
			// with no children are left out, so the list can be shorter than the match count. If
			// the first child is an element, null is added.
			if(node != null && node.getChildNodes() != null && node.getChildNodes().item(0) != null){
				String value = node.getChildNodes().item(0).getNodeValue();
				values.add(value);
			}
		}
		
		return values;
	}


	/**
	 * Returns reference to the Element object of a child Element if it exists, otherwise it
	 * returns null.
	 * @param parentElement Target Element to search within
	 * @param elementName Element within the target Element
	 * @param anyDepth true if the element could be several levels down within the target Element.
	 *                 false indicates a direct child element.
	 * @return Reference to the Element object which represents a child element if it exists, otherwise
	 *         it returns null.
	 */
	public static Element getChildElement(Element parentElement, String elementName, boolean anyDepth) {
		
		String expr = anyDepth ? ".//"+elementName : "./"+elementName;
		Object result = null;
		
		try {
			result = XPathFactory.newInstance().newXPath().evaluate(expr,
	        		   parentElement, XPathConstants.NODE);
		} catch (Exception e) {
			return null;
		} 
		
		// NODE yields the first match in document order, or null when nothing matches.
		return result != null ? (Element)result : null;
	}
	
	
	/**
	 * Returns a list of child elements of a node.
	 * @param parentElement
	 * @param elementName
	 * @return List of child elements of a node. It returns an empty
	 *         list (never null) if there are no child elements.
	 */
	public static List<Element> getChildElements(Element parentElement, String elementName) {

		String expr = "./"+elementName;

		Object result = null;
		
		try {
			result = XPathFactory.newInstance().newXPath().evaluate(expr,
	        		   parentElement, XPathConstants.NODESET);
		} catch (Exception e) {
			// The empty list is immutable; only the list built below accepts additions.
			return Collections.emptyList();
		} 

		
		NodeList childNodes = (NodeList)result;
		int len = childNodes.getLength();
		
		if (len == 0)
			return Collections.emptyList();
		
		List<Element> children = new LinkedList<Element>();
		
		for (int i=0; i < len; i++) {
			// The cast expects elementName to select elements; a match on text or attributes
			// throws ClassCastException.
			Element child = (Element) childNodes.item(i);
			
			children.add(child);
		}
		
		return children;
	}

	
	/**
	 * Runs an XPath query and returns the result based on the node and query type.
	 * @param query XPath query
	 * @param node Target node to search through
	 * @param qName Query name. Determines what Java type the return value will be cast to.
	 * @return Object cast to Boolean, Double, String, or a Node. Remember to cast the object.
	 * @throws XPathExpressionException
	 */
	public static Object runXPathQuery(String query, Node node, QName qName) throws XPathExpressionException
	{
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		
		return xpath.evaluate(query, node, qName);
	}
	
	
	/**
	 * Writes the document to a file as indented UTF-8 XML.
	 * @param xmlDoc Document to write
	 * @param filename Target file
	 * @throws Exception 
	 */
	public static void writeXMLDocument(Document xmlDoc, String filename) throws Exception {


		FileOutputStream outFileStream = null;
		
		try {

			//merge adjacent text nodes
			xmlDoc.normalize();
		
			outFileStream = new FileOutputStream(filename);
			
			TransformerFactory tFactory = TransformerFactory.newInstance();
			// If the transformer does not recognize the indent-number attribute, it throws
			// IllegalArgumentException.
			tFactory.setAttribute("indent-number", new Integer(2));
			Transformer xformer = tFactory.newTransformer();
			xformer.setOutputProperty(OutputKeys.INDENT, "yes");
			
			// The writer encodes UTF-8, which is the transformer's default declared encoding for
			// XML output.
			Result result = new StreamResult(new OutputStreamWriter(outFileStream, Charset.forName("UTF-8")));
			
			xformer.transform(new DOMSource(xmlDoc), result);
			
			outFileStream.flush();
		} finally {
			if(outFileStream!=null) {
				outFileStream.close();
			}
		}
	}
	
	
	/**
	 * Inserts line feeds and spaces into the xml document and returns a String
	 * representation of the Document object.
	 * @param xmlDoc Document to format
	 * @return String with the xml Document including formatting
	 * @throws Exception 
	 */
	public static String xmlDocumentToString(Document xmlDoc) throws Exception {

		TransformerFactory tFactory = TransformerFactory.newInstance();
		tFactory.setAttribute("indent-number", new Integer(2));
		Transformer xformer = tFactory.newTransformer();
		xformer.setOutputProperty(OutputKeys.INDENT, "yes");
	
		StringWriter writer = new StringWriter();
		Result result = new StreamResult(writer);
		
		// The output starts with an XML declaration, since OMIT_XML_DECLARATION keeps its default.
		xformer.transform(new DOMSource(xmlDoc), result);
		
		return writer.toString();
	}

	
	/**
	 * Returns the property name and values for an XML document's properties tag.
	 * For example:
	 * <properties>
	 *   <GroupComponent>5</GroupComponent>
	 * </properties>
	 * Key = "GroupComponent"  Value = "5"
	 * @param propList NodeList containing nodes of properties.
	 * @return Map with key = property name, and value = property value.
	 */
	public static Map<String, String> extractProperties(NodeList propList) {
		
		Map<String, String> props = new HashMap<String, String>();
		
		if(propList==null) {
			return props;
		}
		
		for (int i=0;i<propList.getLength();i++) {
			
			Node node = propList.item(i);
			
			// Only element nodes count, so whitespace text and comments in the list are skipped. A
			// repeated property name keeps its last value.
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				
				String propName = node.getNodeName();
				
				//getTextContent of the parent includes the text of any nested tags
				String propValue = node.getTextContent();
				
				props.put(propName, propValue);
			}
		}
		
		return props;
	}
	

	/**
	 * Create a new element object
	 * @param document
	 * @param tagName
	 * @param textContent can be null
	 */
	public static Element createElement(Document document,String tagName,String textContent) {
		
		Element element = document.createElement(tagName);
		
		// With null, the element stays empty; "" also gives an empty element.
		if (textContent != null)
			element.setTextContent(textContent);
		
		return element;
	}
	
	/**
	 * Create a new child element object and add it as a child of the given parent element
	 * @param parentElement
	 * @param tagName
	 * @param textContent can be null
	 */
	public static Element createChildElement(Element parentElement,String tagName, String textContent) {
		
		// The element is created by the parent's own document, so it can be appended without
		// importing it.
		Element childElement = XMLUtil.createElement(parentElement.getOwnerDocument(), tagName, textContent);
		
		parentElement.appendChild(childElement);
		
		return childElement;
	}
}
