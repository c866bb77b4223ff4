/*
 * Empty subclass that gives the util DeleteInfo a type in this package; it adds no fields or
 * behaviour.
 */
package com.melvitro.util;

/**
 * Files a delete run could not remove. The same class as the util part's
 * {@link com.lanbelor.util.base.DeleteInfo}, under the archive's package name.
 */
public class DeleteInfo extends com.lanbelor.util.base.DeleteInfo {

	private static final long serialVersionUID = 1L;
}
