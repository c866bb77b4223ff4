/*
 * Typed view of one forward-queue row over the generic column storage of DtoBase. Each getter and
 * setter maps to a fixed column index, and some indexes are reached through several names.
 * Properties live in a lazily built map: the first read deserializes column 23, reads and setProp
 * then work on that map, and only saveProps writes it back into the column. createFreshInstance
 * sets the defaults of a new order and takes its creation time from a shared counter that never
 * hands out the same value twice.
 */
package com.melvitro.dto.forward;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.creator.DtoCreatorFacPROXY;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One order of the forward queue (table PFW): what to send (data file, properties) to which
 * destination, in which forward group and with which forward type, with status, retry count and
 * last error.
 * 
 * Some columns carry more than one meaning: the transaction ID is the transaction UID created for
 * a forwarded storage commitment, the patient UID holds the original transaction UID of a
 * multi-destination storage commitment, the study UID the FQ handler name of proxy orders.
 * 
 * Properties are kept in a map and written to the DB by saveProps (serializable values only).
 */
public class ForwardDto extends DtoBase
{
	/** the highest retry count a queued order is processed with */
	public static int MAX_RETRY = 3;

	/**
	 * The last value handed out by getNextCreationTimeMillis, shared by all instances and changed
	 * only inside that synchronized method.
	 */
	private static long lastCreationTimeMillis = 0;

	/**
	 * Cache of the properties; it stays null until props() or setPropMap fills it, so an untouched
	 * DTO never deserializes column 23.
	 */
	private HashMap<String, Object> props = null;

	public ForwardDto()
	{
		super(DtoCreatorFacPROXY.FORWARD);
	}

	/** a new order: status CREATED, retry 0, active, created now on this host */
	public static ForwardDto createFreshInstance() throws Exception
	{
		ForwardDto dto = new ForwardDto();
		// getLocalHost throws when the local host name cannot be resolved, which is one reason the
		// method declares Exception.
		dto.setCreationNode(InetAddress.getLocalHost().getHostName());
		// The time comes from the shared counter, so two orders made in the same millisecond still
		// get distinct, ascending times.
		dto.setCreationDateTime(getNextCreationTimeMillis());
		dto.setTouchedDateTime(new Date());
		dto.setOrderStatus("CREATED");
		dto.setRetry(0);
		dto.setActive(1);
		return dto;
	}

	/** the current time in millis, but always later than the one returned before (orders keep their order) */
	public static synchronized Long getNextCreationTimeMillis()
	{
		long now = System.currentTimeMillis();
		// Example: last value 1000 and the clock still at 1000, or set back to 990, gives 1001, so
		// values strictly increase even if the clock stalls or moves back.
		if (now <= lastCreationTimeMillis)
			now = lastCreationTimeMillis + 1;
		lastCreationTimeMillis = now;
		return Long.valueOf(now);
	}

	/** name of a temporary forward group for the called AE and a calling AE */
	public String getTmpForwardGroup(String called, String calling)
	{
		// Example: called A and calling B give Default-FG-A|-|B.
		return "Default-FG-" + called + "|-|" + calling;
	}

	/** name of a temporary forward group for the called AE and an extension (e.g. a transaction UID) */
	public String getTmpForwardGroupForExt(String called, String ext)
	{
		// Same pattern as getTmpForwardGroup, so a calling AE and an extension with the same text
		// yield the same group name.
		return "Default-FG-" + called + "|-|" + ext;
	}

	public String getUID()
	{
		return str(1);
	}

	public void setUID(String uid)
	{
		set(1, uid);
	}

	public String getCalled()
	{
		return str(2);
	}

	public void setCalled(String called)
	{
		set(2, called);
	}

	public String getCalling()
	{
		return str(3);
	}

	public void setCalling(String calling)
	{
		set(3, calling);
	}

	public String getDestination()
	{
		return str(4);
	}

	public void setDestination(String destination)
	{
		set(4, destination);
	}

	/** creation time in millis */
	public Long getCreationDateTime()
	{
		return lng(5);
	}

	public void setCreationDateTime(Long creationDateTime)
	{
		set(5, creationDateTime);
	}

	/**
	 * Column 6 is also read and written by getCreatedTransactionUID and setCreatedTransactionUID;
	 * setting either name overwrites the other.
	 */
	public String getTransactionID()
	{
		return str(6);
	}

	public void setTransactionID(String transactionID)
	{
		set(6, transactionID);
	}

	public String getCreatedTransactionUID()
	{
		return str(6);
	}

	public void setCreatedTransactionUID(String uid)
	{
		set(6, uid);
	}

	/**
	 * Column 7 is shared with the StgCmtScp accessors below; both pairs read and write the same
	 * value.
	 */
	public String getOrigTransactionUIDForStgCmtForward()
	{
		return str(7);
	}

	public void setOrigTransactionUIDForStgCmtForward(String uid)
	{
		set(7, uid);
	}

	public String getOrigTransactionUIDForStgCmtScp()
	{
		return str(7);
	}

	public void setOrigTransactionUIDForStgCmtScp(String uid)
	{
		set(7, uid);
	}

	public String getSerUid()
	{
		return str(8);
	}

	public void setSerUid(String serUid)
	{
		set(8, serUid);
	}

	public String getForwardGroup()
	{
		return str(9);
	}

	public void setForwardGroup(String forwardGroup)
	{
		set(9, forwardGroup);
	}

	public String getForwardType()
	{
		return str(10);
	}

	public void setForwardType(String forwardType)
	{
		set(10, forwardType);
	}

	public Integer getRetry()
	{
		return integer(11);
	}

	public void setRetry(int retry)
	{
		set(11, Integer.valueOf(retry));
	}

	/** 1: the queue processes the order, 0: it is parked */
	public Integer getActive()
	{
		return integer(12);
	}

	public void setActive(int active)
	{
		set(12, Integer.valueOf(active));
	}

	public String getOrderStatus()
	{
		return str(13);
	}

	public void setOrderStatus(String orderStatus)
	{
		set(13, orderStatus);
	}

	public String getStyUid()
	{
		return str(14);
	}

	public void setStyUid(String styUid)
	{
		set(14, styUid);
	}

	public String getErrorStatus()
	{
		return str(15);
	}

	public void setErrorStatus(String errorStatus)
	{
		set(15, errorStatus);
	}

	public String getLastErr()
	{
		return str(16);
	}

	public void setLastErr(String lastErr)
	{
		set(16, lastErr);
	}

	public int getInstCnt()
	{
		return intValue(17);
	}

	public void setInstCnt(int instCnt)
	{
		set(17, Integer.valueOf(instCnt));
	}

	public String getPatUid()
	{
		return str(18);
	}

	public void setPatUid(String patUid)
	{
		set(18, patUid);
	}

	/**
	 * Column 18 is the one getPatUid uses, so writing either name replaces the other.
	 */
	public String getOrigTransactionUIDForMultiStgCmtForward()
	{
		return str(18);
	}

	public void setOrigTransactionUIDForMultiStgCmtForward(String uid)
	{
		set(18, uid);
	}

	public String getCreationNode()
	{
		return str(19);
	}

	public void setCreationNode(String creationNode)
	{
		set(19, creationNode);
	}

	public String getServiceCfgName()
	{
		return str(20);
	}

	public void setServiceCfgName(String serviceCfgName)
	{
		set(20, serviceCfgName);
	}

	public Date getTouchedDateTime()
	{
		return date(21);
	}

	public void setTouchedDateTime(Date touchedDateTime)
	{
		set(21, touchedDateTime);
	}

	public byte[] getDataFile()
	{
		return bytes(22);
	}

	public void setDataFile(byte[] dataFile)
	{
		set(22, dataFile);
	}

	// ---------------------------------------------------------------- properties

	private HashMap<String, Object> props()
	{
		// Built once on first use; later calls return the same map even if column 23 is set again.
		if (props == null)
		{
			props = new HashMap<String, Object>();
			byte[] b = bytes(23);
			// A null or empty column yields an empty map rather than an error.
			if (b != null && b.length > 0)
			{
				try
				{
					ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
					// The stream must hold the HashMap that saveProps writes; any other object or
					// a corrupt stream fails here.
					props.putAll((HashMap<String, Object>) in.readObject());
					in.close();
				}
				catch (Exception e)
				{
					// Failures of any kind are rethrown unchecked with the primary key, so every
					// property accessor can throw this.
					throw new RuntimeException("ForwardDto " + getPk() + ": properties not readable", e);
				}
			}
		}
		return props;
	}

	public Object getProp(String key)
	{
		return props().get(key);
	}

	/** the property, def if it is not set */
	public Object getProp(String key, Object def)
	{
		Object o = props().get(key);
		// A key stored with a null value also yields def.
		return o == null ? def : o;
	}

	public String getPropStr(String key)
	{
		Object o = props().get(key);
		return o == null ? null : o.toString();
	}

	public String getPropStr(String key, String def)
	{
		Object o = props().get(key);
		return o == null ? def : o.toString();
	}

	public int getPropInt(String key, int def)
	{
		Object o = props().get(key);
		// Missing and blank values both give def. Otherwise the trimmed text is parsed, so " 12 "
		// gives 12, while "abc" throws NumberFormatException.
		if (o == null || o.toString().trim().length() == 0)
			return def;
		return Integer.parseInt(o.toString().trim());
	}

	public boolean getPropBool(String key, boolean def)
	{
		Object o = props().get(key);
		if (o == null || o.toString().trim().length() == 0)
			return def;
		// Only text equal to true, ignoring case, gives true, so yes or 1 give false rather than
		// def.
		return Boolean.parseBoolean(o.toString().trim());
	}

	public void setProp(String key, Object value)
	{
		// Changes only the in-memory map; the column keeps its old bytes until saveProps runs.
		props().put(key, value);
	}

	public void setPropMap(HashMap<String, Object> propMap)
	{
		// Copies the given map and replaces the cache without reading column 23, so stored
		// properties missing from propMap are dropped at the next saveProps.
		props = new HashMap<String, Object>(propMap);
	}

	public HashMap<String, Object> getPropMap()
	{
		return props();
	}

	/** writes the serializable properties into the DTO's properties field (not the others, e.g. a cached message object) */
	public void saveProps() throws Exception
	{
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (Iterator<String> it = props().keySet().iterator(); it.hasNext();)
		{
			String k = it.next();
			// props() in the loop header has loaded the cache, which is why the body may read the
			// props field directly.
			Object v = props.get(k);
			// Null values are kept; non-serializable ones are left out of the column but stay in
			// the in-memory map.
			if (v == null || v instanceof Serializable)
				m.put(k, v);
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bo);
		// The filtered HashMap is written as one object, the shape props() expects when it reads
		// the column back.
		out.writeObject(m);
		out.close();
		set(23, bo.toByteArray());
	}
}
