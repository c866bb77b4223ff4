/*
 * Manual test that loads configuration, fills the forward queue with test orders and only then
 * starts ForwardManag. The handler prints each entry, and on the first entry whose called value is
 * 5 it blocks its processing thread forever. The static errorDone flag makes that block happen at
 * most once across all handler instances.
 */
package com.melvitro.forward.main;

import com.lanbelor.adapter.util.FQTimeLine;
import com.melvitro.archive.config.creator.DcmSrvCfgLoader;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.DtoOutputListner;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.forward.handler.BaseFwEntry;
import com.melvitro.forward.handler.BaseFwHandle;
import com.melvitro.forward.handler.FwHandlerRegistry;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.LogFactory;

import java.util.logging.Level;

import org.apache.log4j.xml.DOMConfigurator;

public class FwManagTest {
	public  class TestFwHandler extends BaseFwHandle<ForwardDto, Object> {
		
		private void generateNewEntry(ArchiveLogMessage log, int i,
				boolean asynch) throws Exception {
			ForwardDto dto = ForwardDto.createFreshInstance();
			dto.setForwardGroup("TestGroup");
			dto.setCalled(i + "");

			addEntry(new BaseFwEntry<ForwardDto>(dto, log), asynch);
		}

		@Override
		public String getName() {
			return "TestFwHandler";
		}

		@Override
		protected ForwardDto createqueueEntry(BaseFwEntry<ForwardDto> data)
				throws Exception {
			return data.getData();
		}

		@Override
		public Object processEntry(DtoOutputListner log, ForwardDto dto, FQTimeLine timeline) throws Exception {
			System.out.println("<ProcessEntry> ------- :" + dto.getCalled()
					+ "/" + dto.getPk());
			

			// parseInt throws for a non-numeric called value; all entries created here use
			// numbers, including -1.
			if (errorDone == false && Integer.parseInt(dto.getCalled()) == 5) {
				
				// hold the system from this point on to emulate an event we want to show 

				errorDone = true;
				
				// Sleeps in 10 ms steps forever, holding the processing thread; any exception from
				// sleep is swallowed.
				while (true) {
					try {
						Thread.currentThread().sleep(10);	
					} catch (Exception e) {
					}

				}
			}
			
			return null;
		}

	}

	public FwManagTest() throws Exception {
		
		LogFactory.getAuditLogger("SpiritDcmServices").setLevel(Level.FINE);
		
		ArchiveLogMessage log = new ArchiveLogMessage(new Action(
				"TestFwManag"), "TestFwManag");
		
		DcmSrvCfgLoader.loadDcmServiceCfg();

		TestFwHandler handler = new TestFwHandler();
		// This entry with called value -1 is queued synchronously before any handler is
		// registered.
		handler.generateNewEntry(log, -1, false);
		
		// A second handler instance is registered, while entries are queued through the first one.
		FwHandlerRegistry.instance().addHandler(new TestFwHandler());
		ForwardGroupHandle.discardLogMessage = true;

		
		int count = 10;
		
		System.out.println("FwManagTest ######### start creating FQ entries - count :"+ count);

		for (int i = 0; i < count; i++)
		{
			handler.generateNewEntry(log, i, true);
			// With count 10, only i = 0 clears the log; the check would fire again only from i =
			// 1000.
			if (i%1000 == 0)
			{
				log.clearLog();
			}
		}
		System.out.println("Added '" + count + "' orders ");

		// ForwardManag starts only after every addEntry call above has returned.
		ForwardManag.getInstance().start(log);
		
        log.clearLog();
	}

	/**
	 * Shared by all TestFwHandler instances and never reset in this file.
	 */
	public static boolean errorDone = false;

	public static void main(String[] args) throws Exception {
		DOMConfigurator.configureAndWatch("log4j.xml", 60000);

		new FwManagTest();
	}





}
