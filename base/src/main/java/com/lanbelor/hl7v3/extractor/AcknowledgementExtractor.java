/*
 * Interprets the acknowledgement list of any ResponseMessage. One method decides success over all
 * acknowledgements, one reads the first type code, one filters acknowledgement details by
 * acknowledgement type and detail type, and one renders every detail as one text line. The
 * extractors for feed, PDQ and PIX responses inherit these static methods.
 */
package com.lanbelor.hl7v3.extractor;

import com.lanbelor.hl7v3.ws.common.AcknowledgementDetailType;
import com.lanbelor.hl7v3.ws.common.AcknowledgementType;
import com.lanbelor.hl7v3.ws.common.MCCIMT000300UV01Acknowledgement;
import com.lanbelor.hl7v3.ws.common.MCCIMT000300UV01AcknowledgementDetail;
import com.lanbelor.hl7v3.ws.interfaces.AcknowledgementDetail;
import com.lanbelor.hl7v3.ws.interfaces.ResponseMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the acknowledgements of HL7 v3 responses (MCCI_IN000002UV01, PRPA_IN201306UV02,
 * PRPA_IN201310UV02).
 */
public class AcknowledgementExtractor extends MessageExtractor {

    /** acknowledgement type codes of errors and rejects */
    public static final List<String> ERROR_CODES = Arrays.asList("AE", "AR", "CE", "CR");

    /**
     * @return true if the response has at least one acknowledgement and none of type AE, AR, CE or
     *         CR
     */
    public static boolean isSuccess(ResponseMessage response) {
        // A missing response or an empty acknowledgement list counts as failure, so a message
        // without any acknowledgement is never reported as a success.
        if (response == null || response.getAcknowledgement().isEmpty()) {
            return false;
        }
        for (MCCIMT000300UV01Acknowledgement ack : response.getAcknowledgement()) {
            // An acknowledgement without a type code is treated as an error too. For example, AA
            // followed by AE gives false, and AA, AA gives true.
            if (ack.getTypeCode() == null || ERROR_CODES.contains(ack.getTypeCode().getCode())) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the type code of the first acknowledgement (AA, AE ...), null if none
     */
    public static String extractAcknowledgementTypeCode(ResponseMessage response) {
        if (response == null) {
            return null;
        }
        // Only the first acknowledgement is read; any later ones are ignored.
        MCCIMT000300UV01Acknowledgement ack = first(response.getAcknowledgement());
        return (ack == null || ack.getTypeCode() == null) ? null : ack.getTypeCode().getCode();
    }

    /**
     * @param ackType only details of acknowledgements of this type, null for all
     * @param detailType only details of this type, null for all
     * @return the details in order, a new list
     */
    public static List<AcknowledgementDetail> extractAcknowledgementDetails(ResponseMessage response, AcknowledgementType ackType, AcknowledgementDetailType detailType) {
        List<AcknowledgementDetail> ret = new ArrayList<AcknowledgementDetail>();
        if (response == null) {
            return ret;
        }
        for (MCCIMT000300UV01Acknowledgement ack : response.getAcknowledgement()) {
            // When an acknowledgement type is requested, acknowledgements with a missing or
            // different type code are skipped. The comparison uses the enum's string value against
            // the code.
            if (ackType != null && (ack.getTypeCode() == null || !ackType.value().equals(ack.getTypeCode().getCode()))) {
                continue;
            }
            for (MCCIMT000300UV01AcknowledgementDetail d : ack.getAcknowledgementDetail()) {
                // The detail type is compared by identity, which is enough because it is an enum
                // constant.
                if (detailType == null || detailType == d.getTypeCode()) {
                    ret.add(d);
                }
            }
        }
        return ret;
    }

    /**
     * @return the details of the acknowledgements as text, one per line, e.g.
     *         "AE/E [204] unknown key identifier (location)"; an empty string if there are none
     */
    public static String extractErrorDetails(ResponseMessage response) {
        StringBuilder sb = new StringBuilder();
        if (response == null) {
            return "";
        }
        for (MCCIMT000300UV01Acknowledgement ack : response.getAcknowledgement()) {
            for (MCCIMT000300UV01AcknowledgementDetail d : ack.getAcknowledgementDetail()) {
                // A newline goes before every detail except the first, so there is no trailing
                // newline.
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(ack.getTypeCode() == null ? "" : ack.getTypeCode().getCode());
                sb.append('/').append(d.getTypeCode() == null ? "" : d.getTypeCode().value());
                if (d.getCode() != null && d.getCode().getCode() != null) {
                    sb.append(" [").append(d.getCode().getCode()).append(']');
                }
                if (d.getText() != null && d.getText().getValue() != null) {
                    sb.append(' ').append(d.getText().getValue());
                }
                // Only the first location is printed, and only when it has a value. Absent parts
                // are simply left out, so a detail with nothing set prints as "AE/".
                if (!d.getLocation().isEmpty() && d.getLocation().get(0).getValue() != null) {
                    sb.append(" (").append(d.getLocation().get(0).getValue()).append(')');
                }
            }
        }
        return sb.toString();
    }
}
