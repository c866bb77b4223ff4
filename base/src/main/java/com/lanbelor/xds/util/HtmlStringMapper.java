package com.lanbelor.xds.util;

/**
 * Writes a text the way a serializer writes it as XML/HTML element content: the characters
 * &amp;, &lt; and &gt; become entity references. Patient ids such as "4711^^^&amp;1.2.3&amp;ISO"
 * are found this way in a serialized message.
 */
public class HtmlStringMapper
{
	/**
	 * @return the escaped text, null for null
	 */
	public static String mapToHtml(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
