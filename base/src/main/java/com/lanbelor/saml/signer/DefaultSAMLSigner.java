/*
 * Signs a SAML object with an enveloped XML signature whose KeyInfo carries the signing
 * certificate. generateKeyInfo wraps the certificate, generateSignature builds an unsigned
 * Signature from that KeyInfo, the certificate and the private key, and signAndConvert attaches
 * the Signature, marshals the object to DOM and only then computes the signature value. sign
 * chains the three calls in that order. Every failure reaches the caller as a
 * GeneralSAMLException.
 */
package com.lanbelor.saml.signer;

import com.lanbelor.saml.SAML2Utils;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.opensaml.common.SignableSAMLObject;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.security.credential.Credential;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.X509Data;
import org.opensaml.xml.util.Base64;
import org.w3c.dom.Element;

/**
 * Signs SAML objects (assertions, responses) with an enveloped XML signature: RSA-SHA1,
 * exclusive canonicalization, the signing certificate in the KeyInfo.
 */
public class DefaultSAMLSigner
{
	private final ArchiveLogMessage l;

	public DefaultSAMLSigner(ArchiveLogMessage log)
	{
		this.l = log;
	}

	/** KeyInfo with the certificate as X509Data */
	public KeyInfo generateKeyInfo(X509Certificate cert) throws GeneralSAMLException
	{
		SAML2Utils.bootstrap();
		try
		{
			KeyInfo ki = (KeyInfo) Configuration.getBuilderFactory().getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME).buildObject(KeyInfo.DEFAULT_ELEMENT_NAME);
			X509Data data = (X509Data) Configuration.getBuilderFactory().getBuilder(X509Data.DEFAULT_ELEMENT_NAME).buildObject(X509Data.DEFAULT_ELEMENT_NAME);
			org.opensaml.xml.signature.X509Certificate xc = (org.opensaml.xml.signature.X509Certificate) Configuration.getBuilderFactory()
					.getBuilder(org.opensaml.xml.signature.X509Certificate.DEFAULT_ELEMENT_NAME)
					.buildObject(org.opensaml.xml.signature.X509Certificate.DEFAULT_ELEMENT_NAME);
			// The certificate nests as KeyInfo/X509Data/X509Certificate and holds the Base64 text
			// of its DER encoding from getEncoded; an encoding failure is caught below and
			// rethrown as GeneralSAMLException.
			xc.setValue(Base64.encodeBytes(cert.getEncoded()));
			data.getX509Certificates().add(xc);
			ki.getX509Datas().add(data);
			return ki;
		}
		catch (Exception e)
		{
			throw new GeneralSAMLException("Unable to create KeyInfo", e);
		}
	}

	/** an (unsigned) Signature object for the key, to be set on the object before signAndConvert */
	public Signature generateSignature(KeyInfo keyInfo, X509Certificate cert, PrivateKey key) throws GeneralSAMLException
	{
		// This check runs before anything is built, so a missing key or certificate fails with a
		// plain message instead of a failure later inside Signer.signObject.
		if (cert == null || key == null)
			throw new GeneralSAMLException("No signing certificate or key");
		SAML2Utils.bootstrap();
		BasicX509Credential cred = new BasicX509Credential();
		cred.setEntityCertificate(cert);
		cred.setPrivateKey(key);
		Signature sig = (Signature) Configuration.getBuilderFactory().getBuilder(Signature.DEFAULT_ELEMENT_NAME).buildObject(Signature.DEFAULT_ELEMENT_NAME);
		// The credential's private key is what Signer.signObject in signAndConvert uses to compute
		// the signature value.
		sig.setSigningCredential((Credential) cred);
		sig.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1);
		sig.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		sig.setKeyInfo(keyInfo);
		return sig;
	}

	/**
	 * Marshals the object (with the signature set on it) and computes the signature.
	 * @return the signed DOM element
	 */
	public Element signAndConvert(SignableSAMLObject obj, Signature signature) throws GeneralSAMLException
	{
		// The object must carry this exact Signature instance before marshalling, so that the
		// ds:Signature element is created inside the object's DOM; if the same instance is already
		// set, it is left alone.
		if (obj.getSignature() != signature)
			obj.setSignature(signature);
		try
		{
			Marshaller m = Configuration.getMarshallerFactory().getMarshaller(obj);
			Element e = m.marshall(obj);
			// Signing must follow marshalling because the value is computed over the DOM that
			// marshall just produced; the returned element is that same DOM with the signature
			// value filled in.
			Signer.signObject(signature);
			if (l != null && l.shouldLogFinest())
				l.addFinest("DefaultSAMLSigner signed " + obj.getElementQName().getLocalPart() + " " + e.getAttribute("ID"));
			return e;
		}
		catch (Exception ex)
		{
			// Marshalling errors and signing errors both arrive here and are reported under the
			// object's qualified name.
			throw new GeneralSAMLException("Unable to sign " + obj.getElementQName(), ex);
		}
	}

	/** KeyInfo, signature and signing in one step */
	public Element sign(SignableSAMLObject obj, X509Certificate cert, PrivateKey key) throws GeneralSAMLException
	{
		// generateKeyInfo runs first, so a null certificate fails at cert.getEncoded inside its
		// try and is reported as "Unable to create KeyInfo", not by the null check in
		// generateSignature.
		return signAndConvert(obj, generateSignature(generateKeyInfo(cert), cert, key));
	}
}
