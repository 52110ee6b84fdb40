package ch.vd.dfjc.serac.bcu.renouvaud;

import ch.vd.dfjc.serac.bcu.renouvaud.model.alma.users.User;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.bind.JAXB;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Calls to the Alma users API. The key goes as the apikey query parameter, and the records go both
 * ways as UTF-8 XML.
 */
public class AlmaRepositoryObject {

	private static final String ALMA_HOST = "https://api-eu.hosted.exlibrisgroup.com";

	/** The user id and the key, appended to the users URL that the tools pass. */
	private static final String USER_PATH = "/{id}?apikey={apikey}";

	private final RestTemplate restTemplate = new RestTemplate();

	/**
	 * Puts the host given by the alma.url system property, when set, in place of the Alma host.
	 */
	public static String almaUrl(String url) {
		String host = System.getProperty("alma.url");
		return host == null ? url : url.replace(ALMA_HOST, host);
	}

	/**
	 * Reads a user. A 4xx answer throws HttpClientErrorException.
	 */
	public User getDetailsUser(String apikey, String url, String userId) {
		HttpHeaders headers = new HttpHeaders();
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_XML));
		ResponseEntity<byte[]> response = restTemplate.exchange(almaUrl(url) + USER_PATH, HttpMethod.GET,
				new HttpEntity<Void>(headers), byte[].class, userId, apikey);
		return JAXB.unmarshal(new ByteArrayInputStream(response.getBody()), User.class);
	}

	/**
	 * Sends the XML body with the given method and returns one entry: the HTTP status and the body
	 * of the answer, also when the status is an error.
	 */
	public HashMap<Integer, String> saveEntity(String url, String apikey, String method, String body, String id) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(new MediaType(MediaType.APPLICATION_XML, StandardCharsets.UTF_8));
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_XML));
		HashMap<Integer, String> result = new HashMap<Integer, String>();
		try {
			ResponseEntity<byte[]> response = restTemplate.exchange(almaUrl(url) + USER_PATH,
					HttpMethod.resolve(method), new HttpEntity<byte[]>(body.getBytes(StandardCharsets.UTF_8), headers),
					byte[].class, id, apikey);
			byte[] answer = response.getBody();
			result.put(response.getStatusCodeValue(), answer == null ? "" : new String(answer, StandardCharsets.UTF_8));
		} catch (HttpStatusCodeException e) {
			result.put(e.getRawStatusCode(), e.getResponseBodyAsString(StandardCharsets.UTF_8));
		}
		return result;
	}

	/**
	 * Deletes a user; any failure throws.
	 */
	public void deleteUser(String url, String apikey, String userId) {
		restTemplate.delete(almaUrl(url) + USER_PATH, userId, apikey);
	}
}
