/*
 * Builds a label/value table from the ReportFormat enum once, in the constructor. Both getters
 * return that same array.
 */
package com.lanbelor.ehr.base.plugin.reporting.cfg;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.lanbelor.ehr.base.plugin.reporting.data.ReportFormat;

public class ReportFormatValuesLoader extends MultiValueClass
{
  private String[][] multiValues = null;

  public ReportFormatValuesLoader()
  {
    multiValues = _convertEnum();
  }

  /**
   * The array itself is returned, not a copy, so changes by a caller show up in later calls.
   */
  public String[][] getLabeledMultiValues()
  {
    return multiValues;
  }

  /**
   * The parameter is ignored.
   */
  public String[][] getLabeledMultiValues(String parameter)
  {
    return multiValues;
  }

  private String[][] _convertEnum()
  {
    ReportFormat[] enums = ReportFormat.values();
    multiValues = new String[enums.length][2];
    for (int i = 0; i < enums.length; i++)
    {
      // Label and value are both the constant's string form, so a constant PDF would give the row
      // {"PDF", "PDF"}.
      multiValues[i][0] = "" + enums[i];
      multiValues[i][1] = "" + enums[i];
    }
    
    return multiValues;
  }

  /**
   * Prints each row with column 1 as c and column 0 as d.
   */
  public static void main(String[] args)
  {
    ReportFormatValuesLoader loader = new ReportFormatValuesLoader();
    String[][] multis = loader.getLabeledMultiValues();
    for (int i = 0; i < multis.length; i++)
    {
      String[] strings = multis[i];
      String c = strings[1];
      String d = strings[0];
      System.out.println("#XX# ReportFormatValuesLoader.main: [" + i + "] c: " + c +
                         ", d: " + d);
    }
  }
  
}
