/*
 * Reads user ids from an Excel workbook, fetches each user from the remote users API and marks one
 * email as preferred. The chosen email is the first one with a "personal" type or, if there is
 * none, the first with an "alternative" type. A changed user is serialized to XML with JAXB and
 * sent back with a PUT. Lookup failures and non-200 save responses become rows of a new report
 * workbook, which is written to a timestamped file after the loop; users saved with status 200
 * leave no row.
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

public class ModifyEmailPersoOrAlterToPref {


    /**
     * Expects exactly two arguments, the input workbook path and the API key; any other count
     * prints usage and exits with status 0.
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
            // If the file is missing, the trace is printed and the run stops with status 1.
            targetStream = new FileInputStream(initialFile);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.exit(1);
        }
        try {
            List<UserPJO> listUserPJO = rf.getFinePJO(targetStream);
            System.out.println(listUserPJO.size());
            // rowCount is the index of the next free report row; the header takes index 0, so the
            // first error row lands at index 1, and each buildRow call post-increments it.
            int rowCount = 0;
            XSSFWorkbook workbook = new XSSFWorkbook();
            XSSFSheet sheet = buildHeadExcell(workbook, rowCount++);
            for (UserPJO userPJO : listUserPJO) {
                if (userPJO != null) {
                    try {
                        // The key is trimmed so stray whitespace from the command line does not
                        // reach the request; a 4xx lookup error becomes a report row and the user
                        // is skipped.
                        user = aro.getDetailsUser(args[1].trim(), "https://api-eu.hosted.exlibrisgroup.com/almaws/v1/users", userPJO.getUserId());
                    } catch (HttpClientErrorException ec) {
                        buildRow(sheet, userPJO, rowCount++, ec.getMessage() + " The user id may not exist");
                        continue;
                    }
                    if (user != null) {
                        // update decides both whether the alternative search runs and whether any
                        // PUT is sent.
                        boolean update = false;
                        ContactInfo contactInfo = user.getContactInfo();
                        if (contactInfo != null) {
                            Emails emails = contactInfo.getEmails();
                            if (emails != null && emails.getEmail() != null) {
                                List<Email> listEmailsUser = emails.getEmail();
                                // First pass: stop at the first email whose types include
                                // "personal"; the inner break leaves the type list and the check
                                // below leaves the email list. Flags on other emails are never
                                // cleared here.
                                for (Email userEmail : listEmailsUser) {
                                    Email.EmailTypes emailTypes = userEmail.getEmailTypes();
                                    List<Email.EmailTypes.EmailType> listEmailType = emailTypes.getEmailType();
                                    for (Email.EmailTypes.EmailType aType : listEmailType) {
                                        if ("personal".equals(aType.getValue())) {
                                            userEmail.setPreferred(true);
                                            update = true;
                                            break;
                                        }
                                    }
                                    if (update) {
                                        break;
                                    }
                                }
                                // Runs only when no personal email was found, with the same
                                // first-match rule for "alternative".
                                if (!update) {
                                    for (Email userEmail : listEmailsUser) {
                                        Email.EmailTypes emailTypes = userEmail.getEmailTypes();
                                        List<Email.EmailTypes.EmailType> listEmailType = emailTypes.getEmailType();
                                        for (Email.EmailTypes.EmailType aType : listEmailType) {
                                            if ("alternative".equals(aType.getValue())) {
                                                userEmail.setPreferred(true);
                                                update = true;
                                                break;
                                            }
                                        }
                                        if (update) {
                                            break;
                                        }
                                    }
                                }
                                // A user with neither type gets no PUT and no report row.
                                if (update) {
                                    StringWriter sw = new StringWriter();
                                    JAXB.marshal(user, sw);
                                    HashMap<Integer, String> codehttp = aro.saveEntity("https://api-eu.hosted.exlibrisgroup.com/almaws/v1/users", args[1].trim(), "PUT", sw.toString(), user.getPrimaryId());
                                    // saveEntity returns a map from HTTP status to message and
                                    // only its first key is read; a non-200 status adds a row with
                                    // that message, a null map adds nothing.
                                    if (codehttp != null) {
                                        Set<Integer> keys = codehttp.keySet();
                                        Iterator<Integer> iterator = keys.iterator();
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
            // The time part uses hyphens, so the name has no colons, which some file systems
            // reject; a write failure only prints a trace.
            try (FileOutputStream outputStream = new FileOutputStream("Report-" + dateFormat.format(date) + ".xlsx")) {
                workbook.write(outputStream);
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
     * Writes one report row at the index the caller passes: user id in column 0, error text in
     * column 1.
     */
    private static void buildRow(XSSFSheet sheet, UserPJO userPJO, int rowCount, String error) {
        Row row = sheet.createRow(rowCount);

        Cell idCell = row.createCell(0);
        idCell.setCellValue(userPJO.getUserId());

        Cell errorCell = row.createCell(1);
        errorCell.setCellValue(error);

    }

    /**
     * The caller passes rowCount as 0, so "UserId" lands in column 0 of header row 0, beside
     * "Error" in column 1.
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
