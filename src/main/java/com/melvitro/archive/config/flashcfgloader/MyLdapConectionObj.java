/*
 * Per-organization cache entry used by GeneralCfgLoader_new_. It holds the connection to load
 * through, the time the entry was created, and the loaded configuration, which stays null if
 * loading failed.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.ldap.connection.module.LdapConnection;

class MyLdapConectionObj{
    protected LdapConnection ldapConnection;
    protected long lastLoadTime;
    protected Configuration cfg; 
    
    public MyLdapConectionObj(LdapConnection ldapConnection, long lastLoadTime, Configuration cfg){
        this.lastLoadTime = lastLoadTime;
        this.ldapConnection = ldapConnection;
        this.cfg = cfg;
    }
}
