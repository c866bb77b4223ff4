package com.lanbelor.xacml.pep;

/**
 * The PDP of the "herasaf" enforcement. HERAS-AF is not served by any package registry; like the
 * "sun" enforcement it evaluates through Balana. The two differ in how PEPInterface builds the
 * request context (OpenSAML XACML objects here, plain DOM for "sun").
 */
public class EnforcePolicyHerasaf extends EnforcePolicySunXACML
{
}
