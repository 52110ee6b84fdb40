/*
 * Wraps the user_note list; an entry removed from the list this getter returns is absent from the
 * record marshalled back.
 */
package ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class UserNotes {

	@XmlElement(name = "user_note")
	protected List<UserNote> userNote;

	public List<UserNote> getUserNote() {
		if (userNote == null) {
			userNote = new ArrayList<UserNote>();
		}
		return userNote;
	}
}
