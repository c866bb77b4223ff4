/*
 * Forwards queued ForwardDto entries as mail, choosing between a Direct (S/MIME) path and a plain
 * SMTP send according to the dto's mailImpl property. On the Direct path processEntry parses the
 * raw message and branches three ways: incoming MDNs update the sent-mail storage and are stored
 * locally; mail relayed from a remote HISP is handed to the server-side handler; anything else is
 * prepared by the client-side handler and delivered locally or sent on per recipient.
 * queueOrProcess builds the dto through fillQueueEntry and passes it to addEntry with the useQueue
 * flag. localDelivery writes into an mbox, a maildir or a mailbox command, and decryptMail opens
 * encrypted mail before it is stored.
 */
package com.melvitro.forward.handler.proxy;

import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.direct.LocalTrustContainer;
import com.lanbelor.direct.SMIMEServerMessageHandler;
import com.lanbelor.direct.client.DirectEmail;
import com.lanbelor.direct.client.HISPRelayFlow;
import com.lanbelor.direct.client.HispDirectAddressing;
import com.lanbelor.direct.client.SMIMEClientMessageHandler;
import com.lanbelor.direct.client.mdn.DispositionNotificationStatus;
import com.lanbelor.direct.client.mdn.MDNFailureResponse;
import com.lanbelor.direct.client.mdn.MDNSuccessResponse;
import com.lanbelor.direct.client.rfc5751.DirectMailException;
import com.lanbelor.direct.exceptions.DirectCommunicationException;
import com.lanbelor.direct.server.maildir.storage.maildir.MaildirStore;
import com.lanbelor.direct.server.mdn.ErrorMDN;
import com.lanbelor.direct.server.mdn.MDNMessage;
import com.lanbelor.direct.server.mdn.ProcessMDN;
import com.lanbelor.direct.server.mdn.SuccessMDN;
import com.lanbelor.direct.server.shelltools.MailboxCommandInterpreter;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.handler.BaseFwEntry;
import com.melvitro.forward.handler.BaseFwHandle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import net.fortuna.mstor.MStorFolder;

/**
 * Will forward th email to the mails next hop. Behaviour depends on "mailImpl".<br>
 */
public class HispMail2MailFwHandler extends BaseFwHandle<ForwardDto, Object> {
    
    /**
     * Handler name returned by getName.
     */
    public static final String    name = "Mail";
    
    /**
     * The queued form of an entry is simply its dto, so processEntry later receives what
     * queueOrProcess put in.
     */
    @Override
    protected ForwardDto createqueueEntry(BaseFwEntry<ForwardDto> data) throws Exception {
        return data.getData();
    }
    
    /**
     * Dispatches on mailImpl and always returns null. The Direct path reads its settings fresh
     * from a file on every call. A throwable raised after the settings file and the MimeMessage
     * are loaded ends in the outer catch, which stores a failure handoff locally and sends a
     * failure notice to the sender.
     */
    @Override
    public Object processEntry(DtoOutputListner log, ForwardDto dto, FQTimeLine timeline) throws Exception {
        log.info("HispMailFwHandler - start processEntry");
        log.finest("I am in processEntry, checking what to do");
        // Only the exact, case-sensitive value Direct selects the S/MIME path; any other value
        // sends the dto unchanged over SMTP.
        String mailImpl = dto.getPropStr("mailImpl");
        if (mailImpl.equals("Direct")) {
            byte[] message = dto.getDataFile();
            Properties prop = new Properties();
            // Resolved against the working directory; a missing file throws here, before the
            // catch-all, so no failure handoff is produced for it.
            try (FileInputStream in = new FileInputStream("remotehisp.properties")) {
                prop.load(in);
            }
            // This session only serves to parse the raw bytes into a MimeMessage; sending is done
            // by the Direct helper classes.
            Session mailSession = Session.getInstance(prop);
            // First of all, check if the mail is an MDN, if it is, process it accordingly
            MimeMessage mm = new MimeMessage(mailSession, new ByteArrayInputStream(message));
            log.finest("Received the mail: check if it is an MDN");// do mdn detection
            // Boolean.valueOf yields true only for the text true in any case; an absent property
            // gives false, which selects the newer MDN handling.
            Boolean isPre2012 = Boolean.valueOf(prop.getProperty("direct.support.pre2012.specification"));
            try {
                MDNMessage mdnm = null;
                ProcessMDN p = new ProcessMDN((ArchiveLogMessage) log, prop);
                log.finest("Trying to parse if it is an MDN");
                // A null result means the mail is not an MDN and falls through to normal delivery.
                mdnm = p.parse(mm);
                if (mdnm != null) {
                    log.finest("MDN is not null");
                    if (mdnm instanceof SuccessMDN) {
                        // look at the disposition action
                        // if processed > Just do the normal processing of the mail, onlt notify the fact that it is ok
                        // if displayed > mark, also, the real delivered message as read
                        String action = mdnm.getDispositionAction().trim();
                        // The action is trimmed before comparison, so a header value with
                        // surrounding spaces still matches processed or displayed.
                        log.finest("Success mdn, action is: |" + action + "|");
                        // Stays false when no branch below recognises the action, which triggers
                        // the warning after the branches.
                        boolean found_mdn = false;
                        // In pre-2012 mode every success MDN gets a confirmation and a local
                        // delivery, whatever its action; the storage is not updated here.
                        if (isPre2012) {
                            found_mdn = true;
                            log.finest("Got a success MDN, sending confirmation");
                            // we need to send a MDN to the sender
                            MDNSuccessResponse resp = new MDNSuccessResponse((ArchiveLogMessage) log, prop);
                            // The handoff is addressed to all recipients of the incoming MDN, and
                            // its subject is then replaced from configuration.
                            MimeMessage handoff = resp.prepareHandoffLocally(mm, mm.getAllRecipients(), "received", "127.0.0.1", true);
                            handoff.setSubject(prop.getProperty("direct.final.mdn.success.subject"));
                            // we send this handoff to the sender
                            resp.send(handoff);
                            // we also need to do the local delivery of the message
                            log.finest("Doing also the local delivery of the MDN");
                            // Substring test, so a header such as application/pkcs7-mime with
                            // smime-type parameters also matches and is decrypted before being
                            // stored.
                            if (mm.getContentType().contains("application/pkcs7-mime")) {
                                log.finest("The MDN is encrytped, let's decrypt it");
                                MimeMessage decrypted_temp_message = decryptMail(mm, (ArchiveLogMessage) log, prop);
                                localDelivery(decrypted_temp_message, log, prop);
                            } else {
                                localDelivery(mm, log, prop);
                            }
                        } else {
                            // this is the correct version, we have to check if there is one MDN for each kind of disposition
                            if (action.equals("processed")) {
                                // we set the correct email as delivered
                                HispMdnStorage st = new HispMdnStorage();
                                // The two action checks are independent ifs, but an action can
                                // equal only one of them; a value such as deleted matches neither,
                                // is only warned about and is not stored locally.
                                log.finest("Found a processed MDN for message id: " + mdnm.getOriginal_message_id() + ". Storing.");
                                // The key is the original message id carried in the MDN, which is
                                // the id the client path records with storeInitMDN before sending.
                                st.updateMDN2Processed(mdnm.getOriginal_message_id(), (ArchiveLogMessage) log);
                                found_mdn = true;
                                // delivering the message
                                log.finest("Doing also the local delivery of the MDN");
                                if (mm.getContentType().contains("application/pkcs7-mime")) {
                                    log.finest("The MDN is encrytped, let's decrypt it");
                                    MimeMessage decrypted_temp_message = decryptMail(mm, (ArchiveLogMessage) log, prop);
                                    localDelivery(decrypted_temp_message, log, prop);
                                } else {
                                    localDelivery(mm, log, prop);
                                }
                            }
                            if (action.equals("displayed")) {
                                // we set the correct email as displayed
                                HispMdnStorage st = new HispMdnStorage();
                                log.finest("Found a displayed MDN for message id: " + mdnm.getOriginal_message_id() + ". Storing.");
                                // A displayed MDN updates the same record to displayed, then the
                                // MDN itself is delivered like a processed one.
                                st.updateMDN2Displayed(mdnm.getOriginal_message_id(), (ArchiveLogMessage) log);
                                found_mdn = true;
                                // delivering the message
                                log.finest("Doing also the local delivery of the MDN");
                                if (mm.getContentType().contains("application/pkcs7-mime")) {
                                    log.finest("The MDN is encrytped, let's decrypt it");
                                    MimeMessage decrypted_temp_message = decryptMail(mm, (ArchiveLogMessage) log, prop);
                                    localDelivery(decrypted_temp_message, log, prop);
                                } else {
                                    localDelivery(mm, log, prop);
                                }
                            }
                        }
                        if (!found_mdn) {
                            log.warn("Received MDN with action <" + action + "> this is not recognized! ");
                        }
                    }
                    // Checked separately from SuccessMDN; an error MDN triggers a failure response
                    // naming the called identity and the MDN type, and the subject is overridden
                    // only in pre-2012 mode.
                    if (mdnm instanceof ErrorMDN) {
                        log.finest("This is an ErrorMDN");
                        // in this case we need to send an mdn failure
                        MDNFailureResponse bad = new MDNFailureResponse((ArchiveLogMessage) log, prop);
                        MimeMessage handoff = bad.prepare(mm, "Error while managing your message", dto.getCalled(), mdnm.getType());
                        if (isPre2012) {
                            handoff.setSubject(prop.getProperty("direct.final.mdn.failure.subject"));
                        }
                        bad.send(handoff);
                        // we also need to do the local delivery of the message
                        log.finest("Doing also the local delivery of the MDN");
                        if (mm.getContentType().contains("application/pkcs7-mime")) {
                            log.finest("The MDN is encrytped, let's decrypt it");
                            MimeMessage decrypted_temp_message = decryptMail(mm, (ArchiveLogMessage) log, prop);
                            localDelivery(decrypted_temp_message, log, prop);
                        } else {
                            localDelivery(mm, log, prop);
                        }
                    }
                } else {
                    log.fine("This is a normal mail, it is not an MDN. Doing the normal delivery");
                    // TO must hold a HispDirectAddressing array; anything else fails the cast and
                    // is handled by the outer catch.
                    HispDirectAddressing[] tos = (HispDirectAddressing[]) dto.getProp("TO");
                    for (int i = 0; i < tos.length; i++) {
                        log.info("HispMail2MailFwHandler start <normal delivery> TO '" + i + "' :" + tos[i]);
                    }
                    // The assert is evaluated only when assertions are enabled; without it, extra
                    // recipients are logged but only the first decides the relay direction.
                    assert tos.length == 1;
                    // Mail coming from a remote HISP is received: this side acts as the S/MIME
                    // server and does not create sending records.
                    if (tos[0].getRelayFlow().getFrom().equals(HISPRelayFlow.HISPRelayItem.REMOTE_HISP)) {
                        // in this case, just do the local delivery (if needed) and send MDNs (if needed)
                        // we act as a SMIMEServerHandler
                        try {
                            log.fine("This is a remote HISP, so we are acting as server");
                            // write to a byte buffer
                            log.finest("Writing to a byte[]");
                            // The parsed message is serialised back to bytes so the server handler
                            // gets a complete stream of it.
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            mm.writeTo(baos);
                            byte[] msg = baos.toByteArray();
                            ByteArrayInputStream bais = new ByteArrayInputStream(msg);
                            log.finest("Starting the message handler");
                            // The sender passed to the handler comes from the first addressing
                            // entry's getFromMail.
                            SMIMEServerMessageHandler server_handler = new SMIMEServerMessageHandler(bais, (ArchiveLogMessage) log, prop, tos[0].getFromMail());
                            log.finest("Starting the process of the server-side message");
                            // Failures are handled here instead of in the outer catch; an
                            // exception thrown while building or sending these notices still
                            // propagates to the outer catch, which then prepares its own failure
                            // handoff.
                            server_handler.process();
                        } catch (Throwable e) {
                            // in this case, I need to notify that there was a problem in processing the message
                            log.warn("The server mail can't be processed (it was a DIRECT Mail): " + e.getMessage(), e);
                            log.warn("Sending a BAD handoff to the intended recipient. Is this a BUG?");
                            MDNFailureResponse bad = new MDNFailureResponse((ArchiveLogMessage) log, prop);
                            // The failure handoff is addressed to the original TO recipients and
                            // carries the exception message; it is stored locally rather than
                            // sent.
                            MimeMessage handoff = bad.prepareHandoffLocally(mm, mm.getRecipients(Message.RecipientType.TO), e.getMessage(), dto.getCalled(), "unrecoverable error");
                            // now I need to deliver locally this mail
                            log.error("Doing the local delivery of the bad handoff");
                            localDelivery(handoff, log, prop);
                            // also, send the DSN
                            log.finest("Creating the disposition notification for the sender");
                            DispositionNotificationStatus dsn = new DispositionNotificationStatus((ArchiveLogMessage) log, prop);
                            // The disposition notification goes back toward the sender with the
                            // same error text and a failure disposition.
                            MimeMessage dsn_to_send = dsn.prepare(mm, e.getMessage(), dto.getCalled(), "failure");
                            log.finest("Created the DSN");
                            DirectEmail de = new DirectEmail((ArchiveLogMessage) log, prop);
                            de.send(dsn_to_send);
                            log.finest("Sent the DSN");
                        }
                    } else {
                        log.finest("Starting the SMIMEClient Message Handler");
                        // Outgoing mail: the client handler turns the original into an array of
                        // prepared messages, each of which is routed below by its own first TO
                        // recipient.
                        SMIMEClientMessageHandler client_handler = new SMIMEClientMessageHandler((ArchiveLogMessage) log, mm, prop, tos, null);
                        MimeMessage[] messages = client_handler.prepare();
                        // do the send of the messages
                        log.finest("Sending direct-massaged messages");
                        // store the mails I am sending
                        DirectEmail de = new DirectEmail((ArchiveLogMessage) log, prop);
                        // Compared exactly, case-sensitive, with the host part of each recipient
                        // to choose local or remote delivery.
                        String myDomain = prop.getProperty("direct.dns.mydomain");
                        log.finest("Checking if the mail is for my domain: " + myDomain);
                        for (int i = 0; i < messages.length; i++) {
                            MimeMessage temp_message = messages[i];
                            // Only the first TO address of each prepared message is used for
                            // routing and for the storage record.
                            String temp_to = ((InternetAddress) temp_message.getRecipients(Message.RecipientType.TO)[0]).getAddress();
                            log.finest("The " + i + " mail that I have to end is for: " + temp_to);
                            // For user@domain the split gives two parts and the host is domain;
                            // with no @ the whole address is taken as the host, and with more than
                            // one @ the first part is used.
                            String[] mail_hosts = temp_to.split("@");
                            // Insert this mail as undelivered in the storage
                            HispMdnStorage sto = new HispMdnStorage();
                            log.finest("Inserting the storeInitMDN: " + mm.getMessageID() + " :" + messages[i].getMessageID());
                            // The record is keyed by the original message id and the recipient and
                            // is written before delivery, so MDNs arriving later can find and
                            // update it.
                            sto.storeInitMDN(mm, mm.getMessageID(), temp_to, (ArchiveLogMessage) log);
                            String temp_host = null;
                            if (mail_hosts.length == 2) {
                                temp_host = mail_hosts[1];
                            } else {
                                temp_host = mail_hosts[0];
                            }
                            log.finest("TempHost is " + temp_host);
                            // check if it's local
                            if (temp_host.equals(myDomain)) {
                                // Do the local delivery
                                log.finest("I am in the local delivery, sending the first MDN");
                                // This is the first MDN, for displayed
                                HispMdnStorage st = new HispMdnStorage();
                                // A local recipient gets no MDN back, so the record is set to
                                // displayed before delivery and to processed after it, as a remote
                                // pair of MDNs would.
                                st.updateMDN2Displayed(mm.getMessageID(), (ArchiveLogMessage) log);
                                log.finest("Let me add the MDNs manually, as it is a local delivery");
                                log.finest("Inserting the first MDN");
                                log.finest("Before the local delivery");
                                // Now let's deliver the message
                                MimeMessage decrypted_temp_message = decryptMail(temp_message, (ArchiveLogMessage) log, prop);
                                localDelivery(decrypted_temp_message, log, prop);
                                log.finest(" Doing the success resposne MDN, the delivery should be fine");
                                st.updateMDN2Processed(mm.getMessageID(), (ArchiveLogMessage) log);
                                log.finest("sent the displayed MDN");
                                log.finest("Finished with local delivery");
                            } else {
                                log.finest("Doing remote delivery");
                                // Remote recipients receive the prepared message through
                                // DirectEmail; their record stays in its initial state until MDNs
                                // come back.
                                de.send(temp_message);
                                log.finest("Finished doing remote delivery");
                            }
                        }
                    }
                    log.finest("End processing");
                }
            } catch (Throwable e) {
                // Catch-all for the Direct path: the same failure handoff and notification as in
                // the server branch, built from the original message.
                e.printStackTrace();
                log.error("Error occurred: sending a bad handoff", e);
                MDNFailureResponse bad = new MDNFailureResponse((ArchiveLogMessage) log, prop);
                MimeMessage handoff = bad.prepareHandoffLocally(mm, mm.getRecipients(Message.RecipientType.TO), e.getMessage(), dto.getCalled(), "unrecoverable error");
                // now I need to deliver locally this mail
                log.error("Doing the local delivery of the bad handoff");
                localDelivery(handoff, log, prop);
                // also, send the DSN
                log.finest("Creating the disposition notification for the sender");
                DispositionNotificationStatus dsn = new DispositionNotificationStatus((ArchiveLogMessage) log, prop);
                MimeMessage dsn_to_send = dsn.prepare(mm, e.getMessage(), dto.getCalled(), "failure");
                log.finest("Created the DSN");
                DirectEmail de = new DirectEmail((ArchiveLogMessage) log, prop);
                de.send(dsn_to_send);
                log.finest("Sent the DSN");
            }
        } else {
            log.finest("Sending unchanged mail");
            // Non-Direct implementations send the dto contents over plain SMTP.
            sendMailUnchanged(log, dto);
        }
        log.finest("Return null");
        // The result carries no information; callers only see success or an exception.
        return null;
    }
    
    /**
     * If available in config the FW is done asynchronous.<br>
     * Allowed Values:
     * <ul>
     * <li>useQueue: true -> asynchronous</li>
     * <li>useQueue: not defined or "false": false</li>
     * </ul>
     * . <br>
     * 
     * @param outGoingMailCfg
     * @param log
     * @param from
     * @param msg
     * @param subject
     * @param to
     * @param attach
     * @throws Exception
     */
    public void queueOrProcess(DtoOutputListner log, String from, HispDirectAddressing[] to, MailAttachment attach, String subject, String msg, CodeMap outGoingMailCfg)
        throws Exception {
        // The dto is filled from the configuration first; calling is then set to from, and
        // sendMailUnchanged uses it as the sender.
        ForwardDto dto = fillQueueEntry(outGoingMailCfg, subject, to, from, msg);
        // Decides whether addEntry gets the entry for queued or immediate handling; the default
        // false applies when useQueue is absent.
        boolean asynch = outGoingMailCfg.getCIValueBool("useQueue", false);
        dto.setCalling(from);
        // Without an attachment the dto has no data file, so sendMailUnchanged builds a text-only
        // multipart.
        if (attach != null) {
            dto.setDataFile(attach.getData());
            dto.setProp("fileName", attach.getName());
            dto.setProp("fileDsc", attach.getDsc());
            // contentType is stored only when known; otherwise sendMailUnchanged falls back to
            // text/plain.
            if (attach.getContentType() != null) {
                dto.setProp("contentType", attach.getContentType());
            }
        }
        addEntry(new BaseFwEntry<ForwardDto>(dto, log), asynch);
    }
    
    /**
     * Builds an SMTP session from the dto properties, composes or passes through the message, and
     * sends it to every TO address.
     */
    private void sendMailUnchanged(DtoOutputListner log, ForwardDto dto) throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.host", dto.getPropStr("mailServer"));
        // Read under the key smptPort, the same key fillQueueEntry writes; 25 is used when it is
        // absent.
        props.setProperty("mail.smtp.port", dto.getPropStr("smptPort", "25"));
        props.setProperty("mail.user", dto.getPropStr("mailUser"));
        props.setProperty("mail.password", dto.getPropStr("mailPwd"));
        // Concatenation turns the boolean into the text true or false, as the mail properties
        // expect.
        props.setProperty("mail.smtp.starttls.enable", dto.getPropBool("useTLS", false) + "");
        Session mailSession = Session.getInstance(props, null);
        Transport transport = mailSession.getTransport();
        SMimeMessage message = new SMimeMessage(log, mailSession);
        String subject = dto.getPropStr("subject");
        if (subject != null) {
            log.info("Set Subject :" + subject);
            message.setSubject(subject);
        }
        // A non-null result means the data file already is a complete multipart mail, which is
        // sent as raw bytes instead of being wrapped again.
        String[] multipartContentTypeAndSubject = isMultipart(dto);
        if (multipartContentTypeAndSubject != null) {
            log.info("HispMailFwHandler - sendMail as multipart unchanged - contentType is :" + multipartContentTypeAndSubject[0]);
            // The raw bytes become the message content as they stand, including their own headers.
            message.setIn(new ByteArrayInputStream(dto.getDataFile()));
            
        } else {
            // not a ready to go MP
            String text = dto.getPropStr("text", null);
            // Otherwise a new multipart is built: an optional text part from the text property,
            // then an optional attachment part.
            Multipart mp = new MimeMultipart();
            if (text != null) {
                log.info("HispMailFwHandler - sendMail - found text - add message part");
                BodyPart mbp = new MimeBodyPart();
                mbp.setText(text);
                mp.addBodyPart(mbp);
            }
            // The attachment keeps the stored fileName; for example a PDF passed with contentType
            // application/pdf is attached with that type, while a missing type gives text/plain.
            if (dto.getDataFile() != null) {
                String contentType = dto.getPropStr("contentType", null);
                if (contentType == null) {
                    contentType = "text/plain";
                }
                log.info("HispMailFwHandler - sendMail - found attachment - add attachment with contentType :" + contentType);
                BodyPart mbp = new MimeBodyPart();
                DataSource source = new ByteArrayDataSource(dto.getDataFile(), contentType);
                mbp.setDataHandler(new DataHandler(source));
                mbp.setFileName(dto.getPropStr("fileName"));
                mp.addBodyPart(mbp);
            }
            message.setContent(mp);
        }
        // The sender is the calling value that queueOrProcess set from its from argument.
        message.setFrom(new InternetAddress(dto.getCalling()));
        // Open the connection.
        transport.connect(dto.getPropStr("mailServer"), dto.getPropStr("mailUser"), dto.getPropStr("mailPwd"));
        // Set the recipients.
        HispDirectAddressing[] tos = (HispDirectAddressing[]) dto.getProp("TO");
        log.info("HispMailFwHandler - sendMail From :" + dto.getCalling());
        log.info("HispMailFwHandler - sendMail To :" + tos);
        // Each addressing entry's getTo becomes one envelope recipient.
        InternetAddress[] tosA = new InternetAddress[tos.length];
        for (int i = 0; i < tos.length; i++) {
            tosA[i] = new InternetAddress(tos[i].getTo());
            // For a passed-through raw mail the recipient headers are not touched; the addresses
            // still reach the transport as envelope recipients.
            if (multipartContentTypeAndSubject == null) {
                message.addRecipient(Message.RecipientType.TO, tosA[i]);
            }
        }
        // Delivery goes to the envelope array, so recipients are reached in both cases.
        transport.sendMessage(message, tosA);
        transport.close();
    }
    
    /**
     * looks ahead if data has a already a mutlipart Content-Type<br>
     * 
     * @param dto
     * @return
     * @throws UnsupportedEncodingException
     */
    protected String[] isMultipart(ForwardDto dto) throws UnsupportedEncodingException {
        // No data file means nothing to inspect, so the mail is treated as not multipart.
        if (dto.getDataFile() == null) {
            return null;
        }
        // Only the start of the data is sampled: at most 1000 bytes, so a 300-byte file is read
        // whole and a 5000-byte file only in its first 1000 bytes.
        int read = 1000;
        if (dto.getDataFile().length < read) {
            read = dto.getDataFile().length;
        }
        byte[] detectMP = new byte[read];
        System.arraycopy(dto.getDataFile(), 0, detectMP, 0, read);
        // The sample is decoded as UTF-8; a multi-byte character cut at the sample end becomes a
        // replacement character.
        String start = new String(detectMP, "UTF-8");
        String lowerStart = start.toLowerCase();
        // Matching is done on the lowercased copy, so Content-Type: Multipart/Mixed is found, but
        // only with exactly one space after the colon.
        if (lowerStart.indexOf("content-type: multipart") != -1) {
            // 13 is the length of content-type:, so the value starts right after the first such
            // header in the sample; indexes from the lowercased copy are valid on the original
            // because lowercasing does not change its length.
            String contentType = start.substring(lowerStart.indexOf("content-type:") + 13);
            // The value ends at the first semicolon; for Content-Type: multipart/mixed; boundary=x
            // the result is multipart/mixed, and a value with no semicolon makes substring throw.
            contentType = contentType.substring(0, contentType.indexOf(";")).trim();
            String subject = "";
            int subIndex = lowerStart.indexOf("subject:");
            if (subIndex != -1) {
                // 8 is the length of subject:; the subject runs to the first newline and trim
                // removes a trailing carriage return.
                subject = start.substring(subIndex + 8).trim();
                if (subject.indexOf("\n") != -1) {
                    subject = subject.substring(0, subject.indexOf("\n")).trim();
                }
            }
            // Element 0 is the content type and element 1 the subject, empty when no subject
            // header is in the sample.
            return new String[] {contentType, subject};
        }
        
        return null;
    }
    
    /**
     * The first substring hit wins, checked case-insensitively in this order: text/html gives
     * html, not txt; image/jpeg gives jpg; an unmatched type gives a question mark.
     */
    protected String fileExtForContentType(String content) {
        if (content.toLowerCase().indexOf("html") != -1) {
            return "html";
        }
        if (content.toLowerCase().indexOf("pdf") != -1) {
            return "pdf";
        }
        if (content.toLowerCase().indexOf("jpg") != -1) {
            return "jpg";
        }
        if (content.toLowerCase().indexOf("jpeg") != -1) {
            return "jpg";
        }
        if (content.toLowerCase().indexOf("text") != -1) {
            return "txt";
        }
        return "?";
    }
    
    /**
     * reads a new Queue entry from the current setting.<br>
     * 
     * @param outGoingMailCfg
     * @param subject
     * @param to
     * @param from
     * @param msg
     * @return
     * @throws Exception
     */
    protected ForwardDto fillQueueEntry(CodeMap outGoingMailCfg, String subject, HispDirectAddressing[] to, String from, String msg)
    throws Exception {
        // Copies configuration values into a fresh dto, with defaults for every missing key.
        ForwardDto dto = ForwardDto.createFreshInstance();
        // threadGroup selects the forward group; defaultGr applies when it is not configured.
        dto.setForwardGroup(outGoingMailCfg.getCIValue("threadGroup", "defaultGr"));
        // set data from config
        dto.setProp("subject", subject);
        dto.setProp("text", msg);
        dto.setProp("subject", subject);
        // The body is stored under both text and msg; sendMailUnchanged reads text.
        dto.setProp("msg", msg);
        // The default is Direct, so without a mailImpl setting processEntry takes the S/MIME path.
        dto.setProp("mailImpl", outGoingMailCfg.getCIValue("mailImpl", "Direct"));
        dto.setProp("mailServer", outGoingMailCfg.getCIValue("mailServer", "mail.example"));
        dto.setProp("mailUser", outGoingMailCfg.getCIValue("mailUser", "usr"));
        dto.setProp("mailPwd", outGoingMailCfg.getCIValue("mailPwd", "pwd"));
        dto.setProp("smptPort", outGoingMailCfg.getCIValue("smptPort", "25"));
        dto.setProp("useTLS", outGoingMailCfg.getCIValue("useTLS", "false"));
        // Stored as the array object itself and read back by a cast in processEntry and
        // sendMailUnchanged.
        dto.setProp("TO", to);
        // FROM is recorded here, while sending uses the calling value set by queueOrProcess.
        dto.setProp("FROM", from);
        return dto;
    }
    
    /**
     * Returns the fixed handler name.
     */
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * Delivers the mail to the local mailbox of its first TO recipient, using the configured transport.
     * 
     * @param mm
     * @param log
     * @param prop
     * @throws MessagingException
     * @throws DirectCommunicationException
     */
    public void localDelivery(MimeMessage mm, DtoOutputListner log, Properties prop) throws MessagingException, DirectCommunicationException {
        // The mailbox name is the local part of the first TO address; the transport setting picks
        // one of three stores, and the method throws unless the chosen one reports delivery.
        log.finest("Doing local delivery");
        // we need to store it in a mailbox
        String transport = prop.getProperty("local.mail.mailbox_transport");
        log.finest("transport is: " + transport);
        // For u1@host the user is u1; a message with no TO header gets null from getRecipients and
        // fails here.
        String user = ((InternetAddress) mm.getRecipients(Message.RecipientType.TO)[0]).getAddress().split("@")[0];
        log.finest("The user is: " + user);
        // The user name becomes a path segment in the mbox path and the maildir prefix, so dot
        // names, slashes, backslashes and NUL are refused before any store is opened.
        if (!isSingleSegment(user)) {
            throw new IllegalStateException("Unable to deliver the mail to the user: " + user);
        }
        // Each transport branch sets this only after appending succeeds; an unknown transport name
        // leaves it false and the method throws at the end.
        boolean delivered = false;
        if (transport.equals("mbox")) {
            // Deliver using localflat mailbox
            String path = prop.getProperty("local.mbox.spool.dir");
            // mstor settings for a plain mbox file under the spool directory, with metadata and
            // buffer caching turned off.
            Properties properties = new Properties();
            properties.setProperty("mail.store.protocol", "mstor");
            properties.setProperty("mstor.mbox.metadataStrategy", "none");
            properties.setProperty("mstor.mbox.cacheBuffers", "disabled");
            properties.setProperty("mstor.mbox.bufferStrategy", "mapped");
            properties.setProperty("mstor.metadata", "disabled");
            properties.setProperty("mstor.mozillaCompatibility", "enbled");
            Session session = Session.getInstance(properties);
            try {
                // Each user gets a file named after them directly under the spool directory.
                path = path + "/" + user;
                log.finest("Doing local mailbox: " + path);
                URLName url = new URLName("mstor:" + path);
                Store store = session.getStore(url);
                log.finest("Final URL: " + url.getFile());
                try {
                    store.connect();
                    MStorFolder inbox = (MStorFolder) store.getFolder(path);
                    inbox.open(Folder.READ_WRITE);
                    try {
                        log.finest("Messages: " + inbox.getMessageCount() + "/" + inbox.getUnreadMessageCount());
                        inbox.appendMessages(new Message[] {mm});
                        log.finest("Delivered to mailbox");
                        delivered = true;
                    } finally {
                        // Closing with false keeps messages flagged as deleted in place.
                        inbox.close(false);
                    }
                } catch (MessagingException ex) {
                    ex.printStackTrace();
                } finally {
                    store.close();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (transport.equals("maildir")) {
            log.warn("Delivery is set to MAILDIR. This feature has not been tested. DO NOT USE IN PRODUCTION");
            log.finest("Delivering to maildir");
            String maildirpath = prop.getProperty("direct.maildir.prefix");
            // Every $user in the prefix is replaced, so prefix/$user/Maildir becomes
            // prefix/u1/Maildir.
            String newmaildirpath = maildirpath.replace("$user", user);
            log.finest("Delivering " + user + " to " + newmaildirpath);
            Properties props = new Properties();
            // Lets the maildir store create missing directories when it opens the mailbox.
            props.put("mail.store.maildir.autocreatedir", "true");
            Session session = Session.getInstance(props, null);
            session.setDebug(Boolean.valueOf(prop.getProperty("direct.email.debug")));
            log.finest("Instantiating the store");
            URLName url_name_mail_dir = new URLName(newmaildirpath);
            MaildirStore store = new MaildirStore(session, url_name_mail_dir, (ArchiveLogMessage) log);
            log.finest("Opening the inbox: " + url_name_mail_dir.getFile() + ":" + url_name_mail_dir.toString());
            log.finest("Default folder is: " + store.getDefaultFolder());
            // Messages are appended to the default folder; the INBOX folder is fetched only to
            // print its counts.
            Folder inbox = store.getDefaultFolder();
            Folder fake_inbox = store.getFolder("INBOX");
            log.finest("Counts: " + inbox.getMessageCount() + "/" + inbox.getUnreadMessageCount() + "/" + inbox.getURLName());
            log.finest("CFake Counts: " + fake_inbox.getMessageCount() + "/" + fake_inbox.getUnreadMessageCount() + "/" + fake_inbox.getURLName());
            log.finest("Opening it READ_WRITE");
            inbox.open(Folder.READ_WRITE);
            log.finest("Folder name: " + inbox.getFullName() + ": " + inbox.getURLName().toString() + "\n\t Unread Messages: " + inbox.getUnreadMessageCount());
            log.finest("\t: Total Messages: " + inbox.getMessageCount());
            log.finest("Appending");
            // Unlike the mbox branch, failures here are not caught and reach the caller directly.
            inbox.appendMessages(new Message[] {mm});
            log.finest("Delivered to maildir");
            delivered = true;
        }
        if (transport.equals("mailbox_command")) {
            log.finest("Delivery using mailbox_command");
            MailboxCommandInterpreter mbi = new MailboxCommandInterpreter();
            // Delivery is left to the mailbox command interpreter with the same message and
            // settings.
            mbi.deliver(mm, log, prop);
            delivered = true;
        }
        if (!delivered) {
            throw new IllegalStateException("Unable to deliver the mail using the transport: " + transport);
        }
    }
    
    /**
     * True only for a name that cannot leave its directory: a/b and .. are refused, while ..x and
     * u1 pass.
     */
    private static boolean isSingleSegment(String name) {
        return !name.equals(".") && !name.equals("..") && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }
    
    /**
     * Decrypts the message with the local trust material and returns a copy of it whose content is
     * the decrypted body parts.
     */
    private MimeMessage decryptMail(MimeMessage mm, ArchiveLogMessage log, Properties prop) throws MessagingException, DirectCommunicationException,
    DirectMailException, FileNotFoundException, IOException {
        SMIMEServerMessageHandler local_handler = new SMIMEServerMessageHandler(mm, log, prop, "127.0.0.1");
        LocalTrustContainer ltc = LocalTrustContainer.getInstance(prop);
        // Keys are looked up for all recipients of the message; the result holds the decrypted
        // body parts in order.
        LinkedList<MimeBodyPart> mail_back_decrypted = local_handler.decryptAndSearchKey(mm.getAllRecipients(), ltc);
        log.finest("Returned from the decryption");
        // The copy keeps the original headers while its content is replaced below, leaving the
        // original message unchanged.
        MimeMessage decrypted_temp_message = new MimeMessage(mm);
        log.finest("Creating the multipart");
        MimeMultipart decrypted_temp_multipart = new MimeMultipart();
        log.finest("Adding the data to multipart");
        for (int j = 0; j < mail_back_decrypted.size(); j++) {
            decrypted_temp_multipart.addBodyPart(mail_back_decrypted.get(j));
        }
        // An empty result list gives an empty multipart; saveChanges updates the headers, such as
        // Content-Type, to match the new content.
        decrypted_temp_message.setContent(decrypted_temp_multipart);
        decrypted_temp_message.saveChanges();
        return decrypted_temp_message;
    }
}
