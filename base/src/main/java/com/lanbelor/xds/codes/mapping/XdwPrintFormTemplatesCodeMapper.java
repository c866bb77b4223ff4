/*
 * Eager singleton whose map set and folder argument both come from the name of
 * TemplateGroup.xdwprintformtemplates, so the code-map subfolder and the template folder share
 * that name; renaming the enum constant changes both.
 */
package com.lanbelor.xds.codes.mapping;

import com.lanbelor.xds.codes.enums.TemplateGroup;

/**
 * The XDW print form templates: {@link #getCfgDir()} is the folder <code>&lt;configdir&gt;/xdwprintformtemplates/</code>
 * (named after {@link TemplateGroup#xdwprintformtemplates}) that holds the templates; the code maps are in
 * <code>&lt;configdir&gt;/codemaps/xdwprintformtemplates/</code>.
 */
public class XdwPrintFormTemplatesCodeMapper extends BaseCodeMapper
{
	private static final XdwPrintFormTemplatesCodeMapper instance = new XdwPrintFormTemplatesCodeMapper();

	private XdwPrintFormTemplatesCodeMapper()
	{
		super(TemplateGroup.xdwprintformtemplates.name(), TemplateGroup.xdwprintformtemplates.name());
	}

	public static XdwPrintFormTemplatesCodeMapper instance()
	{
		return instance;
	}
}
