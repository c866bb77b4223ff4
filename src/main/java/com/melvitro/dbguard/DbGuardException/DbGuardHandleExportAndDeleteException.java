/*
 * Checked exception carrying either a message or a wrapped cause exception.
 */
package com.melvitro.dbguard.DbGuardException;

public class DbGuardHandleExportAndDeleteException extends Exception {

    public DbGuardHandleExportAndDeleteException(String msg) {
        super(msg);
    }

    public DbGuardHandleExportAndDeleteException(Exception e){
        super(e);
    }
}
