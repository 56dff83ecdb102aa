/*
 * Holds one XML request or response: event type, request id, version and an ordered list of
 * Element parameters. Builders fill it through the setters and addParameter, and toString renders
 * it, writing a reason-only parameter as a nested reason child, the same shape the parser reads
 * back.
 */
package com.syrodex.poc.xml;

import com.syrodex.poc.xml.Element.Attribute;

import java.util.ArrayList;
import java.util.List;

public class XmlMessage {
	String eventType = null; 
	String requestId = null;
	String version = null;
	ArrayList<Element> parameters = new ArrayList<Element>();
	
	public String getVersion(){
		return version;
	}
	public void setVersion(String version){
		this.version = version;
	}
	public String getEventType() {
		return eventType;
	}

	public void setEventType(String type) {
		this.eventType = type;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String id) {
		this.requestId = id;
	}

	/**
	 * Returns the first parameter whose id equals name, skipping null ids, or null;
	 * getParameters(name) instead gathers every match into a new list.
	 */
	public Element getParameter(String name) {
		for (Element e : parameters) {
			if (e.getId() != null && e.getId().equals(name)) {
				return e;
			}
		}
		return null;
	}

	public List<Element> getParameters(String name) {
		List<Element> list = new ArrayList<Element>();
		for (Element e : parameters) {
			if (e.getId() != null && e.getId().equals(name)) {
				list.add(e);
			}
		}
		return list;
	}
	public List<Element> getParameters() {
		return parameters;
	}

	public void addParameter(Element parameter) {
		this.parameters.add(parameter);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(512);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\r\n");
		// The version attribute is always the literal 0.1, not the version field; a null event
		// type or request id is appended as the text null.
		sb.append("<").append("")
		  .append(" ").append("version").append("=\"").append("0.1").append("\"")
		  .append(" ").append("EventType").append("=").append("\"").append(this.getEventType()).append("\"")
		  .append(" ").append("requestID").append("=").append("\"").append(this.getRequestId()).append("\"")
		  .append(">").append("\r\n");
		
		List<Element> list = this.getParameters();
		for (Element e : list) {
			sb.append("<").append(e.getId());
			List<Attribute> attrList = e.getAttributes();
			ArrayList<Element> elements = e.getElements();
			for (Attribute attr : attrList) {
				sb.append(" ").append(attr.name).append("=").append("\"").append(attr.value).append("\"");
			}
 
			// A value, reason or child produces open and close tags, otherwise the tag
			// self-closes; e.g. id CellID with value 42 gives <CellID>42</CellID>.
			if(e.getValue() != null || e.getReason() != null || ( !elements.isEmpty())){
				sb.append(">");
				if(e.getValue() == null && elements.isEmpty()){
					sb.append("<").append("reason").append(">").append(e.getReason()).append("</").append("reason").append(">");
				}else{
					sb.append(e.getValue() == null ? "" : e.getValue());
					if (!elements.isEmpty()) {
						sb.append("\r\n");
						
						// Children are written one level deep as empty elements carrying only
						// their attributes; their values and their own children are dropped.
						for (Element element : elements) {
							sb.append("<").append(element.getId());
							List<Attribute> attributes = element.getAttributes();
							for (Attribute attr : attributes) {
								sb.append(" ").append(attr.name).append("=").append("\"").append(attr.value).append("\"").append("").append("");
							}
							sb.append(">");
							sb.append("</").append(element.getId()).append(">").append("\r\n");	
						} 
					}
				}
				sb.append("</").append(e.getId()).append(">").append("\r\n");
			}else{
				sb.append("/>").append("\r\n");
			}
		}
		sb.append("</").append("").append(">").append("\r\n");
		return sb.toString();
	}
}
