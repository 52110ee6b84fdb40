/*
 * Maps contact_info: addresses and emails take their field names as element names, and any other
 * child, such as phones, is kept as a DOM element for the round trip.
 */
package ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * The contact_info of a user; phones and the other elements are kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ContactInfo {

	/**
	 * Null when the record has no addresses element, so callers check before walking it.
	 */
	protected Addresses addresses;
	protected Emails emails;
	@XmlAnyElement
	protected List<Element> any;
	@XmlAnyAttribute
	protected Map<QName, String> otherAttributes;

	public Addresses getAddresses() {
		return addresses;
	}

	public Emails getEmails() {
		return emails;
	}
}
