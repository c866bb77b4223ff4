package com.lanbelor.proxy.handler.fq;

import ca.uhn.hl7v2.model.Message;

import com.lanbelor.adapter.util.FQTimeLine;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.xds.codes.mapping.CodeItem;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.handler.BaseFwEntry;
import com.melvitro.forward.handler.BaseFwHandle;
import com.melvitro.forward.handler.FwHandlerRegistry;
import com.melvitro.forward.handler.proxy.ProxyHl7V2FwHandler;

/**
 * Example of two ways to queue work: through the registered ProxyHl7V2 forward handler, and
 * through an inline BaseFwHandle.
 */
public class QueueExampleHandler extends ProxyRqBaseInjectionHandler {

	public QueueExampleHandler() throws Exception, ClassNotFoundException {
	}

	@Override
	protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception {
		// EXAMPLE
		// calling the forward handler 'ProxyHl7V2FwHandler' in order to deliver a HL7 V2 message
		CodeMap dstCfg = new CodeMap();
		// The handler configuration is copied first, so the settings put below are applied after
		// it.
		dstCfg.putAll(getHandlerCfgMap());
		byte[] hl7V2Message = new String("MSH....").getBytes();
		dstCfg.put("host", new CodeItem("host", "localhost", null, null, null));
		dstCfg.put("port", new CodeItem("port", "2360", null, null, null));
		dstCfg.put("threadGroup", new CodeItem("threadGroup", "all messages with the same value will be executed in FIFO", null, null, null));

		// The cast throws if the registry holds a different handler type under "ProxyHl7V2".
		ProxyHl7V2FwHandler fwHandler = (ProxyHl7V2FwHandler) FwHandlerRegistry.instance().getHandler("ProxyHl7V2");
		fwHandler.queueOrProcessMessage(trans.log(), dstCfg, hl7V2Message, "sndFac", "sndApp", false, null);
		
		
		// EXAMPLE
		// Your own handler, which should be triggered when processing the queued message
		BaseFwHandle<ForwardDto, Message> queueHandler = new BaseFwHandle<ForwardDto, Message>() {
	
			public String getName() {
				return "MyV2QueueEntry";
			}
	
			protected ForwardDto createqueueEntry(BaseFwEntry<ForwardDto> data) throws Exception {
				return data.getData();
	
			}
	
			// Runs when the queued entry is processed; the dto carries the data file and the props
			// set before queuing.
			@Override
			public Message processEntry(DtoOutputListner log, ForwardDto dto, FQTimeLine timeline) throws Exception {
				// dto contains the V2 message to be send
				byte[] v2Bytes = dto.getDataFile();
				
				// dto contains all passed properties
				String propValue = dto.getPropStr("host");
				
				// after using v2Bytes and properties
				return null;
			}
		};

		// creating queueEntry with dto instance containing the data required for processing the entry via the processEntry method
		ForwardDto dto = ForwardDto.createFreshInstance();
		dto.setDataFile(new String("MSH....").getBytes());
		dto.setForwardGroup("all messages with the same value will be executed in FIFO");
		dto.setProp("whatEverPropValue", "you like to pass via the queue to the processEntry method");
		// The entry keeps the transaction log, so processing can log against the originating
		// transaction.
		BaseFwEntry<ForwardDto> entry = new BaseFwEntry<>(dto, trans.log());
		queueHandler.addEntry(entry, true);

		return false;
	}

}
