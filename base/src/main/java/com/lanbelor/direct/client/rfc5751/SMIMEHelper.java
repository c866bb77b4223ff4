/*
 * Static helpers that move Direct content between plain MIME and S/MIME. On the way out,
 * bodyPartOf lifts a message's Content-* headers and raw body into a part, sign wraps that part in
 * multipart/signed, encrypt envelopes it, and setBody puts the result back into a message. On the
 * way in, unwrap or unwrapSecured peel encrypted and signed layers, using decrypt with the local
 * keys and verify against the trust checks of LocalTrustContainer. Every part produced passes
 * through reparse, so its headers match its bytes. All failures surface as DirectMailException.
 */
package com.lanbelor.direct.client.rfc5751;

import com.lanbelor.direct.LocalTrustContainer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.mail.smime.SMIMEUtil;

/**
 * S/MIME (RFC 5751) operations of Direct messages with Bouncy Castle: sign (SHA-256 with RSA,
 * multipart/signed with the signer certificate), encrypt (AES-128-CBC, one key transport
 * recipient per certificate), decrypt with the local keys and verify against the trust anchors.
 */
public class SMIMEHelper
{
	/**
	 * Runs once, when the class is first used. The "BC" provider named below needs this
	 * registration, and the check avoids adding it twice.
	 */
	static
	{
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	/** @return a part holding the multipart/signed of the content */
	public static MimeBodyPart sign(MimeBodyPart content, PrivateKey key, X509Certificate cert) throws DirectMailException
	{
		try
		{
			SMIMESignedGenerator g = new SMIMESignedGenerator();
			// The signer algorithm is SHA256withRSA, so the key must be an RSA key matching cert.
			g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC").build("SHA256withRSA", key, cert));
			// The signer certificate is embedded so the receiver can find it through the signer
			// ID, as verify does.
			g.addCertificates(new JcaCertStore(Arrays.asList(cert)));
			MimeMultipart mp = g.generate(content);
			MimeBodyPart p = new MimeBodyPart();
			p.setContent(mp);
			// writeTo does not update the headers: the part is labelled with the multipart's type itself
			p.setHeader("Content-Type", mp.getContentType());
			// Reparsing turns the in-memory part into one read from bytes, with headers that
			// match.
			return reparse(p);
		} catch (Exception e)
		{
			throw new DirectMailException("S/MIME signing failed: " + e.getMessage(), e);
		}
	}

	/** @return an application/pkcs7-mime part with the content encrypted for the certificates */
	public static MimeBodyPart encrypt(MimeBodyPart content, X509Certificate... recipients) throws DirectMailException
	{
		try
		{
			SMIMEEnvelopedGenerator g = new SMIMEEnvelopedGenerator();
			// One key transport recipient info is added per certificate, so each certificate's
			// owner can decrypt independently with their own private key.
			for (X509Certificate c : recipients)
				g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(c).setProvider("BC"));
			// The content is encrypted once with an AES-128-CBC key, and that key is wrapped
			// separately for each recipient.
			return reparse(g.generate(content, new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build()));
		} catch (Exception e)
		{
			throw new DirectMailException("S/MIME encryption failed: " + e.getMessage(), e);
		}
	}

	/** @return true for application/pkcs7-mime (or x-pkcs7-mime) content */
	public static boolean isEncrypted(Part p) throws MessagingException
	{
		// A null content type counts as "", which is not encrypted.
		String ct = p.getContentType() == null ? "" : p.getContentType().toLowerCase();
		// A pkcs7-mime part with smime-type=signed-data is an opaque signature rather than an
		// encryption, so it is excluded.
		return ct.contains("pkcs7-mime") && !ct.contains("signed-data");
	}

	/** @return true for multipart/signed content */
	public static boolean isSigned(Part p) throws MessagingException
	{
		// Only multipart/signed counts as signed, so an opaque signed-data part is neither signed
		// nor encrypted here.
		return p.isMimeType("multipart/signed");
	}

	/**
	 * @return the decrypted content
	 * @throws DirectMailException if none of the local keys can decrypt it
	 */
	public static MimeBodyPart decrypt(MimePart encrypted, LocalTrustContainer ltc) throws DirectMailException
	{
		try
		{
			// Any MimePart that is not a MimeMessage is cast to MimeBodyPart. A failure of that
			// cast ends up wrapped as a decryption failure.
			SMIMEEnveloped env = encrypted instanceof MimeMessage ? new SMIMEEnveloped((MimeMessage) encrypted) : new SMIMEEnveloped((MimeBodyPart) encrypted);
			RecipientInformationStore store = env.getRecipientInfos();
			// Each entry holds the private key at index 0 and its certificate at index 1, as the
			// casts below rely on.
			List<Object[]> keys = ltc.getAllPrivateKeys();
			for (Object[] k : keys)
			{
				// Recipients are matched by the issuer and serial number of the local certificate.
				// The first local key in list order that has a matching recipient info decrypts
				// the content.
				RecipientInformation ri = store.get(new JceKeyTransRecipientId((X509Certificate) k[1]));
				if (ri != null)
					return reparse(SMIMEUtil.toMimeBodyPart(ri.getContent(new JceKeyTransEnvelopedRecipient((PrivateKey) k[0]).setProvider("BC"))));
			}
			// Thrown inside the try block, then passed on unchanged by the first catch, so it is
			// not wrapped a second time.
			throw new DirectMailException("S/MIME: the message is encrypted for none of the " + keys.size() + " local keys");
		} catch (DirectMailException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new DirectMailException("S/MIME decryption failed: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the signed content
	 * @throws DirectMailException if a signature does not verify or its certificate is not trusted
	 */
	public static MimeBodyPart verify(MimeMultipart signed, LocalTrustContainer ltc) throws DirectMailException
	{
		try
		{
			SMIMESigned s = new SMIMESigned(signed);
			JcaX509CertificateConverter conv = new JcaX509CertificateConverter().setProvider("BC");
			int n = 0;
			for (SignerInformation si : s.getSignerInfos().getSigners())
			{
				@SuppressWarnings("unchecked")
				java.util.Collection<X509CertificateHolder> certs = s.getCertificates().getMatches(si.getSID());
				if (certs.isEmpty())
					throw new DirectMailException("S/MIME: no certificate for the signer " + si.getSID());
				X509Certificate c = conv.getCertificate(certs.iterator().next());
				// Every signer must both verify and be trusted, so one failing signature rejects
				// the content even if other signatures are good.
				if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(c)))
					throw new DirectMailException("S/MIME: signature of " + c.getSubjectX500Principal() + " does not verify");
				if (!ltc.isTrusted(c))
					throw new DirectMailException("S/MIME: signer " + c.getSubjectX500Principal() + " is not trusted");
				n++;
			}
			// Without this check, an empty signer list would let unsigned content pass as
			// verified.
			if (n == 0)
				throw new DirectMailException("S/MIME: signed message without signer");
			// Returns the signed inner content, not the multipart/signed around it.
			return s.getContent();
		} catch (DirectMailException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new DirectMailException("S/MIME verification failed: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the content of a Direct message part: decrypted if encrypted, verified and unwrapped
	 *         if signed
	 */
	public static MimeBodyPart unwrap(MimePart p, LocalTrustContainer ltc) throws DirectMailException
	{
		try
		{
			// A message is first turned into a body part, so the content-type checks see its
			// Content-* headers.
			MimeBodyPart part = p instanceof MimeBodyPart ? (MimeBodyPart) p : bodyPartOf(p);
			// Peels at most one encrypted layer and then one signed layer, in that order.
			// Signed-then-encrypted content is decrypted and then verified, while encryption
			// nested inside a signature is not decrypted. The original p, not part, goes to
			// decrypt.
			if (isEncrypted(part))
				part = decrypt(p, ltc);
			if (isSigned(part))
				part = verify((MimeMultipart) part.getContent(), ltc);
			return part;
		} catch (DirectMailException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new DirectMailException("S/MIME: cannot read message: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the content of Direct content received from outside, decrypted and verified layer by
	 *         layer (sign then encrypt or encrypt then sign)
	 * @throws DirectMailException unless it is encrypted and signed by a trusted sender
	 */
	public static MimeBodyPart unwrapSecured(MimePart p, LocalTrustContainer ltc) throws DirectMailException
	{
		try
		{
			MimeBodyPart part = p instanceof MimeBodyPart ? (MimeBodyPart) p : bodyPartOf(p);
			boolean encrypted = false, signed = false;
			// Peels up to four layers, in any order, and stops as soon as the part is neither
			// encrypted nor signed. For example, encrypted(signed(content)) takes two rounds:
			// decrypt, then verify.
			for (int i = 0; i < 4 && (isEncrypted(part) || isSigned(part)); i++)
			{
				if (isEncrypted(part))
				{
					part = decrypt(part, ltc);
					encrypted = true;
				} else
				{
					part = verify((MimeMultipart) part.getContent(), ltc);
					signed = true;
				}
			}
			// Both layers must have appeared at least once, so content that is only signed or only
			// encrypted is rejected. If layers remain after four rounds and both flags are set,
			// the still-wrapped part is returned.
			if (!encrypted || !signed)
				throw new DirectMailException("S/MIME: Direct content must be encrypted and signed (encrypted " + encrypted + ", signed " + signed + ")");
			return part;
		} catch (DirectMailException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new DirectMailException("S/MIME: cannot read message: " + e.getMessage(), e);
		}
	}

	/** @return a body part with the Content-* headers and the raw content of the message or part */
	public static MimeBodyPart bodyPartOf(MimePart src) throws Exception
	{
		// a message made in memory (e.g. an MDN) has no raw content until it is written and read again
		if (src instanceof MimeMessage)
			src = new MimeMessage((MimeMessage) src);
		// Only Content-* headers move into the part; addressing and routing headers stay on the
		// message.
		InternetHeaders h = new InternetHeaders();
		for (Enumeration<?> e = src.getAllHeaders(); e.hasMoreElements();)
		{
			Header hd = (Header) e.nextElement();
			if (hd.getName().toLowerCase().startsWith("content-"))
				h.addHeader(hd.getName(), hd.getValue());
		}
		// The raw stream keeps the body still in its transfer encoding, matching the
		// Content-Transfer-Encoding header just copied.
		InputStream in = src instanceof MimeMessage ? ((MimeMessage) src).getRawInputStream() : ((MimeBodyPart) src).getRawInputStream();
		return new MimeBodyPart(h, readAll(in));
	}

	/** puts the part (headers and content) as the body of the message */
	public static void setBody(MimeMessage m, MimeBodyPart part) throws Exception
	{
		// Reparsing gives a data handler backed by bytes that agree with the part's headers.
		MimeBodyPart p = reparse(part);
		// The old Content-* headers are removed first, so none from the previous body survive next
		// to the new ones.
		for (Enumeration<?> e = m.getAllHeaders(); e.hasMoreElements();)
		{
			Header hd = (Header) e.nextElement();
			if (hd.getName().toLowerCase().startsWith("content-"))
				m.removeHeader(hd.getName());
		}
		m.setDataHandler(p.getDataHandler());
		// The part's Content-* headers are copied after setDataHandler, so they override whatever
		// content type the handler set.
		for (Enumeration<?> e = p.getAllHeaders(); e.hasMoreElements();)
		{
			Header hd = (Header) e.nextElement();
			if (hd.getName().toLowerCase().startsWith("content-"))
				m.setHeader(hd.getName(), hd.getValue());
		}
	}

	/** writes the part and reads it again, so its headers match its content */
	static MimeBodyPart reparse(MimeBodyPart p) throws Exception
	{
		// Writes the part out and parses it again, so the headers and the raw content of the
		// result come from the same bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.writeTo(out);
		return new MimeBodyPart(new java.io.ByteArrayInputStream(out.toByteArray()));
	}

	private static byte[] readAll(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		// Reads until the end of the stream. The stream is not closed here.
		while ((n = in.read(b)) > 0)
			out.write(b, 0, n);
		return out.toByteArray();
	}
}
