package com.lanbelor.groups.cluster.msg;

import com.lanbelor.groups.cluster.group.Group;

import java.util.Vector;

import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.util.RspList;

/**
 * Receiver of the messages of one {@link MessageAction}.
 */
public interface MessageCallBack
{
	/**
	 * Handles a received message.
	 *
	 * @return the answer returned to the sender
	 */
	MessageRsp receiveMsg(Group group, MessageHeader header, Message msg) throws Exception;

	/**
	 * Called when receiveMsg failed.
	 *
	 * @return the answer returned to the sender instead
	 */
	MessageRsp errorReceiveMsg(Group group, Message msg, Throwable th) throws Exception;

	/**
	 * Called when a message of the action could not be sent.
	 *
	 * @return what the send returns instead of the answers (may be null)
	 */
	RspList errorSendMsg(Vector<Address> dst, Group group, SMessage msg) throws Exception;
}
