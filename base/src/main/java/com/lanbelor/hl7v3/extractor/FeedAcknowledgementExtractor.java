package com.lanbelor.hl7v3.extractor;

/**
 * Reads the acknowledgements (MCCI_IN000002UV01) answering patient feeds.
 */
public class FeedAcknowledgementExtractor extends AcknowledgementExtractor {
}
