package com.lanbelor.proxy.handler.odd;

import static com.lanbelor.proxy.server.XdsMessages.PID;
import static com.lanbelor.proxy.server.XdsMessages.SOAP12;
import static com.lanbelor.proxy.server.XdsMessages.contentType;
import static com.lanbelor.proxy.server.XdsMessages.findDocuments;
import static com.lanbelor.proxy.server.XdsMessages.queryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.registryAnswer;
import static com.lanbelor.proxy.server.XdsMessages.request;
import static com.lanbelor.proxy.server.XdsMessages.rewrite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanbelor.proxy.ProxyTestServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Apple HealthKit on-demand entry (/EldaZo/registry/applehk, code map AppleHKSrc,
 * ODDAppleHKQueryHandler): the PIX manager (HL7 v2, here on loopback) knows the patient's Apple
 * device in domain 2.999.7.1, so the answer of the stored query gets an on-demand entry that was
 * registered at the registry with the device ID as reference ID.
 */
public class ODDAppleHKQueryHandlerTest
{
	private static final String RSQ = "urn:ihe:iti:2007:RegistryStoredQuery";

	@Test
	public void onDemandEntryForAppleDevice() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		try (ServerSocket pix = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")))
		{
			Thread t = new Thread(() -> {
				try (Socket s = pix.accept())
				{
					InputStream in = s.getInputStream();
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					for (int c; (c = in.read()) != -1 && c != 0x1c;)
						if (c != 0x0b)
							b.write(c);
					String id = b.toString(StandardCharsets.UTF_8).split("\r")[0].split("\\|")[9];
					String rsp = "MSH|^~\\&|PIX_MANAGER|PIX_FACILITY|EldaZo|EldaZo|20240115103000||RSP^K23^RSP_K23|R" + id + "|P|2.5\rMSA|AA|" + id
							+ "\rQAK|Q1|OK\rQPD|IHE PIX Query|Q1|4711^^^&2.999.1.1&ISO\rPID|||HK-0815^^^&2.999.7.1&ISO||~\r";
					OutputStream out = s.getOutputStream();
					out.write(0x0b);
					out.write(rsp.getBytes(StandardCharsets.UTF_8));
					out.write(new byte[] { 0x1c, 0x0d });
					out.flush();
				} catch (Exception e)
				{
					// closed
				}
			});
			t.setDaemon(true);
			t.start();
			rewrite(p, "global", "PixManager_HL7Connection.xml", "value=\"3700\"", "value=\"" + pix.getLocalPort() + "\"");
			p.reload();
			p.peer().clear();
			p.peer().answer("/registry", ex -> {
				String rq = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				byte[] b = (rq.contains("RegisterOnDemandDocumentEntry") ? registryAnswer("urn:ihe:iti:2010:RegisterOnDemandDocumentEntryResponse")
						: queryAnswer(ODDXdsQGetAllRepositoryTest.document(1, "2.999.1.7.3101"))).getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", SOAP12);
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			});

			ProxyTestServer.Reply r = p.post("/EldaZo/registry/applehk", contentType(RSQ),
					request(RSQ, null, findDocuments("urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d", null, "LeafClass", PID, null)));

			assertEquals(r.toString(), 200, r.status);
			assertTrue(r.body, r.body.contains("2.999.1.7.3101") && r.body.contains("urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248"));
			String register = p.peer().received("/registry").get(1).text();
			assertTrue(register, register.contains("RegisterOnDemandDocumentEntry") && register.contains("HK-0815^^^&amp;unknown&amp;ISO^appleDeviceID"));
		}
	}
}
