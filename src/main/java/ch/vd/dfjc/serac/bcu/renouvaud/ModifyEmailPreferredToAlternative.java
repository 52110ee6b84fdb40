/*
 * Reads user ids from an Excel workbook and fetches each user from the remote users API. For every
 * email flagged preferred, it replaces the email's types with a single "alternative" type, keeping
 * the address and the preferred flag. The user is then marshalled with JAXB and sent back with a
 * PUT. Lookup failures and non-200 save responses are written as rows of a timestamped report
 * workbook once all users are processed.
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

public class ModifyEmailPreferredToAlternative {



    /**
     * Expects the input workbook path and the API key; any other argument count prints usage and
     * exits with status 0.
     */
    public static void main(String[] args) throws IOException {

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
			// The header occupies row 0, so rowCount is 1 when the first error row is written.
			XSSFSheet sheet = buildHeadExcell(workbook, rowCount++);
			for (UserPJO userPJO : listUserPJO) {
				if(userPJO!=null) {
					try {
						// A 4xx lookup error becomes a report row and the loop moves to the next
						// user.
						user = aro.getDetailsUser(args[1].trim(), "https://api-eu.hosted.exlibrisgroup.com/almaws/v1/users", userPJO.getUserId());
					} catch(HttpClientErrorException ec) {
						buildRow(sheet, userPJO, rowCount++, ec.getMessage()+" The user id may not exist");
						continue;
					}
					if(user !=null) {
						ContactInfo contactInfo =user.getContactInfo();
						if(contactInfo!=null) {
							Emails emails = contactInfo.getEmails();
							if(emails!=null && emails.getEmail()!=null) {
								List<Email> listEmailsUser = emails.getEmail();
								for (Email userEmail : listEmailsUser) {
									// The PUT follows each matching email at once, so a user with
									// several preferred emails is sent several times; users with
									// none are not sent at all.
									if(userEmail.isPreferred()) {
										Email.EmailTypes emailTypes = userEmail.getEmailTypes();
										List<Email.EmailTypes.EmailType> listEmailType = emailTypes.getEmailType();
										listEmailType.clear();
										Email.EmailTypes.EmailType addAlternativeType = new Email.EmailTypes.EmailType();
										addAlternativeType.setDesc("Alternative");
										addAlternativeType.setValue("alternative");
										listEmailType.add(addAlternativeType);

										StringWriter sw = new StringWriter();
										JAXB.marshal(user, sw);
										HashMap<Integer, String> codehttp = aro.saveEntity("https://api-eu.hosted.exlibrisgroup.com/almaws/v1/users", args[1].trim(), "PUT", sw.toString(), user.getPrimaryId());
										// Only the first key of the status map is read; any status
										// other than 200 writes its message to the report.
										if(codehttp!=null) {
											Set<Integer> keys = codehttp.keySet();
											Iterator<Integer> iterator = keys.iterator();
											if(iterator.hasNext()) {
												Integer code= iterator.next();
												if(code!=200) {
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
			}
            Date date = new Date();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
            // Failures while writing the report only print a trace, and "It is done" is still
            // printed.
            try (FileOutputStream fileOutputStream = new FileOutputStream("Report-" + df.format(date) + ".xlsx")) {
                workbook.write(fileOutputStream);
                workbook.close();
                workbook = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("It is done");
        } catch (EncryptedDocumentException | InvalidFormatException | IOException e) {
                e.printStackTrace();
            }
	}

    /**
     * One error row: user id in column 0, message in column 1.
     */
    private static void buildRow(XSSFSheet sheet, UserPJO userPJO, int rowCount,  String error) {
		Row row = sheet.createRow(rowCount);
		
		Cell idCell = row.createCell(0);
		idCell.setCellValue(userPJO.getUserId());
		
		Cell errorCell = row.createCell(1);
		errorCell.setCellValue(error);
		
	}

	    /**
	     * Called with rowCount 0, so the header cells sit in columns 0 and 1 of row 0.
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
