/*
 * Maps one email of a user with JAXB field access. email_address, the email_types block and the
 * preferred attribute are named fields; other children and attributes, such as segment_type, are
 * kept in the any list and the attribute map. A record changed through the setters and marshalled
 * again still holds them.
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
 * An email of a user; its description and the other elements and attributes are kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Email {

	/**
	 * Filled from the email_address child and written back under the same name.
	 */
	@XmlElement(name = "email_address")
	protected String emailAddress;
	@XmlAnyElement
	protected List<Element> any;
	@XmlElement(name = "email_types")
	protected EmailTypes emailTypes;
	/**
	 * A primitive: an absent attribute reads as false, and the value is written out on every
	 * marshal.
	 */
	@XmlAttribute(name = "preferred")
	protected boolean preferred;
	@XmlAnyAttribute
	protected Map<QName, String> otherAttributes;

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public EmailTypes getEmailTypes() {
		return emailTypes;
	}

	/**
	 * Replaces the whole email_types block, dropping every type it held.
	 */
	public void setEmailTypes(EmailTypes emailTypes) {
		this.emailTypes = emailTypes;
	}

	public boolean isPreferred() {
		return preferred;
	}

	public void setPreferred(boolean preferred) {
		this.preferred = preferred;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class EmailTypes {

		@XmlElement(name = "email_type")
		protected List<EmailType> emailType;

		public List<EmailType> getEmailType() {
			// Created on first use, so a new type can be added straight to the returned list and
			// is marshalled with the email.
			if (emailType == null) {
				emailType = new ArrayList<EmailType>();
			}
			return emailType;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		public static class EmailType {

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
