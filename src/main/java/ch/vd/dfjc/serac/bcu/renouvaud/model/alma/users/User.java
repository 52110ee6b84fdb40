package ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * An Alma user record. Only the fields that the tools use are named; every other element and
 * attribute is kept as read, so that a PUT sends the whole record back.
 */
@XmlRootElement(name = "user")
@XmlAccessorType(XmlAccessType.FIELD)
public class User {

	@XmlElement(name = "primary_id")
	protected String primaryId;
	@XmlAnyElement
	protected List<Element> any;
	protected String password;
	@XmlElement(name = "force_password_change")
	protected String forcePasswordChange;
	@XmlElement(name = "contact_info")
	protected ContactInfo contactInfo;
	@XmlElement(name = "user_notes")
	protected UserNotes userNotes;
	@XmlAnyAttribute
	protected Map<QName, String> otherAttributes;

	public String getPrimaryId() {
		return primaryId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setForcePasswordChange(String forcePasswordChange) {
		this.forcePasswordChange = forcePasswordChange;
	}

	public ContactInfo getContactInfo() {
		return contactInfo;
	}

	public UserNotes getUserNotes() {
		return userNotes;
	}
}
