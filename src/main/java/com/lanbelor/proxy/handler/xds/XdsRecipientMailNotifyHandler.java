/*
 * Sends a mail notice for register transactions: filterContentHandlerInternal lets only request
 * actions containing "Register" through. handleRsp parses the request body, collects recipient
 * mail addresses from the first submission set, and builds a subject and text from the first
 * document's metadata, with an optional portal link. Mail failures are logged and rethrown only
 * when catchMailSendError is false. handleRsp always returns false.
 */
package com.lanbelor.proxy.handler.xds;

import com.lanbelor.adapter.util.Hl7PatId;
import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRspBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRspSubRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSets;
import com.lanbelor.proxy.util.IntendedRecipientProx;
import com.lanbelor.proxy.util.XdsUtil;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.util.ProxyMailSender;

import java.util.ArrayList;

public class XdsRecipientMailNotifyHandler extends ProxyRspBaseInjectionHandler
{
	public XdsRecipientMailNotifyHandler() throws Exception,ClassNotFoundException{}

	@Override
	protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception
	{
		super.init(handlerCfgMap,index,log);
	}

	@Override
	protected boolean filterContentHandlerInternal(String transactionPointer, ProxyTransaction trans, ProxyService service) throws Exception
	{
		// A substring check, so any action name containing "Register" passes; returning false
		// skips this handler.
		if (trans.getAction().getRqAction().indexOf("Register") == -1)
		{
			trans.log().addFine("XdsRecipientMailNotifyHandler, NO register transaction :" + trans.getAction().getRqAction() + ", skip XdsRecipientMailNotifyHandler");
			return false;
		}
		return true;
	}

	@Override
	public boolean handleRsp(ProxyTransaction trans, ProxyService service) throws Exception
	{
		// The request body, not the response, is parsed, because the document metadata is taken
		// from the request.
		XdsQRspSubRqParser parser =TransactionCache.getXdsMParserQRspSubRq(trans.getRqMessage().getSOAPBody(), trans);
		XdsSubSets subSets=parser.getSubsets();
		if(subSets.size()==0) throw new Exception("XdsRecipientMailNotifyHandler - NO XdsSubSet found - is this an XDR message ?\n");
		
		// Only the first submission set is read for recipients; with none found, no mail is sent.
		ArrayList<IntendedRecipientProx> listIR=XdsUtil.getMailRecipient(subSets.get(0), false);
		if(listIR.size()==0)
		{
			trans.log().fine("XdsRecipientMailNotifyHandler -found <NO> IntendedRecipient Mail - do nothing");
			return false;
		}
		String [] tos=new String[listIR.size()];
		int i=0;
		for(IntendedRecipientProx ir: listIR)
		{
			trans.log().fine("XdsRecipientMailNotifyHandler -found IntendedRecipient Mail :"+ir.getMail());
			tos[i]=ir.getMail();
			i++;
		}
		// Only the first document is described, even when the request holds several.
		XdsDoc doc=parser.getDocs().get(0); 
		String subject="ExampleHIE - '"+XdsUtil.getPatientName(doc)+"' received a new document '"+XdsDoc.T_Name.getXValue(doc)+"'";
		// Optional setting; when present, the patient id and domain are joined with "^" and
		// appended to it together with the document id as query parameters.
		String portalUrl=getCfgValueStr("portalUrl", null);
		if(portalUrl!=null)
		{
			Hl7PatId pid=Hl7PatId.createHl7PatIdFromXdsPatID(XdsDoc.T_PatId.getXValue(doc).value());
			portalUrl="\n"+portalUrl+"&patientID="+pid.getPatId()+"^"+pid.getDomainId()+"&docUUID="+XdsDoc.T_ID.getXValue(doc).value()+"\n";
		}
		else
		{
			portalUrl="";
		}
		String textBodyPart="Example HIE mail notification,\n\n"+
				"Example HIE received a document for patient "+XdsUtil.getPatientName(doc)+
				"\n ClassCode :"+XdsDoc.T_ClassCode.getXValue(doc).getValue()+"\n"+
				"TypeCode :"+XdsDoc.T_TypeCode.getXValue(doc).getValue()+"\n"+
				"FormatCode :"+XdsDoc.T_FormatCode.getXValue(doc).getValue()+"\n"+
				"Name :"+XdsDoc.T_Name.getXValue(doc).value()+"\n"+
				"Description :"+XdsDoc.T_Description.getXValue(doc).value()+"\n"+
				portalUrl+"\n"+
				"your Example HIE Team \n";
		       
        try
        {
            new ProxyMailSender().sendMail(textBodyPart, subject, tos, null, trans.log());
        }
        catch (Exception e)
        {
            trans.log().error("XdsRecipientMailNotifyHandler.ERRROR sending mail" + e.getMessage(), e);
            // The setting defaults to true, so by default a failed send is only logged and the
            // transaction goes on.
            if(! getCfgValueBool("catchMailSendError", true))throw e;
        }
		
		return false;
	}
}
