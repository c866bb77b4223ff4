/*
 * Supplies a DTO per call; DtoTableDef.getDto and DTOBaseHandle.newDto delegate to it.
 */
package com.melvitro.dto.base;

/**
 * Creates new DTO instances, e.g. the subclass a fetch of a DTO handle returns
 * (DTOBaseHandle.setAlternativeDtoCreator).
 */
public interface DtoCreatorInterface
{
	public DtoBase newDto();
}
