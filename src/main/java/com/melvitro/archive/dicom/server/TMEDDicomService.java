/*
 * Runs the archive's DICOM device as a singleton whose synchronized public methods start and stop
 * the whole device or single connections, called AEs, calling AEs and services. Each of these has
 * a pipe-joined key in RunningMode: a start or stop call first writes its flag, then rebuilds
 * whatever depends on it. Every running connection is a Server in the servers map, which owns a
 * listening socket, an accept thread that hands each socket to a thread of its own, and a registry
 * of services built once from the configuration. The called AEs and SOP classes a connection
 * accepts come from an acceptor policy that updatePolicy rebuilds from the flags, while calling
 * AEs are checked per association after acceptance.
 */
package com.melvitro.archive.dicom.server;

import com.melvitro.adapter.Hl7FsImporter;
import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.creator.DcmSrvCfgCreator;
import com.melvitro.archive.config.creator.DcmSrvCfgLoader;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.runningmode.RunningMode;
import com.melvitro.archive.config.services.DcmSrvServiceCfg;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFac;
import com.melvitro.archive.dicom.service.gpwl.GPWLScp;
import com.melvitro.archive.dicom.service.mpps.MppsScp;
import com.melvitro.archive.dicom.service.mwl.MWLScp;
import com.melvitro.archive.dicom.service.qrscp.QRScp;
import com.melvitro.archive.dicom.service.scn.ScnIanScp;
import com.melvitro.archive.dicom.service.stgcmt.StgCmtScp;
import com.melvitro.archive.dicom.service.storescp.StoreSCP;
import com.melvitro.archive.dicom.service.storescp.holders.DBFlusher;
import com.melvitro.archive.dicom.service.wrkliststorematch.WrkListMatchDaemon;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.spacekeeper.SpaceKeeper;
import com.melvitro.archive.config.ArchiveSharedDeviceCfg;
import com.melvitro.dbguard.DbGuard;
import com.melvitro.dbguard.config.DbGuardCfg;
import com.melvitro.forward.main.ForwardManag;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ServerSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Category;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.UIDs;
import org.dcm4che.net.AAssociateAC;
import org.dcm4che.net.AcceptorPolicy;
import org.dcm4che.net.Association;
import org.dcm4che.net.AssociationFactory;
import org.dcm4che.net.DcmService;
import org.dcm4che.net.DcmServiceRegistry;
import org.dcm4che.net.PDU;
import org.dcm4che.net.PresContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The archive's DICOM device: one server per network connection of the configuration
 * ({@link DcmSrvCfgLoader}), each accepting associations for the called AEs of its connection
 * with the services their transfer capabilities name (C-Store, C-Find, C-Move, GPWL-Find, Mpps,
 * StgCmt, ScnIan, MWL; C-ECHO always), and the daemons the device needs: DB flusher, forward
 * queue, SpaceKeeper (if containers have settings), DbGuard (if configured), worklist matcher (if
 * its configuration is active) and the HL7 file importers.
 * <p>
 * Connections, called AEs, calling AEs and services can be stopped and started one by one; what
 * was stopped is remembered in {@link RunningMode} and stays stopped when the device starts
 * again. {@link #getProzessXml()} tells what runs.
 */
public class TMEDDicomService {

	private static final Category sysLog = Category.getInstance("spirit.archive.TMEDDicomService");
	/**
	 * Eager singleton. Every public method synchronizes on it, so device, connection and flag
	 * changes never run at the same time.
	 */
	private static final TMEDDicomService instance = new TMEDDicomService();
	/**
	 * One association factory shared by all servers for registries, policies, acceptors and active
	 * associations.
	 */
	private static final AssociationFactory af = AssociationFactory.getInstance();

	/**
	 * Running servers by connection name, in start order. A name is present only after its Server
	 * started, and that presence is what getProzessXml reports as the connection running.
	 */
	private final Map<String, Server> servers = new LinkedHashMap<String, Server>();
	private boolean deviceRunning = false;
	/**
	 * Set only while a DbGuard runs, which startDevice creates only if guard configurations exist;
	 * stopAll stops it and resets it to null.
	 */
	private DbGuard dbGuard;

	private TMEDDicomService() {
	}

	public static TMEDDicomService getInstance() {
		return instance;
	}

	public synchronized boolean isDeviceRunning() {
		return deviceRunning;
	}

	// ------------------------------------------------------------------ device

	/** Loads the configuration (anew at each start from stopped) and starts all connections and daemons. */
	public synchronized void startDevice(ArchiveLogMessage log) throws Exception {
		// The device flag is written before the running check, so a call on a running device still
		// records start.
		RunningMode.setStart(deviceKey());
		if (deviceRunning) {
			log.addInfo("TMEDDicomService.startDevice: device runs already");
			return;
		}
		// Flags are read and the configuration loaded before anything starts, and all daemons
		// start before the first connection opens its socket.
		RunningMode.read(log);
		DcmSrvCfgLoader.loadDcmServiceCfg();
		DcmObjectFactory.getInstance();
		DBFlusher.instance().start(log);
		ForwardManag.getInstance().start(log);
		// SpaceKeeper starts only when at least one container has settings; stopAll stops it in
		// any case.
		if (ArchiveSharedDeviceCfg.getInstance().getListSpaceKeeperConfig().size() > 0)
			SpaceKeeper.start(log);
		ArrayList<DbGuardCfg> guards = DcmDeviceCfg.getInstance().getListDbGuardCfg();
		if (guards != null && guards.size() > 0) {
			dbGuard = new DbGuard();
			// The guard gets a copy of the configured list, not the list itself.
			dbGuard.setCfgs(new ArrayList<DbGuardCfg>(guards), log);
			dbGuard.startDbGuard(log);
		}
		WrkListMatchDaemon.instance().start(log); // runs only if its configuration is active
		for (Object o : DcmDeviceCfg.getInstance().getListHl7FsImporter().values())
			((Hl7FsImporter) o).startImporter(log);
		// Each configured connection starts unless its conn flag says stopped. deviceRunning is
		// set only after every connection was handled.
		for (Object k : DcmDeviceCfg.getInstance().getListDcmSrv().keySet()) {
			String conn = k.toString();
			if (RunningMode.isStart(connKey(conn)))
				startServer(conn, log);
			else
				log.addInfo("TMEDDicomService: connection " + conn + " stays stopped (RunningMode)");
		}
		deviceRunning = true;
		log.addInfo("TMEDDicomService: device " + DcmSrvCfgLoader.getDeviceName() + " started");
	}

	/** Stops all connections and daemons (a stop flag is kept for the device). */
	public synchronized void stopDevice(ArchiveLogMessage log) throws Exception {
		// Unlike a bare stopAll, this records the device as stopped.
		RunningMode.setStop(deviceKey());
		stopAll(log);
	}

	private void stopAll(ArchiveLogMessage log) throws Exception {
		// Servers stop first and the daemons after them, DBFlusher last. The loop runs over a copy
		// and the map is cleared only afterwards.
		for (Server s : new ArrayList<Server>(servers.values()))
			s.stop(log);
		servers.clear();
		if (dbGuard != null) {
			dbGuard.stopDbGuard(log);
			dbGuard = null;
		}
		for (Object o : DcmDeviceCfg.getInstance().getListHl7FsImporter().values())
			((Hl7FsImporter) o).stopImporter(log);
		WrkListMatchDaemon.instance().stop(log);
		// stopAll writes no RunningMode flag, so a later start brings back the same connections,
		// AEs and services.
		SpaceKeeper.stop(log);
		ForwardManag.getInstance().stop(log);
		DBFlusher.instance().stop(log);
		deviceRunning = false;
		log.addInfo("TMEDDicomService: device " + DcmSrvCfgLoader.getDeviceName() + " stopped");
	}

	/** Reads the configuration again; a running device is stopped before and started after. */
	public synchronized void reloadConfiguration(boolean restart) throws Exception {
		// A log message of its own is created and always written in the finally block, even when
		// stopping or loading fails.
		ArchiveLogMessage log = new ArchiveLogMessage(com.melvitro.log.base.Action.ARCHIVE_SERVICE_START_STOP,
				"TMEDDicomService reloadConfiguration");
		try {
			boolean wasRunning = deviceRunning;
			// stopAll, not stopDevice, so no stop flag is written for the device. With restart
			// false a running device ends stopped; a device that was not running is never started
			// here.
			if (wasRunning)
				stopAll(log);
			DcmSrvCfgLoader.loadDcmServiceCfg();
			if (wasRunning && restart)
				startDevice(log);
		} finally {
			log.log();
		}
	}

	// ------------------------------------------------------------------ connections, AEs, services

	public synchronized void startConnection(String connection, ArchiveLogMessage log) throws Exception {
		// The flag is written even if the connection runs already, but only a connection not in
		// servers is started, so repeated calls start it once.
		RunningMode.setStart(connKey(connection));
		if (!servers.containsKey(connection))
			startServer(connection, log);
	}

	public synchronized void stopConnection(String connection, ArchiveLogMessage log) throws Exception {
		RunningMode.setStop(connKey(connection));
		// Removed from the map before stopping, so the connection counts as stopped while its
		// socket and associations close.
		Server s = servers.remove(connection);
		if (s != null)
			s.stop(log);
	}

	public synchronized void startCalled(String connection, String called, ArchiveLogMessage log) throws Exception {
		RunningMode.setStart(calledKey(connection, called));
		// A called AE flag takes effect through a new acceptor policy. server throws if the
		// connection is not running, after the flag was already written.
		server(connection).updatePolicy(log);
	}

	public synchronized void stopCalled(String connection, String called, ArchiveLogMessage log) throws Exception {
		RunningMode.setStop(calledKey(connection, called));
		server(connection).updatePolicy(log);
	}

	public synchronized void startCalling(String connection, String called, String calling, ArchiveLogMessage log) throws Exception {
		RunningMode.setStart(callingKey(connection, called, calling));
		// Calling AE flags need no policy change because handle checks them on each accepted
		// association; server here only throws when the connection is not running. Associations
		// already open are left as they are.
		server(connection);
	}

	public synchronized void stopCalling(String connection, String called, String calling, ArchiveLogMessage log) throws Exception {
		RunningMode.setStop(callingKey(connection, called, calling));
		server(connection);
	}

	public synchronized void startService(String connection, String called, String service, ArchiveLogMessage log) throws Exception {
		RunningMode.setStart(serviceKey(connection, called, service));
		// A new policy applies only to associations accepted after it, because handle reads the
		// policy at accept time.
		server(connection).updatePolicy(log);
	}

	public synchronized void stopService(String connection, String called, String service, ArchiveLogMessage log) throws Exception {
		RunningMode.setStop(serviceKey(connection, called, service));
		server(connection).updatePolicy(log);
	}

	public synchronized void startDeviceService(String service, ArchiveLogMessage log) throws Exception {
		RunningMode.setStart(deviceServiceKey(service));
		// A device service flag gates that service on every called AE of every connection, so all
		// running servers rebuild their policy. Stopped connections pick it up on start, since
		// start calls updatePolicy.
		for (Server s : servers.values())
			s.updatePolicy(log);
	}

	public synchronized void stopDeviceService(String service, ArchiveLogMessage log) throws Exception {
		RunningMode.setStop(deviceServiceKey(service));
		for (Server s : servers.values())
			s.updatePolicy(log);
	}

	/**
	 * A connection missing from servers is an error here and is never started.
	 */
	private Server server(String connection) throws Exception {
		Server s = servers.get(connection);
		if (s == null)
			throw new Exception("TMEDDicomService: connection " + connection + " is not running");
		return s;
	}

	private void startServer(String connection, ArchiveLogMessage log) throws Exception {
		// The connection must be configured. The Server goes into the map only after start
		// succeeded, so a failed start leaves nothing to stop and startConnection can try again.
		DcmSrvCfg cfg = (DcmSrvCfg) DcmDeviceCfg.getInstance().getListDcmSrv().get(connection);
		if (cfg == null)
			throw new Exception("TMEDDicomService: no connection " + connection + " configured");
		Server s = new Server(cfg);
		s.start(log);
		servers.put(connection, s);
	}

	// ------------------------------------------------------------------ running mode keys

	private static String deviceKey() {
		return "device";
	}

	private static String connKey(String conn) {
		// Keys are names joined by "|" after a prefix that gives their kind.
		return "conn|" + conn;
	}

	private static String calledKey(String conn, String called) {
		return "called|" + conn + "|" + called;
	}

	private static String callingKey(String conn, String called, String calling) {
		return "calling|" + conn + "|" + called + "|" + calling;
	}

	private static String serviceKey(String conn, String called, String service) {
		// Example: connection c1, called AE ARCH and service CStore give "service|c1|ARCH|CStore".
		return "service|" + conn + "|" + called + "|" + service;
	}

	private static String deviceServiceKey(String service) {
		return "deviceService|" + service;
	}

	private static boolean running(String key) {
		// Reads the flag only; RunningMode decides what counts as started.
		return RunningMode.isStart(key);
	}

	// ------------------------------------------------------------------ process XML

	/**
	 * &lt;Prozess device running&gt; with one &lt;Connection name host port tls running&gt; per
	 * configured connection, its &lt;NetworkAE aet running&gt; and their &lt;Service name
	 * running/&gt;, and the &lt;Daemon name running/&gt; of flusher and forward queue.
	 */
	public synchronized Element getProzessXml() throws Exception {
		// Builds a new document on each call and returns its root, still attached to that
		// document.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("Prozess");
		doc.appendChild(root);
		root.setAttribute("device", DcmSrvCfgLoader.getDeviceName());
		root.setAttribute("running", String.valueOf(deviceRunning));
		// Lists every configured connection, running or not. Its running value comes from the
		// servers map, not from the conn flag.
		for (Object k : DcmDeviceCfg.getInstance().getListDcmSrv().keySet()) {
			String conn = k.toString();
			DcmSrvCfg cfg = (DcmSrvCfg) DcmDeviceCfg.getInstance().getListDcmSrv().get(conn);
			Element c = doc.createElement("Connection");
			c.setAttribute("name", conn);
			c.setAttribute("host", cfg.getHostName());
			c.setAttribute("port", String.valueOf(cfg.getPort()));
			c.setAttribute("tls", String.valueOf(cfg.getTlsCipherSuites() != null));
			c.setAttribute("running", String.valueOf(servers.containsKey(conn)));
			for (Object a : cfg.getMapNetworkAE().keySet()) {
				String aet = a.toString();
				DcmSrvNetworkAeCfg ae = cfg.getDcmSrvNetworkAeCfgFor(aet);
				Element e = doc.createElement("NetworkAE");
				e.setAttribute("aet", aet);
				// A called AE counts as running only if its connection is in servers and its
				// called flag is started.
				e.setAttribute("running", String.valueOf(servers.containsKey(conn) && running(calledKey(conn, aet))));
				for (Object sn : ae.getMapServiceCfg().keySet()) {
					Element s = doc.createElement("Service");
					s.setAttribute("name", sn.toString());
					// A service needs its connection running plus three started flags: the called
					// AE, the service at that AE, and the service for the device.
					s.setAttribute("running", String.valueOf(servers.containsKey(conn) && serviceRunning(conn, aet, sn.toString())));
					e.appendChild(s);
				}
				c.appendChild(e);
			}
			root.appendChild(c);
		}
		Element d = doc.createElement("Daemon");
		d.setAttribute("name", "DBFlusher");
		d.setAttribute("running", String.valueOf(DBFlusher.instance().isRunning()));
		root.appendChild(d);
		d = doc.createElement("Daemon");
		d.setAttribute("name", "ForwardManag");
		d.setAttribute("running", String.valueOf(ForwardManag.getInstance().isRunning()));
		root.appendChild(d);
		return root;
	}

	private static boolean serviceRunning(String conn, String aet, String service) {
		// updatePolicy uses this same test, so a service the report shows as running is one whose
		// SOP classes the policy offers.
		return running(calledKey(conn, aet)) && running(serviceKey(conn, aet, service)) && running(deviceServiceKey(service));
	}

	// ------------------------------------------------------------------ one server

	/** The server of one network connection: listening socket, accept thread, services. */
	class Server implements Runnable {

		private final DcmSrvCfg cfg;
		/**
		 * SOP class UIDs are bound to service objects once in the constructor; stopping a service
		 * changes the policy, not this registry.
		 */
		private final DcmServiceRegistry registry = af.newDcmServiceRegistry();
		/**
		 * Replaced whole by updatePolicy and read by handle threads at accept, so each association
		 * sees one complete policy.
		 */
		private volatile AcceptorPolicy policy;
		/**
		 * Bound for Verification and C-Store and added as listener on every association of this
		 * connection.
		 */
		private final StoreSCP storeScp;
		private ServerSocket serverSocket;
		private Thread thread;
		private volatile boolean running;
		/**
		 * Associations that passed the calling AE check and are not yet closed. Guarded by its own
		 * monitor, because handle threads add to it, the closed listener removes from it and stop
		 * copies it.
		 */
		private final Set<Association> open = new HashSet<Association>();

		Server(DcmSrvCfg cfg) throws Exception {
			this.cfg = cfg;
			storeScp = new StoreSCP(cfg);
			// One QRScp serves both C-Find and C-Move; every other service gets a new object per
			// service entry of each AE.
			QRScp qr = new QRScp(cfg);
			// Verification is always bound to storeScp, whatever the AEs configure.
			registry.bind(UIDs.Verification, storeScp);
			for (Object a : cfg.getMapNetworkAE().keySet()) {
				DcmSrvNetworkAeCfg ae = cfg.getDcmSrvNetworkAeCfgFor(a.toString());
				for (Object sn : ae.getMapServiceCfg().keySet()) {
					String service = sn.toString();
					DcmService svc = serviceFor(service, qr);
					// Every transfer capability binds its SOP class UID to the service object. An
					// unknown service name throws from serviceFor, so the Server is not created.
					for (Object tc : ae.getServiceCfgFor(service))
						registry.bind(((com.lanbelor.configuration.dicom.dataobjects.DicomTransferCapabilities) tc).getDicomSOPClass(), svc);
				}
			}
		}

		private DcmService serviceFor(String service, QRScp qr) throws Exception {
			// Service names are matched against the DcmSrvCfgCreator constants; anything else
			// throws.
			if (DcmSrvCfgCreator.C_StoreService.equals(service))
				return storeScp;
			if (DcmSrvCfgCreator.C_FindService.equals(service) || DcmSrvCfgCreator.C_MoveService.equals(service))
				return qr;
			if (DcmSrvCfgCreator.GPWL_FindService.equals(service))
				return new GPWLScp(cfg);
			if (DcmSrvCfgCreator.MppsService.equals(service))
				return new MppsScp(cfg);
			if (DcmSrvCfgCreator.StgCmtService.equals(service))
				return new StgCmtScp(cfg);
			if (DcmSrvCfgCreator.ScnIanService.equals(service))
				return new ScnIanScp(cfg);
			if (DcmSrvCfgCreator.MwlService.equals(service))
				return new MWLScp(cfg);
			throw new Exception("TMEDDicomService: unknown service " + service);
		}

		/** What the connection accepts: per running called AE the SOP classes of its running services. */
		void updatePolicy(ArchiveLogMessage log) {
			String conn = cfg.getConnectionName();
			AcceptorPolicy p = af.newAcceptorPolicy();
			// Max PDU length falls back to 16384 when configured as 0 or less: 0 gives 16384,
			// 32768 stays 32768.
			p.setMaxPDULength(cfg.getConnectSettings().getMaxPDULength() > 0 ? cfg.getConnectSettings().getMaxPDULength() : 16384);
			for (Object a : cfg.getMapNetworkAE().keySet()) {
				String aet = a.toString();
				// A stopped called AE gets no entry in the policy at all.
				if (!running(calledKey(conn, aet)))
					continue;
				DcmSrvNetworkAeCfg ae = cfg.getDcmSrvNetworkAeCfgFor(aet);
				AcceptorPolicy sub = af.newAcceptorPolicy();
				// Each running called AE accepts Verification with explicit or implicit VR little
				// endian, even when all its services are stopped.
				sub.putPresContext(UIDs.Verification, new String[] { UIDs.ExplicitVRLittleEndian, UIDs.ImplicitVRLittleEndian });
				for (Object sn : ae.getMapServiceCfg().keySet()) {
					if (!serviceRunning(conn, aet, sn.toString()))
						continue;
					DcmSrvServiceCfg sc = ae.getServiceCfgFor(sn.toString());
					for (Object o : sc) {
						com.lanbelor.configuration.dicom.dataobjects.DicomTransferCapabilities tc = (com.lanbelor.configuration.dicom.dataobjects.DicomTransferCapabilities) o;
						// Each transfer capability adds a presentation context for its SOP class
						// with its configured transfer syntaxes.
						sub.putPresContext(tc.getDicomSOPClass(), tc.getDicomTransferSyntax());
					}
				}
				p.putPolicyForCalledAET(aet, sub);
			}
			// Assigned only once complete.
			policy = p;
			// A null log is allowed and then nothing is logged.
			if (log != null)
				log.addInfo("TMEDDicomService: connection " + conn + " accepts called AEs " + p.listCalledAETs());
		}

		void start(ArchiveLogMessage log) throws Exception {
			// The policy is built before the accept thread exists, so handle never reads a null
			// policy.
			updatePolicy(log);
			ServerSocketFactory ssf = ServerSocketFactory.getDefault();
			// TLS cipher suites require SSL settings. With both present, the socket factory is
			// kept on the configuration and supplies the TLS server socket; without cipher suites
			// a plain default socket is used.
			if (cfg.getTlsCipherSuites() != null && cfg.getSslSettings() == null)
				throw new Exception("TMEDDicomService: connection " + cfg.getConnectionName() + " has TLS cipher suites but no SSL settings");
			if (cfg.getTlsCipherSuites() != null && cfg.getSslSettings() != null) {
				DcmSrvSocketFac fac = new DcmSrvSocketFac();
				fac.initTLSConf(cfg.getSslSettings());
				cfg.setDcmSrvSocketFac(fac);
				ssf = fac.getSsl().getServerSocketFactory(cfg.getTlsCipherSuites());
			}
			serverSocket = ssf.createServerSocket();
			// Reuse address is set before bind, where it takes effect, so a restarted connection
			// can bind its port again quickly. The backlog is 50 pending connections.
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(InetAddress.getByName(cfg.getHostName()), cfg.getPort()), 50);
			// Set before the thread starts, so run does not leave its loop at once.
			running = true;
			thread = new Thread(this, "DcmServer-" + cfg.getConnectionName());
			// As a daemon thread it does not keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
			log.addInfo("TMEDDicomService: connection " + cfg.getConnectionName() + " listens on " + cfg.getHostName() + ":" + cfg.getPort()
					+ (cfg.getTlsCipherSuites() != null ? " (TLS)" : ""));
		}

		void stop(ArchiveLogMessage log) {
			// Cleared before the socket closes, so the accept failure that close causes in run is
			// not logged as an error.
			running = false;
			try {
				if (serverSocket != null)
					serverSocket.close();
			} catch (IOException e) {
				// closing
			}
			if (thread != null) {
				try {
					// Waits at most 5 seconds for the accept thread. If interrupted, it sets the
					// interrupt flag again and goes on stopping.
					thread.join(5000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			List<Association> l;
			// Copied under the lock and aborted outside it, because the closed listener removes
			// associations from open.
			synchronized (open) {
				l = new ArrayList<Association>(open);
			}
			for (Association a : l)
				a.abort();
			log.addInfo("TMEDDicomService: connection " + cfg.getConnectionName() + " stopped");
		}

		public void run() {
			// The loop ends when accept fails, which closing the socket in stop causes. Each
			// accepted socket gets its own thread, so one association does not hold up the next
			// accept.
			while (running) {
				final Socket s;
				try {
					s = serverSocket.accept();
				} catch (IOException e) {
					if (running)
						sysLog.error("TMEDDicomService accept on " + cfg.getConnectionName() + " failed", e);
					return;
				}
				Thread t = new Thread(() -> handle(s), "DcmAccept-" + s.getRemoteSocketAddress());
				t.setDaemon(true);
				t.start();
			}
		}

		private void handle(Socket s) {
			try {
				Association a = af.newAcceptor(s);
				// AC timeout falls back to 5000 when configured as 0 or less; DIMSE timeout and
				// close delay are taken as configured.
				a.setAcTimeout(cfg.getConnectSettings().getAcTimout() > 0 ? cfg.getConnectSettings().getAcTimout() : 5000);
				a.setDimseTimeout(cfg.getConnectSettings().getDimseTimeout());
				a.setSoCloseDelay(cfg.getConnectSettings().getSoCloseDelay());
				a.addAssociationListener(storeScp);
				a.addAssociationListener(new org.dcm4che.net.AssociationListener() {
					public void write(Association as, PDU pdu) {
					}

					public void received(Association as, PDU pdu) {
					}

					public void write(Association as, org.dcm4che.net.Dimse d) {
					}

					public void received(Association as, org.dcm4che.net.Dimse d) {
					}

					public void error(Association as, IOException e) {
					}

					public void closing(Association as) {
					}

					public void closed(Association as) {
						// The only listener method that acts: it drops the association from open
						// once it is closed.
						synchronized (open) {
							open.remove(as);
						}
					}
				});
				// Negotiates against the policy current at this moment; any answer other than
				// AAssociateAC ends the handling here.
				PDU pdu = a.accept(policy);
				if (!(pdu instanceof AAssociateAC))
					return;
				String conn = cfg.getConnectionName();
				// The calling AE is checked only after acceptance, so a stopped calling AE sees
				// its association accepted and then aborted, and it is never added to open.
				if (!running(callingKey(conn, a.getCalledAET(), a.getCallingAET()))) {
					sysLog.info("TMEDDicomService: calling AE " + a.getCallingAET() + " is stopped for " + a.getCalledAET() + ", abort");
					a.abort();
					return;
				}
				synchronized (open) {
					open.add(a);
				}
				// Starts the active association, which serves requests with the services bound in
				// the registry.
				af.newActiveAssociation(a, registry).start();
			} catch (Exception e) {
				// Any failure, a failed negotiation included, is logged and the socket closed.
				sysLog.warn("TMEDDicomService: association on " + cfg.getConnectionName() + " failed: " + e);
				try {
					s.close();
				} catch (IOException ee) {
					// gone
				}
			}
		}
	}
}
