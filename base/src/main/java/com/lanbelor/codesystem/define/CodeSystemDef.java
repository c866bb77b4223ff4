/*
 * Names the three code systems of the platform as enum constants.
 */
package com.lanbelor.codesystem.define;

/**
 * The code systems of the platform (each one configuration tree of value sets).
 */
public enum CodeSystemDef
{
	XdsCodes, CDA, PatientDemographics;
}
