/*
 * Deletes every user whose id appears in the first column of a spreadsheet by calling
 * AlmaRepositoryObject.deleteUser with the users endpoint and the trimmed API key. Ids whose
 * deletion throws are collected and printed together at the end, before the completion message.
 */
package ch.vd.dfjc.serac.bcu.renouvaud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class RemoveUsers {

	public static void main(String[] args) throws IOException {
		// Two arguments are required, the spreadsheet path and then the API key; otherwise the
		// program exits with status 0.
		if (args.length != 2) {
			System.out.println("Add xls input File and apikey");
			System.exit(0);
		}
		
		List<String>userids = new ArrayList<String>();

		AlmaRepositoryObject aro = new AlmaRepositoryObject();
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
				// Entries that ReadExcelFile left without an id are skipped.
				if (userPJO != null && userPJO.getUserId() != null) {					
					// Any exception from one deletion is caught, so the remaining ids are still
					// processed and the failing id joins the final list.
					try {
						aro.deleteUser("https://api-eu.hosted.exlibrisgroup.com/almaws/v1/users", args[1].trim(), userPJO.getUserId());
					} catch (Exception e) {
						e.printStackTrace();
						userids.add(userPJO.getUserId());
					}
				}
			}
			// The error list is printed only when at least one deletion failed.
			if (userids.size() > 0 ) {
				System.out.println("/************************************************************************/");
				System.out.println("/**********************  Liste des id erronés   *************************/");
				for (String id : userids) {
					System.out.println(id);
				}
			}
			System.out.println("It is done");

		} catch (EncryptedDocumentException e) {
			e.printStackTrace();
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}  
}
