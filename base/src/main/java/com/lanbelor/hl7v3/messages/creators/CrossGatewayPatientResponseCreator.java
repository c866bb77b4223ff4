package com.lanbelor.hl7v3.messages.creators;

/**
 * Builds Cross Gateway Patient Discovery responses (XCPD, ITI-55): Find Candidates Responses
 * (PRPA_IN201306UV02).
 */
public class CrossGatewayPatientResponseCreator extends FindCandidatesResponseCreator {
}
