/*
 * Runs one SMTP session per connection on Netty 3. It greets the client, then drives a command
 * state machine (HELO/EHLO, STARTTLS, AUTH PLAIN/LOGIN/CRAM-MD5, MAIL FROM, RCPT TO, the SUBJ:
 * extension, DATA) in which lastAction holds the current state and every command is checked
 * against it. messageReceived either feeds raw bytes to spoolData while in DATA, or splits the
 * input into command lines and routes them through handleOneAction and handleActions. Once the
 * end-of-data pattern arrives, forwardMail hands the body to XDR or mail forwarding handlers per
 * recipient, and reset() clears message state back to the opening command. Sender and recipient
 * addresses must pass a regex check and a relay-flow check against configured code maps before
 * they are accepted. All session state sits in instance fields, so an instance belongs to a single
 * connection.
 */
package com.lanbelor.proxy.hispmail;

import com.lanbelor.direct.client.HISPRelayFlow;
import com.lanbelor.direct.client.HispDirectAddressing;
import com.lanbelor.hl7v3.util.Hl7IDGenerator;
import com.lanbelor.netty.server.handler.SNettyBaseHandler;
import com.lanbelor.netty.server.monitoring.sys.TransferedConverter;
import com.lanbelor.netty.ssl.ProxySSLContextFactory;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.dto.base.Log4jOutputListener;
import com.melvitro.forward.handler.proxy.HispMail2MailFwHandler;
import com.melvitro.forward.handler.proxy.HispMail2XDRFwHandler;
import com.melvitro.forward.handler.proxy.MailAttachment;
import com.melvitro.log.base.Action;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.ssl.SslHandler;

import java.util.Base64;

public class HispSmtpNettyHandler extends SimpleChannelUpstreamHandler {
	private HispSmtpNettyServer nettySrv = null;
	/**
	 * Current state of the session: the last accepted command, or one of the WAIT_ pseudo-states.
	 * It is null only before the first command, because reset() restores it to usedInitMethod.
	 */
	private String lastAction = null;
	/**
	 * Accumulates the message body across DATA chunks; forwardMail reads it and reset() empties
	 * it.
	 */
	private ByteArrayOutputStream data = new ByteArrayOutputStream();
	/**
	 * Bytes held back from the end of a chunk that ended with matrix4 or matrix6; spoolData
	 * prepends them to the next chunk before searching for the stop pattern again.
	 */
	private byte[] dataTail = null;
	private String mailFrom = null;
	/**
	 * Multi-line EHLO reply built in channelConnected; it stays empty when the connection is
	 * refused there.
	 */
	private String hello = "";
	/**
	 * Set only by the SUBJ: command; reset() does not clear it.
	 */
	private String subject="";
	/**
	 * One entry per accepted RCPT TO, consumed by forwardMail and cleared by reset().
	 */
	private ArrayList<HispDirectAddressing> toList = new ArrayList<HispDirectAddressing>();
	/**
	 * Holds the decoded user name between the two AUTH LOGIN steps, and the CRAM-MD5 nonce between
	 * challenge and response, which authClSecret uses as HMAC input.
	 */
	private String tmpUser = null;
	private static final String A_DATA = "DATA";
	private static final String A_HELP = "HELP";
	private static final String A_HELO = "HELO";
	private static final String A_EHLO = "EHLO";
	private static final String A_QUIT = "QUIT";
	private static final String A_VRFY = "VRFY"; // Spirit implementiert VRFY
	// NICHT
	private static final String A_SUBJ = "SUBJ:"; // propretary command
	private static final String A_NOOP = "NOOP";
	private static final String A_AUTH_PLAIN = "AUTH PLAIN";
	private static final String A_AUTH_LOGIN = "AUTH LOGIN";
	/**
	 * The three WAIT_ values are internal states stored in lastAction while a base64 continuation
	 * line is expected; clients never send them.
	 */
	private static final String A_WAIT_FOR_USER = "WAIT_FOR_USER";
	private static final String A_WAIT_FOR_PWD = "WAIT_FOR_PWD";
	private static final String A_WAIT_FOR_CL_SECRET = "WAIT_FOR_CRAM-MD5_SECRET";
	private static final String A_CRAM_MD5 = "AUTH CRAM-MD5";
	static final String A_RCPT_TO = "RCPT TO:";
	static final String A_MAIL_FROM = "MAIL FROM:";
	private static final String A_STARTTLS = "STARTTLS";
	private static final String Q_RESET = "RSET";
	
    /**
     * Sent as a single reply to HELP; its embedded newlines go out unchanged, and writeRsp appends
     * only one CRLF at the end.
     */
    private static final String help = "HELP for Example HISP SMTP server:\n\n"+
                                       "\t\t'HELO' or 'EHLO'  - (not required)\n"+
                                       "\t\t'MAIL FROM:'      - (only once)\n"+
                                       "\t\t'RCPT TO:'        - (called per address)\n"+
                                       "\t\t'DATA'            - (start trigger for data input)\n"+
                                       "\t\t'send data ...'   - end send  data with '.' in single line\n" +
                                       "\t\t'QUIT'            -  (will close the channel)\n" +
                                       "\t\t'RSET'            - (will reset the mail session but not close the channel)\n" +
                                       "\t\t'NOOP'            - (will respond with 250)\n" +
                                       "\t\t'VRFY'            - (not implemented)\n" +
                                       "\t\t'SUBJ :'            - (proprietary command to set subject)\n" +
                                       "\t\t'depending on the configuratoin you can use (PIPELINING,STARTTLS)\n";
    /**
     * Set from lastAction the first time a command reaches the mail-command branch of
     * handleActions, then checked against the accepted methods for every later mail command; it is
     * cleared only when that check fails.
     */
    private String usedAuthenticationMethod = null;
	/**
	 * HELO or EHLO, whichever opened the session; reset() returns lastAction to this value.
	 */
	private String usedInitMethod = null;
	/**
	 * Log prefix rebuilt by setLogName from the base handler's hash code plus TLS or PLAIN.
	 */
	private String sslYN = "PLAIN";
	/**
	 * Loaded per remote address in channelConnected; its method string is searched by substring in
	 * isAuthenticationMethodAccepted.
	 */
	private HispUtil.AcceptedAuthenticationMethodRsp acceptedAuthenticationMethod = null;
	/**
	 * Relay item decided for the sender at MAIL FROM; each RCPT TO reuses it as the FROM side of
	 * the relay-flow check and of the HISPRelayFlow stored on the recipient.
	 */
	private HISPRelayFlow.HISPRelayItem userFromRelay= null;
	/**
	 * Refreshed by setLogName from the presence of an SslHandler in the pipeline; when the server
	 * requires STARTTLS it gates the AUTH and mail commands.
	 */
	private boolean isSSLActive = false;
	private boolean isDirectImpl = false;
	private boolean veryfyDirectFromAddress = false;
	
	private DtoOutputListner l= null;
	/**
	 * Reads isDirectImpl and veryfyDirectFromAddress once from the server configuration; both
	 * default to false when not configured.
	 */
	public HispSmtpNettyHandler(HispSmtpNettyServer nettySrv) throws Exception {
		this.nettySrv = nettySrv;
		
		isDirectImpl =nettySrv.getServerCfg().getCIValueBool("isDirectImpl", false);
		
		veryfyDirectFromAddress= nettySrv.getServerCfg().getCIValueBool("veryfyDirectFromAddress", false);
		
		

	}

	@Override
	public void channelConnected(final ChannelHandlerContext ctx,
			final ChannelStateEvent e) throws Exception {
		try {
			// With useArchiveLogMsg, each connection gets an ArchiveLogMessage, which logLog
			// writes and clears on reset and on close. Otherwise l is a log4j-backed listener.
			if (nettySrv.getServerCfg().getCIValueBool("useArchiveLogMsg", false)) {
				l = new ArchiveLogMessage(
						new Action("SMTPMessageReceived"),
						"from :"
								+ ((InetSocketAddress) e.getChannel()
										.getRemoteAddress()).getAddress()
										.getHostAddress() + "",
						"EldaZo");
			}else {
				l = new Log4jOutputListener(Logger.getLogger(HispSmtpNettyHandler.class));
			}
			
			setLogName(ctx);
			
			String remAdr = ((InetSocketAddress) e.getChannel()
					.getRemoteAddress()).getAddress().getHostAddress();
			// The accepted methods are chosen by the remote IP; a null method string means this
			// host may not use the server at all.
			acceptedAuthenticationMethod = new HispUtil()
					.loadAcceptedAuthenticationMethods(remAdr,
							nettySrv.getAuthenticationMethodsMap(), l);

			if (acceptedAuthenticationMethod.getAcceptedMethods() != null) {
				l.info("<"+sslYN+"> - channelConnected - answer with 220");
				// Every line except the last uses the "250-" continuation form, and "250 SIZE"
				// ends the reply. The AUTH line removes the EHLO, HELO and STARTTLS tokens from
				// the configured method string, so a configuration of "EHLO PLAIN LOGIN" is
				// advertised as "250-AUTH PLAIN LOGIN". STARTTLS is advertised regardless of
				// configuration.
				hello = "250-"+nettySrv+" says hello\r\n"
						+ "250-8BITMIME\r\n" 
						+ "250-HELP\r\n"					
						+ "250-STARTTLS\r\n"
						+ (nettySrv.isSupportPipelining() ?  "250-PIPELINING\r\n":"")
						+ "250-AUTH "
						+ acceptedAuthenticationMethod.getAcceptedMethods()
								.replaceAll(A_EHLO, "").trim()
								.replaceAll(A_HELO, "").trim()
								.replaceAll(A_STARTTLS, "").trim()
						+ "\r\n"
						+ "250 SIZE " + nettySrv.getMaxDataLen();

				writeRsp(e.getChannel(), "220 " + nettySrv.getDomainName() + " ESMTP (SpiritHISP is ready)");
				super.channelConnected(ctx, e);
			} else {
				writeRsp(e.getChannel(),
						"530 Access denied - NO configured AuthenticationMethods found for remoteHost @ "
								+ nettySrv.getDomainName());
				// Writing an empty buffer with a CLOSE listener closes the channel only after the
				// 530 reply queued before it has been written.
				e.getChannel().write(ChannelBuffers.EMPTY_BUFFER)
						.addListener(ChannelFutureListener.CLOSE);
			}
		} catch (Exception ex) {
			l.error("channelConnect exception :"+ex.getMessage(), ex);
			// On failure, a separate thread waits about 500 ms, then sends 451 with the exception
			// message, logs it and closes the channel; the event thread returns at once.
			Thread td = new Thread() {
				public void run() {
					try {
						Thread.currentThread().sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					writeRsp(e.getChannel(), "451 " + ex.getMessage());
					l.error("SSMTPNettyHandler.channelConnected ERROR :"+
							ex.getClass().getName() + ":"+ ex.getMessage(), ex);
					e.getChannel().write(ChannelBuffers.EMPTY_BUFFER)
							.addListener(ChannelFutureListener.CLOSE);
				}
			};
			td.start();

		}
	}
	
	/**
	 * Clears the message state and writes any pending archive log entry when the connection ends.
	 */
	public void channelClosed(final ChannelHandlerContext ctx,
			final ChannelStateEvent e) throws Exception {
		 reset();
		logLog();
	}

	/**
	 * Each call handles one inbound buffer. In DATA state the bytes go to spoolData undecoded;
	 * otherwise they are decoded as UTF-8 and dispatched as commands. Any exception is answered
	 * with 451 and then rethrown to the pipeline.
	 */
	@Override
	public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e)
			throws Exception {
		try {
			byte[] buffer = getInput(e);
			if (lastAction != null && lastAction.equals(A_DATA)) {
				 spoolData(buffer,e.getChannel());
				
			} else {
				setLogName(ctx);
				String allActions = new String(buffer, "UTF-8");
				if(nettySrv.isSupportPipelining()) {
					// first command of a session must be one of the session opening commands
					if(lastAction == null ) {
						String checkAction = allActions.toUpperCase();
						
					 if(    !checkAction.startsWith(A_MAIL_FROM.substring(0,4)) &&// MAIL FROM:
							!checkAction.startsWith(A_QUIT) && //QUIT
							!checkAction.startsWith(A_HELO) && //HELO
							!checkAction.startsWith(A_STARTTLS) && //STARTTLS
							!checkAction.startsWith(A_EHLO) && //EHLO
							!checkAction.startsWith(A_HELP) &&//HELP
							!checkAction.startsWith(A_AUTH_PLAIN.substring(0, 4))//AUTH..
							) {
						   writeRsp(e.getChannel(), "500 wrong command");
						   return;
						}
					}
					
					// Each line is trimmed and uppercased for matching, but the untrimmed bytes of
					// that same line are passed as the buffer, so values such as addresses and
					// base64 payloads keep their case.
					String[] pipeliningCommands = allActions.split("\n");
					if(pipeliningCommands.length > 1) {
						l.info("<" + sslYN
								+ "> found '" + pipeliningCommands.length+ "' pipeliningCommands");	
					}
					for(int i=0;i<pipeliningCommands.length;i++) {
						handleOneAction(pipeliningCommands[i].trim().toUpperCase(),
								pipeliningCommands[i].getBytes("UTF-8"), e.getChannel(),ctx);
					}
				}else {
					String action = allActions.trim().toUpperCase();
					 // Without pipelining, trim() removes the trailing line end, so a single
					 // command passes; any newline left inside means several commands arrived
					 // together, and they are refused with 503.
					 if(action.indexOf("\n") != -1 ) {
						 writeRsp(e.getChannel(), "503 Bad sequence of commands - found pipeliningCommands but pipelining NOT configured");
					 }else {
						 handleOneAction(action,buffer,e.getChannel(),ctx);
					 }
				}
			}
			super.messageReceived(ctx, e);
		} catch (Exception ex) {

			writeRsp(e.getChannel(), "451 " + ex.getMessage());
			l.error("SSMTPNettyHandler.messageReceived ERROR :"+ex.getClass().getName()
					+ ":"+ ex.getMessage(), ex);
			throw ex;
		}

	}

	/**
	 * Logs the incoming line and then delegates. AUTH lines and lines received while waiting for a
	 * user name, a password or a CRAM-MD5 response are logged as asterisks so that credentials
	 * never reach the log.
	 */
	private void handleOneAction(String action,byte[] buffer,Channel c,ChannelHandlerContext ctx) throws Exception {
		if (action.startsWith(A_AUTH_PLAIN)) {
			l.info("<" + sslYN + "> ---> :" + A_AUTH_PLAIN + " **********");
		} else if (action.startsWith(A_AUTH_LOGIN)) {
			l.info("<" + sslYN + "> ---> :" + A_AUTH_LOGIN + " **********");
		} else if (lastAction != null && lastAction.equals(A_WAIT_FOR_USER)) {
			l.info("<" + sslYN + "> ---> :received user :**********");
		} else if (lastAction != null && lastAction.equals(A_WAIT_FOR_PWD)) {
			l.info("<" + sslYN + "> ---> :received pwd :**********");
		} else if (lastAction != null && lastAction.equals(A_WAIT_FOR_CL_SECRET)) {
			l.info("<" + sslYN + "> ---> :received CRAM-MD5-SECRET :**********");
		} else {
			l.info("<" + sslYN + "> ---> :" + action);
		}
		handleActions(action,buffer,c,ctx);
	}

	/**
	 * The branches are tested in a fixed order: STARTTLS and AUTH PLAIN/LOGIN before the LOGIN
	 * continuation states, CRAM-MD5 before its continuation state, then QUIT and RSET, and last
	 * the mail commands, which first pass the TLS and authentication-method checks. HELO and EHLO
	 * are handled in the final else at any point and reset lastAction.
	 */
	private void handleActions(String action,byte[] buffer,Channel c,ChannelHandlerContext ctx) throws Exception {
		// When HELO is required, the first command must be HELO or EHLO. Otherwise the first
		// command counts as an implicit HELO, so lastAction is never null in the checks below.
		if (nettySrv.isRequireHelo() && lastAction == null) {
			if (!action.startsWith(A_HELO) && !action.startsWith(A_EHLO)) {
				l.fine("<" + sslYN
						+ "> requireHelo == true and first command NOT HELO or EHLO");
				writeRsp(c, "503 Bad sequence of commands - HELO or EHLO required");
				return;
			}
		} else {
			if (lastAction == null) {
				lastAction = A_HELO;
				usedInitMethod = A_HELO;
			}
		}

		if (!action.startsWith(A_HELO) && !action.startsWith(A_EHLO)) {
			// permissions :
			if (action.startsWith(A_STARTTLS)) {
				// STARTTLS is allowed only directly after a greeting. Reading stays off while the
				// 220 reply goes out and the base handler installs TLS, so no bytes are read in
				// between; lastAction stays HELO/EHLO, so the client may greet again.
				if (lastAction.equals(A_HELO) || lastAction.equals(A_EHLO)) {
					c.setReadable(false);
					writeRsp(c,"220 TLS go ahead");
					ctx.getPipeline().get(SNettyBaseHandler.class).starTTLS(ctx);
					c.setReadable(true);
				} else {
					writeRsp(c, "503 Bad sequence of commands - lastAction '"
							+ lastAction + "' newAction '" + action);
				}
			} else if (action.startsWith(A_AUTH_PLAIN)) {
				// isSSLActive is refreshed by setLogName on every command message, so after a
				// STARTTLS switch the next command is seen as running over TLS.
				if (nettySrv.isRquireStartTLS() && !isSSLActive) {
					writeRsp(c, "503 Bad sequence of commands - require STARTTLS");
				} else {
					if (isAuthenticationMethodAccepted(A_AUTH_PLAIN)) {
						if (lastAction.equals(A_HELO) || lastAction.equals(A_EHLO)) {
							// authPlain sets lastAction to AUTH PLAIN before it validates
							// anything; on failure reset() puts lastAction back to the opening
							// command.
							if (!authPlain(c, buffer, action)) {
								reset();
							}
						} else {
							writeRsp(c, "503 Bad sequence of commands - lastAction '"
									+ lastAction + "' newAction '" + action);
						}
					} else {
						writeRsp(c,
								"534 Authentication mechanism is too weak (AUTH PLAIN not accepted) - require one of :"
										+ acceptedAuthenticationMethod
												.getAcceptedMethods());
						reset();
					}
				}

			} else if (action.startsWith(A_AUTH_LOGIN)) {
				if (nettySrv.isRquireStartTLS() && !isSSLActive) {
					writeRsp(c, "503 Bad sequence of commands - require STARTTLS");
				} else {
					if (isAuthenticationMethodAccepted(A_AUTH_LOGIN)) {
						if (lastAction.equals(A_HELO) || lastAction.equals(A_EHLO)) {
							// AUTH LOGIN is two continuation steps (WAIT_FOR_USER, then
							// WAIT_FOR_PWD), each prompted with a fixed 334 challenge and answered
							// with one base64 line.
							lastAction = A_WAIT_FOR_USER;
							writeRsp(c, "334 VXNlcm5hbWU6");
						} else {
							writeRsp(c, "503 Bad sequence of commands - lastAction '"
									+ lastAction + "' newAction '" + action);
						}
					} else {
						writeRsp(c,
								"534 Authentication mechanism is too weak (AUTH LOGIN not accepted) - require one of :"
										+ acceptedAuthenticationMethod
												.getAcceptedMethods());
						reset();
					}
				}

			} else if (lastAction.startsWith(A_WAIT_FOR_USER)) {

				// Decodes the raw buffer, not the uppercased action, so the user name keeps its
				// case; the MIME decoder skips the line-end bytes.
				action = new String(buffer, "UTF-8");
				byte[] bSecret = Base64.getMimeDecoder().decode(action);
				tmpUser = new String(bSecret);
				lastAction = A_WAIT_FOR_PWD;
				writeRsp(c, "334 UGFzc3dvcmQ6");

			} else if (lastAction.startsWith(A_WAIT_FOR_PWD)) {
				action = new String(buffer, "UTF-8");
				byte[] bSecret = Base64.getMimeDecoder().decode(action);
				// On success lastAction becomes AUTH LOGIN, which the next mail command records as
				// usedAuthenticationMethod. On failure checkUser has already replied and called
				// reset().
				if (checkUser(c, tmpUser, new String(bSecret))) {
					lastAction = A_AUTH_LOGIN;
				}

			} else if (action.startsWith(A_CRAM_MD5)) {
				if (nettySrv.isRquireStartTLS() && !isSSLActive) {
					writeRsp(c, "503 Bad sequence of commands - require STARTTLS");
				} else {
					if (isAuthenticationMethodAccepted(A_CRAM_MD5)) {
						if (lastAction.equals(A_HELO) || lastAction.equals(A_EHLO)) {
							// The nonce is the generated ID and the domain in angle brackets. It
							// is kept in tmpUser for authClSecret, sent base64-encoded, and logged
							// only under the label passed as secretName.
							String nonce = "<" + new IDGenerator().generateID()
									+ "@" + this.nettySrv.getDomainName()
									+ ">";
							tmpUser = nonce;
							lastAction = A_WAIT_FOR_CL_SECRET;
							writeRsp(c,
									"334 "
											+ Base64.getMimeEncoder().encodeToString(nonce
													.getBytes()),
									"Sending CRAM-MD5 nonce **********");
						} else {
							writeRsp(c, "503 Bad sequence of commands - lastAction '"
									+ lastAction + "' newAction '" + action);
						}
					} else {
						writeRsp(c,
								"534 Authentication mechanism is too weak (AUTH CRAM-MD5 not accepted) - require one of :"
										+ acceptedAuthenticationMethod
												.getAcceptedMethods());
						reset();
					}
				}

			} else if (lastAction.startsWith(A_WAIT_FOR_CL_SECRET)) {
				authClSecret(c, buffer);
			} else if (action.equals(A_QUIT)) {
				l.fine("<" + sslYN + "> write bye and close channel");
				reset();
				writeRsp(c, "221 Bye from SpiritHISP " + nettySrv.getDomainName());
				c.write(ChannelBuffers.EMPTY_BUFFER).addListener(
						ChannelFutureListener.CLOSE);
			}else if (action.equals(Q_RESET)) {
				l.fine("<" + sslYN + "> reset actions and keep channel open"); 
				reset();
				writeRsp(c, "220 SpiritHISP " + nettySrv.getDomainName()+" reseted mail session - ready for new session");
			} else {
				// The first command arriving here fixes usedAuthenticationMethod to the current
				// state, for example "AUTH LOGIN" after a successful login, or "HELO"/"EHLO" when
				// the client never authenticated. In the second case, mail is allowed only if that
				// greeting token appears in the configured method string, such as "EHLO LOGIN".
				if (usedAuthenticationMethod == null) {
					usedAuthenticationMethod = lastAction;
				}
				if (nettySrv.isRquireStartTLS() && !isSSLActive) {
					writeRsp(c, "503 Bad sequence of commands - require STARTTLS");
				} else {
					if (!isAuthenticationMethodAccepted(usedAuthenticationMethod)) {
						writeRsp(c, "534 Authentication mechanism is too weak ("
								+ usedAuthenticationMethod +" not accepted) - require one of :"
								+ acceptedAuthenticationMethod
										.getAcceptedMethods());
						// Clearing it lets the next command capture the method again after the
						// client authenticates.
						usedAuthenticationMethod = null;
						reset();
					} else {
						if (action.startsWith(A_MAIL_FROM)) {
							SMTPActionItem ai = new SMTPActionItem(
									A_MAIL_FROM, buffer);
							// Here the sequence rule is that the current state must itself be an
							// accepted method: the authenticated state, or a greeting token listed
							// in the configuration.
							if (!isAuthenticationMethodAccepted(lastAction)) {
								writeRsp(c,
										"503 Bad sequence of commands - lastAction '"
												+ lastAction
												+ "' newAction '" + action);
							} else {
								handleAddressFrom(c, ai); 
							}

						} else {
							if (action.startsWith(A_RCPT_TO)) {
								SMTPActionItem ai = new SMTPActionItem(
										A_RCPT_TO, buffer);
								// RCPT TO may repeat, once per recipient, so it is accepted after
								// MAIL FROM or after another RCPT TO.
								if (!lastAction.equals(A_MAIL_FROM)
										&& !lastAction.equals(A_RCPT_TO)) {
									writeRsp(c,
											"503 Bad sequence of commands - lastAction '"
													+ lastAction
													+ "' newAction '" + action);
								} else {
									handleAddressTo(c, ai);
								}
							} else if(action.startsWith(A_SUBJ) ){
								SMTPActionItem ai = new SMTPActionItem(
										A_SUBJ, buffer);
								// SUBJ: is accepted only right after RCPT TO and does not change
								// lastAction, so a following DATA still sees RCPT TO.
								if (!lastAction.equals(A_RCPT_TO)) {
									writeRsp(c,
											"503 Bad sequence of commands - lastAction '"
													+ lastAction
													+ "' newAction '" + action);
								} else {
									subject= ai.getCaseSensitiveValue();
									writeRsp(c, "250 SpiritHISP");
								}
							} else {
								if (action.startsWith(A_DATA)) {
									if (!lastAction.equals(A_RCPT_TO) && !lastAction.equals(A_SUBJ)) {
										writeRsp(c,
												"503 Bad sequence of commands - lastAction '"
														+ lastAction
														+ "' newAction '"+ action);
									} else {
										// From here on messageReceived routes every buffer to
										// spoolData until the end-of-data pattern is found.
										lastAction = A_DATA;
										writeRsp(c, "354 waiting for data input..");
									}
								} else {
									if (action.equals(A_VRFY)) {
										l.warn("<"+ sslYN + "> " + A_VRFY+ " NOT IMPL");
										writeRsp(c, "502 Command not implemented :"+ action);
									} else {
										if (action.equals(A_NOOP)) {
											writeRsp(c, "250 SpiritHISP received NOOP");
										} else if (action.equals(A_HELP)) {
											writeRsp(c, help);
										} else {
											writeRsp(c, "500 wrong command :"+ action);
										}
									}
								}
							}
						}
					}
				}
			}
		} else {
			// HELO gets only the domain name, while EHLO gets the capability list prepared in
			// channelConnected.
			if (action.startsWith(A_HELO)) {
				lastAction = A_HELO;
				usedInitMethod = A_HELO;
				writeRsp(c,  "250 " + nettySrv.getDomainName());
			} else {
				lastAction = A_EHLO;
				usedInitMethod = A_EHLO;
				writeRsp(c,  hello);
			}

		}
	}
	

	/**
	 * Chunks can split the body anywhere, so the stop pattern is looked for only at the very end
	 * of the combined buffer. For example, if a chunk of n bytes ends with matrix4, its first n-3
	 * bytes are written and the last 3 are kept in dataTail; the next chunk is appended to them
	 * and checked again.
	 */
	private void spoolData(byte[] buffer,Channel c) throws Exception {
		lastAction = A_DATA;
		l.fine("<" + sslYN + "> --> received DATA input :" + buffer.length
				+ ".bytes");
		if (dataTail != null) {
			// the previous input ended with a line end and a dot - join it to this input
			byte[] b = new byte[dataTail.length + buffer.length];
			System.arraycopy(dataTail, 0, b, 0, dataTail.length);
			System.arraycopy(buffer, 0, b, dataTail.length, buffer.length);
			buffer = b;
			dataTail = null;
		}
		int stop = isStopData(buffer);
		if (stop != -1) {
			l.info("<" + sslYN
					+ "> --> received DATA found stop LINE '.'");
			// stop is the offset where the end pattern begins, so the pattern itself never enters
			// the body; when isStopData returns 0 for a short stop line, nothing is written.
			data.write(buffer, 0, stop);
			forwardMail(((InetSocketAddress)c.getRemoteAddress()).getAddress().getHostAddress());

			// The reply reads data.size() before reset() empties the buffer, so this order must
			// stay.
			writeRsp(c, "250 Ok: SpiritHISP queued message successfully - DataLen :"+ new TransferedConverter().value(data.size()));
			// Returns lastAction to the opening command, so a new MAIL FROM can follow on the same
			// connection.
			reset();
		} else {
			// a line end and a dot at the end may start the stop line or a dot-stuffed line -
			// keep them until the next input shows which
			int tail = searchMatrix(buffer, matrix4);
			if (tail == -1) {
				tail = searchMatrix(buffer, matrix6);
			}
			if (tail != -1) {
				data.write(buffer, 0, tail);
				dataTail = Arrays.copyOfRange(buffer, tail, buffer.length);
			} else {
				data.write(buffer);
			}

		}
	}

	/**
	 * Routes each recipient separately. Targets starting with "http:" or "XDRMail:" go one by one
	 * to the XDR handler. Other targets go one by one to the mail handler when isDirectImpl is
	 * set; otherwise they are collected and sent in a single mail handler call. The body is passed
	 * as a MailAttachment named "attach", and each call gets its own copy from toByteArray.
	 */
	private void forwardMail(String remoteIP) throws Exception {
		
		l.fine("<" + sslYN + ">received mailData :");
		l.fine("<" + sslYN + ">" + A_MAIL_FROM + mailFrom);
		l.fine("<" + sslYN + ">" + A_RCPT_TO + toList);
		
		// The full body is turned into a string only when finest logging is on.
		if(l.shouldLogFinest()) 
			l.finest("<"+sslYN+">\n"+ new String(data.toByteArray()));
		
		
		
		ArrayList<HispDirectAddressing> toMail = new ArrayList<HispDirectAddressing>();
		HispMail2XDRFwHandler xdrHandler = new HispMail2XDRFwHandler();
		HispMail2MailFwHandler mailHandler = new HispMail2MailFwHandler();
		for (int i = 0; i < toList.size(); i++) {
			HispDirectAddressing toO = toList.get(i);
			l.info("handle destination :" + toO );
			long doneIn = System.currentTimeMillis();
			if (toO.getTo().startsWith("http:") || toO.getTo().startsWith("XDRMail:")) {
				xdrHandler.queueOrProcess(l, mailFrom, toO,
						subject, data.toByteArray(),
						nettySrv.getOutgoingMailCfgMap());
				l.info("<"+sslYN+"> --> xdsMailHandler.queueOrProcess done in :"+(System.currentTimeMillis() - doneIn));
			} else {
				if (isDirectImpl) {
					mailHandler.queueOrProcess(l, mailFrom,
							new HispDirectAddressing[] { toO },

							new MailAttachment(null, "attach",
									"attach", data.toByteArray()), subject, null,
							nettySrv.getOutgoingMailCfgMap());
					l.info("<"+sslYN+"> --> fwMailHandler.queueOrProcess done in :"+(System.currentTimeMillis() - doneIn));
				} else {
					toMail.add(toO);
					
				}
			}
		}
		if (toMail.size() > 0) {
			long doneIn = System.currentTimeMillis();
			mailHandler.queueOrProcess(l, mailFrom,
					toMail.toArray(new HispDirectAddressing[toMail.size()]),

					new MailAttachment(null, "attach", "attach",
							data.toByteArray()), subject, null, nettySrv.getOutgoingMailCfgMap());
			l.info("<"+sslYN+"> --> fwMailHandler.queueOrProcess done in :"+(System.currentTimeMillis() - doneIn));
		}

	}

	/**
	 * Restores lastAction to the opening command and clears the per-message fields; subject,
	 * usedAuthenticationMethod and userFromRelay remain. Errors from logLog are printed and not
	 * rethrown, so callers on failure paths always finish.
	 */
	private void reset() {
		l.fine("<" + sslYN + "> reset called");
		lastAction = usedInitMethod;
		data.reset();
		dataTail = null;
		tmpUser= null;
		toList.clear();
		mailFrom = null;
		try {
			logLog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only an ArchiveLogMessage listener is written and then cleared, so each delivered mail or
	 * reset starts a fresh archive entry.
	 */
	private void logLog() throws Exception {
		if (l instanceof ArchiveLogMessage) {
			((ArchiveLogMessage) l).log();
			((ArchiveLogMessage) l).clearLog();
		}
	}

	/**
	 * Copies all readable bytes of the inbound buffer, which advances its reader index.
	 */
	private byte[] getInput(MessageEvent e) {
		ChannelBuffer msg = (ChannelBuffer) e.getMessage();

		byte[] b = new byte[msg.readableBytes()];
		msg.readBytes(b);
		return b;

	}

	private void writeRsp(Channel c, String rsp) {
		writeRsp(c, rsp, null);
	}

	/**
	 * Appends CRLF and encodes with the platform default charset. When secretName is given, only
	 * that label is logged instead of the reply text. The write is asynchronous, and nothing here
	 * waits for it.
	 */
	private void writeRsp(Channel c, String rsp, String secretName) {
		byte[] bb = (rsp + "\r\n").getBytes();
		ChannelBuffer cb = ChannelBuffers.buffer(bb.length);
		if (secretName == null) {
			l.info("<" + sslYN + "> <--- :" + rsp);
		} else {
			l.info("<" + sslYN + "> <--- :" + secretName);
		}
		cb.writeBytes(bb);
		c.write(cb);
	}

	//13,10,46,13,10
	
	static final public byte[] matrix1 = { 13, 10, 46, 13, 10 };
	//13,10,46,10
	static final public byte[] matrix2 = { 13, 10, 46, 10 };
	//10,46,13,10
	static final public byte[] matrix3 = { 10, 46, 13, 10 };
	//13,10,46
	static final public byte[] matrix4 = { 13,10,46 };
	//10,46,10
	static final public byte[] matrix5 = { 10,46,10 };
	//10,46
	static final public byte[] matrix6 = { 10,46 };

	/**
	 * The full patterns are tried from longest to shortest, so the returned offset cuts at the
	 * earliest byte of the match. matrix3 and matrix5 are suffixes of longer patterns, so testing
	 * matrix1 first removes all 5 bytes instead of 4.
	 */
	private int isStopData(byte[] b) {
		// short input consisting only of the stop line '.'
		if (b.length < 5) {
			if (new String(b).trim().equals(".")) {
				return 0;
			}
		}
		
		int found = searchMatrix(b, matrix1);
		if (found == -1) {
			found = searchMatrix(b, matrix2);
			if (found == -1) {
				found = searchMatrix(b, matrix3);
				if (found == -1) {
					found = searchMatrix(b, matrix5);
				}
			}
		}
		return found;
	}
	
	/**
	 * 
	 * @param b
	 * @param matrix
	 * @return -1 if b does not end with matrix,
	 * 	        otherwise the index in b where matrix starts
	 */
	private int searchMatrix(byte[] b, byte[] matrix) {
		// Compares only the last matrix.length bytes of b. For example, with a 10-byte b and a
		// 3-byte matrix it checks indices 7 to 9 and returns 7 on a match.
		if (b.length < matrix.length) {
			return -1;
		} else {
			int cnt = 0;
			for (int i = b.length - matrix.length; i < b.length; i++) {
				if (b[i] == matrix[cnt]) {
					cnt++;
				} else {
					return -1;
				}
			}
		}
		
		return b.length-matrix.length;

	}

	/**
	 * A non-static inner class, so handleActions can call its private generateID; it is used only
	 * to build the CRAM-MD5 nonce.
	 */
	public class IDGenerator extends Hl7IDGenerator {
		private Random random = new Random();

		/**
		 * Builds a long from "999" followed by a random int below 9999999, for example 42 gives
		 * 99942, and passes it through the inherited toHarryHEX and generateNewID helpers with the
		 * fixed arguments shown.
		 */
		private String generateID() throws NumberFormatException, Exception {
			StringBuffer sb = new StringBuffer();
			sb.append(this.generateNewID(toHarryHEX(
					36,
					Long.parseLong("999" + this.random.nextInt(9999999), 10)),
					6, 20, true, false));
			return sb.toString();
		}
	}

	/**
	 * Expects a base64 payload that decodes to three parts separated by zero bytes: an
	 * authorization part, the user, and the password. For the decoded bytes "\0abc\0xy", firstNull
	 * is 0 and secondNull is 4, so usr is "abc" (length 4-0-1) and pwd is "xy" (length 7-4-1).
	 * Returns false after any 501 reply or failed credential check, and the caller then resets.
	 */
	private boolean authPlain(Channel c, byte[] buffer, String action)
			throws Exception {
		lastAction = A_AUTH_PLAIN;
		action = new String(buffer, "UTF-8");
		String userPwd = action.replaceAll(A_AUTH_PLAIN, "").trim();
		byte[] bSecret = Base64.getMimeDecoder().decode(userPwd);
		if (bSecret == null) {
			writeRsp(c, "501 no Base64 input");
			return false;
		}
		// search for first nullbyte
		int firstNull = 0;
		while (firstNull < bSecret.length && bSecret[firstNull] != 0) {
			firstNull++;
		}
		if (firstNull >= bSecret.length) {
			writeRsp(c, "501 no first NULL byte found");
			return false;
		}

		// search for seccond nullbyte
		int secondNull = firstNull + 1;
		while (secondNull < bSecret.length && bSecret[secondNull] != 0) {
			secondNull++;
		}
		if (secondNull >= bSecret.length) {
			writeRsp(c, "501 no second NULL byte found");
			return false;
		}

		String usr = new String(bSecret, firstNull + 1, secondNull - firstNull
				- 1);
		String pwd = new String(bSecret, secondNull + 1, bSecret.length
				- secondNull - 1);
		return checkUser(c, usr, pwd);

	}

	/**
	 * The decoded response is the user name, a space, and a hex digest. The server recomputes
	 * HMAC-MD5 over the nonce in tmpUser, keyed with the configured password, and compares the hex
	 * strings. Unlike checkUser, it looks up the user list by the configured "userList" name and
	 * uses the stored password without decryptPwd.
	 */
	private void authClSecret(Channel c, byte[] buffer) throws Exception {
		String action = new String(buffer, "UTF-8");
		byte[] bSecret = Base64.getMimeDecoder().decode(action);
		String userAndKey = new String(bSecret);
		int index = userAndKey.indexOf(" ");
		String user = userAndKey.substring(0, index).trim();
		String clientKey = userAndKey.substring(index + 1).trim();

		String userList = this.nettySrv.getServerCfg().getCIValue("userList",
				null);
		if (userList == null) {
			writeRsp(c, "535 authorization failed (no userList configured)");
			reset();
		} else {
			CodeMap cmUser = ProxyCodeMapper.getCodeMapper().getCodeMapNotNull(
					userList);
			String pwdCfg = cmUser.getCIValue(user, null);
			if (pwdCfg == null) {
				l.warn("<" + sslYN
						+ "> authorization failed - user not found");
				writeRsp(c, "535 authorization failed");
				reset();
			} else {
				SecretKey keySec = new SecretKeySpec(pwdCfg.getBytes(),
						"HmacMD5");
				Mac mac = Mac.getInstance(keySec.getAlgorithm());
				mac.init(keySec);
				String checkKey = new String(Hex.encodeHex(mac
						.doFinal(tmpUser.getBytes())));
				if (clientKey.equals(checkKey)) {
					l
							.info("<"
									+ sslYN
									+ "> User successfully authenticated - clientKey equals checkKey ..");
					// On success the state becomes AUTH CRAM-MD5, which the next mail command
					// records as usedAuthenticationMethod.
					lastAction = A_CRAM_MD5;
					writeRsp(c, "235 go ahead");
				} else {
					l.warn("<" + sslYN
							+ "> authorization failed - wrong pwd");
					writeRsp(c, "535 authorization failed");
					reset();
				}
			}
		}

	}

	/**
	 * Looks up the user in the server's user list and compares the decrypted stored password with
	 * the one supplied. A missing or blank entry counts as unknown. Every failure sends 535 and
	 * calls reset(), so the client must greet state again and re-authenticate.
	 */
	private boolean checkUser(Channel c, String usr, String pwd)
			throws Exception {
		if (this.nettySrv.getUserList() == null) {
			writeRsp(c, "535 authorization failed (no userList configured)");
			reset();
			return false;
		} else {
			CodeMap cmUser = nettySrv.getUserList();
			String pwdCfg = cmUser.getCIValue(usr, null);
			if (pwdCfg == null || pwdCfg.trim().length() == 0) {
				l.warn("<" + sslYN
						+ "> authorization failed - user not found");
				writeRsp(c, "535 authorization failed");
				reset();
				return false;
			} else {
				if (ProxySSLContextFactory.decryptPwd(pwdCfg).equals(pwd)) {
					l
							.info("<" + sslYN
									+ "> User successfully authenticated - sending go ahead ..");
					writeRsp(c, "235 go ahead");
					return true;
				} else {
					l.warn("<" + sslYN
							+ "> authorization failed - wrong pwd");
					writeRsp(c, "535 authorization failed");
					reset();
					return false;
				}
			}
		}

	}

	/**
	 * 
	 * @param method
	 * @return true is authenticationMethod is configured
	 * @throws Exception
	 */
	private boolean isAuthenticationMethodAccepted(String method)
			throws Exception {
		// Removes "AUTH" and trims, then does a plain substring search, so "AUTH CRAM-MD5" is
		// checked as "CRAM-MD5" and "EHLO" as "EHLO". Any configured token that contains the
		// searched text also counts as a match.
		if (this.acceptedAuthenticationMethod.getAcceptedMethods().indexOf(
				method.replaceAll("AUTH", "").trim()) != -1) {
			return true;
		} else {
			l.warn("<" + sslYN
					+ "> AuthenticationMethod NOT Accepted:" + method
					+ ", acceptedMethods :"
					+ acceptedAuthenticationMethod.getAcceptedMethods());
			return false;
		}
	}

	/**
	 * The address is uppercased before matching, so the configured regex must match uppercase
	 * text. On a mismatch the 451 reply has already been sent, and callers treat null as
	 * rejection.
	 */
	private String checkAddress(Channel c, String adr) {
		if (adr.toUpperCase().matches(nettySrv.getValidMailAddress())) {
			return adr;
		}
		writeRsp(c, "451 NO valid mail address :" + adr);
		return null;
	}

	/**
	 * Decides the relay item, then searches the accepted relay-flow keys. The sender's item comes
	 * from isLocalUser, then the connection's configured relay, and finally REMOTE; the
	 * recipient's item comes from isLocalUser or REMOTE. FROM passes if a key starts with
	 * "<from>-"; TO passes if a key starts with "<userFromRelay>-" and ends with the recipient
	 * item, so the key "LOCAL-REMOTE" admits a LOCAL sender and then a REMOTE recipient. Without a
	 * relay-flow configuration every address gets 530.
	 */
	private HISPRelayFlow.HISPRelayItem checkRelayFlow(boolean from, String address, Channel c) {
		HISPRelayFlow.HISPRelayItem relay = null;

		if (nettySrv.getAcceptedRelayFlow() != null) {
			if(from) {
				userFromRelay =  isLocalUser(address);
				if(userFromRelay == null) {
					if(acceptedAuthenticationMethod.getConnectionFromRelay() != null) {
						userFromRelay = acceptedAuthenticationMethod.getConnectionFromRelay();
						l.info("From Relay for authenMethod is '"+userFromRelay+"'");
					}else {
						//ist wohl fremde kommt von der internet adresse :)
						userFromRelay = HISPRelayFlow.HISPRelayItem.REMOTE;
						l.info("From Relay - use default '"+userFromRelay+"'");
					}

				}else {
					l.info("From Relay for USER is '"+userFromRelay+"'");
				}
				relay = userFromRelay;
			}else {
				relay = isLocalUser(address);
				if(relay == null) {
					relay = HISPRelayFlow.HISPRelayItem.REMOTE;
				}
				l.info("TO Relay for USER is '"+relay+"'");
			}
			CodeMap cm = nettySrv.getAcceptedRelayFlow();
			Iterator<String> it = cm.keySet().iterator();
			String what = from ? "FROM":"TO";
			while (it.hasNext()) {
				String cfgRelay = it.next();
				if((from && cfgRelay.startsWith(relay.name()+"-")) ||
					(!from && cfgRelay.startsWith(userFromRelay.name()+"-") &&
							cfgRelay.endsWith(relay.name()))
				   ) {
					if(!from) {
						l.info("COMPLETE-RelayFlow '"+cfgRelay+"' accepted for '"+address+"' - TO-RelayItem is :"+relay);	
					}else {
						l.info("FROM-RelayItem '"+cfgRelay+"' accepted for '"+address+"' - FROM-RelayItem is :"+relay);
					}
					
					return relay;
				}
				l.info("RelayFlow '"+cfgRelay+"' for "+what+" '"+address+"' <<N O T>> accepted - "+what+"-RelayItem is :"+relay);	
			}
			
		}
		if(from) {
			l.error("FROM-RelayItem '"+relay+"' <<N O T>> accepted for '"+address+"'" );
		}else {
			l.error("TO-RelayItem '"+relay+"' <<N O T>> accepted for '"+address+"' COMPLETE-RelayFlow :"+userFromRelay+"-"+relay );
		}
		
		writeRsp(c, "530 Access denied - unauthorized "+(from ? "FROM":"TO")+"-RelayItem flow! "+
				"FROM '"+userFromRelay+"'"+ (!from ? " --> TO '"+relay+"'":""));
		return null;
	}

	/**
	 * Each user-list key is uppercased and used as a regex against the uppercased address, and the
	 * first match in key iteration order decides. A classification must name a HISPRelayItem
	 * constant exactly for valueOf to succeed; a blank classification means LOCAL, and no match
	 * returns null.
	 */
	private HISPRelayFlow.HISPRelayItem isLocalUser(String usr) {
		CodeMap cm = nettySrv.getUserList();
		Iterator<String> it = cm.keySet().iterator();
		while (it.hasNext()) {
			String key= it.next();
			String cfgUsr = key.toUpperCase();
			if (usr.toUpperCase().matches(cfgUsr)) {
				CodeItem ci = (CodeItem)cm.get(key);
				if(ci.getClassification() != null &&
						ci.getClassification().trim().length()>0) {
					HISPRelayFlow.HISPRelayItem item= HISPRelayFlow.HISPRelayItem.valueOf(ci.getClassification());
					l.info("usr:" + usr + " - is '"+item+"' RelayItem - matched value :"
							+ cfgUsr);
					return item;
				}else {
					l.info("usr:" + usr + " - is 'LOCAL' RelayItem - matched value :"
							+ cfgUsr+" - user found in list but no classification found");
					return HISPRelayFlow.HISPRelayItem.LOCAL;
				}
				
			}else {
				l.info("regEx:" + cfgUsr + " - does not match user usr");
			}
		}
		l.info("usr:" + usr + " - is NULL - NO match found for user, return NULL HISPRelayItem");
		return null;
	}

	/**
	 * Called on connect and for every command message, but not while spooling DATA. The base
	 * handler's hashCode tells connections apart in the log.
	 */
	private void setLogName(final ChannelHandlerContext ctx) {
		SNettyBaseHandler snh = ctx.getPipeline().get(SNettyBaseHandler.class);
		if (ctx.getPipeline().get(SslHandler.class) != null) {
			isSSLActive = true;
			sslYN = snh.hashCode()+":TLS";
		} else {
			isSSLActive = false;
			sslYN = snh.hashCode()+":PLAIN";
		}
	}
	
	/**
	 * The checks run in order: address regex, relay flow, then the optional Direct group lookup.
	 * Each failing step has already sent its own reply. Only when all pass does the state become
	 * MAIL FROM and 250 go out.
	 */
	private void handleAddressFrom(Channel c, SMTPActionItem ai) throws Exception {
		this.mailFrom = checkAddress(c,ai.getCaseSensitiveValue());
		if (this.mailFrom != null) {
			if (checkRelayFlow(true,ai.getLowercaseValue(),
					c) != null) {
				
				if (isDirectImpl && veryfyDirectFromAddress) {
					// With both isDirectImpl and veryfyDirectFromAddress set, the lowercased
					// sender must resolve to a Direct group; if it does not, the reply is 451 and
					// the state stays unchanged.
					Object aFrom = new HispMailDirectAddressDiscovery().groupForAddress(l, ai.getLowercaseValue());
					
					if(aFrom == null) {
						l.error("NO Direct group for address:" + ai.getLowercaseValue()+" found (Unknown From Address!)");
						writeRsp(c,	"451 NO Direct group for address:" + ai.getLowercaseValue()+" found (Unknown From Address!)");
						return ;
					}
				}
				
				this.lastAction = A_MAIL_FROM;
				if (this.l instanceof ArchiveLogMessage)
					 ((ArchiveLogMessage) this.l).setSubject("from :" +
							((InetSocketAddress) c.getRemoteAddress()).getAddress()
									.getHostAddress() + ", MailFrom :"
									+ this.mailFrom);
				writeRsp(c, "250 " + nettySrv.getDomainName());
			}
		}
	}

	/**
	 * The recipient is added and the state set to RCPT TO only after the regex and relay checks
	 * pass. With isDirectImpl, destinations come from discovery using the sender and the
	 * lowercased address, and a discovery exception gives 451 without adding the recipient.
	 * Otherwise a plain addressing object keeps the original-case address. Both paths store the
	 * relay flow and the remote IP.
	 */
	private void handleAddressTo(Channel c, SMTPActionItem ai) throws Exception {
		String to = this.checkAddress(c,ai.getCaseSensitiveValue());
		if (to != null) {
			HISPRelayFlow.HISPRelayItem relayItemTo = this.checkRelayFlow(false,ai
					.getLowercaseValue(), c);
			if (relayItemTo != null) {
				if (this.isDirectImpl) {
					try {
						HispDirectAddressing adr = new HispMailDirectAddressDiscovery()
								.directDestinationsForMailAddress(this.l,
										this.mailFrom, ai.getLowercaseValue());
						adr.setRelayFlow(new HISPRelayFlow(userFromRelay,relayItemTo));
						adr.setRemoteIP(((InetSocketAddress) c.getRemoteAddress())
								.getAddress().getHostAddress());
						this.toList.add(adr);
					} catch (Exception e) {
						this.l.error("ERROR:DirectAddressDiscovery.directDestinationsForMailAddress :"
								+ to, e);
						writeRsp(c, "451 " + e.getMessage());
						return;
					}
				} else {
					HispDirectAddressing toO = new HispDirectAddressing(to,mailFrom);
					toO.setRelayFlow(new HISPRelayFlow(userFromRelay,relayItemTo));
					
					toO.setToMail(to);
					toO.setRemoteIP(((InetSocketAddress) c.getRemoteAddress())
							.getAddress().getHostAddress());
					this.toList.add(toO);
				}
				this.lastAction = A_RCPT_TO;
				writeRsp(c, "250 " +  nettySrv.getDomainName());
			}
		}
	}
	

	/**
	 * Standalone check of the CRAM-MD5 arithmetic: it computes a hex HMAC-MD5 of a nonce with a
	 * shared key, as the client side and authClSecret both do, plus a second HMAC keyed by that
	 * first result, and prints the values.
	 */
	public static void main(String[] args) throws NumberFormatException, Exception {
		String nonce = "noncexxx";
		System.out.println("nonce :" + nonce);
		String sharedKey = "123";
		String keyA = "keyA";
		String keyB = "keyB";
		
		SecretKey key0 = new SecretKeySpec(sharedKey.getBytes(), "HmacMD5");
		Mac mac = Mac.getInstance(key0.getAlgorithm());
		
		mac.init(key0);
		//client creates key from remote nonce
		String key = new String(Hex.encodeHex(mac.doFinal(nonce.getBytes())));
		System.out.println("client key :" + key);
		
		key0 = new SecretKeySpec(key.getBytes(), "HmacMD5");
		mac = Mac.getInstance(key0.getAlgorithm());
		mac.init(key0);
		key = new String(Hex.encodeHex(mac.doFinal(sharedKey.getBytes())));
		System.out.println("client keyA :" + key);
		
		key0 = new SecretKeySpec(sharedKey.getBytes(), "HmacMD5");
		mac = Mac.getInstance(key0.getAlgorithm());
		mac.init(key0);
		key = new String(Hex.encodeHex(mac.doFinal(nonce.getBytes())));
		System.out.println("server key :" + key);
		

	}

}
