/*
 * A subclass that adds no state. Its constructors pass straight to DocumentMetadata, so a new
 * instance gets a fresh entryUUID and uniqueId, while the protected one keeps a given UUID and
 * leaves uniqueId null.
 */
package com.lanbelor.xds.metadata;

/**
 * Document entry metadata that is given completely by the caller, hash and size included, for
 * entries registered without their content passing through the metadata creator (on-demand
 * entries, metadata updates, entries mapped from configuration or client data).
 */
public class DocumentMetadataIntegrated extends DocumentMetadata
{
	public DocumentMetadataIntegrated()
	{
		super();
	}

	/**
	 * @param uuid the entryUUID; no uniqueId is made
	 */
	protected DocumentMetadataIntegrated(String uuid)
	{
		super(uuid);
	}
}
