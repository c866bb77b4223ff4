/*
 * Checked exception for configuration-setting failures, optionally carrying the DbGuardCfg the
 * message refers to.
 */
package com.melvitro.dbguard.DbGuardException;

import com.melvitro.dbguard.config.DbGuardCfg;

public class DbGuardSetCfgsException extends Exception {

    /**
     * Null unless the message-and-config constructor set it; getCfg returns it as stored.
     */
    DbGuardCfg cfg;

    public DbGuardSetCfgsException(String msg) {
        super(msg);
    }

    public DbGuardSetCfgsException(String msg,DbGuardCfg cfg){
        super(msg);
        this.cfg = cfg;
    }

    public DbGuardSetCfgsException(Exception e){
        super(e);
    }

    public DbGuardCfg getCfg(){return this.cfg;}
}
