/*
 * Holds shared constants: a creator ID string and three int tag values.
 */
package com.melvitro.archive.util;

public class PrivateTags {

    final public static String CreatorID = "TianiSpirit/archive";

    final public static int SpiritRoutingNr = 0x00090010;
    final public static int SpiritTSystemsIEinri = 0x00090011;
    final public static int SpiritTSystemsMandant = 0x00090012;

}
