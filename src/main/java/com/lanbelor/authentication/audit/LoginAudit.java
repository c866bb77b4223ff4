package com.lanbelor.authentication.audit;

import com.melvitro.log.audittrail.AuditTrailException;
import com.melvitro.log.audittrail2.UserLogin;
import com.melvitro.log.audittrail2.UserLogout;
import com.melvitro.log.base.AuditMessage2;
import com.melvitro.log.tables.AuditSourceType;

/**
 * This class is the basis for generating and sending login and logout audit messages
 */

public class LoginAudit {
	
	/**
	 * Static, so host and port apply to every caller in the JVM; null and -1 together mean no
	 * audit server is configured.
	 */
	private static String host = null;
	private static int port = -1;
	
	/**
	 * set Host name of audit server
	 * @param audit_host host name
	 */
	public static void setHost(String audit_host) {
		host = audit_host;
	}
	
	public static String getHost() {
		return host;
	}
	
	/**
	 * set port number
	 * @param audit_port port number
	 */
	public static void setPort(int audit_port) {
		port = audit_port;
	}
	
	public static int getPort() {
		return port;
	}
	
	/**
	 * Method to be called to audit a Login
	 * @param audit_parameter - Data to be set into Message - @see LoginAuditParameter
	 * @param eventOutcomeIndicator - Result of Action
	 */
	public static void logLogin(LoginAuditParameter audit_parameter, String eventOutcomeIndicator) {
		//Nothing to do, if LoginAuditParameter is null
		if (audit_parameter == null) {
			return;
		}
		
		// Every exception, including one from a null device name, is printed and dropped, so a
		// failing audit never reaches the login caller.
		try {
			//create Login Message and send it to Audit server
			AuditMessage2 audit = new UserLogin(eventOutcomeIndicator,
					audit_parameter.getDeviceName().getId(),
					"Acme Health Systems",
					AuditSourceType.SPIRIT_AUTHENTICATION,
					audit_parameter.getUser(),
					null,
					audit_parameter.getDeviceName(), null, null);
			makeAudit(audit, "User Authentication");
		} catch (Exception e) {			
			e.printStackTrace();
		}	
	}
	
	/**
	 * Method to be called to audit a Logout
	 * @param audit_parameter - Data to be set into Message - @see LoginAuditParameter
	 * @param eventOutcomeIndicator - Result of Action
	 */
	public static void logLogout(LoginAuditParameter audit_parameter, String eventOutcomeIndicator) {
		
		//Nothing to do, if LoginAuditParameter is null
		if (audit_parameter == null) {
			return;
		}
		
		// As in logLogin, failures are only printed and never rethrown.
		try {
			//create Logout Message and send it to Audit server
			AuditMessage2 audit = new UserLogout(eventOutcomeIndicator,
					audit_parameter.getDeviceName().getId(),
					"Acme Health Systems",
					AuditSourceType.SPIRIT_AUTHENTICATION,
					audit_parameter.getUser(),
					null,
					audit_parameter.getDeviceName(), null, null);
			makeAudit(audit, "User Authentication");
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Send an audit message with given settings to Audit server
	 * @param audit - Audit to be send to Server
	 * @param device - Device name
	 * @throws AuditTrailException 
	 */
	private static void makeAudit(AuditMessage2 audit, String device) throws AuditTrailException{
		//in case Audit Server is defined, send it to server, else use the default destination
		if ((host == null) && (port == -1)) {		
			audit.send(device);
		} else {
			// Reached when either value was set, so a lone setHost still sends with port -1, and a
			// lone setPort sends with a null host.
			audit.send(device, "Spirit-Audit", host, port);
		}		
	}
	
}
