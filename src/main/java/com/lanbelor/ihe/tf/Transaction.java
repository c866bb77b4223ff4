/*
 * Transaction codes used as one of the three MessageProfile lookup keys.
 */
package com.lanbelor.ihe.tf;

public enum Transaction {
	ITI_8,
	ITI_9,
	ITI_10,
	ITI_21,
	ITI_22,
	ITI_30, 
	ITI_44, 
	ITI_45, 
	ITI_46, 
	ITI_47, 
	ITI_56
}
