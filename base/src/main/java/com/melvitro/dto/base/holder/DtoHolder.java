/*
 * Holds root DTOs in insertion order under string keys built from type and identifying values, and
 * folds each added DTO with a known key into the held one. merge takes over values as the settings
 * say, then passes every child to addExtDto, which merges it into a child of equal key or appends
 * it, recursing down the tree. setKeys gives each new DTO and its subtree an ExtDtoObj holding the
 * '/'-joined key path from the root.
 */
package com.melvitro.dto.base.holder;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoTableDef;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Collects DTO trees by key: a root DTO whose identifying fields (DtoTableDef.ids) equal those of
 * one already held is merged into it, its children likewise into the held one's children. A DTO
 * without its first identifying value is known by its children too: patients without Patient ID
 * are merged only if of the same study. Each held DTO gets an ExtDtoObj with its key as ext object.
 */
public class DtoHolder implements Cloneable
{
	private String name;
	private boolean mergeDtoValues = true;
	private boolean overwriteByMerge = false;
	private boolean mergeChilds = true;
	private LinkedHashMap<String, DtoBase> roots = new LinkedHashMap<String, DtoBase>();
	/**
	 * Keys are group index and dict index written one after the other, e.g. group 1 and dict 12
	 * give "112".
	 */
	private HashMap<String, DtoBase> mapNotSetModifyNotNullTagsDtos = null;

	public DtoHolder(String name)
	{
		this.name = name;
	}

	/**
	 * @param mergeDtoValues
	 *            values of an added DTO are taken into the held one of the same key
	 * @param overwriteByMerge
	 *            taken values overwrite values of the held DTO (else only its null values are set)
	 * @param mergeChilds
	 *            children of an added DTO are merged into the held one's children
	 */
	public DtoHolder(String name, boolean mergeDtoValues, boolean overwriteByMerge, boolean mergeChilds)
	{
		this.name = name;
		this.mergeDtoValues = mergeDtoValues;
		this.overwriteByMerge = overwriteByMerge;
		this.mergeChilds = mergeChilds;
	}

	public String getName()
	{
		return name;
	}

	public void setMergeDtoValues(boolean mergeDtoValues)
	{
		this.mergeDtoValues = mergeDtoValues;
	}

	public void setOverwriteByMerge(boolean overwriteByMerge)
	{
		this.overwriteByMerge = overwriteByMerge;
	}

	/**
	 * per DTO type (key group index + dict index) a DTO whose not null fields are taken by a merge
	 * without marking the held DTO modified
	 */
	public void setMapNotSetModifyNotNullTagsDtos(HashMap<String, DtoBase> map)
	{
		this.mapNotSetModifyNotNullTagsDtos = map;
	}

	/** the identifying fields of a type, null if the group is not registered */
	public DtoHolderInfo getUsedHolderInfoFor(int dtoGroupIndex, int dictIndex) throws Exception
	{
		// Only groups with a registered factory answer; the names are those of the identifying
		// fields, in their order.
		if (DtoGroupCreatorFac.getDtoGroupCreatorFac(dtoGroupIndex) == null)
			return null;
		DtoTableDef def = DtoTableDef.getDef(dtoGroupIndex, dictIndex);
		if (def == null)
			return null;
		int[] idx = def.getIdFields();
		String[] ids = new String[idx.length];
		for (int i = 0; i < idx.length; i++)
			ids[i] = def.getFieldName(idx[i]);
		return new DtoHolderInfo(dtoGroupIndex, dictIndex, ids);
	}

	/**
	 * the key of a DTO: its type and identifying values (its primary key if the type has none); without its first
	 * identifying value also the keys of its children
	 */
	public String getKey(DtoBase dto)
	{
		DtoTableDef def = dto.getDtoTableDef();
		StringBuffer sb = new StringBuffer().append(def.getGroupIndex()).append('_').append(def.getDictIndex()).append(':');
		int[] ids = def.getIdFields();
		// Types without identifying fields are keyed by primary key or, lacking one, by identity
		// hash, which keeps new DTOs of such types apart.
		if (ids.length == 0)
			return sb.append(dto.getPk() != null ? dto.getPk() : "#" + System.identityHashCode(dto)).toString();
		for (int i = 0; i < ids.length; i++)
		{
			if (i > 0)
				sb.append('|');
			// Example: group 2, dict 5 and values A and null give "2_5:A|null".
			sb.append(dto.getDtoValue(ids[i]));
		}
		// When the first identifying value is null, the keys of all children are appended after
		// '+', so two such DTOs match only with the same child keys in the same order.
		for (int i = 0; dto.getDtoValue(ids[0]) == null && i < dto.getChildEndIndex(); i++)
		{
			Object o = dto.getChildsParents()[i];
			if (o instanceof ArrayList)
				for (Object c : (ArrayList) o)
					sb.append('+').append(getKey((DtoBase) c));
		}
		return sb.toString();
	}

	public void addRootDto(DtoBase dto)
	{
		// The key is taken when the DTO is added; later changes to its values do not move it in
		// roots.
		String key = getKey(dto);
		DtoBase held = roots.get(key);
		if (held == null)
		{
			roots.put(key, dto);
			setKeys(dto, key);
		}
		else
		{
			// The added DTO is not kept itself: its values and children go into the held one.
			merge(held, dto, key);
		}
	}

	public void addRootDtos(List dtos)
	{
		for (int i = 0; i < dtos.size(); i++)
			addRootDto((DtoBase) dtos.get(i));
	}

	/** adds a DTO as child of a DTO of the holder (e.g. a file location to its series) */
	public void addExtDto(DtoBase ext, DtoBase parent)
	{
		// A parent held here has its key path in its ExtDtoObj; otherwise its own key starts the
		// path.
		String parentKey = parent.getExtObj() instanceof ExtDtoObj ? ((ExtDtoObj) parent.getExtObj()).getID() : getKey(parent);
		ArrayList list = parent.getChildList(ext.getDtoDictIndex());
		String key = parentKey + "/" + getKey(ext);
		for (int i = 0; i < list.size(); i++)
		{
			DtoBase d = (DtoBase) list.get(i);
			// Only children of types with identifying fields are merged into an equal-keyed
			// sibling; others are always appended.
			if (d.getDtoTableDef().getIdFields().length > 0 && getKey(d).equals(getKey(ext)))
			{
				merge(d, ext, key);
				return;
			}
		}
		list.add(ext);
		ext.setDto(parent.getDtoDictIndex(), parent);
		setKeys(ext, key);
	}

	/** adds all root DTOs of the other holder */
	public void mergeDtoHolders(DtoHolder other)
	{
		// The other holder's DTOs are taken over as they are when their keys are new here, so both
		// holders then share them.
		addRootDtos(new ArrayList<DtoBase>(other.roots.values()));
	}

	private void merge(DtoBase held, DtoBase dto, String key)
	{
		if (mergeDtoValues)
		{
			DtoBase notModify = null;
			if (mapNotSetModifyNotNullTagsDtos != null)
				notModify = mapNotSetModifyNotNullTagsDtos.get(dto.getDtoGroupIndex() + "" + dto.getDtoDictIndex());
			held.mergeValues(dto, overwriteByMerge, notModify);
		}
		if (!mergeChilds)
			return;
		for (int i = 0; i < dto.getChildEndIndex(); i++)
		{
			Object o = dto.getChildsParents()[i];
			if (!(o instanceof ArrayList))
				continue;
			ArrayList childs = (ArrayList) o;
			for (int j = 0; j < childs.size(); j++)
				addExtDto((DtoBase) childs.get(j), held);
		}
	}

	private void setKeys(DtoBase dto, String key)
	{
		dto.setExtObj(new ExtDtoObj(key));
		for (int i = 0; i < dto.getChildEndIndex(); i++)
		{
			Object o = dto.getChildsParents()[i];
			if (!(o instanceof ArrayList))
				continue;
			ArrayList childs = (ArrayList) o;
			for (int j = 0; j < childs.size(); j++)
			{
				DtoBase c = (DtoBase) childs.get(j);
				// Example: root key R and child key C give the child "R/C", and a grandchild with
				// key G gets "R/C/G".
				setKeys(c, key + "/" + getKey(c));
			}
		}
	}

	public DtoBase get(String key)
	{
		return roots.get(key);
	}

	public Set<String> keySet()
	{
		return roots.keySet();
	}

	public int size()
	{
		return roots.size();
	}

	public void clear()
	{
		roots.clear();
	}

	/** a holder with the same settings holding the same DTOs */
	public Object clone()
	{
		try
		{
			DtoHolder h = (DtoHolder) super.clone();
			// Only the map is copied: both holders refer to the same DTOs and the same notModify
			// map, so a merge through one changes DTOs seen by the other.
			h.roots = new LinkedHashMap<String, DtoBase>(roots);
			return h;
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("DtoHolder " + name + " (" + roots.size() + ")");
		for (String k : roots.keySet())
			sb.append("\n").append(k).append(" -> ").append(roots.get(k).toStringDto(true, true));
		return sb.toString();
	}
}
