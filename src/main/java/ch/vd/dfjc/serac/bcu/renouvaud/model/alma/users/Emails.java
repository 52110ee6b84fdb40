/*
 * Holds the email children of contact_info under the unannotated field name email; the list is
 * created on first read, so callers can add to it.
 */
package ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Emails {

	protected List<Email> email;

	public List<Email> getEmail() {
		if (email == null) {
			email = new ArrayList<Email>();
		}
		return email;
	}
}
