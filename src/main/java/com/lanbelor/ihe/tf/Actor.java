package com.lanbelor.ihe.tf;

/**
 * Roles that key MessageProfile entries together with transaction and type.
 */
public enum Actor {
	PAT_IDENTITY_CONSUMER, 
	PAT_IDENTITY_SRC, 
	PAT_IDENTITY_X_REF_MGR, 
	PDC, 
	PDS,
	INITIATING_GATWAY,    // Is a Query Initiator
	RESPONDING_GATWAY
}
