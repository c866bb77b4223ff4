/*
 * Shares one JGroups channel per configuration among all service members of the process: join
 * creates and connects the Group on first use and stores it in a static map, and leave closes the
 * channel when the last member goes. As membership listener it compares successive views and calls
 * each member's callbacks. As request handler it passes service announcements to every member and
 * routes other actions to the first member that registered the name. The static map's monitor
 * guards creation, member changes and closing.
 */
package com.lanbelor.groups.cluster.group;

import com.lanbelor.groups.cluster.msg.MessageAction;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.cluster.msg.SMessage;
import com.lanbelor.groups.util.GroupCfgUtil;
import com.lanbelor.groups.util.GroupUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Event;
import org.jgroups.JChannel;
import org.jgroups.MembershipListener;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.jgroups.View;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.RequestHandler;
import org.jgroups.blocks.RequestOptions;
import org.jgroups.blocks.ResponseMode;
import org.jgroups.util.RspList;

/**
 * This process's membership in one cluster group (one JGroups channel per group configuration and
 * process). The service members of the process join it ({@link #join}); it tells them of view
 * changes and hands them the messages of their actions and the service announcements of the other
 * members.
 */
public class Group implements MembershipListener, RequestHandler
{
	private static final Logger log = Logger.getLogger(Group.class);

	/** action names of the service announcements */
	public static final String ACTION_ServiceStart = "Group.ServiceStart";
	public static final String ACTION_ServiceStop = "Group.ServiceStop";
	public static final String ACTION_ServiceNotification = "Group.ServiceNotification";

	/**
	 * Keyed by configuration, not by cluster name, and accessed only while holding its own
	 * monitor.
	 */
	private static final HashMap<String, Group> groups = new HashMap<String, Group>();

	private final String groupCfg;
	private final String groupName;
	private final CopyOnWriteArrayList<BaseServiceMember> members = new CopyOnWriteArrayList<BaseServiceMember>();
	/**
	 * Cache of logical to physical addresses, filled on lookup and pruned after a view change, so
	 * lost members can still be reported with their physical address.
	 */
	private final Map<Address, PhysicalAddress> physAddrs = new ConcurrentHashMap<Address, PhysicalAddress>();
	private JChannel channel;
	private MessageDispatcher dispatcher;
	private volatile View view;

	private Group(String groupCfg)
	{
		this.groupCfg = groupCfg;
		this.groupName = GroupCfgUtil.getClusterName(groupCfg);
	}

	/**
	 * Adds the member to the group of this configuration, connecting the process to the cluster
	 * first when no member of the process is in it yet.
	 */
	public static Group join(String groupCfg, BaseServiceMember member) throws Exception
	{
		synchronized (groups)
		{
			Group g = groups.get(groupCfg);
			// The Group enters the map only after connect succeeds, so after a failed connect
			// nothing is registered and the next join tries again.
			if (g == null)
			{
				g = new Group(groupCfg);
				g.connect();
				groups.put(groupCfg, g);
			}
			// Joining twice with the same member changes nothing; the copy-on-write list lets view
			// and message callbacks iterate while members join or leave.
			if (!g.members.contains(member))
				g.members.add(member);
			return g;
		}
	}

	/**
	 * Removes the member; the last member leaving disconnects the process from the cluster.
	 */
	public void leave(BaseServiceMember member)
	{
		synchronized (groups)
		{
			members.remove(member);
			if (members.isEmpty())
			{
				// Removed from the map before closing, so a later join for this configuration
				// builds a new channel.
				groups.remove(groupCfg);
				log.info("group " + groupName + ": last service left - close channel " + channel.getAddress());
				dispatcher.stop();
				channel.close();
			}
		}
	}

	private void connect() throws Exception
	{
		channel = GroupCfgUtil.createChannel(groupCfg);
		dispatcher = new MessageDispatcher(channel, null, this, this);
		channel.connect(groupName);
		log.info("group " + groupName + " (" + groupCfg + ") joined as " + channel.getAddress() + " / " + getPhysicalAddress(channel.getAddress()) + ", view " + channel.getView());
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getGroupCfg()
	{
		return groupCfg;
	}

	public JChannel getChannel()
	{
		return channel;
	}

	public Address getLocalAddress()
	{
		return channel.getAddress();
	}

	/**
	 * @return the members of the group (all processes), this one included
	 */
	public Vector<Address> getAllMembers()
	{
		View v = channel.getView();
		return v == null ? new Vector<Address>() : new Vector<Address>(v.getMembers());
	}

	public Address getCoordinator()
	{
		View v = channel.getView();
		// The coordinator is the first member of the current view; null before any view exists.
		return v == null || v.getMembers().isEmpty() ? null : v.getMembers().get(0);
	}

	public boolean isCoordinator()
	{
		return channel.getAddress() != null && channel.getAddress().equals(getCoordinator());
	}

	public PhysicalAddress getPhysicalAddress(Address addr)
	{
		PhysicalAddress p = physAddrs.get(addr);
		if (p == null)
		{
			// On a cache miss the transport is asked through a GET_PHYSICAL_ADDRESS event; a null
			// answer is not cached, so the next call asks again.
			p = (PhysicalAddress) channel.down(new Event(Event.GET_PHYSICAL_ADDRESS, addr));
			if (p != null)
				physAddrs.put(addr, p);
		}
		return p;
	}

	/**
	 * Sends the message to the destinations (null: all members) and, with sync, waits for their
	 * answers up to timeout milliseconds (0: no limit).
	 */
	public RspList<Object> send(Collection<Address> dst, SMessage msg, long timeout, boolean sync) throws Exception
	{
		// GET_NONE returns without waiting for replies; the timeout only limits the wait under
		// GET_ALL.
		RequestOptions opts = new RequestOptions(sync ? ResponseMode.GET_ALL : ResponseMode.GET_NONE, timeout);
		return dispatcher.castMessage(dst, msg.toMessage(null), opts);
	}

	// ____ MembershipListener ____

	public void viewAccepted(View newView)
	{
		// Compares with the last view this listener saw; the first view makes every member new and
		// reports no coordinator change.
		View old = view;
		view = newView;
		List<Address> before = old == null ? new ArrayList<Address>() : old.getMembers();
		List<Address> now = newView.getMembers();
		log.info("group " + groupName + ": new view " + newView);
		for (BaseServiceMember m : members)
		{
			// An exception from one member is logged and the remaining members are still called.
			try
			{
				m.groupViewChanged(this);
				for (Address a : now)
				{
					if (!before.contains(a))
						m.newMemeber(this, a);
				}
				for (Address a : before)
				{
					if (!now.contains(a))
						m.lostMemeber(this, a, physAddrs.get(a));
				}
				// The coordinator is position 0 of each view; a change is reported only when there
				// was an old one, e.g. [A,B] to [B,C] reports A to B.
				Address oldCoord = before.isEmpty() ? null : before.get(0);
				Address newCoord = now.isEmpty() ? null : now.get(0);
				if (oldCoord != null && !oldCoord.equals(newCoord))
					m.coordinatorChange(this, oldCoord, newCoord);
			}
			catch (Exception e)
			{
				log.error("group " + groupName + ": view change failed in " + m + ": " + e.getMessage(), e);
			}
		}
		// Pruned only after every member was called, so lostMemeber still receives the cached
		// physical address.
		for (Address a : before)
		{
			if (!now.contains(a))
				physAddrs.remove(a);
		}
	}

	public void suspect(Address suspected)
	{
		log.warn("group " + groupName + ": member suspected " + suspected);
	}

	public void block()
	{
	}

	public void unblock()
	{
	}

	// ____ RequestHandler ____

	/**
	 * Hands a received message to the members: service announcements to every member, other
	 * messages to the member that registered the action.
	 */
	public Object handle(Message msg) throws Exception
	{
		MessageHeader header = GroupUtil.headerFromMsg(msg);
		String actionStr = header.getAction() == null ? null : header.getAction().getActionStr();
		if (ACTION_ServiceStart.equals(actionStr) || ACTION_ServiceStop.equals(actionStr) || ACTION_ServiceNotification.equals(actionStr))
		{
			// Announcements carry [type, instance, ...] as a String array; another value or a
			// shorter array gives a null type or instance.
			String[] service = header.getValue() instanceof String[] ? (String[]) header.getValue() : null;
			String type = service != null && service.length > 0 ? service[0] : null;
			String instance = service != null && service.length > 1 ? service[1] : null;
			// An exception from one member's callback ends this loop and goes back to the
			// dispatcher, so later members do not hear the announcement.
			for (BaseServiceMember m : members)
			{
				if (ACTION_ServiceStart.equals(actionStr))
					m.serviceStart(this, msg.getSrc(), type, instance, header, msg);
				else if (ACTION_ServiceStop.equals(actionStr))
					m.serviceStop(this, msg.getSrc(), getPhysicalAddress(msg.getSrc()), type, instance, header, msg);
				else
					m.serviceNotification(this, msg.getSrc(), getPhysicalAddress(msg.getSrc()), type, instance, header, msg);
			}
			return null;
		}
		MessageAction action = null;
		// When several members registered the name, the first one in join order wins.
		for (BaseServiceMember m : members)
		{
			action = m.getGroupServiceHandler().getAction(actionStr);
			if (action != null)
				break;
		}
		// An unknown name, or one registered without a callback, gets an error answer instead of
		// an exception.
		if (action == null || action.getCallBack() == null)
		{
			log.warn("group " + groupName + ": no service handles action '" + actionStr + "' from " + msg.getSrc());
			return GroupUtil.errorRsp(header.getAction(), new Exception("action '" + actionStr + "' not supported by member " + channel.getAddress()));
		}
		// The deserialized action has transient handler and callback set to null, so the local
		// registered action replaces it before receiveMsg is called.
		header.setAction(action);
		try
		{
			return action.getCallBack().receiveMsg(this, header, msg);
		}
		catch (Throwable th)
		{
			log.error("group " + groupName + ": action '" + actionStr + "' from " + msg.getSrc() + " failed: " + th.getMessage(), th);
			// Any Throwable from receiveMsg, errors included, becomes the callback's error answer;
			// an exception from errorReceiveMsg itself propagates.
			return action.getCallBack().errorReceiveMsg(this, msg, th);
		}
	}

	@Override
	public String toString()
	{
		return "Group [" + groupName + ", " + (channel == null ? null : channel.getAddress()) + ", view " + view + "]";
	}
}
