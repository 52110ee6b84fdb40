/*
 * Holds the address children of contact_info; each takes the unannotated field name, address, and
 * the list is created on first read.
 */
package ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Addresses {

	protected List<Address> address;

	public List<Address> getAddress() {
		if (address == null) {
			address = new ArrayList<Address>();
		}
		return address;
	}
}
