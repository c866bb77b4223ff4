/*
 * Group names of exception infos; General infos are written without a prefix.
 */
package com.lanbelor.exception;

/**
 * Groups of the exception catalogue; the prefix is written in front of an info's code in
 * messages ("ZPISync:NZ-2").
 */
public enum ExceptionPrefix {
	General, Soap, XDS, STS, Enforce, ZPISync;
}
