/*
 * Calls the bike-rack web service through Spring's RestTemplate: it fetches one rack or the full
 * rack list as XML decoded by the Simple XML converter, and posts a multipart service report. Each
 * request carries a user agent and a freshly generated authentication token in custom headers.
 * Every call builds its own RestTemplate and converter list, so no state is shared between calls.
 * Any exception from a request is rethrown as the unchecked ApiClientException.
 */
package se.pridebex.citybikes.api;

import java.nio.charset.Charset;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.xml.SimpleXmlHttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import se.pridebex.citybikes.MainActivity;
import se.pridebex.citybikes.api.domain.BikeRack;
import se.pridebex.citybikes.api.domain.RackList;
import se.pridebex.citybikes.api.security.Authentication;

public class RestApiClient {

    /**
     * The "cyclemap.services" system property can override the base; the literal is used when it
     * is unset.
     */
    private static final String SERVICES_URL =
            System.getProperty("cyclemap.services", "https://secure.cyclemap.example/services");
    private static final String GET_ALL_RACKS_URL =
            SERVICES_URL + "/getracks";
    /**
     * exchange fills {rackId} from its trailing argument.
     */
    private static final String GET_RACK_DATA_URL =
            SERVICES_URL + "/getrack?rackId={rackId}";
    private static final String REPORT_SERVICE_URL =
            SERVICES_URL + "/requestservice";

    /**
     * Each call asks Authentication for a new token, and the three auth headers all come from that
     * one token.
     */
    private HttpHeaders getHttpHeaders() {
	    HttpHeaders requestHeaders = new HttpHeaders();
	    requestHeaders.setUserAgent(MainActivity.getUserAgent());
		Authentication authToken = Authentication.getNewToken();
		requestHeaders.set("Auth-Hash", authToken.getHash());
		requestHeaders.set("Auth-Operator", authToken.getOperatorId());
		requestHeaders.set("Auth-String", authToken.getUniqueRequestString());
	    return requestHeaders;
    }

    /**
     * Adds an XML content type and no body; used by the two GET requests.
     */
    private HttpEntity<?> getRequestEntity() {
	    HttpHeaders requestHeaders = getHttpHeaders();
        requestHeaders.setContentType(MediaType.APPLICATION_XML);
	    return new HttpEntity<Object>(requestHeaders);
    }

	/**
	 * The Simple XML converter is added after RestTemplate's defaults, so it is consulted only
	 * after them when a response body is read.
	 */
	public BikeRack getBikeRack(Long rackId) {
		RestTemplate restTemplate = new RestTemplate();
		SimpleXmlHttpMessageConverter converter = new SimpleXmlHttpMessageConverter();
		List<HttpMessageConverter<?>> converterList = restTemplate.getMessageConverters();

		converterList.add(converter);
		restTemplate.setMessageConverters(converterList);
		HttpEntity<?> requestEntity = getRequestEntity();
		ResponseEntity<BikeRack> responsXML = null;
		getHttpHeaders();
		try {
            responsXML = restTemplate.exchange(GET_RACK_DATA_URL, HttpMethod.GET, requestEntity,
                    BikeRack.class, rackId);
			responsXML.toString();
		} catch (Exception e) {
			// Any exception is wrapped, including the one RestTemplate's default error handler
			// throws for 4xx and 5xx replies.
			throw new ApiClientException(e);
		}
		// The body can be null when the service replies with no content.
		return responsXML.getBody();
	}

	public RackList getRackList() {
		RestTemplate restTemplate = new RestTemplate();
		SimpleXmlHttpMessageConverter converter = new SimpleXmlHttpMessageConverter();
		List<HttpMessageConverter<?>> converterList = restTemplate.getMessageConverters();

		converterList.add(converter);
		restTemplate.setMessageConverters(converterList);
		HttpEntity<?> requestEntity = getRequestEntity();
		ResponseEntity<RackList> responsXML = null;
		try {
			responsXML = restTemplate.exchange(GET_ALL_RACKS_URL, HttpMethod.GET, requestEntity,
					                            RackList.class);
		} catch (Exception e) {
			throw new ApiClientException(e);
		}
		return responsXML.getBody();
	}


    /**
     * The caller's map becomes the form body, and the form converter picks the encoding from the
     * values; the String converter reads the reply, which is then discarded.
     */
    public void sendServiceReport(MultiValueMap<String, Object> multipartRequest) {
		RestTemplate restTemplate = new RestTemplate();
		FormHttpMessageConverter converter = new FormHttpMessageConverter();
        // Form text is encoded as UTF-8 and not in the converter's default charset.
        converter.setCharset(Charset.forName("UTF-8"));
        List<HttpMessageConverter<?>> converterList = restTemplate.getMessageConverters();

        converterList.add(converter);
        converterList.add(new StringHttpMessageConverter(Charset.forName("UTF-8")));

        restTemplate.setMessageConverters(converterList);

        // No content type is set here, so the form converter supplies it when it writes the body.
        HttpEntity<?> request = new HttpEntity<Object>(multipartRequest, getHttpHeaders());

        try {
	        restTemplate.exchange(REPORT_SERVICE_URL, HttpMethod.POST, request, String.class);
        } catch (Exception e) {
            throw new ApiClientException(e);
        }

    }
}
