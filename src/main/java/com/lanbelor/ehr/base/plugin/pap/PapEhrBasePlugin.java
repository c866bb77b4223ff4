/*
 * Exposes consent administration, policy repository and folder permission operations by forwarding
 * each interface call to an executor held by a named handler. Every public operation takes the
 * same path: a private getter fetches the handler from the base plugin by its string key and casts
 * it, the handler supplies the executor for that operation, execBase runs the request, and the
 * result is cast back to the matching response type. Each operation comes in two overloads, one
 * taking a Transaction and one that passes null in its place. The constructor registers a servlet
 * executer on the session base during construction.
 */
package com.lanbelor.ehr.base.plugin.pap;

import com.lanbelor.ehr.base.plugin.EhrBasePlugin;
import com.lanbelor.ehr.base.plugin.pap.access.EFAPluginAccess;
import com.lanbelor.ehr.base.plugin.pap.access.PapCfgPluginAccess;
import com.lanbelor.ehr.base.plugin.pap.access.PapPluginAccess;
import com.lanbelor.ehr.base.plugin.pap.access.PolicyRepositoryPluginAccess;
import com.lanbelor.ehr.base.plugin.pap.data.EFACreateRq;
import com.lanbelor.ehr.base.plugin.pap.data.EFACreateRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EFAQueryRq;
import com.lanbelor.ehr.base.plugin.pap.data.EFAQueryRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EFAUpdateRq;
import com.lanbelor.ehr.base.plugin.pap.data.EFAUpdateRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapCfgRq;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapCfgRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapPrintRq;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapPrintRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapQRq;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapQRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapSubmitRq;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapSubmitRsp;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapTemplateRq;
import com.lanbelor.ehr.base.plugin.pap.data.EhrPapTemplateRsp;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyDiscardRq;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyDiscardRsp;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyRetrieveRq;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyRetrieveRsp;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicySubmitOrUpdateRq;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicySubmitOrUpdateRsp;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicySubmitRq;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicySubmitRsp;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyUpdateRq;
import com.lanbelor.ehr.base.plugin.pap.data.polrep.EhrPolicyUpdateRsp;
import com.lanbelor.ehr.base.plugin.pap.handler.EFAHandler;
import com.lanbelor.ehr.base.plugin.pap.handler.PolicyAdminHandler;
import com.lanbelor.ehr.base.plugin.pap.handler.PolicyRepositoryHandler;
import com.lanbelor.ehr.base.session.EhrSessionBase;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.melvitro.archive.log.transaction.Transaction;

/**
 * PAP plugin, delegating the public access interfaces to the policy administration,
 * policy repository and EFA handlers.
 */

final class PapEhrBasePlugin extends EhrBasePlugin<PapPluginCfg> implements PapPluginAccess, PapCfgPluginAccess, PolicyRepositoryPluginAccess, EFAPluginAccess  {

	/**
	 * Package-private, so only code in this package can create the plugin. The session base given
	 * here both receives the configuration through the superclass and has the servlet executer
	 * registered on it.
	 */
	PapEhrBasePlugin( EhrSessionBase base ) throws Exception {

		// A new PapPluginCfg is built for each plugin instance. Its constructor names the config
		// "PapPlugin", the same string that getPluginName returns.
		super( new PapPluginCfg(), base );
		// Registers the executer under the key "PapAction" on the session base. Any exception
		// thrown by super or by this registration propagates out of the constructor.
		base.addServletExecuter( "PapAction", new PapServletExecuter() );

	}

	/**
	 * Get the plugin name
	 * 
	 * @return plugin name
	 */
	public String getPluginName() {

		// Fixed identifier that matches the name passed to the PapPluginCfg superclass, so
		// changing one without the other makes them disagree.
		return "PapPlugin";

	}
	
	/**
	 * Get the plugin vendor
	 * 
	 * @return plugin vendor
	 */
	public String getPluginVendor() {
		
		return "Tiani-Spirit";
		
	}
	
	/**
	 * Get plugin version
	 *
	 * @return plugin version
	 */
	public String getPluginVersion() {

		return "1.0";

	}

	/**
	 * Looks up the handler on each call rather than caching it, so every operation sees whatever
	 * getHandler returns at that moment. If the object stored under "PolicyAdminHandler" is not a
	 * PolicyAdminHandler, the cast throws ClassCastException.
	 */
	private PolicyAdminHandler getPolicyAdministrationHandler() throws EhrException {
		
		return (PolicyAdminHandler) getHandler( "PolicyAdminHandler" );
		
	}
	
	/**
	 * Transaction-aware variant, where the trans argument goes straight through to execBase
	 * unchanged.
	 */
	@Override
	public EhrPapQRsp queryConsent(EhrPapQRq rq, Transaction trans) throws EhrException {
		return (EhrPapQRsp)getPolicyAdministrationHandler().getQueryConsentExec().execBase(rq, trans);
	}
	
	@Override
	public EhrPapQRsp queryConsent(EhrPapQRq rq) throws EhrException {
		// Uses the same executor as the overload above, with null in place of the transaction, so
		// both paths share one implementation and differ only in that argument.
		return (EhrPapQRsp)this.getPolicyAdministrationHandler().getQueryConsentExec().execBase(rq, null);
	}

	@Override
	public EhrPapSubmitRsp submitConsent(EhrPapSubmitRq rq, Transaction trans) throws EhrException {
		return (EhrPapSubmitRsp)getPolicyAdministrationHandler().getSubmitConsentExec().execBase(rq, trans);
	}
	
	@Override
	public EhrPapSubmitRsp submitConsent(EhrPapSubmitRq rq) throws EhrException {
		return (EhrPapSubmitRsp)this.getPolicyAdministrationHandler().getSubmitConsentExec().execBase(rq, null);
	}
	
	@Override
	public EhrPapPrintRsp printConsent(EhrPapPrintRq rq) throws EhrException {
		// The print overloads are declared in reverse order to the others, with the
		// null-transaction variant first, but they follow the same delegation pattern.
		return (EhrPapPrintRsp)this.getPolicyAdministrationHandler().getPrintConsentExec().execBase(rq, null);
	}
	
	@Override
	public EhrPapPrintRsp printConsent(EhrPapPrintRq rq, Transaction trans) throws EhrException {
		return (EhrPapPrintRsp)this.getPolicyAdministrationHandler().getPrintConsentExec().execBase(rq, trans);
	}
	
        
    /**
     * Configuration loading and preset submission both take EhrPapCfgRq and return EhrPapCfgRsp,
     * but each runs through a different executor of the same handler.
     */
    @Override
    public EhrPapCfgRsp loadPapConfiguration(EhrPapCfgRq rq) throws EhrException {
        return (EhrPapCfgRsp)this.getPolicyAdministrationHandler().getLoadPapConfigurationExec().execBase(rq, null);
    }
    
    @Override    
    public EhrPapCfgRsp loadPapConfiguration(EhrPapCfgRq rq, Transaction trans) throws EhrException {
            return (EhrPapCfgRsp)this.getPolicyAdministrationHandler().getLoadPapConfigurationExec().execBase(rq, trans);
    }
        
    @Override        
    public EhrPapCfgRsp submitPolicyPresets(EhrPapCfgRq rq) throws EhrException {
        return (EhrPapCfgRsp)this.getPolicyAdministrationHandler().getSubmitPolicyPresetsExec().execBase(rq, null);
    }
	
    @Override		
    public EhrPapCfgRsp submitPolicyPresets(EhrPapCfgRq rq, Transaction trans) throws EhrException {
            return (EhrPapCfgRsp)this.getPolicyAdministrationHandler().getSubmitPolicyPresetsExec().execBase(rq, trans);
    }
	
    @Override		
    public EhrPapTemplateRsp createTemplateInstance(EhrPapTemplateRq rq) throws EhrException {
        return (EhrPapTemplateRsp)this.getPolicyAdministrationHandler().getCreateTemplateInstanceExec().execBase(rq, null);
    }

    @Override		
    public EhrPapTemplateRsp createTemplateInstance(EhrPapTemplateRq rq, Transaction trans) throws EhrException {
            return (EhrPapTemplateRsp)this.getPolicyAdministrationHandler().getCreateTemplateInstanceExec().execBase(rq, trans);
    }
		
    /**
     * Second handler key with the same lookup-and-cast pattern, so a mismatched registration fails
     * here with ClassCastException before any executor is obtained.
     */
    private PolicyRepositoryHandler getPolicyRepositoryHandler() throws EhrException {
            return (PolicyRepositoryHandler) getHandler( "PolicyRepositoryHandler" );
    }
    
    
    /**
     * Repository operations mirror the consent ones: retrieve, submit, update, submit-or-update
     * and discard each get their own executor from this handler.
     */
    @Override	
    public EhrPolicyRetrieveRsp retrievePolicies(EhrPolicyRetrieveRq rq, Transaction trans) throws EhrException {
        return (EhrPolicyRetrieveRsp)this.getPolicyRepositoryHandler().getRetrievePoliciesExec().execBase(rq, trans);
    }
	
    @Override	
    public EhrPolicyRetrieveRsp retrievePolicies(EhrPolicyRetrieveRq rq) throws EhrException {
            return (EhrPolicyRetrieveRsp)this.getPolicyRepositoryHandler().getRetrievePoliciesExec().execBase(rq, null);
    }

    @Override	
    public EhrPolicySubmitRsp submitPolicies(EhrPolicySubmitRq rq) throws EhrException {
        return (EhrPolicySubmitRsp)this.getPolicyRepositoryHandler().getSubmitPoliciesExec().execBase(rq, null);
    }
	
    @Override	
    public EhrPolicySubmitRsp submitPolicies(EhrPolicySubmitRq rq, Transaction trans) throws EhrException {
            return (EhrPolicySubmitRsp)this.getPolicyRepositoryHandler().getSubmitPoliciesExec().execBase(rq, trans);
    }
	
    @Override	
    public EhrPolicyUpdateRsp updatePolicies(EhrPolicyUpdateRq rq) throws EhrException {
        return (EhrPolicyUpdateRsp)this.getPolicyRepositoryHandler().getUpdatePoliciesExec().execBase(rq, null);
    }
	
    @Override	
    public EhrPolicyUpdateRsp updatePolicies(EhrPolicyUpdateRq rq, Transaction trans) throws EhrException {
            return (EhrPolicyUpdateRsp)this.getPolicyRepositoryHandler().getUpdatePoliciesExec().execBase(rq, trans);
    }
		
    /**
     * A single call covering both creating and updating, handled by its own executor rather than
     * by combining submitPolicies and updatePolicies in this class.
     */
    @Override	
    public EhrPolicySubmitOrUpdateRsp submitOrUpdatePolicies(EhrPolicySubmitOrUpdateRq rq) throws EhrException {
        return (EhrPolicySubmitOrUpdateRsp)this.getPolicyRepositoryHandler().getSubmitOrUpdatePoliciesExec().execBase(rq, null);
    }
	
    @Override	
    public EhrPolicySubmitOrUpdateRsp submitOrUpdatePolicies(EhrPolicySubmitOrUpdateRq rq, Transaction trans) throws EhrException {
            return (EhrPolicySubmitOrUpdateRsp)this.getPolicyRepositoryHandler().getSubmitOrUpdatePoliciesExec().execBase(rq, trans);
    }
	
    @Override	
    public EhrPolicyDiscardRsp discardPolicies(EhrPolicyDiscardRq rq) throws EhrException {
        return (EhrPolicyDiscardRsp)this.getPolicyRepositoryHandler().getDiscardPoliciesExec().execBase(rq, null);
    }
	
    @Override	
    public EhrPolicyDiscardRsp discardPolicies(EhrPolicyDiscardRq rq, Transaction trans) throws EhrException {
            return (EhrPolicyDiscardRsp)this.getPolicyRepositoryHandler().getDiscardPoliciesExec().execBase(rq, trans);
    }

    /**
     * Third handler key, looked up on every call like the other two getters.
     */
    private EFAHandler getEFAHandler() throws EhrException {
        return (EFAHandler) getHandler("EFAHandler");
    }

    /**
     * The cast on the value returned by execBase is only checked at run time, so an executor that
     * returns a different response type fails here with ClassCastException rather than at compile
     * time.
     */
    @Override
    public EFACreateRsp createEFAFolderWithPermission(EFACreateRq rq, Transaction trans) throws EhrException {
        return (EFACreateRsp)getEFAHandler().getCreateEFAFolderWithPermissionExec().execBase(rq, trans);
    }

    @Override
    public EFACreateRsp createEFAFolderWithPermission(EFACreateRq rq) throws EhrException {
        return (EFACreateRsp)getEFAHandler().getCreateEFAFolderWithPermissionExec().execBase(rq, null);
    }

    @Override
    public EFAUpdateRsp updateEFAFolderPermission(EFAUpdateRq rq, Transaction trans) throws EhrException {
        return (EFAUpdateRsp)getEFAHandler().getUpdateEFAFolderPermissionExec().execBase(rq, trans);
    }

    @Override
    public EFAUpdateRsp updateEFAFolderPermission(EFAUpdateRq rq) throws EhrException {
        return (EFAUpdateRsp)getEFAHandler().getUpdateEFAFolderPermissionExec().execBase(rq, null);
    }

    @Override
    public EFAQueryRsp queryEFAFolderPermission(EFAQueryRq rq, Transaction trans) throws EhrException {
        return (EFAQueryRsp)getEFAHandler().getQueryEFAFolderPermissionExec().execBase(rq, trans);
    }

    /**
     * Last null-transaction overload, which shares the executor with the overload above exactly as
     * the consent and repository pairs do.
     */
    @Override
    public EFAQueryRsp queryEFAFolderPermission(EFAQueryRq rq) throws EhrException {
        return (EFAQueryRsp)getEFAHandler().getQueryEFAFolderPermissionExec().execBase(rq, null);
    }

}
