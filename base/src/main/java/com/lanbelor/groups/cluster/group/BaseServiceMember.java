/*
 * Base for a service that takes part in one or more cluster groups: serviceStart joins a Group for
 * each enabled configuration and broadcasts a start announcement with type and instance, and
 * serviceStop broadcasts a stop and leaves. The Group calls the abstract callbacks on view changes
 * and on other members' announcements. Request/response traffic goes through processMessage, which
 * sends synchronously and logs failed or missing answers; incoming actions are looked up in this
 * member's GroupServiceHandler. serviceStart must run first, otherwise processMessage finds no
 * group and throws.
 */
package com.lanbelor.groups.cluster.group;

import com.lanbelor.groups.cluster.msg.MessageAction;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.cluster.msg.MessageRsp;
import com.lanbelor.groups.cluster.msg.SMessage;
import com.lanbelor.groups.util.GroupCfgUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

/**
 * A service (type and instance, e.g. "ARCHIVE/DBFlush" / "DbFlusher") that is a member of cluster
 * groups. {@link #serviceStart()} joins the groups of its configurations (those whose
 * configuration does not switch the cluster off, see {@link GroupCfgUtil}) and announces the
 * service to all members; the subclass hears of view changes and of the services of the other
 * members. Messages are sent with {@link #processMessage}; the actions the service answers are
 * registered with its {@link #getGroupServiceHandler()}.
 */
public abstract class BaseServiceMember
{
	private static final Logger log = Logger.getLogger(BaseServiceMember.class);

	private final String[] groupCfgs;
	private final String serviceType;
	private final String serviceInstance;
	private final GroupServiceHandler groupServiceHandler = new GroupServiceHandler(this);
	private final ArrayList<Group> groups = new ArrayList<Group>();
	/**
	 * Shared actions without handler or callback: they only name the announcement in outgoing
	 * headers, and Group.handle recognises these names itself before any handler lookup.
	 */
	private final MessageAction startAction = new MessageAction(null, Group.ACTION_ServiceStart, 0, null);
	private final MessageAction stopAction = new MessageAction(null, Group.ACTION_ServiceStop, 0, null);
	private final MessageAction notifyAction = new MessageAction(null, Group.ACTION_ServiceNotification, 0, null);

	public BaseServiceMember(String[] groupCfgs, String serviceType, String serviceInstance)
	{
		this.groupCfgs = groupCfgs;
		this.serviceType = serviceType;
		this.serviceInstance = serviceInstance;
	}

	// ____ callbacks ____

	public abstract void groupViewChanged(Group group);

	public abstract void newMemeber(Group group, Address addr);

	public abstract void lostMemeber(Group group, Address addr, PhysicalAddress phAddr);

	public abstract void coordinatorChange(Group group, Address oldCoordinator, Address newCoordinator);

	public abstract void serviceStart(Group group, Address addr, String serviceType, String serviceInstance, MessageHeader header, Message msg);

	public abstract void serviceStop(Group group, Address addr, PhysicalAddress phAddr, String serviceType, String serviceInstance, MessageHeader header, Message msg);

	public abstract void serviceNotification(Group group, Address addr, PhysicalAddress phAddr, String serviceType, String serviceInstance, MessageHeader header, Message msg) throws Exception;

	// ____ life cycle ____

	/**
	 * Joins the groups and announces the service in each.
	 */
	public synchronized void serviceStart() throws Exception
	{
		for (String cfg : groupCfgs)
		{
			// A disabled configuration is only logged and skipped; with all of them disabled the
			// member is in no group and isClusterUsed is false.
			if (!GroupCfgUtil.isClusterUsed(cfg))
			{
				log.info(this + ": cluster switched off for group " + cfg);
				continue;
			}
			Group g = Group.join(cfg, this);
			// Group.join returns the same shared Group for a configuration, so one listed twice is
			// stored once, although it is announced twice.
			if (!groups.contains(g))
				groups.add(g);
			// Broadcast without waiting for answers; the value is the array [type, instance],
			// which Group.handle reads by position.
			g.send(null, new SMessage(new MessageHeader(startAction, new String[] {serviceType, serviceInstance})), 0, false);
		}
	}

	/**
	 * Announces the end of the service and leaves its groups.
	 */
	public synchronized void serviceStop() throws Exception
	{
		for (Group g : groups)
		{
			try
			{
				// A failed announcement is only logged, so the member still leaves every group and
				// the list is cleared.
				g.send(null, new SMessage(new MessageHeader(stopAction, new String[] {serviceType, serviceInstance})), 0, false);
			}
			catch (Exception e)
			{
				log.warn(this + ": unable to announce service stop in " + g.getGroupName() + ": " + e.getMessage());
			}
			g.leave(this);
		}
		groups.clear();
	}

	/**
	 * Sends a notification of this service with the value to all members of its groups.
	 */
	public void sendServiceNotification(Serializable value) throws Exception
	{
		// Works on a copy of the list, so it needs no lock; the value travels as its
		// String.valueOf text in third position, so null is sent as "null".
		for (Group g : getGroups())
			g.send(null, new SMessage(new MessageHeader(notifyAction, new String[] {serviceType, serviceInstance, String.valueOf(value)})), 0, false);
	}

	// ____ messages ____

	/**
	 * Sends a message of the action in the first group ({@link #getGroup()}) and waits for the
	 * answers.
	 *
	 * @param dst the members, null for all
	 * @param value the value of the message
	 * @param data optional data
	 * @param timeout milliseconds to wait for the answers (0: no limit)
	 */
	public RspList processMessage(Vector<Address> dst, MessageAction action, Serializable value, byte[] data, long timeout) throws Exception
	{
		return processMessage(getGroup(), dst, action, value, data, timeout);
	}

	public RspList processMessage(Group group, Vector<Address> dst, MessageAction action, Serializable value, byte[] data, long timeout) throws Exception
	{
		if (group == null)
			throw new Exception(this + " is in no cluster group - unable to send " + action);
		SMessage msg = new SMessage(new MessageHeader(action, value, data));
		RspList<Object> rsps;
		try
		{
			rsps = group.send(dst, msg, timeout, true);
		}
		catch (Exception e)
		{
			log.error(this + ": sending " + action + " to " + dst + " failed: " + e.getMessage(), e);
			// Without a callback the send error is rethrown; with one, its errorSendMsg decides
			// the result, which may be null.
			if (action.getCallBack() == null)
				throw e;
			return action.getCallBack().errorSendMsg(dst, group, msg);
		}
		// The answers are returned unchanged; a missing answer, an exception or a MessageRsp
		// flagged as error is only logged.
		for (Rsp<Object> r : rsps.values())
		{
			if (!r.wasReceived() || r.hasException() || (r.getValue() instanceof MessageRsp && ((MessageRsp) r.getValue()).isError()))
				log.warn(this + ": " + action + " answer of " + r.getSender() + ": " + (r.hasException() ? r.getException() : r.wasReceived() ? r.getValue() : "not received"));
		}
		return rsps;
	}

	// ____ access ____

	public boolean isClusterUsed()
	{
		// Reads the list without the lock, so the result may be stale while another thread starts
		// or stops the service.
		return !groups.isEmpty();
	}

	/**
	 * @return the group of the first configuration joined, null without cluster
	 */
	public synchronized Group getGroup()
	{
		// The first enabled configuration of groupCfgs, since the list keeps join order.
		return groups.isEmpty() ? null : groups.get(0);
	}

	public synchronized Group getGroup(String groupCfg)
	{
		for (Group g : groups)
		{
			if (g.getGroupCfg().equals(groupCfg))
				return g;
		}
		return null;
	}

	public synchronized ArrayList<Group> getGroups()
	{
		return new ArrayList<Group>(groups);
	}

	public GroupServiceHandler getGroupServiceHandler()
	{
		return groupServiceHandler;
	}

	public String getServiceType()
	{
		return serviceType;
	}

	public String getServiceInstance()
	{
		return serviceInstance;
	}

	@Override
	public String toString()
	{
		return "ServiceMember [" + serviceType + "/" + serviceInstance + "]";
	}
}
