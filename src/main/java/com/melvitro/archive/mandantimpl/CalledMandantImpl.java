/*
 * Applies one fixed, configured set of mandant values to every store, whatever the calling AE. A
 * missing or empty set is a configuration error and raises an exception from both entry points.
 */
package com.melvitro.archive.mandantimpl;

import com.melvitro.convert.dcmtodto.DcmToDto;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.study.StudyDto;

import org.dcm4che.net.Association;

public class CalledMandantImpl extends BaseMandantImpl{
  
  private String[] usedCalledMandantValue;
  
  public void addCStoreMandantVal(DcmToDto dcmToDto, DtoHolder dtoHolder, Association assoc) throws Exception {
    
    // 4 = study level
    StudyDto styDto = (StudyDto) dcmToDto.getLastUsedDto(4);
    // Checked after the study DTO is fetched but before any mandant is added. The message names
    // the called AE.
    if(usedCalledMandantValue == null || usedCalledMandantValue.length == 0) {
      throw new Exception("CalledMandantImpl is configured but no mandant found for called >"+assoc.getCalledAET());
    }
    
    addMandantToDto(usedCalledMandantValue, dtoHolder, styDto);
  }
  
  
  public void setMandantValue(String[] usedCalledMandantValue) {
    this.usedCalledMandantValue = usedCalledMandantValue;
  }


  /**
   * The calling AE is ignored, and the configured array itself is returned.
   */
  public String[] getMandantValue(String callingAET) throws Exception {
    if(usedCalledMandantValue == null || usedCalledMandantValue.length == 0) {
      throw new Exception("CalledMandantImpl is configured but no mandant found ");
    }
    
    return usedCalledMandantValue;
  }

}
