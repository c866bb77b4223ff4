package com.lanbelor.ihe.tf;

/**
 * Integration profiles. The trailing comma after PDQ is legal Java.
 */
public enum IntegrationProfile {
  PIX,
  PDQ, // Patient Demographic Query Integration Profile
}
