/*
 * Creates the given ReleaseInfo subclass by reflection and shows its values, either printed line
 * by line or as a two-column table in a window. Both views take the same ordered field list from
 * getFields.
 */
package com.lanbelor.releaseinfo.app;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;

import com.lanbelor.releaseinfo.ReleaseInfo;

/**
 * Shows the release data of a ReleaseInfo class as text on standard output or in a window.
 */
public class JReleaseInfoViewer
{
	private final ReleaseInfo info;

	public JReleaseInfoViewer(Class<? extends ReleaseInfo> clazz)
	{
		try
		{
			// The class needs an accessible no-argument constructor; an abstract class, a
			// constructor that cannot be reached, or an exception thrown inside it all end as
			// IllegalArgumentException.
			info = clazz.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("cannot create release info " + clazz.getName(), e);
		}
	}

	private Map<String, Object> getFields()
	{
		// LinkedHashMap keeps insertion order, so rows and printed lines appear in the order of
		// the put calls.
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		fields.put("Project", info.getProject());
		fields.put("Version", info.getVersion());
		fields.put("Build date", info.getBuildDate());
		fields.put("Build time stamp", info.getBuildTimeStamp());
		fields.put("Build number", info.getBuildNumber());
		fields.put("Build revision", info.getBuildRevision());
		fields.put("Build host", info.getBuildHost());
		fields.put("Company", info.getCompany());
		fields.put("Copyright", info.getCopyright());
		fields.put("Mail", info.getMail());
		fields.put("Home", info.getHome());
		return fields;
	}

	public void showText()
	{
		for (Map.Entry<String, Object> field : getFields().entrySet())
			System.out.println(field.getKey() + ": " + field.getValue());
	}

	public void showInfo()
	{
		Map<String, Object> fields = getFields();
		Object[][] rows = new Object[fields.size()][];
		int i = 0;
		for (Map.Entry<String, Object> field : fields.entrySet())
			rows[i++] = new Object[] { field.getKey(), field.getValue() };
		JFrame frame = new JFrame(info.getProject() + " " + info.getVersion());
		// DISPOSE_ON_CLOSE closes only this window, without ending the JVM.
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.getContentPane().add(new JScrollPane(new JTable(rows, new Object[] { "Field", "Value" })), BorderLayout.CENTER);
		frame.pack();
		// A null component centres the window on the screen.
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
