/*
 * Turns an XML string into a DOM tree, looks up elements in it, and keeps whether the last parse
 * failed along with the server's error code and message. Subclasses call buildXML, then
 * getNodeByTagName or getNodeText on the root, and obtainErrorInfo when the reply reports an
 * error.
 */
package com.selbenix.pocketdisk.model;

import java.io.Serializable;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Base of the reply parsers: builds the DOM and keeps the error state. An error reply carries
 * result_info/error with a code attribute and the message as its text.
 */
public class XMLParser implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean hasError;
	private int errorCode;
	private String errorMsg;

	public Element buildXML(String xmlStr) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xmlStr))).getDocumentElement();
	}

	/**
	 * First element under item, in document order, whose name matches tagName ignoring case.
	 */
	public Node getNodeByTagName(Node item, String tagName) {
		NodeList childs = item.getChildNodes();
		// Walks depth first: each element child is tested, then searched in full before its next
		// sibling, so a nested match can win over a later sibling; the starting node itself is
		// never compared.
		for (int i = 0; i < childs.getLength(); i++) {
			Node child = childs.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (child.getNodeName().equalsIgnoreCase(tagName)) {
				return child;
			}
			Node found = getNodeByTagName(child, tagName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected String getNodeText(Node parent, String tagName) {
		Node node = parent == null ? null : getNodeByTagName(parent, tagName);
		return node == null ? null : node.getTextContent();
	}

	public void obtainErrorInfo(Element root) {
		Node error = getNodeByTagName(root, "error");
		if (error != null) {
			try {
				// A missing or non-numeric code attribute throws here, leaving errorCode at its
				// earlier value (0 on a new object), while the message below is still read.
				errorCode = Integer.parseInt(((Element) error).getAttribute("code"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			errorMsg = error.getTextContent();
		}
	}

	public boolean isHasError() {
		return hasError;
	}

	public void setHasError(boolean hasError) {
		this.hasError = hasError;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
