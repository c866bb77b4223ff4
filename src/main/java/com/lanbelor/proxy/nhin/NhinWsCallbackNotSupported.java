/*
 * Subclass of NhinWSCallbackBase that declares no members of its own.
 */
package com.lanbelor.proxy.nhin;

public class NhinWsCallbackNotSupported extends NhinWSCallbackBase
{

}
