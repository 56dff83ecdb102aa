/*
 * Mutable tree node for one parameter of an XmlMessage: a tag id, an optional text value, an
 * ordered attribute list, child elements and an optional reason string, all read directly by
 * XmlMessage when it serializes.
 */
package com.syrodex.poc.xml;

import java.util.ArrayList;
import java.util.List;

public class Element {
	String id = null;
	String value = null;
	ArrayList<Attribute> attrList = new ArrayList<Attribute>(0);
	ArrayList<Element> elements = new ArrayList<Element>();
	String content = null;
	String reason = null;
	
	public void addReason(String reason){
		this.reason = reason;
	}
	public String getReason(){
		return this.reason;
	}
	public Element(String msg){
		
	}

	public Element(String id, String value) {
		this.id = id;
		this.value = value;
	}
	public Element(String id, String value, List<Attribute> attributes) {
		this.id = id;
		this.value = value;
		if (attributes != null)
			attrList.addAll(attributes);
	}

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}
	public void setValue(String value){
		this.value = value;
	}

	/**
	 * Linear search that returns the first attribute whose name matches, or null when none does;
	 * duplicates are allowed, so later attributes with the same name are never returned.
	 */
	public Attribute getAttribute(String attr) {
		for (Attribute one : attrList) {
			if (one.name.equals(attr)) {
				return one;
			}
		}
		return null;
	}

	public List<Attribute> getAttributes() {
		return attrList;
	}

	public ArrayList<Element> getElements() {
		return elements;
	}
	/**
	 * Replaces the child list with the caller's list instead of appending to it, so later changes
	 * to that list show up in this element.
	 */
	public void addElements(ArrayList<Element> elements){
		this.elements = elements;
	}
	public void addAttribute(Attribute attr) {
		attrList.add(attr);
	}
	public void addAttribute(String name, String value) {
		Attribute attr = new Attribute();
		attr.name = name;
		attr.value = value;
		attrList.add(attr);
	}

	public static class Attribute {
		public String name = null;
		public String value = null;
		public Attribute() {}
		public Attribute(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
}
