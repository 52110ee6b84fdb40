/*
 * Checks the workbook tools without any server. writeIds builds xlsx input with POI, and printed
 * captures what a tool writes to stdout. Each test then compares the printed text and the workbook
 * the tool wrote; AlmaToolsTest reuses both helpers.
 */
package ch.vd.dfjc.serac.bcu.renouvaud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkbookToolsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Writes a users workbook: a header, then one row an id; a number is a numeric cell, null a row with an empty first cell. */
	static File writeIds(File file, Object... ids) throws Exception {
		try (Workbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet("Users");
			sheet.createRow(0).createCell(0).setCellValue("Id");
			for (int i = 0; i < ids.length; i++) {
				Row row = sheet.createRow(i + 1);
				if (ids[i] instanceof Number) {
					row.createCell(0).setCellValue(((Number) ids[i]).doubleValue());
				} else if (ids[i] == null) {
					row.createCell(1).setCellValue("no id");
				} else {
					row.createCell(0).setCellValue((String) ids[i]);
				}
			}
			workbook.write(out);
		}
		return file;
	}

	/** Runs a tool's main and gives what it printed. */
	static String printed(ToolRun run) throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// UTF-8 with autoflush, decoded as UTF-8 below, so accented output compares exactly;
		// finally restores the console even when the tool throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			run.run();
		} finally {
			System.setOut(console);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Lets a lambda that calls main throw a checked exception, which Runnable does not allow.
	 */
	interface ToolRun {
		void run() throws Exception;
	}

	@Test
	public void diffExcellFilePrintsTheRemovedIdsAndWritesTheOthers() throws Exception {
		File total = writeIds(folder.newFile("total.xlsx"), "a1", 12345, "b2", "c3");
		File remove = writeIds(folder.newFile("remove.xlsx"), "b2", 12345, "zz");
		File out = new File(folder.getRoot(), "out.xlsx");

		String printed = printed(() -> DiffExcellFile.main(new String[] { total.getPath(), remove.getPath(), out.getPath() }));

		// Total holds 4 ids and remove 3; the 2 both hold, 12345 and b2, print in total's order,
		// zz is ignored, and out keeps the header with a1 and c3.
		assertEquals(String.format("Liste File Totale = 4%nListe File Soust = 3%nListe Diff = 2%n12345%nb2%n"), printed);
		try (Workbook workbook = WorkbookFactory.create(out)) {
			Sheet sheet = workbook.getSheetAt(0);
			assertEquals("Id", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals("a1", sheet.getRow(1).getCell(0).getStringCellValue());
			assertEquals("c3", sheet.getRow(2).getCell(0).getStringCellValue());
			assertEquals(2, sheet.getLastRowNum());
		}
	}

	@Test
	public void readExcelFileReadsNumericIdsWithoutDecimalsAndKeepsRowsWithoutId() throws Exception {
		File users = writeIds(folder.newFile("users.xlsx"), 12345, null, "jdoe");

		List<UserPJO> read;
		try (InputStream in = new FileInputStream(users)) {
			read = new ReadExcelFile().getFinePJO(in);
		}

		// Three rows, header excluded: the numeric cell reads as 12345 without .0, and the row
		// lacking column 0 stays with a null id.
		assertEquals(3, read.size());
		assertEquals("12345", read.get(0).getUserId());
		assertNull(read.get(1).getUserId());
		assertEquals("jdoe", read.get(2).getUserId());
	}

	@Test
	public void streamedWriteFileFillsAWholeSheetIntoTheDFolder() throws Exception {
		// Surefire runs the tests in target/test-work, where the tool's "D:/FileName.xlsx" lands.
		File file = new File("D:/FileName.xlsx");
		file.getParentFile().mkdirs();
		// Removes a file from an earlier run, so the check reads this run's output.
		file.delete();

		StreamedWriteFile.main(new String[0]);

		try (ZipFile zip = new ZipFile(file);
				InputStream sheet = zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml"))) {
			// Keeps only the last two 64 KiB chunks, enough to find a cell crossing one boundary
			// without holding the whole sheet; ISO_8859_1 maps each byte to one char, so a split
			// sequence cannot break decoding.
			byte[] buffer = new byte[1 << 16];
			List<String> chunks = new ArrayList<String>();
			for (int n; (n = sheet.read(buffer)) > 0;) {
				chunks.add(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
				if (chunks.size() > 2) {
					chunks.remove(0);
				}
			}
			String tail = String.join("", chunks);
			// Column T is the 20th and 1048576 the last row of an xlsx sheet; the cell text holds
			// the zero-based indices, row 1048575 and column 19.
			assertTrue(tail.contains("<c r=\"T1048576\" t=\"inlineStr\"><is><t>Cell 1048575 19</t></is></c></row>"));
		}
		file.delete();
	}
}
