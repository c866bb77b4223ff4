package com.lanbelor.valueset.model.impl;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemItemNotFoundException;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.codesystem.model.IteratorCOB;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.CodeSystem;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;
import com.lanbelor.valueset.model.interfaces.ValueSet;

import java.io.Serializable;

/**
 * CodeSystem mejorado para value set con todas las SchemeSet posibles
 *
 *
 */
public class SchemeSetSystemImpl extends CS implements SchemeSetSystem, Serializable {
	private static final long serialVersionUID = -1357052183003358533L;
	static {
		COBClassModelValueSet.init();
	}
	/**
	 * Se obtiene un elemento usando un schemeSet
	 *
	 * @param schemeSet
	 *            Key de la colección del schema set deseada
	 * @param code
	 *            Key del elemento dentro del schemeset
	 * @return Elemento retornado, o null si no existe
	 * @throws CodeSystemException
	 *             Cuando se produce un error con los parametros o el diccionario
	 *             de valores
	 */
	@Override
	public Code code(String schemeSet, String code) throws CodeSystemException {
		// A missing scheme set gives null here, the same as a missing code. Use codeNN to tell the
		// two cases apart.
		SchemeSet ss = schemeSet(schemeSet);
		if (ss == null) {
			return null;
		}
		return ss.code(code);
	}

	@Override
	public Code codeNN(String schemeSet, String code) throws CodeSystemException {
		// A missing set throws the plain CodeSystemException from schemeSetNN. Only a missing code
		// throws CodeSystemItemNotFoundException.
		SchemeSet ss = schemeSetNN(schemeSet);
		Code c = ss.code(code);
		if (c == null) {
			throw new CodeSystemItemNotFoundException("Code not found :" + code + ", in schemeSet :" + schemeSet
					+ ", in CS :" + this.buildCfgHierarchyInfo());
		}
		return c;
	}

	/**
	 * Obtener elemento con tabla de valores
	 *
	 * @param table
	 *            Nombre de la tabla
	 * @return Tabla de valores, o null si no existe
	 * @throws CodeSystemException
	 */
	@Override
	public SchemeSet schemeSet(String table) throws CodeSystemException {
		// Null passes the cast, so a missing table gives null. A child of another type under this
		// key throws ClassCastException.
		return (SchemeSet) getCL(table);
	}

	@Override
	public SchemeSet schemeSetNN(String table) throws CodeSystemException {
		SchemeSet s = (SchemeSet) getCL(table);
		if (s == null) {
			throw new CodeSystemException("SchemeSet not found :" + table + ", in CS :" + this.buildCfgHierarchyInfo());
		}
		return s;
	}

	@Override
	public Code code(SchemeSet.SchemeSets schemeSet, String code) throws CodeSystemException {
		// The constant's name is used as the key as it stands, e.g. SchemeSets.Gender looks up
		// "Gender". A null constant throws NullPointerException.
		return code(schemeSet.name(), code);
	}

	@Override
	public Code codeNN(SchemeSet.SchemeSets schemeSet, String code) throws CodeSystemException {
		return codeNN(schemeSet.name(), code);
	}

	@Override
	public SchemeSet schemeSet(SchemeSet.SchemeSets table) throws CodeSystemException {
		return schemeSet(table.name());
	}

	@Override
	public SchemeSet schemeSetNN(SchemeSet.SchemeSets table) throws CodeSystemException {
		return schemeSetNN(table.name());
	}

	@Override
	public IteratorCOB<SchemeSet> iteratorSchemeSet() {
		return new IteratorSchemeSet(getChilds());
	}

	@Override
	public IteratorCOB<ValueSet> iteratorValueSet() {
		return new IteratorValueSet(getChilds());
	}

	@Override
	public IteratorCOB<CodeSystem> iteratorCodeSystems() {
		return new IteratorCodeSystem(getChilds());
	}

	@Override
	public CodeSystem codeSystemNN(String cs) throws CodeSystemException {
		CodeSystem t = codeSystem(cs);
		if (t == null) {
			// Unlike the scheme set lookups, this message names only this system's key, not the
			// full configuration hierarchy.
			throw new CodeSystemException("CodeSystem not found :" + cs + ", in CS :" + this.getKey());
		}
		return t;
	}

	@Override
	public CodeSystem codeSystem(String cs) throws CodeSystemException {
		return (CodeSystem) getCL(cs);
	}

	@Override
	public Code codeOfCodeSystem(String cs, String code) throws CodeSystemException {
		CodeSystem t = codeSystem(cs);
		if (t == null) {
			return null;
		}
		return t.code(code);
	}

	@Override
	public Code codeOfCodeSystemNN(String cs, String code) throws CodeSystemException {
		return codeSystemNN(cs).codeNN(code);
	}
}
