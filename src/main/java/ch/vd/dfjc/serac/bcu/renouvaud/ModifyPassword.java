/*
 * Sets the same password on every user listed in the first column of a spreadsheet, clears the
 * forced password change flag, and writes a timestamped .xlsx report of the users that failed. The
 * arguments are the spreadsheet path, the password and the API key, each trimmed. For each id the
 * user is fetched, modified, marshalled to XML and sent back with a PUT; a fetch client error or a
 * non-200 save adds a row of id and message to the report sheet. The report is written to the
 * working directory even when it holds only the header.
 */
package ch.vd.dfjc.serac.bcu.renouvaud;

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

public class ModifyPassword {

	public static void main(String[] args) throws IOException {
		// Three arguments are required; otherwise the usage line is printed and the program exits
		// with status 0.
		if (args.length != 3) {
			System.out.println("Add xls input File, password and apikey");
			System.exit(0);
		}

		AlmaRepositoryObject aro = new AlmaRepositoryObject();
		User user = null;
		ReadExcelFile rf = new ReadExcelFile();
		File initialFile = new File(args[0].trim());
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
			// rowCount holds the next free report row; the header takes row 0, so the first error
			// lands in row 1.
			int rowCount = 0;
			XSSFWorkbook workbook = new XSSFWorkbook();
			XSSFSheet sheet = buildHeadExcell(workbook, rowCount++);
			for (UserPJO userPJO : listUserPJO) {
				if (userPJO != null) {
					try {
						user = aro.getDetailsUser(args[2].trim(),
								"https://api-eu.hosted.exlibrisgroup.com/almaws/v1/users", userPJO.getUserId());
					} catch (HttpClientErrorException ec) {
						// The exception message plus a hint is stored, and the loop moves on to
						// the next id.
						buildRow(sheet, userPJO, rowCount++, ec.getMessage() + " The user id may not exist");
						continue;
					}
					if (user != null) {
						user.setPassword(args[1].trim());
						user.setForcePasswordChange("false");
						StringWriter sw = new StringWriter();
						// The whole user is marshalled, so the PUT carries every other field as
						// fetched together with the new password and flag.
						JAXB.marshal(user, sw);
						HashMap<Integer, String> codehttp = aro.saveEntity("https://api-eu.hosted.exlibrisgroup.com/almaws/v1/users", args[2].trim(), "PUT", sw.toString(), user.getPrimaryId());
						
						if (codehttp != null) {
							Set<Integer> keys = codehttp.keySet();
							Iterator<Integer> iterator = keys.iterator();
							// Only the first key of the returned map is read as the status;
							// anything but 200 adds a report row with the map's value as message.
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
            Date date = new Date();
            // The time part uses hyphens instead of colons so the resulting file name is accepted
            // on file systems that reject colons.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
            try (FileOutputStream outputStream = new FileOutputStream("Report-" + dateFormat.format(date) + ".xlsx")) {
                workbook.write(outputStream);
                // An exception while writing skips this close and is only printed.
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
     * Creates the single "Report" sheet with its header in row 0; rowCount serves as the column of
     * the UserId header, and the caller passes 0 (the value before rowCount++), so the two headers
     * sit in columns 0 and 1.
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
