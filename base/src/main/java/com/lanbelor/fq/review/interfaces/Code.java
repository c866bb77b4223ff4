/*
 * Read-only view of one code attached to a review: the code value, its code system and a display
 * text.
 */
package com.lanbelor.fq.review.interfaces;

/**
 * A coded detail of a clearing review, e.g. an acknowledgement detail code the ZPI returned.
 */
public interface Code {

	String getCode();

	String getCodeSystem();

	String getText();
}
