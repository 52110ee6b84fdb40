/*
 * Changes the type of users' email addresses from alternative to personal for the ids in the first
 * column of a spreadsheet. Each user is fetched from the users REST endpoint, and every email
 * whose type list contains "alternative" has that list replaced by a single personal type. A PUT
 * with the marshalled user is sent only when at least one email changed. Failed fetches and
 * non-200 saves become id and message rows in a timestamped .xlsx report in the working directory.
 */
package ch.vd.dfjc.serac.bcu.renouvaud;

import ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users.ContactInfo;
import ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users.Email;
import ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users.Emails;
import ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXB;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.web.client.HttpClientErrorException;

public class ModifyTypeEmailAlterToPerso {

	public static void main(String[] args) throws IOException {		
		// Two arguments are required, the spreadsheet path and the API key; otherwise the program
		// exits with status 0.
		if (args.length != 2) {			
			System.out.println("Add xls input File and apikey");
			System.exit(0);
		}
				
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
            int rowCount = 0;
            XSSFWorkbook workbook = new XSSFWorkbook();
            // The header goes in row 0, leaving rowCount at 1, the index of the first error row.
            XSSFSheet sheet = buildHeadExcell(workbook, rowCount++);
			for (UserPJO userPJO : listUserPJO) {
				if (userPJO != null) {
					try {
						user = aro.getDetailsUser(args[1].trim(),
								"https://api-eu.hosted.exlibrisgroup.com/almaws/v1/users", userPJO.getUserId());
					} catch (HttpClientErrorException ec) {
                        // The exception message plus a hint is stored, and the loop moves on to
                        // the next id.
                        buildRow(sheet, userPJO, rowCount++, ec.getMessage() + " The user id may not exist");
						continue;
					}

					if (user != null) {
						// Reset per user and set when any email is retyped, so users without an
						// alternative email are never sent back.
						boolean update = false;

						ContactInfo contactInfo = user.getContactInfo();

						if (contactInfo != null) {

							Emails emails = contactInfo.getEmails();
							
							// A user with no contact info or no email list is skipped with neither
							// a PUT nor a report row.
							if (emails != null && emails.getEmail() != null) {
								List<Email> listEmailsUser = emails.getEmail();
								for (Email userEmail : listEmailsUser) {		
									Email.EmailTypes emailTypes = userEmail.getEmailTypes();
									List<Email.EmailTypes.EmailType> listEmailType = emailTypes.getEmailType();
									for (Email.EmailTypes.EmailType aType : listEmailType) {
										// The whole type list is replaced, not only the
										// alternative entry: an email typed both alternative and
										// work ends up typed personal alone.
										if ("alternative".equals(aType.getValue())) {
											listEmailType.clear();
											Email.EmailTypes.EmailType addPersonalType = new Email.EmailTypes.EmailType();
											addPersonalType.setDesc("Personal");
											addPersonalType.setValue("personal");
											listEmailType.add(addPersonalType);
											update = true;
											// Leaving the type loop right after clear() and add()
											// changed listEmailType keeps the next for-each step
											// from throwing ConcurrentModificationException; the
											// outer loop still goes on to the user's next email.
											break;
										}
									}
								}		
								// One PUT per user covers all of that user's retyped emails.
								if (update) {
									StringWriter sw = new StringWriter();
									JAXB.marshal(user, sw);

									HashMap<Integer, String> codehttp = aro.saveEntity(
											"https://api-eu.hosted.exlibrisgroup.com/almaws/v1/users", args[1].trim(),
											"PUT", sw.toString(), user.getPrimaryId());

									if (codehttp != null) {
										Set<Integer> keys = codehttp.keySet();
										Iterator<Integer> iterator = keys.iterator();
										// Only the first key of the returned map is read as the
										// status; anything but 200 adds a report row with the
										// map's value as message.
										if (iterator.hasNext()) {
											Integer code = iterator.next();
											if (code != 200) {
                                                buildRow(sheet, userPJO, rowCount++, codehttp.get(code));
											}
										}										
									}	
								}								
							}
						}
					}
				}
			}
			Date date = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
            // The report file is written even when no error occurred, holding only the header row.
            try (FileOutputStream outputStream = new FileOutputStream("Report-" + dateFormat.format(date) + ".xlsx")) {
                workbook.write(outputStream);
                workbook.close();
                workbook = null;
            } catch (Exception e) {
                e.printStackTrace();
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

    /**
     * Writes the user id into column 0 and the message into column 1 of the given row; callers
     * pass rowCount++ so each call takes a fresh row.
     */
    private static void buildRow(XSSFSheet sheet, UserPJO userPJO, int rowCount, String error) {
		Row row = sheet.createRow(rowCount);
		Cell idCell = row.createCell(0);
		idCell.setCellValue(userPJO.getUserId());

		Cell errorCell = row.createCell(1);
		errorCell.setCellValue(error);
	}
    /**
     * Creates the single "Report" sheet with its header in row 0; rowCount is used as the UserId
     * header column and is 0 when called, so the headers fill columns 0 and 1.
     */
    private static XSSFSheet buildHeadExcell(XSSFWorkbook workbook, int rowCount) {
        XSSFSheet sheet = workbook.createSheet("Report");
        Row headerRow = sheet.createRow(0);
        Cell idHeaderCell = headerRow.createCell(rowCount);
        idHeaderCell.setCellValue("UserId");

        Cell errorHeaderCell = headerRow.createCell(1);
        errorHeaderCell.setCellValue("Error");

        return sheet;
    }
}
