/*
 * Package-private adapter that points a BaseFilterCmAccess at the maps a BaseCodeMapper holds,
 * asking it through getMapper() each time getCodeMapperInstance is called.
 */
package com.lanbelor.xds.codes.mapping;

/**
 * Group lookups ({@link BaseFilterCmAccess}) in the current maps of one code mapper.
 */
class MapperFilterCmAccess extends BaseFilterCmAccess
{
	private final BaseCodeMapper mapper;

	MapperFilterCmAccess(BaseCodeMapper mapper, String name, String cfgMarker, String identMarker)
	{
		super(name, cfgMarker, identMarker);
		this.mapper = mapper;
	}

	@Override
	protected CodeMapper getCodeMapperInstance()
	{
		return mapper.getMapper();
	}
}
