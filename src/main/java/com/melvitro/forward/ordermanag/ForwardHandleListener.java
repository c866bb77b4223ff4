/*
 * Callbacks that let a caller inspect or change a ForwardHandle's orders at build and flush time.
 */
package com.melvitro.forward.ordermanag;

import com.melvitro.dto.forward.ForwardDto;

public interface ForwardHandleListener {

	public void init(ForwardHandle handle, ForwardDto dto);
	public void beforeDBFlusherDto(ForwardHandle handle, ForwardDto dto);
	public void beforeDBFlusherDtos(ForwardHandle handle);
	
}
