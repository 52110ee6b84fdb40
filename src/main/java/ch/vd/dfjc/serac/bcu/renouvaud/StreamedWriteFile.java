/*
 * Writes a test workbook of 1048576 rows by 20 columns, each cell holding its row and column
 * numbers, using the streaming SXSSF writer.
 */
package ch.vd.dfjc.serac.bcu.renouvaud;

import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class StreamedWriteFile {

	public static void main(String[] args) throws Exception {
	
		String excelFileName = "D:/FileName.xlsx";//name of excel file
		String sheetName = "Sheet1";//name of sheet
		// Keeps at most 10000 rows in memory; older rows are flushed to temporary files as new
		// ones are created.
		SXSSFWorkbook wb = new SXSSFWorkbook(10000);
		Sheet sh = wb.createSheet(sheetName);

		// 1048576 is the maximum row count of an .xlsx sheet, so every row is filled.
		for (int r = 0; r < 1048576; r++) {
			Row row = sh.createRow(r);
			for (int c = 0; c < 20; c++) {
				Cell cell = row.createCell(c);
				cell.setCellValue("Cell " + r + " " + c);
			}
		}
		FileOutputStream out = new FileOutputStream(excelFileName);
		wb.write(out);
		out.flush();
		out.close();
		wb.dispose(); // remove all temporary files
		wb.close();
	}
}
