/*
 * Sends a modality worklist C-FIND with modality CT to a freshly started archive whose answers
 * come from the hospital worklist stub. It then checks that exactly one match returns with the
 * patient, accession number, station and both codes, and that the stub saw one query carrying the
 * modality. Each test gets its own device and stub, created in setUp and stopped in tearDown, with
 * the stub stopped even if the device fails to stop. Two rows of different modality are loaded, so
 * filtering on the modality shows up as a single result.
 */
package com.melvitro.archive.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvitro.archive.webservice.tsystems.mwl.client.IshmedDicomWl;
import com.melvitro.archive.webservice.tsystems.mwl.client.N2Radwl;
import com.melvitro.archive.webservice.tsystems.stub.HisWebServiceStub;

import java.net.Socket;
import java.util.List;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.FutureRSP;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Modality worklist job: a modality's MWL C-FIND to the started archive is answered from the
 * hospital system's MWL web service (configured in ldap/archive.ldif as HIS_MWL at
 * a free loopback port, here the stand-in HisWebServiceStub), through the archive's MWLScp
 * and MWLClient.
 */
public class ArchiveWorklistTest {

	/**
	 * An instance field, so every test starts with an empty stub.
	 */
	private final HisWebServiceStub his = new HisWebServiceStub();
	private ArchiveTestDevice device;

	@Before
	public void setUp() throws Exception {
		device = new ArchiveTestDevice();
		// The CT row carries both a protocol code and a requested procedure code, each under its
		// own coding scheme, so the response checks can tell which sequence each value came back
		// in.
		N2Radwl ct = HisWebServiceStub.row("PAT001", "Doe^Jane", "ACC001", "CT", "CT01", "2024-01-02", "10:00:00", "1.2.826.0.1.3680043.2.1125.77");
		ct.setCodeValueSps("CTPROT1");
		ct.setCodeSchemeSps("99SPS");
		ct.setCodeValueRp("CTRP1");
		ct.setCodeSchemeRp("99RP");
		his.addWorklistItem(ct);
		// The MR row exists only to be filtered out by the CT modality key.
		his.addWorklistItem(HisWebServiceStub.row("PAT002", "Roe^Rick", "ACC002", "MR", "MR01", "2024-01-02", "11:00:00", "1.2.826.0.1.3680043.2.1125.78"));
		// The stub listens on the port the device configuration gives to HIS; it is started before
		// the archive that calls it.
		his.start(device.port("HIS"));
		device.start();
	}

	@After
	public void tearDown() throws Exception {
		try {
			device.stop();
		} finally {
			his.stop();
		}
	}

	@Test
	public void worklistFromHospitalSystem() throws Exception {
		AssociationFactory af = AssociationFactory.getInstance();
		// A raw association from calling AE MOD1 to the archive's DICOM port.
		Association a = af.newRequestor(new Socket("127.0.0.1", device.port("SPIRIT_ARCHIVE")));
		AAssociateRQ rq = af.newAAssociateRQ();
		rq.setCalledAET("SPIRIT_ARCHIVE");
		rq.setCallingAET("MOD1");
		// Only the worklist FIND context is proposed, with Explicit VR Little Endian.
		rq.addPresContext(af.newPresContext(1, UIDs.ModalityWorklistInformationModelFIND, new String[] { UIDs.ExplicitVRLittleEndian }));
		// connect returns the answering PDU; a reject or abort fails the test here.
		assertTrue(a.connect(rq) instanceof AAssociateAC);
		// This side only sends requests, so no service registry is given; start runs the reader
		// that delivers the responses.
		ActiveAssociation aa = af.newActiveAssociation(a, null);
		aa.start();
		DcmObjectFactory of = DcmObjectFactory.getInstance();
		Dataset keys = of.newDataset();
		// Null values ask for return keys that the SCP fills in; in this query only the modality
		// carries a value to match on.
		keys.putPN(Tags.PatientName, (String) null);
		keys.putLO(Tags.PatientID, (String) null);
		keys.putSH(Tags.AccessionNumber, (String) null);
		// The empty nested items ask for the attributes inside those sequences to be returned.
		Dataset sps = keys.putSQ(0x00400100).addNewItem();
		sps.putCS(Tags.Modality, "CT");
		sps.putAE(0x00400001, (String) null);
		sps.putSQ(0x00400008).addNewItem();
		keys.putSQ(0x00321064).addNewItem();
		Command find = of.newCommand().initCFindRQ(a.nextMsgID(), UIDs.ModalityWorklistInformationModelFIND, 0);
		FutureRSP f = aa.invoke(af.newDimse(1, find, keys));
		// Status 0 on the final response means success; the matches arrive as pending responses,
		// which listPending collects.
		assertEquals(0, f.get().getCommand().getStatus());
		List<Dimse> pending = f.listPending();
		aa.release(true);

		// A single match: the MR row did not pass the modality filter.
		assertEquals(1, pending.size());
		Dataset r = pending.get(0).getDataset();
		assertEquals("PAT001", r.getString(Tags.PatientID));
		assertEquals("ACC001", r.getString(Tags.AccessionNumber));
		assertEquals("CT01", r.getItem(0x00400100).getString(0x00400001));
		// scheduled protocol code and requested procedure code, each with its own coding scheme
		assertEquals("CTPROT1", r.getItem(0x00400100).getItem(0x00400008).getString(0x00080100));
		assertEquals("99SPS", r.getItem(0x00400100).getItem(0x00400008).getString(0x00080102));
		assertEquals("CTRP1", r.getItem(0x00321064).getString(0x00080100));
		assertEquals("99RP", r.getItem(0x00321064).getString(0x00080102));
		// The stub records each web-service request; one call shows a single query per C-FIND,
		// with the DICOM modality passed on as the query's modality type.
		List<Object> calls = his.received();
		assertEquals(1, calls.size());
		assertEquals("CT", ((IshmedDicomWl) calls.get(0)).getIModalitytype());
	}
}
