/*
 * Opens a DICOM association using the presentation contexts a subclass proposes, and closes it
 * again. open gets the socket from the factory and sets the timeouts. It then lets addPresContexts
 * fill the request, connects, and keeps the running association in assoc, which subclasses use to
 * send messages. closeAssoc releases and clears it, so open must succeed before anything uses
 * assoc.
 */
package com.lanbelor.dicom.service.scu.base;

import com.lanbelor.dicom.service.cfg.AEDataBase;
import com.lanbelor.dicom.service.cfg.DcmConnectSettings;
import com.lanbelor.dicom.service.util.DcmSrvSocketFac;

import java.net.Socket;

import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.PDU;

/**
 * Base of the SCUs of the DICOM service library: opens an association to an AE with the
 * presentation contexts the subclass proposes, and releases it.
 */
public abstract class BaseScu {

	/**
	 * Shared by all instances and subclasses; getAf and getOf return these same objects.
	 */
	protected static final AssociationFactory af = AssociationFactory.getInstance();
	protected static final DcmObjectFactory of = DcmObjectFactory.getInstance();

	/**
	 * Null until open succeeds, and null again after closeAssoc.
	 */
	protected ActiveAssociation assoc;

	public static DcmObjectFactory getOf() {
		return of;
	}

	public static AssociationFactory getAf() {
		return af;
	}

	protected abstract void addPresContexts(AAssociateRQ rq);

	public ActiveAssociation open(AEDataBase ae, String calling, DcmConnectSettings cs, DcmSrvSocketFac sf) throws Exception {
		Socket s = sf.createSocket(ae, cs.getAcTimeout());
		Association a = af.newRequestor(s);
		a.setAcTimeout(cs.getAcTimeout());
		a.setDimseTimeout(cs.getDimseTimeout());
		a.setSoCloseDelay(cs.getSoCloseDelay());
		AAssociateRQ rq = af.newAAssociateRQ();
		rq.setCalledAET(ae.getAet());
		rq.setCallingAET(calling);
		addPresContexts(rq);
		PDU pdu = a.connect(rq);
		// A reject or abort PDU comes back in place of an AC; either one ends open with an
		// exception and leaves assoc unchanged.
		if (!(pdu instanceof AAssociateAC))
			throw new Exception("Association not accepted by " + ae + ": " + pdu);
		assoc = af.newActiveAssociation(a, null);
		assoc.start();
		return assoc;
	}

	public void closeAssoc() throws Exception {
		if (assoc != null) {
			// true waits for the peer's release response; the null check makes a second call do
			// nothing.
			assoc.release(true);
			assoc = null;
		}
	}
}
