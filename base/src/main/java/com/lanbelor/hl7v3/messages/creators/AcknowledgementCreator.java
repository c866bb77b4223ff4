/*
 * Makes an empty MCCI_IN000002UV01 message; all its content comes from the inherited
 * acknowledgement methods, which callers invoke after construction.
 */
package com.lanbelor.hl7v3.messages.creators;

import com.lanbelor.hl7v3.ws.common.MCCIIN000002UV01;

/**
 * Builds accept acknowledgements (MCCI_IN000002UV01), the answers to patient feeds and update
 * notifications.
 */
public class AcknowledgementCreator extends AbstractResponseCreator<MCCIIN000002UV01> {

    public AcknowledgementCreator() {
        super(new MCCIIN000002UV01(), "MCCI_IN000002UV01");
    }
}
