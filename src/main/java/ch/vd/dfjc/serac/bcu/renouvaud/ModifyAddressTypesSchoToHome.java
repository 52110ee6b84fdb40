/*
 * For each user listed in an input spreadsheet, fetches the user record through
 * AlmaRepositoryObject with the API key given as second argument. On every address that carries a
 * "school" type, it replaces the whole type list with a single "home" type. A changed record is
 * sent back in full with a PUT. Users whose lookup throws an HTTP client error, and saves whose
 * reported status is not 200, become id and message rows in a report sheet. Users with no
 * school-typed address are left untouched and unreported. The report is saved in the working
 * directory with a date and time in its name.
 */
package ch.vd.dfjc.serac.bcu.renouvaud;

import ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users.Address;
import ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users.Addresses;
import ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users.ContactInfo;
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

public class ModifyAddressTypesSchoToHome
{


	public static void main(String[] args) throws IOException
	{
		// Expects the spreadsheet path and the API key; the key is trimmed at each use.
		if (args.length !=2 ) {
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
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			System.exit(1);
		}
		try {
			List<UserPJO> listUserPJO = rf.getFinePJO(targetStream);
			System.out.println(listUserPJO.size());
			
			// rowCount is the next free report row; the header consumes row 0 through the
			// post-increment below, so the first error lands in row 1.
			int rowCount = 0;
			XSSFWorkbook workbook = new XSSFWorkbook(); 
			XSSFSheet sheet = buildHeadExcell(workbook, rowCount++);
			for (UserPJO userPJO : listUserPJO) {
				if (userPJO != null) { 
					try {
						// Only a client error is caught, reported and the user skipped; any other
						// runtime exception leaves main before the report is written.
						user = aro.getDetailsUser(args[1].trim(), "https://api-eu.hosted.exlibrisgroup.com/almaws/v1/users", userPJO.getUserId());
					}catch (HttpClientErrorException ec) {
						buildRow(sheet, userPJO, rowCount++, ec.getMessage() + " The user id may not exist");
						continue;
					}
					if (user != null) 
					{ 
						boolean update = false;
						ContactInfo contactInfo = user.getContactInfo();
						if (contactInfo != null) { 
							Addresses addresses = contactInfo.getAddresses();
							if (addresses !=null && addresses.getAddress() != null ) {//On reccupere Addresses
								List<Address> listAddressesUser = addresses.getAddress();
								// Unlike the inner loop, this loop does not stop after a match, so
								// a user with two school addresses gets both retyped and is saved
								// once.
								for (Address userAddress : listAddressesUser) {
									Address.AddressTypes addressTypes = userAddress.getAddressTypes();
									List<Address.AddressTypes.AddressType> listAddressType = addressTypes.getAddressType();
									for (Address.AddressTypes.AddressType aType : listAddressType) {
										if ("school".equals(aType.getValue())) {//On verifie si School address type 
											// Clearing drops every other type on that address too,
											// so an address typed school and work ends up typed
											// home only; break is required because the list just
											// iterated has been modified.
											listAddressType.clear();
											Address.AddressTypes.AddressType addHomeType = new Address.AddressTypes.AddressType();
											addHomeType.setDesc("Home");
											addHomeType.setValue("home");
											listAddressType.add(addHomeType);
											update = true;
											break;
										}
									}
								}
								if (update) { 
									StringWriter sw = new StringWriter();
									// The whole user, unchanged fields included, is serialised to
									// XML and sent as the PUT body for its primary id.
									JAXB.marshal(user, sw);
									HashMap<Integer, String> codehttp = aro.saveEntity("https://api-eu.hosted.exlibrisgroup.com/almaws/v1/users",args[1].trim(), "PUT", sw.toString(), user.getPrimaryId());
									// The returned map pairs a status code with a message; only
									// the first key it iterates is examined, and a null map or
									// code 200 adds no report row.
									if (codehttp != null) {
										Set<Integer> keys = codehttp.keySet();
										Iterator<Integer> iterator = keys.iterator();
											if (iterator.hasNext()) {
												Integer code = iterator.next();
												if (code != 200) {
													buildRow(sheet, userPJO, rowCount++,  codehttp.get(code));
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
			// The time uses hyphens instead of colons, so a run at 14:05:09 gives a name ending in
			// "14-05-09.xlsx".
			try (FileOutputStream outputStream = new FileOutputStream("Report-"+ dateFormat.format(date) +".xlsx");) {
				workbook.write(outputStream);
				workbook.close();
				workbook = null;
			} catch (Exception e) {
				// A failure writing the report is only printed; "It is done" still follows.
				e.printStackTrace();
			
			}
			System.out.println("It is done");
		} catch (EncryptedDocumentException | InvalidFormatException | IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Writes one report row: user id in column 0, message in column 1; the caller supplies the
	 * index and advances its own counter.
	 */
	private static void buildRow(XSSFSheet sheet,UserPJO userPJO, int rowCount, String error) {
		Row row = sheet.createRow(rowCount);
		Cell idCell = row.createCell(0);
		idCell.setCellValue(userPJO.getUserId());
		Cell errorCell = row.createCell(1);
		errorCell.setCellValue(error);
	}
	
	/**
	 * Creates the "Report" sheet with UserId and Error headers in row 0; rowCount is used as the
	 * column of the UserId header, and the only caller passes 0.
	 */
	private static XSSFSheet buildHeadExcell( XSSFWorkbook workbook, int rowCount) {
		XSSFSheet sheet = workbook.createSheet("Report");
		Row headerRow = sheet.createRow(0);
		Cell idHeaderCell = headerRow.createCell(rowCount);
		idHeaderCell.setCellValue("UserId");
		Cell errorHeaderCell = headerRow.createCell(1);
		errorHeaderCell.setCellValue("Error");
		return sheet;
	}

}
