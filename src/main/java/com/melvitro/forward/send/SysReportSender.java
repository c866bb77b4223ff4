/*
 * Delivers a system report or system configuration held as bytes in a ForwardDto, either by mail
 * or by HTTP POST to a servlet path appended to the destination. sendSysReport picks mail when the
 * resolved destination starts with "mail:", otherwise it posts to the part before the first '^'.
 * sendSysCfg posts to the raw destination with calling and event query parameters. Both HTTP paths
 * go through sendWithHttp, which connects via a VHMCallBack and fails on any response code other
 * than 200.
 */
package com.melvitro.forward.send;

import com.lanbelor.cfgmapper.CfgMapper;
import com.lanbelor.vhost.manag.VHMCallBack;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.main.ForwardObj;
import com.melvitro.notification.archive.systemreport.SysReportHandler;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SysReportSender {

	public void sendSysReport(ForwardObj fwObj) throws Exception {
		ForwardDto dto = fwObj.getDto();
		ArchiveLogMessage log = fwObj.getLog();
		String dst = CfgMapper.rplc(dto.getDestination());

		if (dst.startsWith("mail:")) {
			// Strips the five-character "mail:" prefix; "mail:a,b" gives "a,b", which sendMail
			// splits into two recipients.
			sendMail(dst.substring(5), log, dto);
		} else {
			// Only the first '^'-separated part is used as the base URL; "a^b" posts to "a" plus
			// the servlet path.
			String[] dstS = dst.split("\\^");
			log.addInfo("SysReportSender.sendSysReport sendWithHttp to '" + dstS[0] + "'");
			String fullUrl = dstS[0] + "/SpiritSystemReport/SysReportServlet?requestType=" + "SYS_REPORT" + "&contentType=sysReport/snd";
			log.addInfo("SysReportSender.sendSysReport to '" + fullUrl + "'");
			sendWithHttp(log, dto, fullUrl);
		}
	}

	public void sendSysCfg(ForwardObj fwObj, String fwType) throws Exception {
		fwObj.getLog().addInfo("sendSysCfg to :" + fwObj.getDto().getDestination());

		String sysEvent = fwObj.getDto().getServiceCfgName();
		// A null or blank service config name throws before any connection is opened.
		if (sysEvent == null || sysEvent.trim().length() == 0) {
			throw new Exception("SysReportSender sendSysCfg found NO sysEvent type !!");
		} else {
			String fullUrl = fwObj.getDto().getDestination() + "/SpiritSystemReport/SysReportServlet?requestType=" + "SYS_CFG"
					+ "&contentType=sys/" + fwType + "&" + "calling" + "=" + fwObj.getDto().getCalling() + "&" + "event" + "=" + sysEvent;
			sendWithHttp(fwObj.getLog(), fwObj.getDto(), fullUrl);
		}
	}

	private void sendMail(String dst, ArchiveLogMessage log, ForwardDto dto) throws Exception {

		log.addInfo("SysReportSender.sendSysReport send mail to :" + dst);
		SysReportHandler.handleSend(log, dst.split(","), Utilities.unCompressByteToXml(log, dto.getDataFile()), null);

	}

	private void sendWithHttp(final ArchiveLogMessage log, ForwardDto dto, String url) throws Exception {
		final URL myUrl = new URL(url);
		VHMCallBack<HttpURLConnection> vhmCallBack = new VHMCallBack<HttpURLConnection>() {
			@Override
			protected HttpURLConnection yourConnect(String hostName, int suggestedTimeOut) throws Exception {
				// Keeps the protocol, port and path of the original URL but uses the host name
				// supplied by the callback.
				HttpURLConnection urlConn = (HttpURLConnection) new URL(myUrl.getProtocol(), hostName, myUrl.getPort(), myUrl.getFile()).openConnection();

				if (suggestedTimeOut > 0) {
					urlConn.setReadTimeout(suggestedTimeOut);
				} else {
					// A suggested timeout of zero or less falls back to 120000 ms.
					urlConn.setReadTimeout(120000);
				}
				urlConn.setDoOutput(true);
				urlConn.setDoInput(true);
				urlConn.setRequestMethod("POST");
				urlConn.setRequestProperty("Content-type", "multipart/form-data; boundary=-------------------123");
				urlConn.connect();

				return urlConn;
			}
		};

		HttpURLConnection urlConn = vhmCallBack.connect("SysReportForward-FQ", "TO:" + url, myUrl.getHost());

		OutputStream out = urlConn.getOutputStream();
		try {
			out.write(dto.getDataFile());
			// Reading the response code completes the request; any code other than 200 throws, and
			// the output stream is closed in finally either way.
			int resCode = urlConn.getResponseCode();
			log.addInfo("SysReportSender.sendWithHttp rspCode :" + resCode + ", byteLen :" + dto.getDataFile().length);
			if (resCode != 200) {
				throw new Exception("SysReportSender.sendWithHttp rspCode != 200, msg:" + urlConn.getResponseMessage());
			}
		} finally {
			out.close();
		}
	}

}
