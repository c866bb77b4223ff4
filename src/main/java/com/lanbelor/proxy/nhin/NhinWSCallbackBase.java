/*
 * Abstract class with no members; the three NhinWSCallback classes extend it.
 */
package com.lanbelor.proxy.nhin;

public abstract class NhinWSCallbackBase
{

}
