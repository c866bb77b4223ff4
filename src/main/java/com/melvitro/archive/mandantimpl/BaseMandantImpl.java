/*
 * Abstract base for strategies that pick the mandant values for a store and attach them to a study
 * held in a DtoHolder. Subclasses supply the values, and the shared helper adds only the missing
 * ones.
 */
package com.melvitro.archive.mandantimpl;

import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.convert.dcmtodto.DcmToDto;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.dto.study.StudyMandantDto;

import org.dcm4che.net.Association;

public abstract class BaseMandantImpl {
  protected DcmSrvNetworkAeCfg nwAeCfg = null;
  
  
  public abstract void addCStoreMandantVal(DcmToDto dcmToDto, DtoHolder dtoHolder, Association assoc) throws Exception;
  
  
  /**
   * Values the study already has are skipped, so duplicates add nothing. An empty array adds
   * nothing, and a null array throws NullPointerException on its length.
   */
  protected void addMandantToDto(String[] usedMandantValue, DtoHolder dtoHolder, StudyDto styDto) throws Exception{
    for(int i = 0; i<usedMandantValue.length;i++ ) {
      StudyMandantDto studyMandantDto = styDto.getStudyMandant(usedMandantValue[i]);
      if(studyMandantDto == null) {
        studyMandantDto = new StudyMandantDto();
        studyMandantDto.setMandant(usedMandantValue[i]);
        dtoHolder.addExtDto(studyMandantDto, styDto);
      }
    }
  }
  
  
  public abstract String[] getMandantValue(String callingAET) throws Exception;


  public void setNwAeCfg(DcmSrvNetworkAeCfg nwAeCfg) {
    this.nwAeCfg = nwAeCfg;
  }
  
  
}
