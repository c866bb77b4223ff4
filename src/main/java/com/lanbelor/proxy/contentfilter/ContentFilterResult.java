/*
 * Holds the outcome of one content filter rule: the pattern or marker used, the value it was
 * checked against and the boolean result. Filters return it, and toString gives the text for the
 * log.
 */
package com.lanbelor.proxy.contentfilter;

public class ContentFilterResult {

    /**
     * Shared ready-made results whose pattern and value are fixed marker texts.
     */
    public final static ContentFilterResult DEF_filterResultFalse = new ContentFilterResult("DefaultResultFalse", "DefaultResultFalse", false);
    public final static ContentFilterResult DEF_filterResultTrue = new ContentFilterResult("DefaultResultTrue", "DefaultResultTrue", true);

    private String regEx = null;
    private String value = null;
    private boolean result;

    /**
     * Arguments come in this order: pattern, then checked value, then result.
     */
    public ContentFilterResult(String regEx, String value, boolean result) {
        this.regEx = regEx;
        this.value = value;
        this.result = result;
    }

    @Override
    public String toString() {
        return "ContentFilterResult '" + result + "' for value '" + value + "' and regEx '" + regEx + "'";
    }


    public String getRegEx() {
        return regEx;
    }

    public void setRegEx(String regEx) {
        this.regEx = regEx;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean result() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

}
