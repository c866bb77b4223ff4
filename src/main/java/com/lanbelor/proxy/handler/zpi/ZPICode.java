/*
 * Copies an acknowledgement detail's code, code system and text into a code holder; a null detail,
 * code or text leaves the matching values unset.
 */
package com.lanbelor.proxy.handler.zpi;

import com.lanbelor.fq.review.client.CodeHolder;
import com.lanbelor.fq.review.interfaces.Code;
import com.lanbelor.hl7v3.ws.interfaces.AcknowledgementDetail;

/**
 * The simplest implementation of the Code.
 */
public class ZPICode extends CodeHolder implements Code{
	public ZPICode(AcknowledgementDetail in){
		if (in != null){
			if (in.getCode() != null){
				this.setCode(in.getCode().getCode());
				this.setCodeSystem(in.getCode().getCodeSystem());
			}
			if (in.getText() != null)
				this.setText(in.getText().getValue());
		}
	}
}
