/*
 * A plain enum with two constants and no fields or methods.
 */
package com.lanbelor.xds.codes.enums;

/**
 * The template groups of the reporting plug-in. Each group's templates lie in the folder of the
 * same name below the configuration folder (see ReportTemplatesCodeMapper and
 * XdwPrintFormTemplatesCodeMapper).
 */
public enum TemplateGroup
{
	reporttemplates,
	xdwprintformtemplates
}
