/*
 * Queries an analytics report through the REST analytics endpoint and prints, for each returned
 * row, the staff name, first name, login, library and email it holds. The request URL is built by
 * hand from URL-encoded parameters: the report path, a filter keeping rows whose Note column
 * contains "blocage", a limit of 1000 rows, column names enabled, and the API key given as the
 * only argument. The response is parsed straight from that URL as a DOM document and walked by its
 * Row elements. Nothing is written back; output goes to the console only.
 */
package ch.vd.dfjc.serac.bcu.renouvaud;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NoteUserNettoyage {

	public static void main(String[] args) throws IOException, ParserConfigurationException, SAXException {
		// Exactly one argument, the API key, is required; otherwise the program exits with status
		// 0.
		if (args.length != 1) {
			System.out.println("Add apikey");
			System.exit(0);
		}
		// The base address goes through AlmaRepositoryObject.almaUrl before the query string is
		// appended to it.
		StringBuilder urlBuilder = new StringBuilder(AlmaRepositoryObject.almaUrl("https://api-eu.hosted.exlibrisgroup.com/almaws/v1/analytics/reports"));
        urlBuilder.append('?');
        urlBuilder.append(URLEncoder.encode("path", "UTF-8") + "=" + URLEncoder.encode("/shared/Community/Reports/Institutions/41BCU/Exemple/usersproavecdetailsSP", "UTF-8") + "&");
        // The filter is an XML expression applying containsAny to the "Note"."Note" column with
        // the string blocage; it is encoded as one value so its quotes, angle brackets and spaces
        // survive in the query string.
        urlBuilder.append(URLEncoder.encode("filter", "UTF-8") + "=" + URLEncoder.encode("<sawx:expr xsi:type=\"sawx:list\" op=\"containsAny\" xmlns:saw=\"com.siebel.analytics.web/report/v1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlVersion=\"201201160\" xmlns:sawx=\"com.siebel.analytics.web/expression/v1.1\">"+
        		"                <sawx:expr xsi:type=\"sawx:sqlExpression\">\"Note\".\"Note\"</sawx:expr>" + 
        		"                <sawx:expr xsi:type=\"xsd:string\">blocage</sawx:expr></sawx:expr>", "UTF-8") + "&");
        // A single request is made, so at most 1000 rows are printed.
        urlBuilder.append(URLEncoder.encode("limit", "UTF-8") + "=" + URLEncoder.encode("1000", "UTF-8") + "&");
        urlBuilder.append(URLEncoder.encode("col_names", "UTF-8") + "=" + URLEncoder.encode("true", "UTF-8") + "&");
        // The key is the last parameter, so no trailing & follows it, while every earlier
        // parameter ends with one.
        urlBuilder.append(URLEncoder.encode("apikey", "UTF-8") + "=" + URLEncoder.encode(args[0].trim(), "UTF-8"));
        new URL(urlBuilder.toString());
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // refuse DOCTYPE declarations so that no external entities are resolved
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        // parse(String) treats the string as a URI, so this call performs the HTTP request itself.
        Document doc = dBuilder.parse(urlBuilder.toString());
        doc.getDocumentElement().normalize();
        // Matches Row elements at any depth, in document order.
        NodeList nList = doc.getElementsByTagName("Row");
        for (int temp = 0; temp < nList.getLength(); temp++) {
            Node nNode = nList.item(temp);
            Element eElement = (Element) nNode;
            if (eElement != null) {
                // Each column is printed only when the row contains it, and item(0) takes its
                // first match; the labels map Column4, Column3, Column5, Column6 and Column1 in
                // that printed order.
                if (eElement.getElementsByTagName("Column4") != null
                        && eElement.getElementsByTagName("Column4").item(0) != null) {
                    System.out.println("Staff Nom : " + eElement.getElementsByTagName("Column4").item(0).getTextContent());
                }
                if (eElement.getElementsByTagName("Column3") != null
                        && eElement.getElementsByTagName("Column3").item(0) != null) {
                    System.out.println("Staff Prenom : " + eElement.getElementsByTagName("Column3").item(0).getTextContent());
                }
                if (eElement.getElementsByTagName("Column5") != null
                        && eElement.getElementsByTagName("Column5").item(0) != null) {
                    System.out.println("Staff Login : " + eElement.getElementsByTagName("Column5").item(0).getTextContent());
                }
                if (eElement.getElementsByTagName("Column6") != null
                        && eElement.getElementsByTagName("Column6").item(0) != null) {
                    System.out.println("Staff Bibliotheque : " + eElement.getElementsByTagName("Column6").item(0).getTextContent());
                }
                if (eElement.getElementsByTagName("Column1") != null
                        && eElement.getElementsByTagName("Column1").item(0) != null) {
                    System.out.println("Staff Email : " + eElement.getElementsByTagName("Column1").item(0).getTextContent());
                }
            }
        }
	}
}
