/*
 * Stores one review directly through ReviewManagerBean, using the JTA transaction and entity
 * manager factory looked up in JNDI, then works with the HTTP API through two helpers. open builds
 * the request and writes any JSON body; call also checks the status and returns the body. The
 * steps depend on their order: the listed row supplies the id and the JSON for the update. The
 * last count assumes the database held only the stored review once the created one is deleted.
 */
package com.lanbelor.proxy.handler.zpi.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.fq.review.client.ReviewHolder;
import com.lanbelor.fq.review.ejb3.bean.ReviewManagerBean;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.ED;
import com.lanbelor.hl7v3.ws.common.MCCIMT000300UV01AcknowledgementDetail;
import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.handler.zpi.ZPICode;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import javax.naming.InitialContext;
import javax.persistence.EntityManagerFactory;
import javax.transaction.UserTransaction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The clearing review API /FQReview of the running proxy (ProxyTestServer): the JAX-RS filter of
 * the proxy's web.xml and the JNDI resources of its WEB-INF/jetty-env.xml (JTA UserTransaction,
 * pool and JPA unit FqReview) on the proxy's fresh PostgreSQL database with the tables of
 * schema.sql. A review is stored as ZPIFQUtils.storeClearingTable stores one, then listed, read,
 * updated, created and deleted over HTTP.
 */
public class FQReviewSearchServletTest {

	/**
	 * Base URL of the review API; every request path is appended to it.
	 */
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Set once before the test runs, so open can build its URLs.
		base = ProxyTestServer.get().baseUrl() + "/FQReview";
	}

	@Test
	public void storeFindUpdateCreateDelete() throws Exception {
		// stored as ZPIFQUtils.storeClearingTable does, with the ZPI's acknowledgement detail as code
		MCCIMT000300UV01AcknowledgementDetail detail = new MCCIMT000300UV01AcknowledgementDetail();
		CE code = new CE();
		code.setCode("NZ-1");
		code.setCodeSystem("1.2.40.0.34.5.2");
		detail.setCode(code);
		ED text = new ED();
		text.setValue("SVNR unknown");
		detail.setText(text);
		ReviewHolder review = new ReviewHolder();
		review.setEventDate(new Date());
		review.setUseCaseID("NZ-1");
		review.setStlContextID("ctx-1");
		review.setStlMessageID("msg-1");
		review.setOrganization("1.2.40.0.34.99.4");
		review.setNewPIDSegment("PID|||4711^^^&1.2.40.0.34.99.4.2&ISO");
		review.setState((byte) 0);
		// The code is built from the acknowledgement detail, so its code and text come back in the
		// codes array of the JSON.
		review.setCodes(Arrays.asList(new ZPICode(detail)));
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("FQ Review Test"), "FQ Review Test");
		// Returns the id of the new row, which the listing below must report.
		int id = new ReviewManagerBean().storeReview((UserTransaction) new InitialContext().lookup("java:jboss/UserTransaction"),
				(EntityManagerFactory) new InitialContext().lookup("java:/FqReviewEMF"), log, review);

		// Filters on use case, organization, state and a start creation date far in the past, so
		// the one stored row matches.
		JSONArray found = new JSONArray(call("GET", "?useCaseID=NZ-1&organization=1.2.40.0.34.99.4&state=0&startCreationDate=2000-01-01", null, 200));
		assertEquals(1, found.length());
		JSONObject r = found.getJSONObject(0);
		assertEquals(id, r.getInt("id"));
		assertEquals("ctx-1", r.getString("stlContextID"));
		// eventDate is written to the second, without fraction or zone.
		assertTrue(r.getString("eventDate"), r.getString("eventDate").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
		assertEquals("NZ-1", r.getJSONArray("codes").getJSONObject(0).getString("code"));
		assertEquals("SVNR unknown", r.getJSONArray("codes").getJSONObject(0).getString("text"));
		// An end creation date far in the past excludes the row, which shows that the date filter
		// applies.
		assertEquals(0, new JSONArray(call("GET", "?useCaseID=NZ-1&endCreationDate=2000-01-01", null, 200)).length());

		// The row just read is sent back with a changed state and user; its codes go back
		// unchanged.
		r.put("state", 1).put("user", "reviewer");
		call("PUT", "/" + id, r.toString(), 200);
		JSONObject read = new JSONObject(call("GET", "/" + id, null, 200));
		assertEquals(1, read.getInt("state"));
		assertEquals("reviewer", read.getString("user"));
		// After the update the review still has exactly one code; it is neither duplicated nor
		// dropped.
		assertEquals(1, read.getJSONArray("codes").length());
		// No row has state 0 any more, since the only stored review now has state 1.
		assertEquals(0, new JSONArray(call("GET", "?state=0", null, 200)).length());

		// A create with only use case, organization and event date; the new id is read from the
		// Location header.
		HttpURLConnection post = open("POST", "", "{\"useCaseID\":\"NZ-5\",\"organization\":\"1.2.40.0.34.99.4\",\"eventDate\":\"2018-04-04T13:05:00\"}");
		assertEquals(201, post.getResponseCode());
		String location = post.getHeaderField("Location");
		assertTrue(location, location.matches(".*/FQReview/\\d+"));
		// Keeps the leading '/', so created can be passed as a path to call.
		String created = location.substring(location.lastIndexOf('/'));
		assertEquals("2018-04-04T13:05:00", new JSONObject(call("GET", created, null, 200)).getString("eventDate"));
		call("DELETE", created, null, 200);
		// Reading a deleted id answers 204 and not an error status.
		call("GET", created, null, 204);
		// Only the stored review remains in an unfiltered listing.
		assertEquals(1, new JSONArray(call("GET", "", null, 200)).length());
	}

	/**
	 * Opens the connection without sending it; the request goes out when the caller asks for the
	 * response code. A JSON body switches the connection to output and is written as UTF-8 first.
	 */
	private static HttpURLConnection open(String method, String path, String json) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		con.setRequestMethod(method);
		con.setRequestProperty("Accept", "application/json");
		if (json != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = con.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		return con;
	}

	/**
	 * Fails with method and path in the message when the status differs, then reads the whole body
	 * as UTF-8; getInputStream throws for error statuses, so only success codes can be expected
	 * here.
	 */
	private static String call(String method, String path, String json, int status) throws Exception {
		HttpURLConnection con = open(method, path, json);
		assertEquals(method + " " + path, status, con.getResponseCode());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = con.getInputStream()) {
			in.transferTo(body);
		}
		return body.toString("UTF-8");
	}
}
