/*
 * Process-wide cache of dummy assertions, one per MXUADummyTokenCfg.key(). getDummyMXUAToken
 * reuses a cached token while enough lifetime remains; otherwise it issues and signs a new one
 * with the issuer settings of ServerXUAConfiguration and stores it. getDummyAssertion returns that
 * token's signed element for a WS-Security header.
 */
package com.lanbelor.adapter.xua;

import com.lanbelor.saml.issuer.XSPASignedTokenIssuer;
import com.lanbelor.saml.utils.SAMLResultsContainer;
import com.lanbelor.xua.configuration.server.ServerXUAConfiguration;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.HashMap;

import org.opensaml.saml2.core.Assertion;
import org.w3c.dom.Element;

/**
 * Issues dummy tokens (identity assertions signed with the issuer key of ServerXUAConfiguration)
 * and keeps each until less than a fifth of its lifetime is left, one per configuration.
 */
public class MXUADummyTokenHolder
{
	private static final MXUADummyTokenHolder instance = new MXUADummyTokenHolder();

	private final HashMap<String, MXUAToken> tokens = new HashMap<String, MXUAToken>();

	public static MXUADummyTokenHolder instnace()
	{
		return instance;
	}

	/**
	 * synchronized, so concurrent callers with the same configuration share one issued token
	 * instead of each issuing their own.
	 */
	public synchronized MXUAToken getDummyMXUAToken(MXUADummyTokenCfg cfg, ArchiveLogMessage log) throws Exception
	{
		MXUAToken t = tokens.get(cfg.key());
		if (t != null)
		{
			Assertion a = t.getSamResult().getAuthnAssertionOpensaml();
			long left = a.getConditions().getNotOnOrAfter().getMillis() - System.currentTimeMillis();
			// A token is reused only while more than a fifth of the configured lifetime is left.
			// With 60 minutes, 3,600,000 ms / 5 = 720,000 ms, so the token is reissued in its last
			// 12 minutes. The long literal keeps the product from int overflow.
			if (left > cfg.getLiveTime() * 60000L / 5)
				return t;
		}
		ServerXUAConfiguration conf = ServerXUAConfiguration.getInstance();
		XSPASignedTokenIssuer issuer = new XSPASignedTokenIssuer(log);
		Assertion a = issuer.issue(conf.getIssue_uri(), cfg.getUsr(), cfg.getLiveTime(), cfg.getAudiences(), cfg.getUsr(), cfg.getRole(),
				cfg.getOrg(), cfg.getOrgID(), null, conf.getIssuer_certificate(), conf.getIssuer_signing_key());
		SAMLResultsContainer c = new SAMLResultsContainer();
		// Both the signed DOM element and the OpenSAML object are kept: the element is what gets
		// sent, and the object gives the expiry checked above.
		c.setAuthnAssertion(issuer.getSignedElement());
		c.setAuthnAssertionOpensaml(a);
		t = new MXUAToken(c);
		tokens.put(cfg.key(), t);
		if (log != null)
			log.addInfo("MXUADummyTokenHolder, issued dummy token " + a.getID() + " for " + cfg);
		return t;
	}

	/** the signed identity assertion of the dummy token */
	public Element getDummyAssertion(MXUADummyTokenCfg cfg, ArchiveLogMessage log) throws Exception
	{
		return getDummyMXUAToken(cfg, log).getSamResult().getAuthnAssertion();
	}
}
