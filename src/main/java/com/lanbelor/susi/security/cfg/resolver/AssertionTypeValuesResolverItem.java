/*
 * Adds nothing to SAMLAssertionItem; its own class lets AssertionTypeValuesResolver tell its
 * choices apart from other children, and its key names the SAMLAssertionIdentification to test.
 */
package com.lanbelor.susi.security.cfg.resolver;

import com.lanbelor.susi.security.cfg.SAMLAssertionItem;

/**
 * One choice of an AssertionTypeValuesResolver: its key names the kind of assertion (the key of a
 * SAMLAssertionIdentification), its one resolver gives the value for assertions of that kind.
 */
public class AssertionTypeValuesResolverItem extends SAMLAssertionItem
{
	private static final long serialVersionUID = 1L;
}
