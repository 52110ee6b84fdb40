/*
 * Runs each tool's main with the arguments a user gives, against an in-process AlmaStub server
 * that serves user records from a temporary folder. It then reads the stored jdoe record with
 * XPath to check what the tool changed and what it kept. The server starts once per class, and the
 * alma.url property sends AlmaRepositoryObject to it. Before each test the folder is re-seeded
 * from stubs/data, old Report-*.xlsx files are deleted and a fresh one-id workbook is written, so
 * no test sees another's changes.
 */
package ch.vd.dfjc.serac.bcu.renouvaud;

import static ch.vd.dfjc.serac.bcu.renouvaud.WorkbookToolsTest.printed;
import static ch.vd.dfjc.serac.bcu.renouvaud.WorkbookToolsTest.writeIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.xml.xpath.XPathFactory;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpServer;

import stubs.AlmaStub;

/**
 * Each tool started as a user starts it, against the stand-in in stubs/, seeded with stubs/data.
 */
public class AlmaToolsTest {

	/**
	 * Resolved against the basedir property when set, otherwise the working directory.
	 */
	private static final Path EXAMPLES = Paths.get(System.getProperty("basedir", "."), "stubs", "data");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static Path data;
	private static HttpServer stub;
	private String users;

	@BeforeClass
	public static void startStub() throws Exception {
		data = Files.createTempDirectory("alma");
		// Port 0 lets the system pick a free port; the port actually bound is read back on the
		// next line.
		stub = AlmaStub.start(0, data);
		// AlmaRepositoryObject.almaUrl swaps its fixed host for this value on every call, so the
		// tools reach the local server unchanged.
		System.setProperty("alma.url", "http://localhost:" + stub.getAddress().getPort());
	}

	@AfterClass
	public static void stopStub() {
		stub.stop(0);
		// Cleared so code run later in the same JVM is not sent to a stopped server.
		System.clearProperty("alma.url");
	}

	@Before
	public void seed() throws Exception {
		try (DirectoryStream<Path> examples = Files.newDirectoryStream(EXAMPLES)) {
			for (Path example : examples) {
				// REPLACE_EXISTING restores each record a test changed, and brings jdoe.xml back
				// after RemoveUsers deleted it.
				Files.copy(example, data.resolve(example.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Reports land in the working directory; removing old ones lets the unknown-id test take
		// the first match as its own.
		try (DirectoryStream<Path> reports = Files.newDirectoryStream(Paths.get("."), "Report-*.xlsx")) {
			for (Path report : reports) {
				Files.delete(report);
			}
		}
		users = writeIds(folder.newFile("users.xlsx"), "jdoe").getPath();
	}

	/** An XPath expression on the record that the stand-in now holds for jdoe. */
	private static String jdoe(String expression) throws Exception {
		// Parses the file anew on each call, so it sees the last PUT; an expression matching
		// nothing yields an empty string.
		return XPathFactory.newInstance().newXPath().evaluate(expression,
				new InputSource(data.resolve("jdoe.xml").toUri().toString()));
	}

	/** The fields that no tool touches are still there, accents included, after the PUT. */
	private static void assertRestKept() throws Exception {
		// These values have no named field: the name and identifier live in User's any list, the
		// phone in ContactInfo's, the city in Address's, the note type in UserNote's and
		// segment_type in Email's attribute map, so a dropped element or broken UTF-8 fails here.
		assertEquals("Dupré-Lemaître", jdoe("/user/last_name"));
		assertEquals("+41 21 316 78 00", jdoe("//phone/phone_number"));
		assertEquals("1234567", jdoe("//user_identifier/value"));
		assertEquals("Écublens", jdoe("//address[3]/city"));
		assertEquals("External", jdoe("//email[1]/@segment_type"));
		assertEquals("Other", jdoe("//user_note[1]/note_type/@desc"));
	}

	@Test
	public void modifyAddressSchoolToPref() throws Exception {
		ModifyAddressSchoolToPref.main(new String[] { users, "key" });
		assertEquals("true", jdoe("//address[address_types/address_type='school']/@preferred"));
		// Must read false, not empty: an empty result would mean the attribute was lost.
		assertEquals("false", jdoe("//address[address_types/address_type='work']/@preferred"));
		assertRestKept();
	}

	@Test
	public void modifyAddressTypesSchoToHome() throws Exception {
		ModifyAddressTypesSchoToHome.main(new String[] { users, "key" });
		// The concat packs value, desc and count: home|Home|1 means the third address holds one
		// type, home, labelled Home.
		assertEquals("home|Home|1", jdoe("concat(//address[3]//address_type, '|', //address[3]//address_type/@desc, '|', count(//address[3]//address_type))"));
		assertEquals("work", jdoe("//address[2]//address_type"));
		assertRestKept();
	}

	@Test
	public void modifyAddressTypesWorkToSch() throws Exception {
		ModifyAddressTypesWorkToSch.main(new String[] { users, "key" });
		assertEquals("school|School|1", jdoe("concat(//address[2]//address_type, '|', //address[2]//address_type/@desc, '|', count(//address[2]//address_type))"));
		assertEquals("home", jdoe("//address[1]//address_type"));
		assertRestKept();
	}

	@Test
	public void modifyEmailPersoOrAlterToPrefTakesThePersonalEmail() throws Exception {
		ModifyEmailPersoOrAlterToPref.main(new String[] { users, "key" });
		assertEquals("true", jdoe("//email[email_types/email_type='personal']/@preferred"));
		assertEquals("false", jdoe("//email[email_types/email_type='alternative']/@preferred"));
		assertRestKept();
	}

	@Test
	public void modifyEmailPersoOrAlterToPrefTakesTheAlternativeEmailWhenNoneIsPersonal() throws Exception {
		// Every element whose whole text is personal now reads work, so no personal email is left
		// and the tool has to fall back.
		Path record = data.resolve("jdoe.xml");
		String xml = new String(Files.readAllBytes(record), StandardCharsets.UTF_8);
		Files.write(record, xml.replace(">personal<", ">work<").getBytes(StandardCharsets.UTF_8));

		ModifyEmailPersoOrAlterToPref.main(new String[] { users, "key" });

		assertEquals("true", jdoe("//email[email_types/email_type='alternative']/@preferred"));
		assertEquals("false", jdoe("//email[3]/@preferred"));
	}

	@Test
	public void modifyEmailPreferred() throws Exception {
		ModifyEmailPreferred.main(new String[] { users, "new@example.org", "key" });
		// The first email gets the new address, the preferred flag and exactly one type,
		// alternative.
		assertEquals("new@example.org|true|alternative|1", jdoe("concat(//email[1]/email_address, '|', //email[1]/@preferred, '|', //email[1]//email_type, '|', count(//email[1]//email_type))"));
		assertEquals("jeanne@example.net", jdoe("//email[2]/email_address"));
		assertRestKept();
	}

	@Test
	public void modifyEmailPreferredToAlternative() throws Exception {
		ModifyEmailPreferredToAlternative.main(new String[] { users, "key" });
		assertEquals("jdoe@example.org|true|alternative|1", jdoe("concat(//email[1]/email_address, '|', //email[1]/@preferred, '|', //email[1]//email_type, '|', count(//email[1]//email_type))"));
		assertEquals("personal", jdoe("//email[3]//email_type"));
		assertRestKept();
	}

	@Test
	public void modifyEmails() throws Exception {
		String printed = printed(() -> ModifyEmails.main(new String[] { users, "new@example.org", "work", "key" }));
		// The failure list opens with a line holding erronés, so its absence means no id failed;
		// the output itself is the assertion message.
		assertFalse(printed, printed.contains("erronés"));
		assertEquals("4|1", jdoe("concat(count(//email), '|', count(//email[@preferred='true']))"));
		assertEquals("new@example.org|work", jdoe("concat(//email[@preferred='true']/email_address, '|', //email[@preferred='true']//email_type)"));
		assertRestKept();
	}

	@Test
	public void modifyNotesRemovesTheFirstBibliothequeDAttacheNote() throws Exception {
		String printed = printed(() -> ModifyNotes.main(new String[] { users, "key" }));
		assertFalse(printed, printed.contains("erronés"));
		assertEquals("1|Carte à renouveler", jdoe("concat(count(//user_note), '|', //user_note/note_text)"));
		assertRestKept();
	}

	@Test
	public void modifyPassword() throws Exception {
		// The spaces are given on purpose: the stored password must be trimmed.
		ModifyPassword.main(new String[] { users, " s3cret ", "key" });
		assertEquals("s3cret|false", jdoe("concat(/user/password, '|', /user/force_password_change)"));
		assertRestKept();
	}

	@Test
	public void modifyTypeEmailAlterToPerso() throws Exception {
		ModifyTypeEmailAlterToPerso.main(new String[] { users, "key" });
		// A count of 0 means no alternative type is left anywhere in the record.
		assertEquals("personal|Personal|0", jdoe("concat(//email[2]//email_type, '|', //email[2]//email_type/@desc, '|', count(//email_type[.='alternative']))"));
		assertEquals("work", jdoe("//email[1]//email_type"));
		assertRestKept();
	}

	@Test
	public void anUnknownUserIdIsReportedAndTheOthersAreStillDone() throws Exception {
		// The failing id comes first, so the record check shows one failure does not stop the next
		// id.
		String both = writeIds(folder.newFile("both.xlsx"), "nobody", "jdoe").getPath();
		ModifyPassword.main(new String[] { both, "s3cret", "key" });

		assertEquals("s3cret", jdoe("/user/password"));
		File report;
		try (DirectoryStream<Path> reports = Files.newDirectoryStream(Paths.get("."), "Report-*.xlsx")) {
			report = reports.iterator().next().toFile();
		}
		try (Workbook workbook = WorkbookFactory.create(report)) {
			Sheet sheet = workbook.getSheetAt(0);
			assertEquals("UserId", sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals("nobody", sheet.getRow(1).getCell(0).getStringCellValue());
			String error = sheet.getRow(1).getCell(1).getStringCellValue();
			// The server answers 400 with a message naming the id, and the tool appends its hint.
			assertTrue(error, error.startsWith("400") && error.contains("nobody") && error.endsWith(" The user id may not exist"));
			// Last row 1: the header and the failed id only; jdoe succeeded and is not reported.
			assertEquals(1, sheet.getLastRowNum());
		}
	}

	@Test
	public void removeUsersDeletesAndListsTheIdsThatFailed() throws Exception {
		String both = writeIds(folder.newFile("both.xlsx"), "jdoe", "nobody").getPath();
		String printed = printed(() -> RemoveUsers.main(new String[] { both, "key" }));

		assertFalse(Files.exists(data.resolve("jdoe.xml")));
		// %n gives the platform line separator, as println writes: failure header, each failed id,
		// then the closing line.
		assertTrue(printed, printed.endsWith(String.format("erronés   *************************/%nnobody%nIt is done%n")));
	}

	@Test
	public void noteUserNettoyagePrintsTheRowsWhoseNoteHoldsBlocage() throws Exception {
		// Takes only the key: the tool reads an Analytics report through the same server, which
		// filters rows on containsAny, and two matching rows give two blocks of five lines each.
		String printed = printed(() -> NoteUserNettoyage.main(new String[] { "key" }));

		assertEquals(String.format("Staff Nom : Lavanchy%nStaff Prenom : Marc%nStaff Login : mlavanchy%n"
				+ "Staff Bibliotheque : BCU Riponne%nStaff Email : mlavanchy@example.org%n"
				+ "Staff Nom : Gaillard%nStaff Prenom : Sophie%nStaff Login : sgaillard%n"
				+ "Staff Bibliotheque : Bibliothèque de Morges%nStaff Email : sgaillard@example.org%n"), printed);
	}
}
