/*
 * Defines the three severities a validation unit can carry when its check fails.
 */
package com.lanbelor.xml.validation.xpath;

public enum ValidationLevel {
	FATAL,ERROR,WARNING;
}
