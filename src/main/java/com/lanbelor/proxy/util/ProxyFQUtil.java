/*
 * Queues a forward DTO: it stamps the DTO as a new order from this proxy host and inserts it
 * through a DtoConnect, logging the elapsed time.
 */
package com.lanbelor.proxy.util;

import ca.uhn.hl7v2.HL7Exception;

import com.lanbelor.proxy.cfg.ProxyDevice;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;

import java.util.Vector;

public class ProxyFQUtil {
    
    /**
     * Status, creation node, creation time and retry count are reset before the insert, so a
     * reused DTO is stored as fresh. The connection is removed in finally even if create or insert
     * fails, and the handle writes its output to the caller's log.
     */
    public void processMessage(ArchiveLogMessage log, ForwardDto dto) throws HL7Exception, Exception {
        long stop=System.currentTimeMillis();
        log.addInfo("ProxyFQUtil.processMessage ->"+dto.getForwardType());
        dto.setOrderStatus("CREATED");
        dto.setCreationNode(ProxyDevice.instanceNullAble().getProxyHost());
        dto.setCreationDateTime(ForwardDto.getNextCreationTimeMillis());
        dto.setRetry(0);
        
        DtoConnect connect = null;
        try {
            connect = new DtoConnect();
            Vector vec = new Vector();
            ForwardDtoHandle handle = new ForwardDtoHandle();
            vec.add(handle);
            handle.setOutPutListener(log);
            connect.create();
            connect.insert(dto, vec);
        } finally {
            if (connect != null) {
                connect.remove();
            }
        }
        
        log.addFine("ProxyFQUtil.processMessage -> done in :"+(System.currentTimeMillis()-stop));

    }
    
    

}
