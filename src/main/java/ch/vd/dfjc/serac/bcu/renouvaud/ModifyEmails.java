/*
 * Reads user ids from an Excel workbook and fetches each user from the remote users API. It clears
 * the preferred flag on every existing email, then appends a new preferred email built from the
 * command-line address and type value. The user is then sent back with a PUT. Ids whose lookup or
 * save fails are collected and printed together at the end instead of going to a report workbook.
 */
package ch.vd.dfjc.serac.bcu.renouvaud;

import ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users.ContactInfo;
import ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users.Email;
import ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users.Emails;
import ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXB;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.springframework.web.client.HttpClientErrorException;

public class ModifyEmails {


    public static void main(String[] args) throws IOException {

        // The code takes the new address from the second argument, the type value from the third
        // and the API key from the fourth; any count other than four prints usage and exits with
        // status 0.
        if (args.length != 4) {
            System.out.println("Add xls input File, email, apikey and typeEmail");
            System.exit(0);
		}
		// Receives the id of each user whose lookup threw a client error or whose save returned a
		// status other than 200.
		List<String> userids = new ArrayList<String>();
		AlmaRepositoryObject aro = new AlmaRepositoryObject();
		User user = null;
		ReadExcelFile rf = new ReadExcelFile();
        File initialFile = new File(args[0]);
        InputStream targetStream = null;
            try {
                targetStream = new FileInputStream(initialFile);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                System.exit(1);
            }
            try {
                List<UserPJO> listUserPJO = rf.getFinePJO(targetStream);
                System.out.println(listUserPJO.size());
			for (UserPJO userPJO : listUserPJO) {
				if(userPJO!=null) {
					try {
						user = aro.getDetailsUser(args[3].trim(), "https://api-eu.hosted.exlibrisgroup.com/almaws/v1/users", userPJO.getUserId());
					} catch(HttpClientErrorException ec) {
						ec.printStackTrace();
						userids.add(userPJO.getUserId());
						continue;
					}
					if(user !=null) {
						ContactInfo contactInfo =user.getContactInfo();
						if(contactInfo!=null) {
							Emails emails = contactInfo.getEmails();
							// A user with no emails element gets no new email, no PUT and no entry
							// in the error list.
							if(emails!=null && emails.getEmail()!=null) {
								List<Email> listEmailsUser = emails.getEmail();
								// Clearing every flag leaves the appended email as the only
								// preferred one.
								for (Email userEmail : listEmailsUser) {
									if(userEmail.isPreferred()) {
										userEmail.setPreferred(false);
									}
								}
								Email newEmail = new Email();
								newEmail.setEmailAddress(args[1].trim());
								newEmail.setPreferred(true);
								Email.EmailTypes.EmailType emailType = new Email.EmailTypes.EmailType();
								// The type value is used as given and has no description, while
								// the address above is trimmed.
								emailType.setValue(args[2]);
								Email.EmailTypes emailTypes = new Email.EmailTypes();
								emailTypes.getEmailType().add(emailType);
								newEmail.setEmailTypes(emailTypes);
								listEmailsUser.add(newEmail);

								StringWriter sw = new StringWriter();
								JAXB.marshal(user, sw);
								HashMap<Integer, String> codehttp = aro.saveEntity("https://api-eu.hosted.exlibrisgroup.com/almaws/v1/users", args[3].trim(), "PUT", sw.toString(), user.getPrimaryId());
								if(codehttp!=null) {
									Set<Integer> keys = codehttp.keySet();
									 Iterator<Integer> iterator = keys.iterator();
									 if(iterator.hasNext()) {
										 Integer code= iterator.next();
										 // Only the first status key is checked; a non-200 status
										 // records the input id and prints the primary id with the
										 // response message.
										 if(code!=200) {
                                                 userids.add(userPJO.getUserId());
                                                 System.out.println("userID: " + user.getPrimaryId() + " Error: " +  codehttp.get(code));
											 }
										 }
									 }
								}
						}
					}
				}
			}
            // The list header is printed only when at least one id failed.
            if (userids.size() > 0) {
                System.out.println("/************************************************************************/");
                System.out.println("/**********************  Liste des id erronés   *************************/");
                for (String id : userids) {
                    System.out.println(id);
                }
            }
            System.out.println("It is done");
        } catch (EncryptedDocumentException | InvalidFormatException | IOException e) {
                e.printStackTrace();
            }
	}

}
