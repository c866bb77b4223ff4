/*
 * Class with no fields or methods; it only declares its name.
 */
package com.lanbelor.proxy.nhin.security;

public class SamlCallbackHandler
{

}
