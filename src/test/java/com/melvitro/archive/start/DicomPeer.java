/*
 * Listens on a loopback port and records every C-STORE, C-ECHO, N-CREATE, N-SET, N-ACTION and
 * N-EVENT-REPORT it serves into a blocking queue, which tests read with next, await or drain. One
 * DcmServiceBase instance is bound to all accepted SOP classes; its handlers record the request
 * and leave the response command as it is. Each association runs on its own daemon thread, or
 * inline on the accept thread after oneAssociation. After answerStgCmt, each N-ACTION also starts
 * a thread that opens a new association to the given port, sends an N-EVENT-REPORT listing every
 * referenced instance and queues the response status for nextCommitStatus. The accept thread
 * starts in the constructor, so the configuring calls apply only to requests that arrive after
 * them.
 */
package com.melvitro.archive.start;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dcm4che.data.Command;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AAssociateRQ;
import org.dcm4che.net.AcceptorPolicy;
import org.dcm4che.net.ActiveAssociation;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.DcmServiceBase;
import org.dcm4che.net.DcmServiceException;
import org.dcm4che.net.DcmServiceRegistry;
import org.dcm4che.net.Dimse;
import org.dcm4che.net.PDU;

/**
 * A DICOM peer on a loopback port for the archive tests: accepts associations for any called AE
 * title with the storage, MPPS, IAN, SCN, storage commitment and verification SOP classes, answers
 * every request with success and keeps what it received ({@link #next}).
 */
public class DicomPeer implements Runnable {

	/** SOP classes the peer accepts */
	static final String[] CUIDS = { UIDs.Verification, UIDs.SecondaryCaptureImageStorage, UIDs.CTImageStorage, UIDs.MRImageStorage,
			UIDs.KeyObjectSelectionDocument, "1.2.840.10008.3.1.2.3.3", "1.2.840.10008.5.1.4.33", "1.2.840.10008.1.9",
			UIDs.StorageCommitmentPushModel };

	/** one request the peer received */
	public static class Received {
		/**
		 * AE titles of the association on which the request came in.
		 */
		public final String called, calling;
		public final Command command;
		/**
		 * Null when the command carries no dataset, as for C-ECHO.
		 */
		public final Dataset dataset;

		Received(Association a, Command c, Dataset d) {
			called = a.getCalledAET();
			calling = a.getCallingAET();
			command = c;
			dataset = d;
		}
	}

	private static final AssociationFactory af = AssociationFactory.getInstance();
	private final ServerSocket server;
	/**
	 * Filled by the association threads and read by the test thread; await may remove an entry
	 * that is not at the head.
	 */
	private final LinkedBlockingQueue<Received> received = new LinkedBlockingQueue<Received>();
	private final DcmServiceRegistry registry = af.newDcmServiceRegistry();
	private final AcceptorPolicy policy = af.newAcceptorPolicy();
	/**
	 * Volatile because close writes it on the test thread while the accept thread reads it.
	 */
	private volatile boolean running = true;
	/**
	 * 0 turns storage commitment answering off; any positive value is the port that reports are
	 * sent to.
	 */
	private volatile int stgCmtPort = 0;
	/**
	 * Read for each accepted socket, so switching it on affects the next association and not the
	 * ones already open.
	 */
	private volatile boolean oneAtATime = false;
	private volatile String stgCmtCalled;
	/**
	 * One entry per commit attempt: the status of the N-EVENT-REPORT response, or -1 if the
	 * attempt failed.
	 */
	private final LinkedBlockingQueue<Integer> commitStatus = new LinkedBlockingQueue<Integer>();

	public DicomPeer(int port) throws IOException {
		server = new ServerSocket();
		// Lets a fixed port be bound again right after an earlier peer on it has closed.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		DcmServiceBase svc = new DcmServiceBase() {
			protected void doCStore(ActiveAssociation as, Dimse rq, Command rsp) throws IOException {
				keep(as, rq);
			}

			protected void doCEcho(ActiveAssociation as, Dimse rq, Command rsp) throws IOException {
				keep(as, rq);
			}

			protected Dataset doNCreate(ActiveAssociation as, Dimse rq, Command rsp) throws IOException {
				keep(as, rq);
				return null;
			}

			protected Dataset doNSet(ActiveAssociation as, Dimse rq, Command rsp) throws IOException {
				keep(as, rq);
				return null;
			}

			protected Dataset doNAction(ActiveAssociation as, Dimse rq, Command rsp) throws IOException, DcmServiceException {
				keep(as, rq);
				if (stgCmtPort > 0) {
					// The AE title the N-ACTION was addressed to becomes the calling AE of the
					// report, so the requester hears back from the AE it asked.
					final String aet = as.getAssociation().getCalledAET();
					final Dataset ds = rq.getDataset();
					// The report runs on its own thread, so the N-ACTION response goes out without
					// waiting for the report round trip.
					new Thread(() -> commit(aet, ds)).start();
				}
				return null;
			}

			protected Dataset doNEventReport(ActiveAssociation as, Dimse rq, Command rsp) throws IOException {
				keep(as, rq);
				return null;
			}
		};
		// Every class is accepted with Explicit and Implicit VR Little Endian.
		for (String cuid : CUIDS) {
			registry.bind(cuid, svc);
			policy.putPresContext(cuid, new String[] { UIDs.ExplicitVRLittleEndian, UIDs.ImplicitVRLittleEndian });
		}
		Thread t = new Thread(this, "DicomPeer-" + port);
		// A daemon thread, so an unclosed peer does not keep the test JVM alive.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Makes the peer a storage commitment SCP that commits everything: each N-ACTION is answered
	 * by an N-EVENT-REPORT (all instances committed) on a new association to the AE on this
	 * loopback port.
	 */
	public DicomPeer answerStgCmt(int port, String called) {
		stgCmtPort = port;
		stgCmtCalled = called;
		return this;
	}

	/** Makes the peer take one association at a time: the next one waits until the open one ends. */
	public DicomPeer oneAssociation() {
		oneAtATime = true;
		return this;
	}

	/**
	 * calling is the AE title the N-ACTION was sent to, not the requester's.
	 */
	private void commit(String calling, Dataset action) {
		try {
			Association a = af.newRequestor(new Socket("127.0.0.1", stgCmtPort));
			AAssociateRQ rq = af.newAAssociateRQ();
			rq.setCalledAET(stgCmtCalled);
			rq.setCallingAET(calling);
			rq.addPresContext(af.newPresContext(1, UIDs.StorageCommitmentPushModel, new String[] { UIDs.ExplicitVRLittleEndian }));
			// A refusal is turned into an IOException, which the catch below records as -1.
			if (!(a.connect(rq) instanceof AAssociateAC))
				throw new IOException("N-EVENT-REPORT association refused");
			ActiveAssociation aa = af.newActiveAssociation(a, null);
			aa.start();
			Dataset ds = DcmObjectFactory.getInstance().newDataset();
			// The transaction UID and every referenced SOP item are copied unchanged, so each
			// requested instance is reported as committed and none as failed.
			ds.putUI(Tags.TransactionUID, action.getString(Tags.TransactionUID));
			DcmElement sq = ds.putSQ(Tags.RefSOPSeq);
			for (int i = 0; i < action.get(Tags.RefSOPSeq).countItems(); i++)
				sq.addItem(action.get(Tags.RefSOPSeq).getItem(i));
			Command c = DcmObjectFactory.getInstance().newCommand().initNEventReportRQ(a.nextMsgID(), UIDs.StorageCommitmentPushModel,
					UIDs.StorageCommitmentPushModelSOPInstance, 1);
			// Blocks until the report's response arrives, then queues its status.
			commitStatus.add(aa.invoke(af.newDimse(1, c, ds)).get().getCommand().getStatus());
			aa.release(true);
		} catch (Exception e) {
			e.printStackTrace();
			// -1 makes nextCommitStatus return at once instead of waiting out its 20 s.
			commitStatus.add(-1);
		}
	}

	/** The status of the next N-EVENT-REPORT this peer sent as storage commitment SCP (within 20 s), or null. */
	public Integer nextCommitStatus() throws InterruptedException {
		// poll gives null after 20 s with nothing queued.
		return commitStatus.poll(20, TimeUnit.SECONDS);
	}

	private void keep(ActiveAssociation as, Dimse rq) throws IOException {
		// The dataset is read only when the command says one follows.
		received.add(new Received(as.getAssociation(), rq.getCommand(), rq.getCommand().hasDataset() ? rq.getDataset() : null));
	}

	/** The next request received within 20 s, or null. */
	public Received next() throws InterruptedException {
		return received.poll(20, TimeUnit.SECONDS);
	}

	/**
	 * The first request with this command field and (affected or requested) SOP class received
	 * within 20 s, or null; it is taken out, requests of other kinds stay.
	 */
	public Received await(int commandField, String cuid) throws InterruptedException {
		// The 20 s deadline is shared by all rescans; the queue is checked again every 100 ms.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			synchronized (received) {
				// Scans in arrival order and removes only the first match, so earlier requests of
				// other kinds stay queued; a null cuid matches any SOP class.
				for (Received r : received)
					if (r.command.getCommandField() == commandField && (cuid == null || cuid.equals(r.command.getAffectedSOPClassUID())
							|| cuid.equals(r.command.getRequestedSOPClassUID()))) {
						received.remove(r);
						return r;
					}
			}
			Thread.sleep(100);
		}
		return null;
	}

	/** All requests received so far (without waiting). */
	public List<Received> drain() {
		List<Received> l = new ArrayList<Received>();
		// drainTo moves everything present at this moment and leaves the queue empty.
		received.drainTo(l);
		return l;
	}

	public void run() {
		while (running) {
			final Socket s;
			try {
				// accept blocks; close makes it throw, and that return ends the thread.
				s = server.accept();
			} catch (IOException e) {
				return;
			}
			Runnable r = () -> {
				try {
					Association a = af.newAcceptor(s);
					PDU pdu = a.accept(policy);
					// Only an accepted association is served; run handles its requests until it
					// ends.
					if (pdu instanceof AAssociateAC)
						af.newActiveAssociation(a, registry).run();
				} catch (IOException e) {
					// the association ended
				}
			};
			// Running inline holds up the accept loop, so the next connection waits until this
			// association ends.
			if (oneAtATime) {
				r.run();
				continue;
			}
			Thread t = new Thread(r);
			t.setDaemon(true);
			t.start();
		}
	}

	public void close() throws IOException {
		// The flag is cleared first so the loop does not carry on once server.close makes accept
		// throw.
		running = false;
		server.close();
	}
}
