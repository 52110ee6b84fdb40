/*
 * Reads user ids from the first column of a spreadsheet and, for each one, fetches the user from
 * the users REST endpoint, removes the first note whose text starts with "Bibliothèque d'attache",
 * and sends the whole user back as XML with a PUT. The API key from the command line is passed to
 * both the fetch and the save. Fetch failures and non-200 save responses are collected as messages
 * and printed together once every row has been handled.
 */
package ch.vd.dfjc.serac.bcu.renouvaud;

import ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users.User;
import ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users.UserNote;
import ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users.UserNotes;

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

import org.springframework.web.client.HttpClientErrorException;

public class ModifyNotes {

	public static void main(String[] args) throws IOException {
		// Exactly two arguments are required, the spreadsheet path and the API key; otherwise the
		// usage line is printed and the program exits with status 0.
		if (args.length != 2) {			
			System.out.println("Add xls input File and apikey");
			System.exit(0);
		}
		
		// Collects one message per failed fetch or update, printed as a list at the end.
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
				if (userPJO != null) {					
					// A client error while fetching is recorded and the row is skipped, so one
					// unknown id does not stop the batch.
					try {
						user = aro.getDetailsUser(args[1],
								"https://api-eu.hosted.exlibrisgroup.com/almaws/v1/users", userPJO.getUserId());
					} catch (HttpClientErrorException ec) {
						ec.printStackTrace();
						userids.add("Error GET USER : " + userPJO.getUserId());
						continue;
					}

					if (user != null) {
						UserNotes userNotes = user.getUserNotes();

						if (userNotes != null) {
							List<UserNote> listUserNote = userNotes.getUserNote();
							for (UserNote userNote : listUserNote) {
								// Users without such a note get no PUT at all; only the first
								// matching note is removed per user.
								if (userNote.getNoteText().startsWith("Bibliothèque d'attache")) {
									listUserNote.remove(userNote);
									
									StringWriter sw = new StringWriter();
									// The full user, minus the removed note, is marshalled, so the
									// PUT carries every other field as it was fetched.
									JAXB.marshal(user, sw);

									HashMap<Integer, String> codehttp = aro.saveEntity(
											"https://api-eu.hosted.exlibrisgroup.com/almaws/v1/users", args[1],
											"PUT", sw.toString(), user.getPrimaryId());

									if (codehttp != null) {
										Set<Integer> keys = codehttp.keySet();
										Iterator<Integer> iterator = keys.iterator();
										// Only the first key of the returned map is read as the
										// HTTP status and its value as the error text; a null
										// result or an empty map records nothing.
										if (iterator.hasNext()) {
											Integer code = iterator.next();
											if (code != 200) {
												userids.add("Error Update : " + user.getPrimaryId() + " Error: " + codehttp.get(code));
											}
										}										
									}	
									// Leaving the for-each right after removing from the list it
									// walks keeps the next iteration step from throwing
									// ConcurrentModificationException.
									break;
								}
							}							
						}
					}
				}
			}
			if (userids.size() > 0 ) {
				System.out.println("/************************************************************************/");
				System.out.println("/**********************  Liste des id erronés   *************************/");
				for (String id : userids) {
					System.out.println(id);
				}
			}
			System.out.println("It is done");

		} catch (Exception e) {
			// Any other exception, such as an unreadable workbook, ends the run with a stack trace
			// and no error summary.
			e.printStackTrace();
		}
	}
}
