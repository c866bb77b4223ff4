/*
 * Validates an incoming cross-community query request before it goes further. The request body is
 * parsed into an XdsQRq, and then a fixed sequence of checks runs on its query id,
 * returnComposedObjects flag, return type, home community id, patient id and class code. Each
 * failing check throws a ProxyException with its own error code and ends the sequence. Each
 * passing check adds an info log line. Two handler config flags can switch off the home community
 * id format checks.
 */
package com.lanbelor.proxy.handler.xcf;

import com.lanbelor.proxy.cache.transaction.TransactionCache;
import com.lanbelor.proxy.cfg.ProxyService;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.handler.base.ProxyRqBaseInjectionHandler;
import com.lanbelor.proxy.parser.xds.XdsQRqParser;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.XdsQFindDocs;
import com.lanbelor.proxy.parser.xds.objs.XdsQRq;
import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueClassificationList;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueString;
import com.lanbelor.proxy.util.ProxyException;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.util.OIDFactory;
import com.melvitro.archive.log.ArchiveLogMessage;

public class XCFValidationHandler extends ProxyRqBaseInjectionHandler
{

  public XCFValidationHandler() throws Exception, ClassNotFoundException
  {
    super();
  }

  protected void init(CodeMap handlerCfgMap, int index, ArchiveLogMessage log) throws Exception
  {
    super.init( handlerCfgMap, index, log );
  }

  /**
   * Runs the checks in the order shown and returns false only after every one has passed. Any
   * failure ends the method with the ProxyException of the first check that failed.
   */
  protected boolean handleRq(ProxyTransaction trans, ProxyService service) throws Exception
  {
    ArchiveLogMessage log = trans.log();
    log.addInfo("XCFValidationHandler start to validate XCF transaction for sending host :" + trans.getSndHost() + ", start to parse query");

    // Gets the query parser for the request SOAP body through TransactionCache. findDocs is its
    // typed query, and obj below is the inner query object that the T_ accessors read from.
    XdsQRqParser parser = TransactionCache.getXdsMParserQRq( trans.getRqMessage().getSOAPBody(), trans );
    XdsQRq<?> findDocs = parser.getXdsQRq();
    // The detailed dump is built only when fine logging is on, so the string is not produced
    // otherwise.
    if( log.shouldLogFine() )
      log.addFine( "" + parser.toString( new XdsObjToStringCfg( true, false, true ) ) );

    // check QueryID
    if( !"urn:uuid:f2072993-9478-41df-a603-8f016706efe8".equals( findDocs.getqRqID() ) )
      throw new ProxyException( "WrongStoredQueryID", "expect queryID 'urn:uuid:f2072993-9478-41df-a603-8f016706efe8' received '" + findDocs.getqRqID() + "'" );
    // Reached only when the query id equals the fixed value exactly, compared case-sensitively. A
    // null id also fails that check.
    log.addInfo("XCFValidationHandler - StoredQueryID 'urn:uuid:f2072993-9478-41df-a603-8f016706efe8' exists and is correct" );

    // check ComposedObject
    if( !"true".equalsIgnoreCase( findDocs.getReturnComposedObjects() + "" ) )
      throw new ProxyException( "WrongReturnComposedObjectsValue", "expect returnComposedObjects 'true' received '" + findDocs.getReturnComposedObjects() + "'" );
    // Reached only when returnComposedObjects, turned into text with + "", equals "true" ignoring
    // case. So TRUE passes, while null fails because it becomes "null".
    log.addInfo("XCFValidationHandler - ReturnComposedObjects 'true' exists and is correct" );

    // check returnType
    if( !"LeafClassWithRepositoryItem".equals( findDocs.getReturnType() + "" ) )
      throw new ProxyException( "WrongReturnTypeValue", "expect returnType 'LeafClassWithRepositoryItem' received '" + findDocs.getReturnType() + "'" );
    // The return type is compared case-sensitively after the same + "" conversion, so a null
    // return type fails as "null".
    log.addInfo("XCFValidationHandler - ReturnType 'LeafClassWithRepositoryItem' exists and is correct" );

    XdsObjBase obj = findDocs.getqRq();

    // homeComIDvalue
    XdsValueString home = XdsQFindDocs.T_Home.getXValue( obj );
    // A null home value throws here, before the format checks below call startsWith and length on
    // it.
    if( home.value() == null )
      throw new ProxyException( "MissingHomeCommunityID", "expect home value but received null" );
    log.addInfo("XCFValidationHandler - HomeCommunityID '" + home.value() + "' exists" );

    // Both format flags default to true. The OID check below is read and run only when this outer
    // flag is on.
    if( getCfgValueBool( "checkHomeComIDFormat", true ) )
    {
      // homeComIDvalue starts with urn:oid:
      if( !home.value().startsWith( "urn:oid:" ) )
        throw new ProxyException( "HomeCommunityIDWrongSyntax", "expect home value as OID in URI syntax but received '" + home.value() + "' - does not start with 'urn:oid:'" );
      log.addInfo("XCFValidationHandler - HomeCommunityID '" + home.value() + "' starts with 'urn:oid:'" );

      // length of homeComIDvalue <= 64 chars
      if( home.value().length() > 64 )
        throw new ProxyException( "HomeCommunityIDLengthExceeded", "expect home value limited to 64 characters but received '" + home.value() + "' (" + home.value().length() + ".length)" );
      // The length limit is inclusive and counts the whole value, urn:oid: prefix included: 64
      // characters pass and 65 throw.
      log.addInfo("XCFValidationHandler - HomeCommunityID '" + home.value() + "' is shorter than 64 characters" );

      // homeComIDvalue is valid OID
      if( getCfgValueBool( "checkHomeComIDOIDFormat", true ) )
      {
        if( !OIDFactory.getInstance().isValidOID( home.value() ) )
          throw new ProxyException( "HomeCommunityIDNoValidOID", "expect valid OID but received '" + home.value() + "'" );
        log.addInfo("XCFValidationHandler - HomeCommunityID '" + home.value() + "' is a valid OID" );
      }
      else
        log.fine( "XCFValidationHandler - checkHomeComIDOIDFormat is deactivated" );
    }
    else
      log.fine( "XCFValidationHandler - checkHomeComIDFormat is deactivated" );

    // $XDSDocumentEntryPatientId exists
    XdsValueString patID = XdsQFindDocs.T_PatId.getXValue( obj );
    // Only null is rejected, so an empty patient id string passes.
    if( patID.value() == null )
      throw new ProxyException( "MissingPatientID", "expect $XDSDocumentEntryPatientId value but received null" );
    log.addInfo("XCFValidationHandler - XDSDocumentEntryPatientId '" + patID.value() + "' exists" );

    // $XDSDocumentEntryClassCode exists
    XdsValueClassificationList classC = XdsQFindDocs.T_ClassCode.getXValue( obj );
    // The class code list must hold at least one entry. A null list and an empty list both throw
    // MissingClassCode.
    if( classC.value() == null || classC.value().size() == 0 )
      throw new ProxyException( "MissingClassCode", "expect $XDSDocumentEntryClassCode value but received null" );
    log.addInfo("XCFValidationHandler - XDSDocumentEntryClassCode '" + classC + "' exists" );

    log.addInfo("XCFValidationHandler - request validated " );
    return false;
  }
}
