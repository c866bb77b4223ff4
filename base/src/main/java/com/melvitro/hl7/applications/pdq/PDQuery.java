package com.melvitro.hl7.applications.pdq;

/**
 * Names used in patient demographics queries (QBP^Q22).
 */
public class PDQuery
{
	/** query name in QPD-1 */
	public static final String PDQ_QUERY_NAME = "IHE PDQ Query";

	/** matching algorithm name sent in QPD-5 */
	public static final String PDQ_ALGORITHM_QARA = "QARA";
}
