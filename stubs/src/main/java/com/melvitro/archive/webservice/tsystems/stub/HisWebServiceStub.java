/*
 * Stands in for the hospital information system (SAP i.s.h.med) behind the archive's web service
 * clients (com.melvitro.archive.webservice.tsystems.{mwl,mpps,scn,move}.client): a small working
 * replacement for tries and tests, written from the clients' interfaces. It serves the four
 * document/literal SOAP services on loopback with the JAX-WS runtime:
 *   http://127.0.0.1:<port>/mwl   ZISHMEDDICOMWL     worklist rows (added with addWorklistItem)
 *   http://127.0.0.1:<port>/mpps  ISHMEDGETMPPS      stores MPPS data (see received())
 *   http://127.0.0.1:<port>/scn   ISHMEDDICOMSCNI    stores study content notifications
 *   http://127.0.0.1:<port>/move  ISHMEDCMOVERESULTI stores C-MOVE results
 * Every call answers ReturnCode 0 with an empty error table. Run on its own:
 *   java ... com.melvitro.archive.webservice.tsystems.stub.HisWebServiceStub [port, default 18090] [--demo]
 * (--demo adds one worklist row).
 */
package com.melvitro.archive.webservice.tsystems.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import com.melvitro.archive.webservice.tsystems.move.client.ISHMEDCMOVERESULTI;
import com.melvitro.archive.webservice.tsystems.move.client.IshmedCmoveResult;
import com.melvitro.archive.webservice.tsystems.move.client.IshmedCmoveResultResponse;
import com.melvitro.archive.webservice.tsystems.mpps.client.ISHMEDGETMPPS;
import com.melvitro.archive.webservice.tsystems.mpps.client.StoreMPPSData;
import com.melvitro.archive.webservice.tsystems.mpps.client.StoreMPPSDataResponse;
import com.melvitro.archive.webservice.tsystems.mwl.client.IshTWsMsg;
import com.melvitro.archive.webservice.tsystems.mwl.client.IshmedDicomWl;
import com.melvitro.archive.webservice.tsystems.mwl.client.IshmedDicomWlResponse;
import com.melvitro.archive.webservice.tsystems.mwl.client.N2Radwl;
import com.melvitro.archive.webservice.tsystems.mwl.client.N2TRadwl;
import com.melvitro.archive.webservice.tsystems.mwl.client.N2TRadwl1;
import com.melvitro.archive.webservice.tsystems.mwl.client.ZISHMEDDICOMWL;
import com.melvitro.archive.webservice.tsystems.scn.client.ISHMEDDICOMSCNI;
import com.melvitro.archive.webservice.tsystems.scn.client.IshmedDicomScn;
import com.melvitro.archive.webservice.tsystems.scn.client.IshmedDicomScnResponse;

public class HisWebServiceStub {

	public static final String NS = "http://www.sap.com/service";

	private final List<N2Radwl> worklist = Collections.synchronizedList(new ArrayList<N2Radwl>());
	private final List<Object> received = Collections.synchronizedList(new ArrayList<Object>());
	private final List<Endpoint> endpoints = new ArrayList<Endpoint>();

	/** Publishes the four services on http://127.0.0.1:port/{mwl,mpps,scn,move}. */
	public void start(int port) {
		String base = "http://127.0.0.1:" + port + "/";
		endpoints.add(Endpoint.publish(base + "mwl", new Mwl()));
		endpoints.add(Endpoint.publish(base + "mpps", new Mpps()));
		endpoints.add(Endpoint.publish(base + "scn", new Scn()));
		endpoints.add(Endpoint.publish(base + "move", new Move()));
	}

	public void stop() {
		for (Endpoint e : endpoints)
			e.stop();
		endpoints.clear();
	}

	public void addWorklistItem(N2Radwl row) {
		worklist.add(row);
	}

	/** the requests received so far (StoreMPPSData, IshmedDicomScn, IshmedCmoveResult, IshmedDicomWl) */
	public List<Object> received() {
		synchronized (received) {
			return new ArrayList<Object>(received);
		}
	}

	/** a worklist row with the fields the archive maps (key fields filled as the system does) */
	public static N2Radwl row(String patId, String patName, String accNo, String modality, String stationAet, String date, String time, String studyUid) {
		N2Radwl r = new N2Radwl();
		r.setMandt("100");
		r.setDokar("RAD");
		r.setDoknr(accNo);
		r.setDokvr("00");
		r.setDoktl("000");
		r.setLfddok(1);
		r.setDeviceid(stationAet);
		r.setPacsid("PACS");
		r.setStatus("SC");
		r.setN2Rad00080005("ISO_IR 100");
		r.setN2Rad00400001(stationAet);
		r.setN2Rad00400002(date);
		r.setN2Rad00400003(time);
		r.setN2Rad00080060(modality);
		r.setN2Rad00400009(accNo + "-1");
		r.setN2Rad00400007("scheduled step");
		r.setN2Rad00401001(accNo);
		r.setN2Rad00321060("requested procedure");
		r.setN2Rad0020000D(studyUid);
		r.setN2Rad00080050(accNo);
		r.setN2Rad00100010(patName);
		r.setN2Rad00100020(patId);
		r.setN2Rad00100030("1970-01-01");
		r.setN2Rad00100040("O");
		return r;
	}

	private static boolean match(String query, String value) {
		if (query == null || query.length() == 0 || query.equals("*"))
			return true;
		if (value == null)
			return false;
		return value.matches(query.replace("?", ".").replace("*", ".*"));
	}

	private static IshTWsMsg noErrors() {
		return new IshTWsMsg();
	}

	@WebService(serviceName = "service", portName = "binding", targetNamespace = NS,
			endpointInterface = "com.melvitro.archive.webservice.tsystems.mwl.client.ZISHMEDDICOMWL")
	public class Mwl implements ZISHMEDDICOMWL {
		public IshmedDicomWlResponse ishmedDicomWlOp(IshmedDicomWl rq) {
			received.add(rq);
			IshmedDicomWlResponse rsp = new IshmedDicomWlResponse();
			rsp.setReturnCode(0);
			rsp.setTableOfErrormessages(noErrors());
			N2TRadwl t = new N2TRadwl();
			synchronized (worklist) {
				for (N2Radwl r : worklist)
					if (match(rq.getIPatnr(), r.getN2Rad00100020()) && match(rq.getIAccno(), r.getN2Rad00080050())
							&& match(rq.getIModalitytype(), r.getN2Rad00080060()) && match(rq.getIAetitle(), r.getN2Rad00400001()))
						t.getItem().add(r);
			}
			rsp.setEtN2Radwl(t);
			rsp.setEtN2Radwlext23(new N2TRadwl1());
			return rsp;
		}
	}

	@WebService(serviceName = "service", portName = "binding", targetNamespace = NS,
			endpointInterface = "com.melvitro.archive.webservice.tsystems.mpps.client.ISHMEDGETMPPS")
	public class Mpps implements ISHMEDGETMPPS {
		public StoreMPPSDataResponse n1GetMppsOp(StoreMPPSData rq) {
			received.add(rq);
			StoreMPPSDataResponse rsp = new StoreMPPSDataResponse();
			rsp.setReturnCode(0);
			rsp.setTableOfErrormessages(new com.melvitro.archive.webservice.tsystems.mpps.client.IshTWsMsg());
			return rsp;
		}
	}

	@WebService(serviceName = "service", portName = "binding", targetNamespace = NS,
			endpointInterface = "com.melvitro.archive.webservice.tsystems.scn.client.ISHMEDDICOMSCNI")
	public class Scn implements ISHMEDDICOMSCNI {
		public IshmedDicomScnResponse ishmedDicomScnOp1(IshmedDicomScn rq) {
			received.add(rq);
			IshmedDicomScnResponse rsp = new IshmedDicomScnResponse();
			rsp.setReturnCode(0);
			rsp.setTableOfErrormessages(new com.melvitro.archive.webservice.tsystems.scn.client.IshTWsMsg());
			return rsp;
		}
	}

	@WebService(serviceName = "service", portName = "binding", targetNamespace = NS,
			endpointInterface = "com.melvitro.archive.webservice.tsystems.move.client.ISHMEDCMOVERESULTI")
	public class Move implements ISHMEDCMOVERESULTI {
		public IshmedCmoveResultResponse n1CmoveResultOp(IshmedCmoveResult rq) {
			received.add(rq);
			IshmedCmoveResultResponse rsp = new IshmedCmoveResultResponse();
			rsp.setReturnCode(0);
			rsp.setTableOfErrormessages(new com.melvitro.archive.webservice.tsystems.move.client.IshTWsMsg());
			return rsp;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = 18090;
		boolean demo = false;
		for (String a : args)
			if (a.equals("--demo"))
				demo = true;
			else
				port = Integer.parseInt(a);
		HisWebServiceStub s = new HisWebServiceStub();
		if (demo)
			s.addWorklistItem(row("PAT001", "Doe^Jane", "ACC001", "CT", "CT01",
					new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), "10:00:00", "1.2.826.0.1.3680043.2.1143.4711"));
		s.start(port);
		System.out.println("hospital system stub: http://127.0.0.1:" + port + "/{mwl,mpps,scn,move}");
		Thread.currentThread().join();
	}
}
