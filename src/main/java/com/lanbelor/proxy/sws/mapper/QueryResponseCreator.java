/*
 * Turns a patient content DTO into an ebXML AdhocQueryResponse DOM. Documents and folders are
 * mapped to registry items and written into one RegistryObjectList, each with its submission sets
 * and associations. Every helper works on the same growing tree and searches it before adding, so
 * a submission set or association shared by several items is written once. Older versions and
 * child documents are emitted around each item by recursion. The status is set from the partial
 * errors, leftover ObjectRef elements are stripped, and VersionInfo elements are moved ahead of
 * the first Classification before the document is returned.
 */
package com.lanbelor.proxy.sws.mapper;

import com.lanbelor.ehr.base.common.xds.XdsQPartialError;
import com.lanbelor.ehr.base.mapper.xds.EhrXdsConsMapper;
import com.lanbelor.xds.convert.V3Converter;
import com.lanbelor.xds.query.metadata.AssociationItem;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.metadata.FolderItem;
import com.lanbelor.xds.query.metadata.SubmissionSetItem;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.lanbelor.xds.source.metadata.validation.exception.DependingValuesException;
import com.lanbelor.xds.source.metadata.validation.exception.EmptyFieldException;
import com.lanbelor.xds.source.metadata.validation.exception.WrongFormatException;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import com.melvitro.cldtoehr.xds.DocumentClientDto;
import com.melvitro.cldtoehr.xds.FolderClientDto;
import com.melvitro.cldtoehr.xds.PatientContentClientDto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Adds no fields of its own; the only shared state is the DOM tree plus whatever the inherited
 * MetadataCreator holds after setDocument, which the inherited builders (addSubmissionSet,
 * addFolder, getSlot and the like) use.
 */
public class QueryResponseCreator extends MetadataCreator
{

  /**
   * patientContent must not be null, because its documents and folders are read directly. Mapping
   * and format exceptions from the helpers propagate unchanged, so any invalid item aborts the
   * whole response.
   */
  public Document create( final PatientContentClientDto patientContent, ArrayList<XdsQPartialError> partialErrors )
    throws Exception
  {
    // newInstance is the static JAXP lookup inherited from DocumentBuilderFactory, so the class
    // name it is called through does not pick the implementation.
    DocumentBuilderFactory document_factory = DocumentBuilderFactoryImpl.newInstance();
    // Required because every later lookup uses getElementsByTagNameNS, which only matches elements
    // created with a namespace.
    document_factory.setNamespaceAware( true );

    Document v3response = document_factory.newDocumentBuilder().getDOMImplementation()
      .createDocument( "urn:oasis:names:tc:ebxml-regrep:xsd:query:3.0", "AdhocQueryResponse",
        null );
    // Hands the new document and the rim namespace to the inherited creator before any of its
    // builders are called below.
    setDocument( v3response, "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0" );

    Element AdhocQueryResponse = v3response.getDocumentElement();

    /* immer: RegistryObjectList */
    Element RegistryObjectList = AdhocQueryResponse.getOwnerDocument().createElementNS( "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0",
      "RegistryObjectList" );
    // Appended first, so it is the first child. Documents, folders, submission sets and
    // associations all go into this list, because it is what addDocuments and addFolders receive
    // under the parameter name AdhocQueryResponse.
    AdhocQueryResponse.appendChild( RegistryObjectList );

    // Inherited helpers; any rim-namespace ObjectRef elements in the tree are stripped again after
    // the content has been added.
    addDocumentObjectRef( AdhocQueryResponse );
    addSubmissionSetObjectRef( AdhocQueryResponse );
    addFolderObjectRef( AdhocQueryResponse );

    String s = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";

    // A null or empty list counts as full success and adds no RegistryErrorList.
    if (partialErrors != null && partialErrors.size() != 0) {
      AdhocQueryResponse.setAttribute("status", "urn:ihe:iti:2007:ResponseStatusType:PartialSuccess");
      addPartialErrors(AdhocQueryResponse, partialErrors);
    } else {
      AdhocQueryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
    }
    
    // Documents go in before folders, so all document-driven packages and associations precede
    // folder content in the list.
    addDocuments( RegistryObjectList, patientContent.getDocuments() );
    addFolders( RegistryObjectList, patientContent.getFolders() );

    NodeList nl = v3response.getElementsByTagNameNS( "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ObjectRef" );
    // getElementsByTagNameNS returns a live list, so removing item 0 shrinks it and the loop ends
    // once no ObjectRef remains.
    while( nl.getLength() != 0 )
    {
      nl.item( 0 ).getParentNode().removeChild( nl.item( 0 ) );
    }

    V3Converter v3c = new V3Converter();
    v3c.makeItSchemaConform( v3response );
    // Runs last, after the schema conversion, so it sees the final set of VersionInfo elements.
    arrangeVersionInfo( v3response );
    return v3response;
  }
  
  /**
   * Builds one rs-namespace RegistryError per entry. Null fields are left out instead of being
   * written as empty attributes, and a stack trace becomes the element text. The list is appended
   * after the RegistryObjectList.
   */
  private void addPartialErrors(Element AdhocQueryResponse, ArrayList<XdsQPartialError> partialErrors) {
    Element RegistryErrorList = AdhocQueryResponse.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryErrorList");
    
    for (XdsQPartialError partialError : partialErrors) {
      Element RegistryError = AdhocQueryResponse.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryError");

      if (partialError.getLocation() != null) {
        RegistryError.setAttribute("location", partialError.getLocation());
      }
      if (partialError.getCodeContext() != null) {
        RegistryError.setAttribute("codeContext", partialError.getCodeContext());
      }
      if (partialError.getErrorCode() != null) {
        RegistryError.setAttribute("errorCode", partialError.getErrorCode());
      }
      if (partialError.getSeverity() != null) {
        RegistryError.setAttribute("severity", partialError.getSeverity());
      }
      if (partialError.getStacktrace() != null) {
        RegistryError.setTextContent(partialError.getStacktrace());
      }
      
      RegistryErrorList.appendChild(RegistryError);
    }
    
    AdhocQueryResponse.appendChild(RegistryErrorList);
  }
  
  /**
   * A null list adds nothing. Each DTO is mapped and written with its own submission set and no
   * folder.
   */
  private void addDocuments( final Element AdhocQueryResponse, final ArrayList<DocumentClientDto> documents )
    throws Exception
    {
    if (documents != null) {
      for (DocumentClientDto document : documents) {
        DocumentItem documentItem = EhrXdsConsMapper.mapDtoToDocumentItem(document);
        addDocument(AdhocQueryResponse, documentItem, documentItem.getSubmissionSet(), null);
      }    
      
      // This pass runs after all documents and covers every Association and Classification below
      // the element, including those from submission sets. addUUID keeps ids that are already set,
      // so a second visit changes nothing.
      NodeList nl = AdhocQueryResponse.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Association");
      for (int i = 0; i < nl.getLength(); i++) {
        Element Association = (Element) nl.item(i);
        addUUID(Association);
      }
      
      nl = AdhocQueryResponse.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Classification");
      for (int i = 0; i < nl.getLength(); i++) {
        Element Classification = (Element) nl.item(i);
        addUUID(Classification);
      }
    }
    }
  
  /**
   * Emits a document together with its version chain, submission set, associations and child
   * documents.
   */
  private void addDocument(Element AdhocQueryResponse, DocumentItem documentItem, SubmissionSetItem submissionItem, Element folder) throws WrongFormatException, EmptyFieldException, DependingValuesException {
    // The predecessor chain is emitted first, so versions come out oldest first: v3 with previous
    // v2 with previous v1 yields v1, v2, v3.
    if (documentItem.getPreviousVersionDocument() != null) {
      addDocument(AdhocQueryResponse, documentItem.getPreviousVersionDocument(), documentItem.getPreviousVersionDocument().getSubmissionSet(), folder);
    }
    
    String uuid = documentItem.getUUID();
    // Checked only after the predecessors are written, so a bad UUID aborts the response with
    // older versions already in the tree.
    if (uuid == null || !uuid.startsWith("urn:uuid:")) throw new WrongFormatException("Document", "UUID", uuid);
    
    // The base element comes from the inherited three-argument addDocument; the attributes, slots
    // and VersionInfo below are added on top of it.
    Element document = addDocument(AdhocQueryResponse, documentItem, -1);

    if (documentItem.getHomeCommunityID() != null && documentItem.getHomeCommunityID().length() != 0) {
      document.setAttribute("home", documentItem.getHomeCommunityID());
    }
    if (documentItem.getHash() != null && documentItem.getHash().length() != 0) {
      document.appendChild(getSlot("hash", documentItem.getHash()));
    }
    // Only a positive size is written; 0 or a negative size leaves the slot out. A size of 2048
    // becomes the text "2048".
    if (documentItem.getSize() > 0) {
      document.appendChild(getSlot("size", documentItem.getSize()+""));
    }
    if (documentItem.getRepositoryUniqueID() != null && documentItem.getRepositoryUniqueID().length() != 0) {
      document.appendChild(getSlot("repositoryUniqueId", documentItem.getRepositoryUniqueID()));
    }
    addLidAndVersionInfo(documentItem, document);
    
    
    // Limited to descendants of this document, so classifications elsewhere keep whatever id they
    // have.
    NodeList nl = document.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Classification");
    for (int i = 0; i < nl.getLength(); i++) {
      Element Classification = (Element) nl.item(i);
      addUUID(Classification);
    }
    
    nl = document.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ExternalIdentifier");
    for (int i = 0; i < nl.getLength(); i++) {
      Element ExternalIdentifier = (Element) nl.item(i);
      // Points each identifier back at the document's id as it stands at this point, then gives
      // the identifier its own id if it has none.
      addExternalIdentifierAttributes(document, ExternalIdentifier);
      addUUID(ExternalIdentifier);
    }
    
    if (submissionItem != null) {
      // addSubmission returns an existing package with the same id, so documents that share a
      // submission set produce one package.
      addSubmission(AdhocQueryResponse, submissionItem);
    }
    
    // Runs after the document and its submission set are in the tree, so link can recognise
    // associations whose source is that package.
    link(AdhocQueryResponse, documentItem.getAssociationItems());
    
    // Children follow their parent. The list is iterated without a null check, so the item has to
    // supply a list, possibly empty.
    List<DocumentItem> childs = documentItem.getChildDocuments();
    for (DocumentItem child : childs) {
      addDocument(AdhocQueryResponse, child, child.getSubmissionSet(), folder);
    }
  }
  
  
  /**
   * Returns null for no submission set. Otherwise it returns the existing RegistryPackage with the
   * same id, or builds and decorates a new one.
   */
  private Element addSubmission(Element AdhocQueryResponse, SubmissionSetItem submissionItem) throws EmptyFieldException, WrongFormatException, DependingValuesException {
    if (submissionItem == null) return null;
    
    NodeList rpackages = AdhocQueryResponse.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryPackage");
    for (int i = 0; i < rpackages.getLength(); i++) {
      Element rpackage = (Element) rpackages.item(i);
      // The first package whose id equals the set's UUID is returned as it is, without the home,
      // version or identifier handling below.
      if (rpackage.getAttribute("id").equals(submissionItem.getUUID())) {
        return rpackage;
      }
    }
    
    Element submission = addSubmissionSet(AdhocQueryResponse, submissionItem);
    
    if (submissionItem.getHomeCommunityID() != null && submissionItem.getHomeCommunityID().length() != 0) {
      submission.setAttribute("home", submissionItem.getHomeCommunityID());
    }
    addLidAndVersionInfo(submissionItem, submission);
    
    NodeList nl = submission.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Classification");
    for (int i = 0; i < nl.getLength(); i++) {
      Element Classification = (Element) nl.item(i);
      addUUID(Classification);
    }
    
    nl = submission.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ExternalIdentifier");
    for (int i = 0; i < nl.getLength(); i++) {
      Element ExternalIdentifier = (Element) nl.item(i);
      // Same linking as for documents: each identifier gets registryObject set to the package id,
      // then its own id.
      addExternalIdentifierAttributes(submission, ExternalIdentifier);
      addUUID(ExternalIdentifier);
    }
    
    return submission;
  }
  
  /**
   * A null list adds nothing. Each folder DTO is mapped and written in list order.
   */
  private void addFolders( final Element AdhocQueryResponse, final ArrayList<FolderClientDto> folders )
    throws Exception
    {
    if (folders != null) {
      for (FolderClientDto folder : folders) {
        FolderItem folderItem = EhrXdsConsMapper.mapDtoToFolder(folder);
        addFolder(AdhocQueryResponse, folderItem);
      }
    }
    }
  
  /**
   * Mirrors the document path: predecessors first, then the inherited folder element with home,
   * status, lid and VersionInfo, then its submission set, associations and contained documents.
   */
  private Element addFolder(Element AdhocQueryResponse, FolderItem folderItem) throws WrongFormatException, EmptyFieldException, DependingValuesException {
    if (folderItem.getPreviousVersionFolder() != null) {
      addFolder(AdhocQueryResponse, folderItem.getPreviousVersionFolder());
    }
    
    Element folder = super.addFolder(AdhocQueryResponse, folderItem);
    
    if (folderItem.getHomeCommunityID() != null && folderItem.getHomeCommunityID().length() != 0) {
      folder.setAttribute("home", folderItem.getHomeCommunityID());
    }
    addLidAndVersionInfo(folderItem, folder);
    
    if (folderItem.getSubmissionSet() != null) {
      addSubmission(AdhocQueryResponse, folderItem.getSubmissionSet());
    }
    
    link(AdhocQueryResponse, folderItem.getAssociationItems());
    
    List<DocumentItem> documents = folderItem.getDocuments();
    // Contained documents are written after the folder and its associations. The folder element is
    // passed along to addDocument, and the document list must not be null.
    for (DocumentItem document : documents) {
      addDocument(AdhocQueryResponse, document, document.getSubmissionSet(), folder);
    }
    
    return folder;
  }
  
  /**
   * Fills status, lid and VersionInfo for a document element; the item's values win over what the
   * element already carries.
   */
  private Element addLidAndVersionInfo(DocumentItem documentItem, Element document) {
    //LID und Status:
    String status = document.getAttribute("status");
    String ds = documentItem.getDocumentStatus();
    // getAttribute returns an empty string for a missing attribute, so if neither the item nor the
    // element has a status, an empty status is written.
    if (ds == null || ds.length() == 0) ds = status;
    document.setAttribute("status", ds);
    String id = document.getAttribute("id");
    String lid = documentItem.getLogicalID();
    // With no logical id, lid equals the element's id, so a first version is its own logical
    // entry.
    if (lid == null || lid.length() == 0) lid = id;
    document.setAttribute("lid", lid);
    
    //VersionInfo:
    String version = documentItem.getVersion();
    // A missing or empty version becomes "1.0".
    if (version == null || version.length() == 0) version = "1.0";
    Element VersionInfo = document.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "VersionInfo");
    VersionInfo.setAttribute("versionName", version);
    // Appended as the last child; arrangeVersionInfo later moves it in front of the first
    // Classification.
    document.appendChild(VersionInfo);
    
    return document;
  }
  
  /**
   * Same rules as for documents: the item's folder status, else the existing status; the item's
   * logical id, else the element id; the item's version, else "1.0".
   */
  private Element addLidAndVersionInfo(FolderItem folderItem, Element folder) {
    //LID und Status:
    String status = folder.getAttribute("status");
    String fs = folderItem.getFolderStatus();
    if (fs == null || fs.length() == 0) fs = status;
    folder.setAttribute("status", fs);
    String id = folder.getAttribute("id");
    String lid = folderItem.getLogicalID();
    if (lid == null || lid.length() == 0) lid = id;
    folder.setAttribute("lid", lid);
    
    //VersionInfo:
    String version = folderItem.getVersion();
    if (version == null || version.length() == 0) version = "1.0";
    Element VersionInfo = folder.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "VersionInfo");
    VersionInfo.setAttribute("versionName", version);
    folder.appendChild(VersionInfo);
    
    return folder;
  }

  /**
   * Nothing is read from the item: the status is always the Approved constant, lid always equals
   * the package id, and versionName is always "1.0".
   */
  private Element addLidAndVersionInfo(SubmissionSetItem submissionItem, Element submission) {
    //LID und Status:
    String status = submission.getAttribute("status");
    String ss = "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"; // immer dieser Wert
    if (ss == null || ss.length() == 0) ss = status;
    submission.setAttribute("status", ss);
    String id = submission.getAttribute("id");
    String lid = id;
    if (lid == null || lid.length() == 0) lid = id;
    submission.setAttribute("lid", lid);
    
    //VersionInfo:
    String version = "1.0"; // immer dieser Wert
    if (version == null || version.length() == 0) version = "1.0";
    Element VersionInfo = submission.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "VersionInfo");
    VersionInfo.setAttribute("versionName", version);
    submission.appendChild(VersionInfo);
    
    return submission;
  }
  
  /**
   * The status comes from the item, falling back to the element's current status. lid is the
   * element id set from the association id in link, and versionName is fixed at "1.0".
   */
  private Element addLidAndVersionInfo(AssociationItem associationItem, Element association) {
    //LID und Status:
    String status = association.getAttribute("status");
    String as = associationItem.getAssociationStatus();
    if (as == null || as.length() == 0) as = status;
    association.setAttribute("status", as);
    String id = association.getAttribute("id");
    String lid = id;
    if (lid == null || lid.length() == 0) lid = id;
    association.setAttribute("lid", lid);
    
    //VersionInfo:
    String version = "1.0"; // immer dieser Wert
    if (version == null || version.length() == 0) version = "1.0";
    Element VersionInfo = association.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "VersionInfo");
    VersionInfo.setAttribute("versionName", version);
    association.appendChild(VersionInfo);
    
    return association;
  }
  
  /**
   * Only fills an id that is missing or empty, so elements that already carry an id keep it across
   * repeated passes.
   */
  private Element addUUID(Element node) {
    if (node.getAttribute("id") == null || node.getAttribute("id").length() == 0) {
      node.setAttribute("id", "urn:uuid:"+UUID.randomUUID().toString());
    }
    return node;
  }
  
  /**
   * Reads the owner's id at call time, so the owner needs its id before this is called.
   */
  private Element addExternalIdentifierAttributes(Element registryObject, Element ExternalIdentifier) {
    ExternalIdentifier.setAttribute("registryObject", registryObject.getAttribute("id"));
    ExternalIdentifier.setAttribute("objectType", "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:ExternalIdentifier");
    return ExternalIdentifier;
  }
  
  /**
   * A null list adds nothing; each entry goes through the duplicate check in the single-item link.
   */
  private void link(Element AdhocQueryResponse, List<AssociationItem> associations) throws EmptyFieldException, WrongFormatException, DependingValuesException {
    if (associations == null) return;
    
    for (AssociationItem association : associations) {
      link(AdhocQueryResponse, association);
    }
  }
  
  /**
   * Adds one Association to the element unless one with the same id is already there anywhere
   * below it.
   */
  private void link(Element AdhocQueryResponse, AssociationItem association) throws EmptyFieldException, WrongFormatException, DependingValuesException {
    if (association == null) return;
    
    //Wenn Association mit dieser "id" bereits existiert, breche ab
    NodeList Associations = AdhocQueryResponse.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Association");
    for (int i = 0; i < Associations.getLength(); i++) {
      String id = ((Element) Associations.item(i)).getAttribute("id");
      if (id.equals(association.getId())) return;
    }
    
    // The association's own submission set is added first, so the source check below can find it
    // when the source is that set.
    addSubmission(AdhocQueryResponse, association.getSubmissionSet());
    
    Element Association = AdhocQueryResponse.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Association");
    Association.setAttribute("associationType", association.getAssociationType());
    Association.setAttribute("sourceObject", association.getSource());
    Association.setAttribute("targetObject", association.getTarget());
    // This id is also what the duplicate check above compares against on later calls.
    Association.setAttribute("id", association.getId());
    
    //SubmissionSetStatus als Slot
    if (isSubmissionSetAssociation(AdhocQueryResponse, association.getSource())) {
      Element Slot = AdhocQueryResponse.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Slot");
      Slot.setAttribute("name", "SubmissionSetStatus");
      Element ValueList = AdhocQueryResponse.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "ValueList");
      Element Value = AdhocQueryResponse.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Value");
      Value.appendChild(AdhocQueryResponse.getOwnerDocument().createTextNode("Original"));
      ValueList.appendChild(Value);
      Slot.appendChild(ValueList);
      Association.appendChild(Slot);
    }
    
    // Status, lid and VersionInfo are added before the association is attached.
    addLidAndVersionInfo(association, Association);
    
    //Zum Schluss den "Association" an das Ergebnis anhängen
    AdhocQueryResponse.appendChild(Association);
  }
  
  /**
   * Scans every RegistryPackage below the element and matches on the id attribute alone.
   */
  private boolean isSubmissionSetAssociation(Element AdhocQueryResponse, String sourceTarget) {
    NodeList rpackages = AdhocQueryResponse.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryPackage");
    for (int i = 0; i < rpackages.getLength(); i++) {
      Element rpackage = (Element) rpackages.item(i);
      if (rpackage.getAttribute("id").equals(sourceTarget)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Moves each rim VersionInfo in front of the first Classification found under its parent
   * element; if there is none, it stays at the end.
   */
  private void arrangeVersionInfo( final Document xml )
  {
    NodeList nl = xml.getElementsByTagNameNS( "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "VersionInfo" );

    // Moving a node within its parent keeps it in the live list, so the count taken before the
    // loop stays valid.
    int length = nl.getLength();
    for( int i = 0; i < length; i++ )
    {
      Node slot = nl.item( i );
      Element parent = (Element) slot.getParentNode();
      Node insert_before = null;

      // This search covers all descendants, not just children. If the first match sits deeper,
      // insertBefore rejects it because it is not a direct child.
      NodeList nl_slot = parent.getElementsByTagNameNS( "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Classification" );
      if( nl_slot != null && nl_slot.getLength() != 0 ) insert_before = nl_slot.item( 0 );

      // A failed move is ignored and leaves that VersionInfo where it was.
      try
      {
        if( insert_before != null ) parent.insertBefore( slot, insert_before );
      } catch( Exception e )
      {}
    }
  }

}
