/*
 * Copies patients from a local PDQ source into a central PIX. Given an XDS patient id, doPDQv3
 * runs an HL7 v3 PDQ query with the LINK match algorithm against the local configuration, and
 * feedPatient or deletePatient then sends a recordAdded or recordNullified message to the central
 * configuration for each patient returned. Each step is wrapped in a named timing part on the
 * log's STL, opened and closed in try/finally so the parts stay balanced when a call throws. The
 * sending application and facility given to the constructor are used for both the query and the
 * notifications.
 */
package com.melvitro.forward.handler.proxy;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.ehr.base.mapper.patient.EhrPatientMapperV3;
import com.lanbelor.ehr.base.plugin.pdqCons.connector.PIX_PDQ_Connector;
import com.lanbelor.ehr.base.plugin.pdqCons.connector.QRsp;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.clients.response.PdqResponse;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.translog.log.msg.STL;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.hl7.util.forwardQ.SpiritHL7ConnectionCfg;

import java.util.List;

public class BPPCPublishPatientUtil
{
	private SpiritHL7ConnectionCfg centralPixCfg=null;
	private SpiritHL7ConnectionCfg localPdqCfg=null;
	private String sndApp=null;
	private String sndFac=null;

	public BPPCPublishPatientUtil(SpiritHL7ConnectionCfg localPdqCfg, SpiritHL7ConnectionCfg centralPixCfg, String sndApp, String sndFac)
	{
		this.centralPixCfg=centralPixCfg;
		this.localPdqCfg=localPdqCfg;
		this.sndApp=sndApp;
		this.sndFac=sndFac;
	}

	
	public void feedPatient(String xdsPid, ArchiveLogMessage log) throws Exception
	{
		STL stl = log.stl();
		stl.startPart(this.getClass(), "handleFeedPatient");
		try
		{
			stl.info("start to feed patient '"+xdsPid+"' to super PIX");

			// The query always goes to localPdqCfg; only the notifications use centralPixCfg.
			PdqResponse rsp = doPDQv3(xdsPid, log, localPdqCfg );

			List<Patient> patients = rsp.getPatients();

			// Each returned patient is mapped with EhrPatientMapperV3.mapV3Pat and sent
			// separately; an exception from one send ends the loop, and later patients are not
			// sent.
			for (Patient pat: patients)
			{
				stl.startPart(this.getClass(), "feedOnePatient");
				try
				{
					PIX_PDQ_Connector._sendHL7v3_recordAdded(EhrPatientMapperV3.mapV3Pat(pat, null, null, log, true, false), centralPixCfg, sndApp, sndFac, null, null, log, null, true);
				}
				finally
				{
					stl.stopActPart();
				}	


			}
		}
		finally
		{
			stl.stopActPart();
		}
	}	

	public void deletePatient(String xdsPid, ArchiveLogMessage log) throws Exception
	{
		STL stl = log.stl();
		stl.startPart(this.getClass(), "handleDeletePatient");
		try
		{
			stl.info("start to remove patient '"+xdsPid+"' from super PIX");

			PdqResponse rsp = doPDQv3(xdsPid, log, localPdqCfg );

			List<Patient> patients = rsp.getPatients();

			// Same per-patient loop as feedPatient, but each patient is sent as a nullification
			// instead of an addition.
			for (Patient pat: patients)
			{
				stl.startPart(this.getClass(), "deleteOnePatient");
				try
				{
					PIX_PDQ_Connector._sendHL7v3_recordNullified(EhrPatientMapperV3.mapV3Pat(pat, null, null, log, true, false), centralPixCfg, sndApp, sndFac, null, null, log, null, true);					
				}
				finally
				{
					stl.stopActPart();
				}	
			}
		}
		finally
		{
			stl.stopActPart();
		}
	}	
	
	/**
	 * Builds the query identifier from the XDS patient id: the patient part becomes the II
	 * extension and the domain part becomes the II root.
	 */
	private PdqResponse doPDQv3(String xdsPid, ArchiveLogMessage log, SpiritHL7ConnectionCfg pdqCfg) throws Exception
	{
		STL stl = log.stl();
		
		stl.startPart(this.getClass(), "handlePDQv3");

		try
		{
			stl.startPart(this.getClass(), "setupPdqV3Consumer");
			PdqV3Consumer consumer = new PdqV3Consumer();

			Hl7PatId pid = Hl7PatId.createHl7PatIdFromXdsPatID(xdsPid);

			II identifier = new II();
			identifier.setExtension(pid.getPatId());
			identifier.setRoot(pid.getDomainId());
			consumer.addId(identifier);



			PIX_PDQ_Connector.setToConsumer(consumer, pdqCfg, sndApp, sndFac, null, log, null);
			consumer.setMatchAlgorithm("LINK");		

			stl.stopActPart();

			// Setup and the query are timed as separate parts, because the setup part is stopped
			// before this one starts.
			stl.startPart(this.getClass(), "performPDQQuery");
			try
			{
				PdqResponse resp = consumer.findCandidatesQuery();
				QRsp qRsp = new QRsp();

				// The QRsp filled here is not used after this call; the caller receives the raw
				// response and its patient list.
				PIX_PDQ_Connector.v3ErrorHandling(resp, qRsp, log);

				return resp;
			}
			finally
			{
				stl.stopActPart();
			}
		}
		finally
		{
			stl.stopActPart();
		}
	}

}
