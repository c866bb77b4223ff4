package com.lanbelor.codesystem.access;

/** A list of configuration items (e.g. a set of codes). */
public interface CodeList extends CodeObject
{
}
