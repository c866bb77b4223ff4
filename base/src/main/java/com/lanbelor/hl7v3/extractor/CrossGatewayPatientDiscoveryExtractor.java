package com.lanbelor.hl7v3.extractor;

/**
 * Reads Cross Gateway Patient Discovery requests (XCPD, ITI-55): these are Find Candidates Queries
 * (PRPA_IN201305UV02).
 */
public class CrossGatewayPatientDiscoveryExtractor extends FindCandidatesExtractor {
}
