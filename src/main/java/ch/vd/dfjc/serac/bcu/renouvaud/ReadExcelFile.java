/*
 * Turns the first sheet of a spreadsheet into a list of UserPJO, one per row after the first, with
 * the user id taken from column 0.
 */
package ch.vd.dfjc.serac.bcu.renouvaud;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ReadExcelFile {

    public List<UserPJO> getFinePJO(InputStream nameFile) throws IOException, EncryptedDocumentException, InvalidFormatException {
        // Pattern "#" with no fraction digits prints numeric ids as whole numbers: 12345.0 becomes
        // "12345", and fractions round half-even, so 7.5 gives "8".
        DecimalFormat df = new DecimalFormat("#");
        df.setMaximumFractionDigits(0);

        List<UserPJO> listFinePJO = new ArrayList<UserPJO>();
        Workbook workbook = WorkbookFactory.create(nameFile);
        Sheet sheet = workbook.getSheetAt(0);
        Stream<Row> sheetStream = StreamSupport.stream(sheet.spliterator(), false);
        // skip(1) drops the first row the sheet iterator yields as the header; the iterator visits
        // only rows stored in the file, so absent rows produce no entry.
        sheetStream.skip(1).forEach(row -> {
            UserPJO userPJO = new UserPJO();
            // Missing cells and types other than string or numeric leave the id unset, yet the
            // UserPJO is still added, so callers see entries without an id.
            if (row.getCell(0) != null) {
                CellType type = row.getCell(0).getCellTypeEnum();
                if (type == CellType.STRING) {
                    userPJO.setUserId(row.getCell(0).getStringCellValue());
                } else if (type == CellType.NUMERIC) {
                    userPJO.setUserId(df.format(row.getCell(0).getNumericCellValue()));
                }
            }

            listFinePJO.add(userPJO);
        });
        // The workbook is closed after reading; the returned list holds plain strings and stays
        // usable.
        workbook.close();
        return listFinePJO;
    }
}
