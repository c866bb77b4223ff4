/*
 * Eager singleton whose map set and folder argument both come from the name of
 * TemplateGroup.reporttemplates, so the code-map subfolder and the template folder share that
 * name; renaming the enum constant changes both.
 */
package com.lanbelor.xds.codes.mapping;

import com.lanbelor.xds.codes.enums.TemplateGroup;

/**
 * The report templates: {@link #getCfgDir()} is the folder <code>&lt;configdir&gt;/reporttemplates/</code>
 * (named after {@link TemplateGroup#reporttemplates}) that holds the templates; the code maps are in
 * <code>&lt;configdir&gt;/codemaps/reporttemplates/</code>.
 */
public class ReportTemplatesCodeMapper extends BaseCodeMapper
{
	private static final ReportTemplatesCodeMapper instance = new ReportTemplatesCodeMapper();

	private ReportTemplatesCodeMapper()
	{
		super(TemplateGroup.reporttemplates.name(), TemplateGroup.reporttemplates.name());
	}

	public static ReportTemplatesCodeMapper instance()
	{
		return instance;
	}
}
