/*
 * Maps one user_note: only note_text is named, and the note type, flags and other children stay in
 * the any list, so a kept note goes back as it came.
 */
package ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * A user_note; its type, flags and the other elements are kept as read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UserNote {

	@XmlElement(name = "note_text")
	protected String noteText;
	/**
	 * Holds note_type among others; its desc attribute survives only through this list.
	 */
	@XmlAnyElement
	protected List<Element> any;
	@XmlAnyAttribute
	protected Map<QName, String> otherAttributes;

	public String getNoteText() {
		return noteText;
	}
}
