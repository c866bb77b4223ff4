/*
 * Manual test that starts ForwardManag, registers a handler that only prints each entry, and
 * queues two test orders through it, one synchronously and one asynchronously. Each order is a
 * fresh ForwardDto in group TestGroup whose called value carries the entry number.
 */
package com.melvitro.forward.main;

import com.lanbelor.adapter.util.FQTimeLine;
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

public class FwHandlerTest
{

	public class TestFwHandler extends BaseFwHandle<ForwardDto, Object>
	{

		private void generateNewEntry(ArchiveLogMessage log, int i, boolean asynch)
				throws Exception
		{
			ForwardDto dto =  ForwardDto.createFreshInstance();
			dto.setForwardGroup("TestGroup");
			dto.setCalled(i+"");
			
			boolean  addTheEntryToTheFlusher = false;
			
			addEntry(new BaseFwEntry<ForwardDto>(dto,log), asynch,addTheEntryToTheFlusher);
		}

		@Override
		public String getName()
		{
			return "TestFwHandler";
		}

		@Override
		protected ForwardDto createqueueEntry(BaseFwEntry<ForwardDto> data)
				throws Exception
		{
			// The queue entry is the DTO itself, with no conversion.
			return data.getData();
		}

		@Override
		public Object processEntry(DtoOutputListner log, ForwardDto dto, FQTimeLine timeline) throws Exception
		{
			// Prints the called value and primary key and returns null, producing no result for
			// the entry.
			System.out.println("<ProcessEntry> ------- :"+dto.getCalled()+"/"+dto.getPk());
			
			return null;
		}

	}
	
	public FwHandlerTest() throws Exception
	{
		LogFactory.getAuditLogger("SpiritDcmServices").setLevel(Level.FINE);
		ArchiveLogMessage log = new ArchiveLogMessage(new Action(
				"TestFwManag"), "TestFwManag");
		
		ForwardManag.getInstance().start(log);
		
		
		TestFwHandler handler = new TestFwHandler();
		
		 // An existing registration under the name TestFwHandler is kept, so the handler is added
		 // only when none is registered yet.
		 if (FwHandlerRegistry.instance().getHandler(handler.getName()) == null)
		 {
			 FwHandlerRegistry.instance().addHandler(handler);
		 }
		 
		
		// Both entries use called value 1; the flag queues the first synchronously and the second
		// asynchronously.
		handler.generateNewEntry(log, 1,false);
		handler.generateNewEntry(log, 1,true);
		
		
		log.clearLog();

		
	}

	public static void main(String[] args) throws Exception
	{
		 DOMConfigurator.configureAndWatch("log4j.xml", 60000);
		 
		 new FwHandlerTest();
	}

}
