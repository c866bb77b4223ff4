/*
 * STAND-IN for the platform's licence manager (com.lanbelor.license). The real one validates a
 * licence against the vendor's licence server, which cannot be had. This stand-in therefore
 * ALWAYS REFUSES: isLicensed() answers ValidationStatus.NOT_LICENSED for every product, never
 * VALID. It holds no key and offers no way around the check; what a caller does with an
 * unlicensed system stays as the caller's code has it.
 */
package com.lanbelor.license;

import java.util.EnumMap;

import org.apache.log4j.Logger;

/**
 * Licence check of one product, one instance per product.
 */
public class LicenseManager
{
	private static final Logger log = Logger.getLogger(LicenseManager.class);

	private static final EnumMap<Product, LicenseManager> instances = new EnumMap<Product, LicenseManager>(Product.class);

	private final Product product;
	private boolean warned = false;

	private LicenseManager(Product product)
	{
		this.product = product;
	}

	public static synchronized LicenseManager getInstance(Product product)
	{
		LicenseManager lm = instances.get(product);
		if (lm == null)
		{
			lm = new LicenseManager(product);
			instances.put(product, lm);
		}
		return lm;
	}

	/**
	 * @return always {@link ValidationStatus#NOT_LICENSED}: no licence server is available
	 */
	public synchronized ValidationStatus isLicensed()
	{
		if (!warned)
		{
			log.warn("no licence server available - product " + product + " is NOT licensed");
			warned = true;
		}
		return ValidationStatus.NOT_LICENSED;
	}
}
