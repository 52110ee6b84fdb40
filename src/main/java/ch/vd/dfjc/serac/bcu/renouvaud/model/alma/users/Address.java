/*
 * Maps one address element of a user record with JAXB field access. The address_types block and
 * the preferred attribute are named fields. Every other child element is kept as a DOM node and
 * every other attribute in a map, so a record read and written back keeps them.
 */
package ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * An address of a user; its lines, city and the other elements and attributes are kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Address {

	/**
	 * Collects each child element with no named field, such as the lines and city, so it is
	 * written back unchanged.
	 */
	@XmlAnyElement
	protected List<Element> any;
	@XmlElement(name = "address_types")
	protected AddressTypes addressTypes;
	/**
	 * A primitive, so an absent attribute reads as false.
	 */
	@XmlAttribute(name = "preferred")
	protected boolean preferred;
	@XmlAnyAttribute
	protected Map<QName, String> otherAttributes;

	public AddressTypes getAddressTypes() {
		return addressTypes;
	}

	public void setPreferred(boolean preferred) {
		this.preferred = preferred;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class AddressTypes {

		@XmlElement(name = "address_type")
		protected List<AddressType> addressType;

		public List<AddressType> getAddressType() {
			// Created on first use, so callers can add types without a null check; the list
			// returned is the one marshalled back.
			if (addressType == null) {
				addressType = new ArrayList<AddressType>();
			}
			return addressType;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		public static class AddressType {

			@XmlValue
			protected String value;
			@XmlAttribute(name = "desc")
			protected String desc;

			public String getValue() {
				return value;
			}

			public void setValue(String value) {
				this.value = value;
			}

			public void setDesc(String desc) {
				this.desc = desc;
			}
		}
	}
}
