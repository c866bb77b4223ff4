/*
 * Holds one dbguard job configuration: its name, export directory, the host it runs for, an order
 * number, switches for delete, export and simulation, row-count thresholds, days to keep, and
 * device, action, hostname and level values. The only constructor sets every field, so the field
 * initialisers are always overwritten. Numeric thresholds arrive as text and are parsed there.
 * CfgSorter reads the order number to sort configurations, and toString dumps all settings on one
 * line each.
 */
package com.melvitro.dbguard.config;

import com.lanbelor.cfgmapper.CfgMapper;

public class DbGuardCfg {

	private String name = "DbGuardName";

	/* Directory where export-files are located */
	private String exportdir = "/SPIRIT_Archive/dbguard_export";
        
	/* for which host are the data for this config processed*/
	private String runHost = "";

	/* Which Configuration-File-Orderposition 			*/
	private int ordNr = 1;

	/* Tests if the deletion is enabled showed by the config-file   */
	private boolean delete = false;

	/* Tests if the export is enabled showed by the config-file     */
	private boolean export = true;

	/* Test if the programm should run in simulated-mode            */
	private boolean simulate = true;

	/* tablerows more than this value, should be handled by dbguard */
	private int highWater = 1000;

	/* tablerows minus this value, should be left over by dbguard   */
	private int lowWater = 300;

	/* Number of days that should be kept                           */
	private int dayCnt = 21;

	/**
	 * Free-text settings stored as given; the code shown does not interpret them.
	 */
	private String device = "Device";

	private String action = "action";

	private String hostname = "hostname";

	private String level = "level";

	/**
	 * highWater, lowWater and daycnt are parsed from text: "500" gives 500, while null or an empty
	 * string gives -1. Text that is not an integer, such as "abc" or " 500", throws
	 * NumberFormatException from Integer.parseInt, so no object is created.
	 */
	public DbGuardCfg(String name,String exportdir,String runHost,int ordnr, boolean delete
			, boolean export,boolean simulate, String highWater
			, String lowWater, String daycnt
                ,String device, String action, String hostname, String level){
		this.name = name;
		this.exportdir = exportdir;
		// Only runHost is passed through CfgMapper.rplc; every other string is stored exactly as
		// received.
		this.runHost = CfgMapper.rplc(runHost);
		this.ordNr = ordnr;
		this.delete = delete;
		this.export = export;
		this.simulate = simulate;
		this.highWater = highWater != null && highWater.length() > 0
			?Integer.parseInt(highWater): -1;
		this.lowWater = lowWater != null && lowWater.length() > 0
			?Integer.parseInt(lowWater): -1;
		this.dayCnt = daycnt != null && daycnt.length() > 0
			?Integer.parseInt(daycnt): -1;
		this.device = device;
		this.action = action;
		this.hostname = hostname;
		this.level = level;
	}

	/**
	 * Multi-line text dump of every setting, one labelled line per field, with no separator at the
	 * end.
	 */
	@Override
	public String toString(){
		String text = "*** DbGuardCfg ***\n Name      : " + name
			+ "\n Exportdir : " + exportdir
			+ "\n RunHost   : " + runHost
			+ "\n OrdNr     : " + ordNr
			+ "\n Delete    : " + delete
			+ "\n Export    : " + export
			+ "\n Simulate  : " + simulate
			+ "\n HighWater : " + highWater
			+ "\n LowWater  : " + lowWater
			+ "\n DayCnt    : " + dayCnt
                        + "\n Device    : " + device
                        + "\n Action    : " + action
                        + "\n hostname  : " + hostname
                        + "\n Level     : " + level;

		return text;
	}

	public int getDayCnt() {
		return dayCnt;
	}

	public void setDayCnt(int daycnt) {
		this.dayCnt = daycnt;
	}

	public boolean isDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	public boolean isExport() {
		return export;
	}

	public void setExport(boolean export) {
		this.export = export;
	}

	public String getExportdir() {
		return exportdir;
	}

	public void setExportdir(String exportdir) {
		this.exportdir = exportdir;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrdNr() {
		return ordNr;
	}

	public void setOrdNr(int ordnr) {
		this.ordNr = ordnr;
	}

	public int getHighWater() {
		return highWater;
	}

	public void setHighWater(int rowCnt) {
		this.highWater = rowCnt;
	}

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getDevice() {
            return device;
        }

        public void setDevice(String device) {
            this.device = device;
        }

        public String getHostname() {
            return hostname;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public String getLevel() {
            return level;
        }

        public void setLevel(String level) {
            this.level = level;
        }

	public int getLowWater() {
		return lowWater;
	}

	public void setLowWater(int delCnt) {
		this.lowWater = delCnt;
	}

	public boolean isSimulate() {
		return simulate;
	}

	public void setSimulate(boolean simulate) {
		this.simulate = simulate;
	}

	public String getRunHost() {
		return runHost;
	}

	public void setRunHost(String runHost) {
		this.runHost = runHost;
	}

}
