/*
 * Chooses mandant values by calling AE title, looking them up in a map set through
 * setMandantValue. When the entry is absent or empty, the network AE config decides between
 * throwing and going on without a mandant. For that reason nwAeCfg must be set before a lookup
 * misses.
 */
package com.melvitro.archive.mandantimpl;

import com.melvitro.convert.dcmtodto.DcmToDto;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.study.StudyDto;

import java.util.HashMap;

import org.dcm4che.net.Association;

public class CallingMandantImpl extends BaseMandantImpl{
  
  /**
   * Raw map whose keys are calling AE titles; each value is cast to String[] on read.
   */
  private HashMap mapCallingMandantValues;
  
  public void addCStoreMandantVal(DcmToDto dcmToDto, DtoHolder dtoHolder, Association assoc) throws Exception {
    
    // 4 = study level
    StudyDto styDto = (StudyDto) dcmToDto.getLastUsedDto(4);
    String calling = assoc.getCallingAET();
    // With no entry and the lenient setting, the method returns before touching the DtoHolder.
    String[] callingMandantValues = (String[]) mapCallingMandantValues.get(calling);
    if(callingMandantValues == null || callingMandantValues.length == 0) {
      if(nwAeCfg.isExceptionIfCallingMandantConfiguredButNoCfgFound()) {
        throw new Exception("CallingMandantImpl is configured but no mandant found for calling >"+calling);
      }
      else {
        // do nothing no mandant wanted
        return;
      }
    }
    
    addMandantToDto(callingMandantValues, dtoHolder, styDto);
  }
  
  
  public void setMandantValue(HashMap mapCallingMandantValues) {
    this.mapCallingMandantValues = mapCallingMandantValues;
  }


  public String[] getMandantValue(String callingAET) throws Exception {
    String[] callingMandantValues = (String[]) mapCallingMandantValues.get(callingAET);
    // In the lenient case this returns the shared empty array rather than null, so callers can
    // loop without a null check.
    if(callingMandantValues == null || callingMandantValues.length == 0) {
      if(nwAeCfg.isExceptionIfCallingMandantConfiguredButNoCfgFound()) {
        throw new Exception("CallingMandantImpl is configured but no mandant found for calling >"+callingAET);
      }
      else {
        // do nothing no mandant wanted
        return NoMandantImpl.NO_MANDANTS;
      }
    }
    return callingMandantValues;
  }

}
