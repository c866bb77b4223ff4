/*
 * Each test changes shared state of the running proxy and tearDown undoes it. setUpDirect swaps
 * the Direct settings file in the working directory and starts a remote mail server on a free
 * port, whose mails collect in relayed. The first test also rewrites two code maps and keeps their
 * original text in changedMaps. Keys and self-signed certificates are generated on every run by
 * keyAndCert and saved as PKCS12 files. Checks read the proxy's PCA table through p.db(), alice's
 * mailbox file and relayed, and command drives the SMTP dialogue by hand.
 */
package com.lanbelor.proxy.hispmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbelor.direct.client.rfc5751.SMIMEHelper;
import com.lanbelor.proxy.ProxyTestServer;
import com.lanbelor.proxy.cache.ProxyCacheCleanerThreadTime;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.log.base.Action;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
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
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Test;

/**
 * The HISP's SMTP listener (HispSmtpNettyServer, shipped maps SmtpProxy_*, *_HISP): the local user
 * alice sends one mail over STARTTLS with AUTH LOGIN to an XDR recipient and to a remote Direct
 * address. The XDR recipient gets a ProvideAndRegisterDocumentSet-b at its SOAP endpoint (the
 * test's peer); the remote address gets the mail signed (multipart/signed, verified with alice's
 * certificate) and encrypted by SMTP (a receiver of the test, remotehisp.properties mail.smtp.*),
 * tracked in the proxy cache (PCA) for its MDN. The remote HISP (client address 127.0.0.2,
 * REMOTE_HISP) mails the MDN "processed" back to alice: it marks the mail PROCESSED and is
 * delivered to her mailbox; past its lifetime a cache cleaner run deletes the row. A mail of the
 * remote HISP signed by bob and encrypted for alice lands decrypted in her mailbox, one not signed
 * is refused. MAIL FROM without login, commands out of order, wrong passwords and relaying from
 * remote to remote are refused.
 */
public class HispSmtpNettyServerTest
{
	/**
	 * Password of every generated key store and key entry; also written into the TLS code map as
	 * keystore_pass.
	 */
	private static final char[] PW = "changeit".toCharArray();

	/**
	 * The receive thread adds to it and the test thread reads it, so it is synchronized; it holds
	 * one entry per DATA section, dot-unstuffed, with CRLF line ends.
	 */
	private final List<String> relayed = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Closing it in tearDown makes accept throw, which ends the receive thread.
	 */
	private ServerSocket mta;
	/**
	 * The settings file the proxy reads, replaced with the test's copy while a test runs.
	 */
	private File settings;
	/**
	 * Holds the original settings file so tearDown can move it back.
	 */
	private File settingsBackup;
	/**
	 * Maps a code map's file name to its original text; tearDown writes each one back and then
	 * reloads once.
	 */
	private final Map<String, String> changedMaps = new HashMap<String, String>();
	private File dir;
	/**
	 * Each holds a KeyPair at index 0 and an X509Certificate at index 1, as keyAndCert returns
	 * them.
	 */
	private Object[] alice;
	private Object[] bob;

	/**
	 * Runs after every test, including failed ones. The order matters: stop the mail server, then
	 * delete the test's settings before moving the original back, because move without a replace
	 * option fails on an existing target. Then clear the peer, and restore and reload the code
	 * maps so the next test sees the shipped configuration.
	 */
	@After
	public void tearDown() throws Exception
	{
		if (mta != null)
			mta.close();
		if (settings != null)
		{
			Files.deleteIfExists(settings.toPath());
			if (settingsBackup != null)
				Files.move(settingsBackup.toPath(), settings.toPath());
		}
		ProxyTestServer p = ProxyTestServer.get();
		p.peer().clear();
		if (!changedMaps.isEmpty())
		{
			for (Map.Entry<String, String> m : changedMaps.entrySet())
				p.writeCodeMap("proxy", m.getKey(), m.getValue());
			p.reload();
		}
	}

	/** alice's key and bob's certificate, the Direct settings with them and a receiver for remote mail */
	private void setUpDirect() throws Exception
	{
		// A fresh temporary directory per test holds the key stores, the settings backup and the
		// mailbox.
		dir = Files.createTempDirectory("hisp").toFile();
		// Port 0 picks a free port on loopback with a backlog of 5; that port goes into
		// mail.smtp.port so the proxy relays remote mail here.
		mta = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// Accepts in the background, so the proxy can connect while the test thread is busy
		// sending.
		new Thread(this::receive, "remote-mta").start();

		// keys: alice (local, signs, decrypts), bob (remote, encrypted for, trusted)
		KeyStore keys = store();
		KeyStore trust = store();
		alice = keyAndCert("alice@direct.localhost");
		bob = keyAndCert("bob@remote.localhost");
		// alice's chain is only her self-signed certificate.
		keys.setKeyEntry("alice@direct.localhost", ((KeyPair) alice[0]).getPrivate(), PW, new X509Certificate[] { (X509Certificate) alice[1] });
		trust.setCertificateEntry("bob@remote.localhost", (X509Certificate) bob[1]);
		File keysFile = save(keys, new File(dir, "keys.p12"));
		File trustFile = save(trust, new File(dir, "trust.p12"));

		// the Direct settings (read from the working directory): the shipped file with these stores
		settings = new File("remotehisp.properties").getAbsoluteFile();
		settingsBackup = new File(dir, "remotehisp.properties.orig");
		// Moved aside rather than copied so tearDown can move it back; the properties are then
		// loaded from the backup and only four keys are overwritten.
		Files.move(settings.toPath(), settingsBackup.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Properties direct = new Properties();
		try (java.io.InputStream in = Files.newInputStream(settingsBackup.toPath()))
		{
			direct.load(in);
		}
		direct.setProperty("mail.smtp.port", "" + mta.getLocalPort());
		direct.setProperty("direct.keystore.file", keysFile.getPath());
		direct.setProperty("direct.truststore.file", trustFile.getPath());
		direct.setProperty("local.mbox.spool.dir", new File(dir, "mbox").getPath());
		// alice's mailbox (local delivery appends to it)
		new File(dir, "mbox").mkdirs();
		// Created empty so that reading the mailbox works even before anything is delivered.
		new File(dir, "mbox/alice").createNewFile();
		try (OutputStream out = Files.newOutputStream(settings.toPath()))
		{
			direct.store(out, "HispSmtpNettyServerTest");
		}
	}

	@Test
	public void mailForwardedAsXdrAndAsDirectMailWithItsMdn() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// The remote mail server and the stores must exist before the code maps point at them.
		setUpDirect();
		KeyStore tls = store();
		// hisp.localhost contains no '@', so its certificate gets a DNS name rather than an e-mail
		// name.
		Object[] hisp = keyAndCert("hisp.localhost");
		tls.setKeyEntry("hisp.localhost", ((KeyPair) hisp[0]).getPrivate(), PW, new X509Certificate[] { (X509Certificate) hisp[1] });
		File tlsFile = save(tls, new File(dir, "tls.p12"));

		// STARTTLS required, with the TLS key; the XDR recipient's endpoint at the peer
		String srv = read(new File(p.configDir(), "codemaps/proxy/SmtpProxy_NettySrv.xml"));
		// The original is saved before the rewrite, so tearDown restores it even if the test fails
		// later.
		changedMaps.put("SmtpProxy_NettySrv.xml", srv);
		// Sets rquireStartTLS to true and adds keystore and keystore_pass items before the closing
		// tag; replace is literal, so the map must contain the false entry exactly as written.
		p.writeCodeMap("proxy", "SmtpProxy_NettySrv.xml", srv.replace("key=\"rquireStartTLS\" value=\"false\"", "key=\"rquireStartTLS\" value=\"true\"").replace("</codeMap>",
				"  <codeItem key=\"keystore\" value=\"" + tlsFile.getPath() + "\"/>\n  <codeItem key=\"keystore_pass\" value=\"changeit\"/>\n</codeMap>"));
		String clinic = read(new File(p.configDir(), "codemaps/proxy/Clinic_HISP.xml"));
		changedMaps.put("Clinic_HISP.xml", clinic);
		// Group 1 keeps the key and the opening quote, and the old value is swapped for the peer's
		// /xdr URL; only the first DirectAddressToXDR item changes.
		p.writeCodeMap("proxy", "Clinic_HISP.xml", clinic.replaceFirst("(key=\"DirectAddressToXDR\" value=\")[^\"]*", "$1" + p.peer().url() + "/xdr"));
		p.reload();
		// Cleared after the reload, so the XDR count below starts at zero; the answer is
		// registered after the clear.
		p.peer().clear();
		p.peer().answer("/xdr", "application/soap+xml; charset=UTF-8", "<env:Envelope xmlns:env='http://www.w3.org/2003/05/soap-envelope'><env:Body>"
				+ "<rs:RegistryResponse xmlns:rs='urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0' status='urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success'/>"
				+ "</env:Body></env:Envelope>");

		// alice's mail: a text and a report
		Session session = Session.getInstance(smtp(p.smtpPort()));
		MimeMessage mail = new MimeMessage(session);
		mail.setFrom(new InternetAddress("alice@direct.localhost"));
		mail.setRecipients(Message.RecipientType.TO, "clinic@xdr.localhost, bob@remote.localhost");
		mail.setSubject("Discharge summary");
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Please find the discharge summary attached.");
		mp.addBodyPart(text);
		MimeBodyPart report = new MimeBodyPart();
		report.setDataHandler(new DataHandler(new ByteArrayDataSource("Discharge summary of John Doe, 2024-01-01".getBytes(StandardCharsets.UTF_8), "text/plain")));
		report.setFileName("summary.txt");
		mp.addBodyPart(report);
		mail.setContent(mp);
		mail.saveChanges();
		// The Message-ID set by saveChanges keys the PCA row and must reappear in the relayed mail
		// and in the MDN.
		String messageID = mail.getMessageID();
		Transport t = session.getTransport("smtp");
		// Logs in with alice's address and password; smtp limits the mechanisms to LOGIN.
		t.connect("alice@direct.localhost", "alice");
		// Both recipients go in one transaction, and the proxy splits them between the XDR path
		// and the Direct path.
		t.sendMessage(mail, mail.getAllRecipients());
		t.close();

		// XDR
		List<ProxyTestServer.Received> xdr = p.peer().received("/xdr");
		// Exactly one submission arrives, for the XDR recipient only.
		assertEquals(1, xdr.size());
		String pnr = xdr.get(0).text();
		assertTrue(pnr, pnr.contains("urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b"));
		assertTrue(pnr, pnr.contains("^^Internet^alice@direct.localhost"));
		assertTrue(pnr, pnr.contains("Please find the discharge summary attached."));
		assertTrue(pnr, pnr.contains("Discharge summary of John Doe, 2024-01-01"));

		// Direct mail to the remote address, signed and encrypted, waiting for its MDN
		assertEquals(1, relayed.size());
		// The receiver decoded each byte as one ISO-8859-1 char, so encoding back with the same
		// charset restores the raw mail unchanged.
		MimeMessage sent = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(relayed.get(0).getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals("bob@remote.localhost", ((InternetAddress) sent.getRecipients(Message.RecipientType.TO)[0]).getAddress());
		assertTrue(sent.getContentType(), sent.getContentType().startsWith("application/pkcs7-mime"));
		// The relayed mail keeps alice's Message-ID, which the MDN will refer to.
		assertEquals(messageID, sent.getMessageID());
		// The HispMdn row found by the Message-ID in PCA_IDX2 holds the MDN state in PCA_IDX4,
		// which is NEW until an MDN arrives.
		assertEquals("NEW", mdnStatus(p, messageID));
		// bob decrypts it: alice's signed entity, labelled multipart/signed, verifies with her certificate
		MimeBodyPart signed = SMIMEUtil.toMimeBodyPart(new SMIMEEnveloped(sent).getRecipientInfos().get(new JceKeyTransRecipientId((X509Certificate) bob[1]))
				.getContent(new JceKeyTransEnvelopedRecipient(((KeyPair) bob[0]).getPrivate())));
		// Decrypting with bob's private key, picked by his certificate's recipient id, must yield
		// the multipart/signed entity rather than a bare body.
		assertTrue(signed.getContentType(), signed.isMimeType("multipart/signed"));
		SignerInformation signer = new SMIMESigned((MimeMultipart) signed.getContent()).getSignerInfos().getSigners().iterator().next();
		// Only the first signer is checked; it must verify with alice's certificate.
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build((X509Certificate) alice[1])));

		// bob's HISP (client address 127.0.0.2, REMOTE_HISP, no login) answers with the MDN "processed"
		Properties fromRemote = smtp(p.smtpPort());
		fromRemote.setProperty("mail.smtp.localaddress", "127.0.0.2");
		session = Session.getInstance(fromRemote);
		MimeMessage mdn = new MimeMessage(session);
		mdn.setFrom(new InternetAddress("bob@remote.localhost"));
		mdn.setRecipients(Message.RecipientType.TO, "alice@direct.localhost");
		mdn.setSubject("Processed: Discharge summary");
		// A multipart/report of type disposition-notification, with a readable part and the
		// machine part that carries the disposition.
		MimeMultipart rp = new MimeMultipart("report; report-type=disposition-notification");
		MimeBodyPart human = new MimeBodyPart();
		human.setText("Your message was processed.");
		rp.addBodyPart(human);
		MimeBodyPart disp = new MimeBodyPart();
		// Original-Message-ID links the MDN to the tracked mail.
		disp.setDataHandler(new DataHandler(new ByteArrayDataSource(("Reporting-UA: remote.localhost; HISP\r\nFinal-Recipient: rfc822;bob@remote.localhost\r\n"
				+ "Original-Message-ID: " + messageID + "\r\nDisposition: automatic-action/MDN-sent-automatically;processed\r\n").getBytes(StandardCharsets.US_ASCII),
				"message/disposition-notification")));
		rp.addBodyPart(disp);
		mdn.setContent(rp);
		mdn.saveChanges();
		t = session.getTransport("smtp");
		t.connect();
		t.sendMessage(mdn, mdn.getAllRecipients());
		t.close();

		// The MDN moved the row from NEW to PROCESSED.
		assertEquals("PROCESSED", mdnStatus(p, messageID));
		String box = read(new File(dir, "mbox/alice"));
		assertTrue(box, box.contains("Original-Message-ID: " + messageID));
		// an MDN "failed" (blank after the ';') is an error: delivered to alice too, a failure notice goes to bob's HISP
		disp.setDataHandler(new DataHandler(new ByteArrayDataSource(("Reporting-UA: remote.localhost; HISP\r\nFinal-Recipient: rfc822;bob@remote.localhost\r\n"
				+ "Original-Message-ID: " + messageID + "\r\nDisposition: automatic-action/MDN-sent-automatically; failed\r\n").getBytes(StandardCharsets.US_ASCII),
				"message/disposition-notification")));
		// Only the disposition part has changed; saveChanges has to run again before the message
		// is sent.
		mdn.saveChanges();
		t = session.getTransport("smtp");
		t.connect();
		t.sendMessage(mdn, mdn.getAllRecipients());
		t.close();
		assertTrue(read(new File(dir, "mbox/alice")).contains("MDN-sent-automatically; failed"));
		// The second relayed mail is the failure notice, after alice's Direct mail.
		assertEquals(2, relayed.size());

		// past its lifetime (MaxCacheLifeTimeHispMDNs 7.d) a cache cleaner run answers the PROCESSED row and deletes it
		try (Connection c = p.db(); PreparedStatement ps = c.prepareStatement("UPDATE PCA SET PCA_UPD = PCA_UPD - INTERVAL '8 days' WHERE PCA_STA = 'HispMdn' AND PCA_IDX2 = ?"))
		{
			// Moves the row back eight days, one day past the seven-day lifetime, instead of
			// waiting.
			ps.setString(1, messageID);
			// Exactly one HispMdn row exists for the message.
			assertEquals(1, ps.executeUpdate());
		}
		// Runs one cleaner pass on the test thread with a new archive log transaction, so its
		// effect can be checked straight after.
		new ProxyCacheCleanerThreadTime().run(new Transaction(new ArchiveLogMessage(new Action("EhrBaseMonitorThread"), "ProxyCacheCleanerThreadTime", "EldaZo")));
		// null means the row has been deleted.
		assertNull(mdnStatus(p, messageID));
	}

	@Test
	public void remoteHispMailLandsDecryptedAndVerifiedInTheLocalMailbox() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		setUpDirect();
		// This session neither logs in nor starts TLS; it only binds to the remote HISP's address.
		Properties fromRemote = new Properties();
		fromRemote.setProperty("mail.smtp.host", "127.0.0.1");
		fromRemote.setProperty("mail.smtp.port", "" + p.smtpPort());
		fromRemote.setProperty("mail.smtp.localaddress", "127.0.0.2");
		MimeMessage mail = new MimeMessage(Session.getInstance(fromRemote));
		mail.setFrom(new InternetAddress("bob@remote.localhost"));
		mail.setRecipients(Message.RecipientType.TO, "alice@direct.localhost");
		mail.setSubject("Lab results");
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Lab results of John Doe: normal.");
		// signed by bob, encrypted for alice
		SMIMEHelper.setBody(mail, SMIMEHelper.encrypt(SMIMEHelper.sign(text, ((KeyPair) bob[0]).getPrivate(), (X509Certificate) bob[1]), (X509Certificate) alice[1]));
		mail.saveChanges();
		Transport.send(mail);

		// in alice's mailbox: the text, without encryption or signature, and no failure notice;
		// bob's HISP gets the MDN (signed and encrypted)
		String box = read(new File(dir, "mbox/alice"));
		assertTrue(box, box.contains("Lab results of John Doe: normal."));
		// Neither the S/MIME content type nor the smime.p7m file name may remain in the delivered
		// mail.
		assertFalse(box, box.contains("application/pkcs7") || box.contains("smime.p7m"));
		assertFalse(box, box.contains("Failed: Lab results"));
		assertEquals(1, relayed.size());
		// The one relayed mail is the MDN back to the remote side, and it is encrypted.
		assertTrue(relayed.get(0), relayed.get(0).contains("application/pkcs7-mime"));

		// encrypted for alice but not signed: refused like an untrusted signer (failure notice to alice, DSN to bob's HISP)
		mail.setSubject("Unsigned lab results");
		text.setText("Unsigned lab results of John Doe.");
		// Encrypted only, so there is no signature to verify.
		SMIMEHelper.setBody(mail, SMIMEHelper.encrypt(text, (X509Certificate) alice[1]));
		mail.saveChanges();
		Transport.send(mail);
		box = read(new File(dir, "mbox/alice"));
		// alice's mailbox gets a notice whose subject starts with 'Failed: ', but not the mail's
		// text.
		assertTrue(box, box.contains("Failed: Unsigned lab results"));
		assertFalse(box, box.contains("Unsigned lab results of John Doe."));
		assertEquals(2, relayed.size());

		// to dave of bob's domain with alice in Cc: bob's HISP sends it to her alone, she gets it
		mail.setRecipients(Message.RecipientType.TO, "dave@remote.localhost");
		mail.setRecipients(Message.RecipientType.CC, "alice@direct.localhost");
		mail.setSubject("Copied lab results");
		text.setText("Copied lab results of John Doe.");
		SMIMEHelper.setBody(mail, SMIMEHelper.encrypt(SMIMEHelper.sign(text, ((KeyPair) bob[0]).getPrivate(), (X509Certificate) bob[1]), (X509Certificate) alice[1]));
		mail.saveChanges();
		// Sent to the Cc address only, so the envelope names alice alone while the headers still
		// name dave.
		Transport.send(mail, mail.getRecipients(Message.RecipientType.CC));
		box = read(new File(dir, "mbox/alice"));
		assertTrue(box, box.contains("Copied lab results of John Doe."));
		assertFalse(box, box.contains("Failed: Copied lab results"));
	}

	@Test
	public void refusesMailWithoutLoginCommandsOutOfOrderAndRelaying() throws Exception
	{
		ProxyTestServer p = ProxyTestServer.get();
		// A raw socket lets the test send commands out of order, which JavaMail would not do.
		try (Socket s = new Socket("127.0.0.1", p.smtpPort()))
		{
			s.setSoTimeout(60000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = s.getOutputStream();
			// null only reads the greeting.
			assertTrue(command(in, out, null).startsWith("220 "));
			// MAIL before EHLO is out of order and gets 503.
			assertTrue(command(in, out, "MAIL FROM:<alice@direct.localhost>").startsWith("503 "));
			assertTrue(command(in, out, "EHLO client.localhost").startsWith("250 "));
			// local users log in first
			assertTrue(command(in, out, "MAIL FROM:<alice@direct.localhost>").startsWith("534 "));
			// The PLAIN credentials are NUL, user, NUL, password in base64; a wrong password
			// leaves the session unauthenticated, so MAIL is still refused.
			String wrong = Base64.getEncoder().encodeToString("\0alice@direct.localhost\0secret".getBytes(StandardCharsets.US_ASCII));
			assertTrue(command(in, out, "AUTH PLAIN " + wrong).startsWith("535 "));
			assertTrue(command(in, out, "MAIL FROM:<alice@direct.localhost>").startsWith("534 "));
			String right = Base64.getEncoder().encodeToString("\0alice@direct.localhost\0alice".getBytes(StandardCharsets.US_ASCII));
			assertTrue(command(in, out, "AUTH PLAIN " + right).startsWith("235 "));
			// After a successful AUTH the same MAIL FROM is accepted.
			assertTrue(command(in, out, "MAIL FROM:<alice@direct.localhost>").startsWith("250 "));
			assertTrue(command(in, out, "QUIT").startsWith("221 "));
		}
		// the remote HISP may reach local users only, not be relayed to remote addresses
		try (Socket s = new Socket("127.0.0.1", p.smtpPort(), InetAddress.getByName("127.0.0.2"), 0))
		{
			s.setSoTimeout(60000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = s.getOutputStream();
			assertTrue(command(in, out, null).startsWith("220 "));
			assertTrue(command(in, out, "EHLO remote.localhost").startsWith("250 "));
			// Any sender is accepted from the remote HISP; the refusal comes with the recipient.
			assertTrue(command(in, out, "MAIL FROM:<mallory@evil.example>").startsWith("250 "));
			// A remote recipient from the remote HISP would be a relay, so it gets 530.
			assertTrue(command(in, out, "RCPT TO:<bob@remote.localhost>").startsWith("530 "));
			assertTrue(command(in, out, "QUIT").startsWith("221 "));
		}
	}

	/** @return the last line of the server's reply to the command (null: only read) */
	private static String command(BufferedReader in, OutputStream out, String cmd) throws Exception
	{
		if (cmd != null)
			reply(out, cmd);
		String line;
		while ((line = in.readLine()) != null && !line.matches("\\d{3} .*"))
			;
		return line;
	}

	/** the client settings: STARTTLS (any server certificate), AUTH where a user is given */
	private static Properties smtp(int port)
	{
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", "127.0.0.1");
		props.setProperty("mail.smtp.port", "" + port);
		props.setProperty("mail.smtp.localhost", "client.localhost");
		props.setProperty("mail.smtp.starttls.enable", "true");
		props.setProperty("mail.smtp.starttls.required", "true");
		props.setProperty("mail.smtp.ssl.trust", "*");
		props.setProperty("mail.smtp.auth.mechanisms", "LOGIN");
		props.setProperty("mail.smtp.timeout", "60000");
		return props;
	}

	/**
	 * Reads PCA_IDX4 of the HispMdn row for the Message-ID, and returns null when there is no such
	 * row, which the cleaner check relies on.
	 */
	private static String mdnStatus(ProxyTestServer p, String messageID) throws Exception
	{
		try (Connection c = p.db(); PreparedStatement ps = c.prepareStatement("SELECT PCA_IDX4 FROM PCA WHERE PCA_STA = 'HispMdn' AND PCA_IDX2 = ?"))
		{
			ps.setString(1, messageID);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** the remote side's mail server: records the data of each mail */
	private void receive()
	{
		try
		{
			while (true)
			{
				// Serves one connection at a time; a second client waits in the backlog.
				try (Socket s = mta.accept())
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					OutputStream out = s.getOutputStream();
					reply(out, "220 remote.localhost");
					String line;
					StringBuilder data = null;
					while ((line = in.readLine()) != null)
					{
						if (data != null)
						{
							if (line.equals("."))
							{
								relayed.add(data.toString());
								data = null;
								reply(out, "250 queued");
							} else
								data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
						} else if (line.toUpperCase().startsWith("DATA"))
						{
							data = new StringBuilder();
							reply(out, "354 go ahead");
						} else if (line.toUpperCase().startsWith("QUIT"))
						{
							reply(out, "221 bye");
							break;
						} else
							reply(out, "250 ok");
					}
				}
			}
		} catch (Exception e)
		{
			// closed
		}
	}

	/**
	 * Each line ends in CRLF and is flushed at once, because the other side waits for every reply.
	 */
	private static void reply(OutputStream out, String line) throws Exception
	{
		out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static KeyStore store() throws Exception
	{
		// load(null, null) initialises an empty PKCS12 store.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		return ks;
	}

	private static File save(KeyStore ks, File f) throws Exception
	{
		try (OutputStream out = Files.newOutputStream(f.toPath()))
		{
			ks.store(out, PW);
		}
		return f;
	}

	/** @return a key pair and a self-signed certificate of the address (subject and e-mail name) */
	private static Object[] keyAndCert(String address) throws Exception
	{
		// Subject and issuer are the same name, so the certificate is self-signed. The serial is
		// the current time in milliseconds, and the certificate is valid from a minute ago to a
		// day ahead.
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X500Name dn = new X500Name("CN=" + address);
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), dn, kp.getPublic());
		// An '@' after the first character makes the alternative name an e-mail name; anything
		// else becomes a DNS name.
		b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(address.indexOf('@') > 0 ? GeneralName.rfc822Name : GeneralName.dNSName, address)));
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		return new Object[] { kp, cert };
	}
}
