/*
 * Runs the HISP's XDR paths end to end with throwaway credentials. It generates self-signed RSA
 * certificates and writes PKCS12 key and trust stores to a temporary directory. It then replaces
 * remotehisp.properties in the working directory with a copy that points at those stores and at a
 * local SMTP port. Submissions built by xdr() are posted to the proxy, and whatever reaches the
 * peer's /xdr and /repository endpoints, or the fake mail server of receiveMail, is decrypted and
 * checked. tearDown deletes the written settings and moves the shipped copy back.
 */
package com.lanbelor.proxy.handler.hisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.direct.client.rfc5751.SMIMEHelper;
import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.server.XdsMessages;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Test;

/**
 * The HISP's XDR handlers of the shipped configuration (LDIF Proxy-Service-Repository cn=71-73):
 * XDRHispHandler (/EldaZo/repository/xdr) sends a submission from alice@direct.localhost to its
 * intended recipient clinic@xdr.localhost (Clinic_HISP, XDR endpoint on loopback) signed and
 * encrypted (HispSOAP2XDRFq, forward queue); HispSOAP2XDRFq alone (/EldaZo/repository/xdr-fq) relays
 * it as it is; DirectDecryptRqHandler (/EldaZo/repository/direct) decrypts a secured submission of a
 * remote HISP before it goes to the repository. A submission to the Direct address bob@remote.localhost
 * (Bob_HISP), or carol@unknown.localhost (no group), or both, is mailed to each address as an XDM zip, signed
 * and encrypted (HispSOAP2MailFq), by SMTP to a receiver of the test. Key and trust stores:
 * remotehisp.properties of the working directory, written here.
 */
public class XDRHispHandlerTest
{
	/**
	 * One password for both store files and for alice's private key entry.
	 */
	static final char[] PW = "changeit".toCharArray();
	/**
	 * Fixed ids of the document entry and the submission set. DOC is also the attachment's
	 * Content-ID, so an xop:Include can reference the document.
	 */
	static final String DOC = "urn:uuid:7a1c0e2b-0000-4000-8000-0000000000d1", SUB = "urn:uuid:7a1c0e2b-0000-4000-8000-0000000000f1";
	/**
	 * Base64 document content inlined into xdsb:Document. The checks look for this exact string to
	 * tell a plain payload from an encrypted one.
	 */
	static final String TEXT = Base64.getEncoder().encodeToString("Discharge summary of Max Muster".getBytes());

	/**
	 * settings is the properties file in the working directory. backup holds the shipped copy
	 * while the test runs and stays null if that move never happened.
	 */
	private File settings, backup;

	@After
	public void tearDown() throws Exception
	{
		// The file is deleted first because Files.move without REPLACE_EXISTING fails when the
		// target already exists.
		Files.deleteIfExists(settings.toPath());
		if (backup != null)
			Files.move(backup.toPath(), settings.toPath());
	}

	static String xdr()
	{
		// Default submission: the single clinic recipient with the document inlined as base64.
		return xdr("clinic@xdr.localhost", TEXT);
	}

	/** to the recipient (or recipients, separated by commas), with the document (base64 or xop:Include); its entry has no hash and no size */
	static String xdr(String to, String document)
	{
		// The patient id is written into XML attributes, so its ampersands appear as &amp;. The
		// same value is put on both the document entry and the submission set.
		String pid = "4711^^^&amp;2.999.1.1&amp;ISO";
		return XdsMessages.request("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b", null, "<xdsb:ProvideAndRegisterDocumentSetRequest xmlns:xdsb='urn:ihe:iti:xds-b:2007'"
				+ " xmlns:lcm='urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0' xmlns:rim='urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'><lcm:SubmitObjectsRequest><rim:RegistryObjectList>"
				+ "<rim:ExtrinsicObject id='" + DOC + "' mimeType='text/plain' objectType='urn:uuid:7edca82f-054d-47f2-a032-9b2a5b5186c1'>"
				+ "<rim:ExternalIdentifier id='urn:uuid:7a1c0e2b-0000-4000-8000-0000000000e1' identificationScheme='urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427' registryObject='" + DOC + "' value='" + pid + "'/>"
				+ "<rim:ExternalIdentifier id='urn:uuid:7a1c0e2b-0000-4000-8000-0000000000e2' identificationScheme='urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab' registryObject='" + DOC + "' value='2.999.1.7.38'/>"
				+ "</rim:ExtrinsicObject><rim:RegistryPackage id='" + SUB + "'>"
				+ "<rim:Slot name='intendedRecipient'><rim:ValueList><rim:Value>^^Internet^" + to.replace(",", "</rim:Value><rim:Value>^^Internet^") + "</rim:Value></rim:ValueList></rim:Slot>"
				+ "<rim:Classification id='urn:uuid:7a1c0e2b-0000-4000-8000-0000000000c3' classificationScheme='urn:uuid:a7058bb9-b4e4-4307-ba5b-e3f0ab85e12d' classifiedObject='" + SUB + "' nodeRepresentation=''>"
				+ "<rim:Slot name='authorTelecommunication'><rim:ValueList><rim:Value>^^Internet^alice@direct.localhost</rim:Value></rim:ValueList></rim:Slot></rim:Classification>"
				+ "<rim:ExternalIdentifier id='urn:uuid:7a1c0e2b-0000-4000-8000-0000000000e4' identificationScheme='urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446' registryObject='" + SUB + "' value='" + pid + "'/>"
				+ "<rim:ExternalIdentifier id='urn:uuid:7a1c0e2b-0000-4000-8000-0000000000e5' identificationScheme='urn:uuid:96fdda7c-d067-4183-912e-bf5ee74998a8' registryObject='" + SUB + "' value='2.999.1.8.38'/>"
				+ "<rim:ExternalIdentifier id='urn:uuid:7a1c0e2b-0000-4000-8000-0000000000e6' identificationScheme='urn:uuid:554ac39e-e3fe-47fe-b233-965d2a147832' registryObject='" + SUB + "' value='2.999.1.5'/>"
				+ "</rim:RegistryPackage><rim:Classification id='urn:uuid:7a1c0e2b-0000-4000-8000-0000000000c1' classifiedObject='" + SUB
				+ "' classificationNode='urn:uuid:a54d6aa5-d40d-43f9-88c5-b4633d873bdd'/></rim:RegistryObjectList></lcm:SubmitObjectsRequest>"
				+ "<xdsb:Document id='" + DOC + "'>" + document + "</xdsb:Document></xdsb:ProvideAndRegisterDocumentSetRequest>");
	}

	static Object[] keyAndCert(String cn) throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		long now = System.currentTimeMillis();
		// Self-signed: issuer and subject carry the same CN, and the certificate is signed below
		// with its own private key. The serial is the current time in milliseconds, and validity
		// runs from one minute ago to one day ahead, so a small clock difference does not reject
		// it.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=" + cn), BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L),
				new X500Name("CN=" + cn), kp.getPublic());
		// Index 0 is the KeyPair and index 1 the X509Certificate; callers cast by position.
		return new Object[] { kp, new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()))) };
	}

	static File save(KeyStore ks, File f) throws Exception
	{
		try (OutputStream out = Files.newOutputStream(f.toPath()))
		{
			ks.store(out, PW);
		}
		// Returns the same file so a caller can put its path straight into a property.
		return f;
	}

	static List<ProxyTestServer.Received> await(ProxyTestServer p, String path, int count) throws Exception
	{
		List<ProxyTestServer.Received> got = p.peer().received(path);
		// Polls every 200 ms for up to 30 seconds, because the forward-queue handlers send after
		// the proxy has already replied. The assert then demands exactly count, so an extra
		// request also fails.
		for (long end = System.currentTimeMillis() + 30000; got.size() < count && System.currentTimeMillis() < end; got = p.peer().received(path))
			Thread.sleep(200);
		assertEquals(count, got.size());
		return got;
	}

	/** a remote mail server: the data of the first mail of the next connection to it */
	static CompletableFuture<String> receiveMail(ServerSocket mta)
	{
		// accept blocks until the proxy connects, so this future must be created before the post
		// that triggers the mail.
		return CompletableFuture.supplyAsync(() -> {
			try (Socket s = mta.accept())
			{
				// ISO-8859-1 maps every byte to exactly one char. Converting back with the same
				// charset in the test therefore restores the raw mail bytes.
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				OutputStream out = s.getOutputStream();
				out.write("220 remote.localhost\r\n".getBytes(StandardCharsets.US_ASCII));
				StringBuilder data = null, mail = null;
				// A minimal SMTP dialogue that ends on QUIT or when the connection closes. After
				// DATA, lines are collected until a lone dot, with one leading dot removed as SMTP
				// dot-stuffing requires.
				for (String line; (line = in.readLine()) != null && !line.toUpperCase().startsWith("QUIT");)
				{
					if (data != null && !line.equals("."))
						data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
					else
					{
						// If data is non-null here, the line is the terminating dot and gets 250
						// queued. DATA itself gets 354, and any other command gets 250 ok.
						out.write((data != null ? "250 queued" : line.toUpperCase().startsWith("DATA") ? "354 go ahead" : "250 ok").getBytes(StandardCharsets.US_ASCII));
						out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
						// Keeps only the first completed message of the connection; later ones are
						// acknowledged but dropped.
						if (data != null && mail == null)
							mail = data;
						// After a finished message data goes back to null; it becomes a fresh
						// builder only when this line was DATA.
						data = data == null && line.toUpperCase().startsWith("DATA") ? new StringBuilder() : null;
					}
				}
				out.write("221 bye\r\n".getBytes(StandardCharsets.US_ASCII));
				// Null when no DATA section was completed before QUIT or end of input.
				return mail == null ? null : mail.toString();
			}
			catch (Exception e)
			{
				// Wrapping the checked exception completes the future exceptionally, so the test's
				// get call rethrows it.
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void xdrIsSentSecuredRelayedAndDecrypted() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		File dir = Files.createTempDirectory("xdrhisp").toFile();
		// Four separate self-signed identities. Only alice's private key goes into the proxy's key
		// store; the other private keys stay with the test to decrypt mail addressed to them.
		Object[] alice = keyAndCert("alice@direct.localhost"), clinic = keyAndCert("clinic.xdr.localhost"), bob = keyAndCert("bob@remote.localhost"),
				carol = keyAndCert("carol@unknown.localhost");
		X509Certificate aliceCert = (X509Certificate) alice[1];
		KeyStore keys = KeyStore.getInstance("PKCS12"), trust = KeyStore.getInstance("PKCS12");
		// Loading with null creates empty stores to fill in memory.
		keys.load(null, null);
		trust.load(null, null);
		keys.setKeyEntry("alice@direct.localhost", ((KeyPair) alice[0]).getPrivate(), PW, new X509Certificate[] { aliceCert });
		trust.setCertificateEntry("alice@direct.localhost", aliceCert);
		// The clinic's certificate is stored under the peer's XDR URL, not under a mail address.
		trust.setCertificateEntry(p.peer().url() + "/xdr", (X509Certificate) clinic[1]);
		trust.setCertificateEntry("bob@remote.localhost", (X509Certificate) bob[1]);
		trust.setCertificateEntry("carol@unknown.localhost", (X509Certificate) carol[1]);
		settings = new File("remotehisp.properties").getAbsoluteFile();
		Properties direct = new Properties();
		try (java.io.InputStream in = Files.newInputStream(settings.toPath()))
		{
			// All shipped properties are kept; only the store files and the SMTP port are
			// overridden below.
			direct.load(in); // the shipped settings at the project root
		}
		// Moved away before the new file is written. Assigning backup here is what lets tearDown
		// restore the shipped copy.
		Files.move(settings.toPath(), (backup = new File(dir, "remotehisp.properties.orig")).toPath(), StandardCopyOption.REPLACE_EXISTING);
		direct.setProperty("direct.keystore.file", save(keys, new File(dir, "keys.p12")).getPath());
		direct.setProperty("direct.truststore.file", save(trust, new File(dir, "trust.p12")).getPath());
		// Port 0 on loopback lets the system choose a free port, which the proxy learns through
		// mail.smtp.port. The socket stays open for all mail cases, and accept is called once per
		// expected mail.
		ServerSocket mta = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		direct.setProperty("mail.smtp.port", "" + mta.getLocalPort());
		try (OutputStream out = Files.newOutputStream(settings.toPath()))
		{
			direct.store(out, "XDRHispHandlerTest");
		}
		p.peer().answer("/xdr", XdsMessages.SOAP12, XdsMessages.registryAnswer("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-bResponse"));
		p.peer().answer("/repository", XdsMessages.SOAP12, XdsMessages.registryAnswer("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-bResponse"));
		// Counts taken before any post, so the indexes xdrs and reps select this test's requests.
		int xdrs = p.peer().received("/xdr").size(), reps = p.peer().received("/repository").size();
		String ct = XdsMessages.contentType("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b");

		ProxyTestServer.Reply r = p.post("/EldaZo/repository/xdr", ct, xdr());

		assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
		String secured = await(p, "/xdr", xdrs + 1).get(xdrs).text();
		assertTrue(secured, secured.contains("<from>mailto:alice@direct.localhost</from>"));
		assertTrue(secured, secured.contains("SecuredMessage"));
		// The secured form must name alice as sender and carry a SecuredMessage. It must not
		// contain the base64 text in the clear.
		assertFalse(secured, secured.contains(TEXT));

		r = p.post("/EldaZo/repository/xdr-fq", ct, xdr());

		assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
		// The forward queue alone relays the submission unchanged, so the second /xdr request
		// still contains the base64 text.
		assertTrue(await(p, "/xdr", xdrs + 2).get(xdrs + 1).text().contains(TEXT));

		// a remote HISP's secured submission: signed by alice, encrypted for her
		InternetHeaders h = new InternetHeaders();
		h.addHeader("Content-Type", XdsMessages.SOAP12);
		h.addHeader("Content-Transfer-Encoding", "binary");
		// The lookup keeps the BouncyCastle provider from being registered twice when other code
		// already added it.
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		SMIMESignedGenerator g = new SMIMESignedGenerator();
		g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC").build("SHA256withRSA", ((KeyPair) alice[0]).getPrivate(), aliceCert));
		g.addCertificates(new JcaCertStore(Arrays.asList(aliceCert)));
		// Signs a SOAP 1.2 body part holding a plain submission with alice's key, and embeds her
		// certificate.
		MimeMultipart signed = g.generate(new MimeBodyPart(h, xdr().getBytes("UTF-8")));
		MimeBodyPart part = new MimeBodyPart();
		part.setContent(signed);
		// The content type is copied so the encryption step sees a multipart/signed entity.
		part.setHeader("Content-Type", signed.getContentType());
		ByteArrayOutputStream enc = new ByteArrayOutputStream();
		// Encrypted for alice's own certificate, whose private key is in the proxy's key store.
		SMIMEHelper.encrypt(part, aliceCert).writeTo(enc);

		// The MIME-style base64 of the whole encrypted message becomes the text of a
		// direct:SecuredMessage element inside an otherwise ordinary request.
		r = p.post("/EldaZo/repository/direct", ct, XdsMessages.request("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b", null,
				"<direct:SecuredMessage xmlns:direct='urn:lanbelor:direct:xdr'>" + Base64.getMimeEncoder().encodeToString(enc.toByteArray()) + "</direct:SecuredMessage>"));

		assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
		// Only the decrypted submission reaching /repository carries the plain base64 text.
		assertTrue(await(p, "/repository", reps + 1).get(reps).text().contains(TEXT));

		// to bob (a Direct address), carol (one no group names) and both in one submission, MTOM, the entry without hash and size: the XDM zip of each one's mail holds the document
		for (Map.Entry<String, Object[][]> to : Map.of("bob@remote.localhost", new Object[][] { bob }, "carol@unknown.localhost", new Object[][] { carol },
				"bob@remote.localhost,carol@unknown.localhost", new Object[][] { bob, carol }).entrySet())
		{
			// Map.of gives no fixed order among the three cases, but each case is independent.
			// Within a case, each future after the first starts accepting only after the previous
			// mail has arrived.
			List<CompletableFuture<String>> mailed = new ArrayList<>(List.of(receiveMail(mta)));
			while (mailed.size() < to.getValue().length) // the recipients' mails one connection after the other, in their order
				mailed.add(mailed.get(mailed.size() - 1).thenCompose(m -> receiveMail(mta)));
			// Plain-text attachment whose exact content must come out of the XDM zip.
			String summary = "Discharge summary of Max Muster, 2024-01-01: recovered, no findings.";
			// MTOM body whose SOAP root part references the attachment by xop:Include with
			// Content-ID DOC. The zip can only hold the summary if the proxy resolves that
			// reference.
			r = p.post("/EldaZo/repository/xdr", XdsMessages.MTOM, "--" + XdsMessages.BOUNDARY + "\r\nContent-Type: application/xop+xml; charset=UTF-8; type=\"application/soap+xml\"\r\n"
					+ "Content-ID: <root@xds.test>\r\n\r\n" + xdr(to.getKey(), "<xop:Include xmlns:xop='http://www.w3.org/2004/08/xop/include' href='cid:" + DOC + "'/>")
					+ "\r\n--" + XdsMessages.BOUNDARY + "\r\nContent-Type: text/plain\r\nContent-ID: <" + DOC + ">\r\n\r\n" + summary + "\r\n--" + XdsMessages.BOUNDARY + "--\r\n");

			assertTrue(r.body, r.body.contains("ResponseStatusType:Success"));
			for (int i = 0; i < mailed.size(); i++)
			{
				// Parses the captured text back into a MIME message; ISO-8859-1 restores the
				// original bytes.
				MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mailed.get(i).get(30, TimeUnit.SECONDS).getBytes(StandardCharsets.ISO_8859_1)));
				// The recipient info is looked up by the certificate at position i. If the mail is
				// not encrypted for that recipient, get returns null and the chained call throws.
				MimeBodyPart signedByAlice = SMIMEUtil.toMimeBodyPart(new SMIMEEnveloped(mail).getRecipientInfos().get(new JceKeyTransRecipientId((X509Certificate) to.getValue()[i][1]))
						.getContent(new JceKeyTransEnvelopedRecipient(((KeyPair) to.getValue()[i][0]).getPrivate())));
				// The decrypted entity is multipart/signed. Its first body part is the signed
				// content, itself a multipart whose second part holds the XDM zip.
				MimeMultipart mixed = (MimeMultipart) ((MimeMultipart) signedByAlice.getContent()).getBodyPart(0).getContent();
				String doc = null;
				try (ZipInputStream zip = new ZipInputStream(mixed.getBodyPart(1).getInputStream()))
				{
					// Scans every entry. doc stays null when the document entry is missing, and
					// the assert below then fails.
					for (ZipEntry e; (e = zip.getNextEntry()) != null;)
						if (e.getName().equals("IHE_XDM/SUBSET01/DOC00001.TXT"))
							doc = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
				}
				assertEquals(summary, doc);
			}
		}
		// Closed only after all three cases, because every receiveMail call accepts on this same
		// socket.
		mta.close();
	}
}
