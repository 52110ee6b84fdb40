/*
 * Reads the id column of two spreadsheets, subtracts the second list from the first, prints the
 * ids that were taken out and writes the ids that remain to a new workbook. main drives the run:
 * getList turns the first column of each input's first sheet into strings. A full copy of the
 * first list is kept before the removal so the removed ids can be recovered afterwards. The
 * survivors go to the path given as the third argument. A failure to open or parse an input prints
 * a stack trace and ends the process with status 1.
 */
package ch.vd.dfjc.serac.bcu.renouvaud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DiffExcellFile
{

	public static void main(String[] args)
	{
		// Arguments are the full list, the list to subtract and the output path; any other count
		// prints a hint and exits with status 0.
		if (args.length != 3) {
			System.out.println("Add input Files");
			System.exit(0);
		}
		File initialFile = new File(args[0]);
		InputStream targetStream = null;
		try {
			targetStream = new FileInputStream(initialFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(1);
		}
		List<String> listIdsTotal = null;
		List<String> copy = null;
		try {
			listIdsTotal = getList(targetStream);
			// The copy is taken before removeAll so the original contents survive for the
			// removed-ids listing below.
			copy = new ArrayList<>(listIdsTotal);
			System.out.println("Liste File Totale = " + listIdsTotal.size());
		} catch (EncryptedDocumentException | InvalidFormatException | IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		initialFile = new File(args[1]);
		try {
			targetStream = new FileInputStream(initialFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(1);
		}
		try {
			List<String> listIdToRemove = getList(targetStream);
			System.out.println("Liste File Soust = " + listIdToRemove.size());
			// removeAll drops every occurrence of each matching id, so duplicates in the first
			// file vanish together; matching is exact string equality, so a string cell "12.0"
			// does not match a numeric cell read as "12".
			listIdsTotal.removeAll(listIdToRemove);
			System.out.println("Liste Diff = " + listIdsTotal.size());
			
			// Ids of the first file that were removed (present in the second file)
			List<String> result = copy.stream()
		                .filter(not((new HashSet<>(listIdsTotal))::contains))
		                .collect(Collectors.toList());
			// Ids print in first-file order, and an id repeated in the first file prints once per
			// occurrence.
			for (String string : result) {
				System.out.println(string);
			}
			
			Workbook workbook = new XSSFWorkbook();
			Sheet sheet = workbook.createSheet("UsersId");
			// Create a Font for styling header cells
			Font headerFont = workbook.createFont();
			headerFont.setBold(true);
			headerFont.setFontHeightInPoints((short) 14);
			headerFont.setColor(IndexedColors.RED.getIndex());
			// Create a CellStyle with the font
			CellStyle headerCellStyle = workbook.createCellStyle();
			headerCellStyle.setFont(headerFont);
			Row headerRow = sheet.createRow(0);
			Cell cell = headerRow.createCell(0);
			cell.setCellValue("Id");
			cell.setCellStyle(headerCellStyle);
			// Row 0 holds the header, so data starts at row 1; three remaining ids fill rows 1 to
			// 3.
			int rowNum = 1;
			for(String idVal: listIdsTotal) {
				Row row = sheet.createRow(rowNum++);
				row.createCell(0).setCellValue(idVal);
			}
			FileOutputStream fileOut = new FileOutputStream(args[2]);
			workbook.write(fileOut);
			fileOut.close();

		} catch (EncryptedDocumentException | InvalidFormatException | IOException e) {
			e.printStackTrace();
		}
	
	}
	public static List<String> getList(InputStream nameFile) throws IOException, EncryptedDocumentException, InvalidFormatException
	{
		// With the pattern "#" and no fraction digits, a numeric id cell holding 123456.0 becomes
		// "123456" rather than "123456.0"; a fractional value is rounded half-even, so 2.5 becomes
		// "2".
		DecimalFormat df = new DecimalFormat("#");
		df.setMaximumFractionDigits(0);
		List<String> listIds = new ArrayList<>();
		Workbook workbook = WorkbookFactory.create(nameFile);
		Sheet sheet = workbook.getSheetAt(0);
		// Only rows stored in the sheet are streamed, so skip(1) drops the first stored row, taken
		// as the header.
		Stream<Row> sheetStream =  StreamSupport.stream(sheet.spliterator(), false);
		
	      // Skip the header row and collect the ids of the first column
	      sheetStream.skip(1).forEach(row ->{
	    	  if (row.getCell(0) != null) {
	    		  // Only string and numeric cells contribute; rows with no first cell and cells of
	    		  // any other type are left out without notice.
	    		  CellType type = row.getCell(0).getCellTypeEnum();
	    		  if ( type == CellType.STRING) {
	    			  listIds.add(row.getCell(0).getStringCellValue());
	    		  }else if (type == CellType.NUMERIC){
	    			  listIds.add(df.format(row.getCell(0).getNumericCellValue()));
	    		  }
	    	  }
	          
	      });
	     // forEach has consumed every row by now, so the workbook can be closed before the list is
	     // returned.
	     workbook.close();
		return listIds;
	}
	
	/**
	 * Returns the logical negation of the given predicate; here it keeps ids absent from the
	 * remaining set.
	 */
	private static <T> Predicate<T> not(Predicate<T> predicate) {
	    return predicate.negate();
	}

}
