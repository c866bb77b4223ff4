/*
 * Works out which patient-query destinations an XCPD request is sent to. The constructor reads
 * every setting once from the owning handler's config. getDestinationsGroups then collects group
 * names from one of three sources: the request's country, every entry of the identifier code map,
 * or identifier values found at a configured SPath. getDestinationForGroup filters each group by
 * name and tag rules and resolves it through the first configured destination key. An empty result
 * list means the default endpoint is used.
 */
package com.lanbelor.proxy.handler.xcpd;

import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyBaseInjectionHandler;
import com.lanbelor.proxy.util.HL7V3Util;
import com.lanbelor.proxy.util.ProxyFilterCmAccess;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.BaseFilterCmAccess;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.CodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

public class FindPatientDestinationDiscovery
{

  /**
   * Decides what happens when a COUNTRY or SPath lookup yields no identifier. True returns an
   * empty list, so the default endpoint is used; false falls back to all groups of the identifier
   * map.
   */
  private boolean useDefaultDestinationIfDispatchIndentifierIsNull;
  private String dispatchIdentifierPath; // if null - use default end point
  /**
   * Code-map access built from the handler. It maps identifiers to groups, a group plus tag to a
   * value, and a group plus config key to a destination string.
   */
  private BaseFilterCmAccess cmAccess;
  private CodeMapper identifierMap;
  /**
   * Destination keys tried in order for each group, and the first one with a config wins. They are
   * split on commas without trimming, so each entry must be exactly a PatientDestinationType name,
   * e.g. PDQ_V3,XcpdRspGw.
   */
  private String[] cfgKeys = null;

  /**
   * Regular expressions matched against the whole group name with String.matches. A null value
   * disables that filter.
   */
  private String groupNameInclusionFilter;
  private String groupNameExcusionFilter;

  /**
   * Tag name and regex pair taken from groupTagInclusionFilter. Both stay null when that setting
   * is absent, which disables the tag inclusion check.
   */
  private String groupInclusionTag;
  private String groupInclusionTagFilter;

  private String groupExclusionTag;
  private String groupExclusionTagFilter;

  public FindPatientDestinationDiscovery(ProxyBaseInjectionHandler handler) throws Exception
  {
    useDefaultDestinationIfDispatchIndentifierIsNull = handler.getCfgValueBool( "useDefaultDestinationIfDispatchIndentifierIsNull", true );
    dispatchIdentifierPath = handler.getCfgValueStr( "dispatchIdentifierPath", null );

    cmAccess = new ProxyFilterCmAccess( handler );

    // Taken once at construction. getAllDestinationGroups iterates its entries for the * mode and
    // for the fallback case.
    identifierMap = cmAccess.getFilteredCodeMapperIdent();

    cfgKeys = handler.getCfgValueStr( "cfgKeys", "XcpdRspGw" ).split( "," );

    groupNameInclusionFilter = handler.getCfgValueStr( "groupNameInclusionFilter", null );
    groupNameExcusionFilter = handler.getCfgValueStr( "groupNameExclusionFilter", null );

    // The setting format is tag,regex. The part before the first comma is the tag and the second
    // part is the regex. A value without a comma makes stra[1] throw
    // ArrayIndexOutOfBoundsException, and text after a second comma is dropped, so the regex
    // cannot contain a comma.
    String s = handler.getCfgValueStr( "groupTagInclusionFilter", null );
    if( s != null )
    {
      String[] stra = s.split( "," );
      groupInclusionTag = stra[ 0 ];
      groupInclusionTagFilter = stra[ 1 ];
    }

    s = handler.getCfgValueStr( "groupTagExclusionFilter", null );
    if( s != null )
    {
      String[] stra = s.split( "," );
      groupExclusionTag = stra[ 0 ];
      groupExclusionTagFilter = stra[ 1 ];
    }
  }

 

  /**
   * Returns destinations in the order their groups are found. Identifiers that share a group add
   * that group's destination once per identifier, since nothing removes duplicates.
   */
  public ArrayList<PatientDestinationUrl> getDestinationsGroups(ProxyTransaction trans, Element rootElemRq) throws Exception
  {
    ArrayList<PatientDestinationUrl> groups = new ArrayList<PatientDestinationUrl>();

    String sPath = dispatchIdentifierPath;

    // use default enpoint if null
    if( sPath == null )
    {
      trans.log( ).info( "FindPatientDestinationDiscovery - getDestinationsGroups 'dispatchIdentifierPath' is null - use default endpoint :" + trans.getEndPoint( ) );
      // noop, groups stay empty, default endpoint is used
    }
    else
    // country from XCPD request
    if( sPath.equals( "COUNTRY" ) )
    {
      // In COUNTRY mode the country value itself is used as the group name for the filters and
      // config lookup.
      String country = HL7V3Util.getCountryFromXCPDRq( trans );
      if( country == null )
      {
        trans.log( ).info( "FindPatientDestinationDiscovery - getDestinationsGroups 'dispatchIdentifierPath' country but identifer == null, useDefaultDestinationIfDispatchIndentifierIsNull :" + this.useDefaultDestinationIfDispatchIndentifierIsNull );

        if( this.useDefaultDestinationIfDispatchIndentifierIsNull )
          return groups;
        else
          getAllDestinationGroups( groups, trans );
      }
      else
      {
        // get destination for group, null if group not allowed or cfg does not exist
        PatientDestinationUrl url = getDestinationForGroup( country, trans.log( ) );
        if( url != null )
          groups.add( url );
      }

      trans.log( ).info( "FindPatientDestinationDiscovery - getDestinationsGroups dispatchIdentifierPath is " + "COUNTRY" + " - use getCountryFromXCPDRq :" + groups );
    }
    else
    // use all identifier groups
    if( sPath.equals( "*" ) )
    {
      // The * mode always lists every identifier-map group and does not consult
      // useDefaultDestinationIfDispatchIndentifierIsNull.
      getAllDestinationGroups( groups, trans );
    }
    else
    // handle identifier from SPath
    {
      ArrayList<String> identifier = ProxyUtil.getSPathValueMulti( trans, rootElemRq, sPath );

      if( identifier.size( ) == 0 )
      {
        trans.log( ).info( "FindPatientDestinationDiscovery - getDestinationsGroups 'dispatchIdentifierPath' SPath but identifer == null, useDefaultDestinationIfDispatchIndentifierIsNull :" + this.useDefaultDestinationIfDispatchIndentifierIsNull );

        if( this.useDefaultDestinationIfDispatchIndentifierIsNull )
          return groups;
        else
          getAllDestinationGroups( groups, trans );
      }
      else
        for( String id : identifier )
        {
          String group = cmAccess.getGroupForIdent( id );

          // Each SPath value must map to a group in the group config. An unmapped identifier
          // throws and aborts the whole lookup rather than being skipped.
          if( group == null )
            throw new Exception( "NO GROUP found for identifier '" + id + "' in GroupCfg" );

          // get destination for group, null if group not allowed or cfg does not exist
          PatientDestinationUrl url = getDestinationForGroup( group, trans.log( ) );
          if( url != null )
            groups.add( url );
        }

      trans.log( ).info( "FindPatientDestinationDiscovery - getDestinationsGroups dispatchIdentifierPath is '" + sPath + "' - use groups :" + groups );
    }

    return groups;
  }

  /**
   * Derives one group per identifier-map entry: the entry's configured group, or otherwise its
   * name cut at the last underscore. For example, DE_01 becomes DE and A_B_C becomes A_B, while a
   * name without an underscore is used whole. Entries that share a group each add their own
   * destination.
   */
  private void getAllDestinationGroups(ArrayList<PatientDestinationUrl> groups, ProxyTransaction trans) throws Exception
  {
    // add all groups in Identifier DCM 
    Iterator<String> it = identifierMap.getMapCodes( ).keySet( ).iterator( );
    while( it.hasNext( ) )
    {
      CodeMap cm = (CodeMap) identifierMap.getMapCodes( ).get( it.next( ) );
      String group = cm.getGroup( );
      if( group == null )
      {
        group = cm.getName( );

        // own name - cut suffix after last '_'
        if( group.indexOf( "_" ) != -1 )
          group = cm.getName( ).substring( 0, cm.getName( ).lastIndexOf( "_" ) );
      }

      // get destination for group, null if group not allowed or cfg does not exist
      PatientDestinationUrl dest = getDestinationForGroup( group, trans.log( ) );
      if( dest != null )
        groups.add( dest );
    }

    trans.log( ).info( "FindPatientDestinationDiscovery - getAllDestinationGroups dispatchIdentifierPath is * - use :" + groups );

  }

  /**
   * Applies four filters in a fixed order: name inclusion, name exclusion, tag inclusion, tag
   * exclusion. The first filter that rejects the group returns null. A missing tag value rejects
   * the group under the inclusion tag but keeps it under the exclusion tag.
   */
  private PatientDestinationUrl getDestinationForGroup(String group, ArchiveLogMessage log) throws Exception
  {
    // apply filter rules
    if( groupNameInclusionFilter != null )
    {
      if( !group.matches( this.groupNameInclusionFilter ) )
      {
        log.info( "FindPatientDestinationDiscovery - geDestinationForGroup :" + group + ", do not use this group 'groupNameInclusionFilter'<" + this.groupNameInclusionFilter + "> did NOT match" );
        return null;
      }
    }

    if( groupNameExcusionFilter != null )
    {
      if( group.matches( this.groupNameExcusionFilter ) )
      {
        log.info( "FindPatientDestinationDiscovery - geDestinationForGroup :" + group + ", do not use this group 'groupNameInclusionFilter'<" + this.groupNameExcusionFilter + "> did match" );
        return null;
      }
    }

    if( groupInclusionTag != null )
    {
      String val = cmAccess.getIdentForGroup( group, groupInclusionTag );

      if( val == null || !val.matches( this.groupInclusionTagFilter ) )
      {
        log.info( "FindPatientDestinationDiscovery - geDestinationForGroup :" + group + ", do not use this group 'groupInclusionTag'<" + this.groupInclusionTag + ">:<" + val + ">  did NOT match :" + groupInclusionTagFilter );
        return null;
      }
    }

    if( groupExclusionTag != null )
    {
      String val = cmAccess.getIdentForGroup( group, groupExclusionTag );

      if( val != null && val.matches( this.groupExclusionTagFilter ) )
      {
        log.info( "FindPatientDestinationDiscovery - geDestinationForGroup :" + group + ", do not use this group 'groupInclusionTag'<" + this.groupInclusionTag + ">:<" + val + ">  did match :" + groupExclusionTagFilter );
        return null;
      }
    }

    log.fine( "FindPatientDestinationDiscovery - geDestinationForGroup :" + group + ", all Inclusion & Exclusion filters passed (groupNameInclusionFilter, groupNameExcusionFilter, groupTagInclusionFilter, groupTagExcusionFilter)" );

    // Keys are tried in cfgKeys order. For example, with PDQ_V2,XcpdRspGw and both configured, the
    // PDQ_V2 destination is returned and XcpdRspGw is never read.
    for( int i = 0; i < cfgKeys.length; i++ )
    {
      String urlCfg = cmAccess.getCfgForGroup( group, cfgKeys[ i ] );

      if( urlCfg != null )
      {
        // PDQ_V2 destinations carry a PDQ_V2: prefix, added only when missing. So host:3700
        // becomes PDQ_V2:host:3700, and an already prefixed value is left unchanged.
        if( cfgKeys[ i ].equals( "PDQ_V2" ) && !urlCfg.startsWith( "PDQ_V2:" ) )
          urlCfg = "PDQ_V2:" + urlCfg;

        // valueOf throws IllegalArgumentException for a key that is not an enum constant name, but
        // only once a config exists for that key.
        PatientDestinationUrl u = new PatientDestinationUrl( PatientDestinationType.valueOf( cfgKeys[ i ] ), group, urlCfg );
        log.info( "FindPatientDestinationDiscovery - geDestinationForGroup use destinatino - " + u );
        return u;
      }

      log.fine( "FindPatientDestinationDiscovery - geDestinationForGroup url is null for group :" + group + ", and key :" + cfgKeys[ i ] );
    }

    log.info( "FindPatientDestinationDiscovery - geDestinationForGroup NO url found for group :" + group );
    return null;
  }

  /**
   * The constant names are the values accepted in the cfgKeys setting.
   */
  public static enum PatientDestinationType {
    PDQ_V2, PDQ_V3, XcpdRspGw, Country
  }

  /**
   * Non-static inner class, so each instance belongs to an enclosing discovery object. It holds
   * the resolved type, group and destination string, all set once in the constructor.
   */
  public class PatientDestinationUrl
  {
    private PatientDestinationType destinationType;
    private String url;
    private String group;

    public PatientDestinationUrl(PatientDestinationType destinationType, String group, String url)
    {
      this.destinationType = destinationType;
      this.url = url;
      this.group = group;
    }

    public PatientDestinationType getDestinationType()
    {
      return destinationType;
    }

    public String getUrl()
    {
      return url;
    }

    public String getGroup()
    {
      return group;
    }

    public String toString()
    {
      return "PatientDestinationUrl '" + group + "' / " + destinationType + ":" + url;
    }

  }

  public BaseFilterCmAccess getCmAccess()
  {
    return cmAccess;
  }
}
