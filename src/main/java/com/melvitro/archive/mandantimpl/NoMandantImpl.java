/*
 * Strategy for stores that carry no mandant: storing only prints a trace line, and the lookup
 * returns one shared empty array.
 */
package com.melvitro.archive.mandantimpl;

import com.melvitro.convert.dcmtodto.DcmToDto;
import com.melvitro.dto.base.holder.DtoHolder;

import org.dcm4che.net.Association;

public class NoMandantImpl extends BaseMandantImpl{
  
  final static String[] NO_MANDANTS = new String[0];
  
  
  public void addCStoreMandantVal(DcmToDto dcmToDto, DtoHolder dtoHolder, Association assoc) throws Exception {
    System.out.println("NoMandantImpl.addCStoreMandantVal");
  }


  public String[] getMandantValue(String callingAET) {
    return NO_MANDANTS;
  }
  
}
