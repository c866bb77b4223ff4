package com.lanbelor.codesystem.access;

/** A configuration item (a leaf such as a code or a setting, which may still have children). */
public interface CodeItem extends CodeObject
{
}
