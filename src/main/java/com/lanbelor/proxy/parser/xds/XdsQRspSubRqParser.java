/*
 * Turns one DOM element into four containers of parsed objects (subsets, docs, folders and assocs)
 * and links them into a parent/child graph through the assocs. preParseQueryOrRegister hands the
 * element to an XdsQRspSubRqObjParser built with this parser. mapRelations then resolves each
 * assoc's source and target ids through indexMap, which is kept by addToIndex and removeFromIndex.
 * parseAllTags reads the remaining tags of every object. Flags make pre-parsing and mapping run
 * once per instance; mapRelations and getRootDocs start the earlier steps themselves if needed.
 * The remove methods prune the graph after mapping.
 */
package com.lanbelor.proxy.parser.xds;

import com.lanbelor.proxy.parser.xds.objs.XdsAssoc;
import com.lanbelor.proxy.parser.xds.objs.XdsAssocs;
import com.lanbelor.proxy.parser.xds.objs.XdsChild;
import com.lanbelor.proxy.parser.xds.objs.XdsDoc;
import com.lanbelor.proxy.parser.xds.objs.XdsDocs;
import com.lanbelor.proxy.parser.xds.objs.XdsFolder;
import com.lanbelor.proxy.parser.xds.objs.XdsFolders;
import com.lanbelor.proxy.parser.xds.objs.XdsObjBase;
import com.lanbelor.proxy.parser.xds.objs.XdsObjFac;
import com.lanbelor.proxy.parser.xds.objs.XdsParent;
import com.lanbelor.proxy.parser.xds.objs.XdsParser;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSet;
import com.lanbelor.proxy.parser.xds.objs.XdsSubSets;
import com.lanbelor.proxy.parser.xds.objs.cfg.XdsObjToStringCfg;
import com.lanbelor.proxy.parser.xds.objs.iterator.XdsIteratorChild;
import com.lanbelor.proxy.parser.xds.objs.iterator.XdsIteratorParent;
import com.lanbelor.proxy.parser.xds.objs.values.XdsValueString;
import com.melvitro.dto.base.DtoOutputListner;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Also acts as the XdsParser owner handed to each of its containers, so they can reach the shared
 * index and the factory.
 */
public class XdsQRspSubRqParser implements XdsParser
{
	/**
	 * Each container is created with this parser as its owner, so objects added to any of them
	 * belong to the same parser.
	 */
	private XdsSubSets subsets = new XdsSubSets( this );
	private XdsDocs docs = new XdsDocs( this );
	private XdsFolders folders = new XdsFolders( this );
	private XdsAssocs assocs = new XdsAssocs( this );
	
	/**
	 * Maps an object's id value to the object across all four containers. mapRelations resolves
	 * assoc endpoints here, and resultFound and resultObjSize report its size.
	 */
	private HashMap<String, XdsObjBase> indexMap = new HashMap<String, XdsObjBase>();
	private XdsObjFac objFac = null;
	private Element element = null;
	/**
	 * Set once mapRelations has run, so relations are linked only once and getRootDocs knows
	 * whether it must map first.
	 */
	private boolean relationsMapped = false;
	/**
	 * Set once pre-parsing has finished, so the element is parsed only once.
	 */
	private boolean preParseed = false;
	
	public XdsQRspSubRqParser( Element element ) throws Exception
	{
		// The default factory is obtained before the null check, so a null element still fails
		// with the exception below.
		objFac = XdsObjFac.defaultFac();
		this.element = element;
		if ( element == null )
		{
			throw new Exception( "XdsQRspSubRqParser, element to parse == null !!" );
		}
	}
	
	/**
	 * Checks the factory before the element, so if both are null the message names the factory.
	 */
	public XdsQRspSubRqParser( Element element, XdsObjFac objFac ) throws Exception
	{
		this.objFac = objFac;
		this.element = element;
		if ( objFac == null )
		{
			throw new Exception( "XdsQRspSubRqParser, XdsObjFac == null !!" );
		}
		if ( element == null )
		{
			throw new Exception( "XdsQRspSubRqParser, element to parse == null !!" );
		}
	}
	
	/* ************************************************************************
	 * ************************************************************************
	 * PARSER
	 * ************************************************************************
	 * ************************************************************************ */
	public void preParseQueryOrRegister( DtoOutputListner log ) throws Exception
	{
		// A second call does not parse again and only logs the current container sizes, so it
		// cannot add duplicate objects.
		if ( !preParseed )
		{
			if ( log.shouldLogFine() )
			{
				log.fine( "XdsQRspSubRqParser, START preParseQueryOrRegister" );
			}
			long start = System.currentTimeMillis();
			// The object parser gets this instance, which is how parsed objects can reach the
			// containers and the index.
			XdsQRspSubRqObjParser objParser = new XdsQRspSubRqObjParser( log, this );
			objParser.parseXdsQueryOrSubmit( element );
			
			log.info( "XdsQRspSubRqParser, END preParseQueryOrRegister, subsets :" + subsets.size()
					+ ", docs :" + docs.size() + ", folders :" + folders.size() + ", assocs :"
					+ assocs.size() + ", done in :" + (System.currentTimeMillis() - start) );
			
			// Set only after parsing returns, so if parsing throws, a later call will try again.
			preParseed = true;
		}
		else
		{
			log.info( "XdsQRspSubRqParser, preParseQueryOrRegister, already preParsed !! do NOT preParse again !! subsets :"
					+ subsets.size() + ", docs :" + docs.size() + ", folders :" + folders.size()
					+ ", assocs :" + assocs.size() );
		}
	}
	
	public boolean resultFound()
	{
		// Reports on the whole index, not on one container: any indexed object of any kind counts
		// as a result.
		if ( indexMap.size() == 0 )
		{
			return false;
		}
		return true;
	}
	
	public int resultObjSize()
	{
		return indexMap.size();
	}
	
	public void mapRelations( DtoOutputListner log ) throws Exception
	{
		// Pre-parses first so the index holds the objects that assoc ids are looked up against.
		if ( !preParseed )
		{
			preParseQueryOrRegister( log );
		}
		
		if ( log.shouldLogFine() )
		{
			log.fine( "XdsQRspSubRqParser, START mappRelations, assocs.size :" + assocs.size() );
		}
		long start = System.currentTimeMillis();
		
		// Guards only the loop. The START line above is still logged on a repeated call, and the
		// call then ends in the "already mapped" branch.
		if ( !relationsMapped )
		{
			for ( int i = 0; i < assocs.size(); i++ )
			{
				XdsAssoc assoc = assocs.get( i );
				// Source, target and type values are read with a cast and then used with value()
				// without a null check, so each assoc must carry all three as string values.
				XdsValueString src = (XdsValueString) assoc.getValue( XdsAssoc.T_SOURCE_OBJECT );
				XdsValueString target = (XdsValueString) assoc.getValue( XdsAssoc.T_TARGET_OBJECT );
				XdsValueString assocType = (XdsValueString) assoc.getValue( XdsAssoc.T_ASSOC_TYPE );
				
				XdsObjBase srcObj = indexMap.get( src.value() );
				XdsObjBase targetObj = indexMap.get( target.value() );
				
				// When the factory's config allows it, an id that is not in the index gets an
				// empty reference from the factory instead of staying null, so the assoc can still
				// be linked below.
				if ( srcObj == null && objFac.getCfg().isAddMissingRef() )
				{
					if ( log.shouldLogFine() )
					{
						log.fine( "XdsQRspSubRqParser, mappRelation :" + assoc.getId()
								+ ", src obj == NULL :" + src + ", use XdsEmptyRef !" );
					}
					srcObj = objFac.createEmptyRef( src.value() );
				}
				
				if ( targetObj == null && objFac.getCfg().isAddMissingRef() )
				{
					if ( log.shouldLogFine() )
					{
						log.fine( "XdsQRspSubRqParser, mappRelation :" + assoc.getId()
								+ ", target obj == NULL :" + target + ", use XdsEmptyRef !" );
					}
					targetObj = objFac.createEmptyRef( target.value() );
				}
				
				// Only runs when the config asks for it. An assoc whose source or target is itself
				// an assoc then aborts the whole mapping with an exception.
				if ( objFac.getCfg().isErrorIfAssocLinksToAssoc() )
				{
					// object type 3 is an association
					if ( (srcObj != null) && srcObj.getObjType() == 3 )
					{
						throw new Exception( "Found src for assoc which is also an ASSOC ?????????"
								+ " srcObj :\n" + srcObj + ", assoc :\n" + assoc );
					}
					if ( (targetObj != null) && targetObj.getObjType() == 3 )
					{
						throw new Exception( "Found target for assoc which is also an ASSOC ?????????"
								+ " targetObj :\n" + targetObj + ", assoc :\n" + assoc );
					}
				}
				
				// Endpoints are set even when one is null, so later remove methods can find assocs
				// with a missing side.
				assoc.setSrc( srcObj );
				assoc.setTarget( targetObj );
				
				if ( log.shouldLogFine() )
				{
					log.fine( "XdsQRspSubRqParser, mappRelation :" + assoc.getId() + ", src :" + src
							+ ", target :" + target + ", assocType :" + assocType );
				}
				
				// Parent/child links are added only when both ends resolved, either from the index
				// or as an empty reference.
				if ( srcObj != null && targetObj != null )
				{
					String asscoTypeStr = assocType.value();
					// For these three type suffixes the source is the parent and the target the
					// child. For example, a HasMember assoc with folder F as source and doc D as
					// target adds D as F's child and F as D's parent. Any other type name reverses
					// the roles.
					if ( asscoTypeStr.endsWith( "HasMember" )
							|| asscoTypeStr.endsWith( "SubmitAssociation" )
							|| asscoTypeStr.endsWith( "UpdateAvailabilityStatus" ) )
					{
						if ( log.shouldLogFinest() )
						{
							log.finest( "XdsQRspSubRqParser, add CHILD (target) :" + target
									+ ", to PARENT (src)" + src );
							log.finest( "XdsQRspSubRqParser, add PARENT (src) :" + src
									+ ", to CHILD (target)" + target );
						}
						srcObj.addChild( new XdsChild<>( assoc, targetObj ) );
						targetObj.addParent( new XdsParent<>( assoc, srcObj ) );
					}
					else
					{
						if ( log.shouldLogFinest() )
						{
							log.finest( "XdsQRspSubRqParser, add PARETN (target) :" + target
									+ ", to CHILD (src)" + src );
							log.finest( "XdsQRspSubRqParser, add CHILD (src) :" + src
									+ ", to PARENT (target)" + target );
						}
						// Reverse direction: the target becomes the parent of the source. Each
						// link holds the assoc that made it.
						srcObj.addParent( new XdsParent<>( assoc, targetObj ) );
						targetObj.addChild( new XdsChild<>( assoc, srcObj ) );
					}
				}
				else if ( log.shouldLogFine() )
				{
					log.fine( "XdsQRspSubRqParser, mappRelation :" + assoc.getId()
							+ ", srcObj OR targetObj == NULL" + " src:"
							+ ((srcObj == null) ? "NULL" : "NOT-NULL") + ", target:"
							+ ((targetObj == null) ? "NULL" : "NOT-NULL") );
				}
			}
			
			// Set only after every assoc has been handled. An exception inside the loop leaves the
			// flag false, while earlier assocs have already been linked.
			relationsMapped = true;
			
			log
					.info( "XdsQRspSubRqParser, END mappRelations, assocs.size :" + assocs.size()
							+ ", done in :" + (System.currentTimeMillis() - start) );
			if ( log.shouldLogFine() )
			{
				log.fine( "XdsQRspSubRqParser, mapped relations :"
						+ assocs.toString( new XdsObjToStringCfg( false, true, true ) ) );
			}
		}
		else
		{
			log
					.info( "XdsQRspSubRqParser, mappRelations !! relations already mapped, do NOT map again, assocs.size :"
							+ assocs.size() );
		}
	}
	
	public void parseAllQueryOrRegister( DtoOutputListner log ) throws Exception
	{
		if ( log.shouldLogFine() )
		{
			log.fine( "XdsQRspSubRqParser, START parseAllQueryOrRegister" );
		}
		long start = System.currentTimeMillis();
		// Order matters: objects must exist and be indexed before relations are mapped, and
		// mapping is done before the tags are read.
		preParseQueryOrRegister( log );
		mapRelations( log );
		parseAllTags( log );
		
		log.info( "XdsQRspSubRqParser, END parseAllQueryOrRegister, ALL done in :"
				+ (System.currentTimeMillis() - start) );
	}
	
	public void parseAllTags( DtoOutputListner log ) throws Exception
	{
		if ( log.shouldLogFine() )
		{
			log.fine( "XdsQRspSubRqParser, START parseAllTags" );
		}
		
		long start = System.currentTimeMillis();
		
		// Each container parses the tags of its own objects, in the order subsets, docs, folders,
		// assocs.
		subsets.parseAllTags();
		docs.parseAllTags();
		folders.parseAllTags();
		assocs.parseAllTags();
		
		String str = "";
		if ( log.shouldLogFine() )
		{
			// These counts are not tags actually read: each is a type's reader-map size times its
			// object count. For example, 10 readers and 3 docs log 30. They are built only when
			// fine logging is on.
			str = "XdsSubSetTags.read '" + XdsSubSet.getReaderMapS().size() * subsets.size()
					+ "', XdsDocTags.read '" + XdsDoc.getReaderMapS().size() * docs.size()
					+ "', XdsAssocTags.read '" + XdsAssoc.getReaderMapS().size() * assocs.size()
					+ "', XdsFolderTags.read '" + XdsFolder.getReaderMapS().size() * folders.size()
					+ "',";
		}
		
		log.info( "XdsQRspSubRqParser, END parseAllTags, " + str + " done in :"
				+ (System.currentTimeMillis() - start) );
		if ( log.shouldLogFinest() )
		{
			log.finest( toString( new XdsObjToStringCfg( true, true, true ) ) );
		}
	}
	
	public String toString( XdsObjToStringCfg cfg )
	{
		String s = "\n";
		// Sections are joined with newlines in a fixed order: subsets, docs, folders, assocs.
		s += subsets.toString( cfg ) + "\n";
		s += docs.toString( cfg ) + "\n";
		s += folders.toString( cfg ) + "\n";
		s += assocs.toString( cfg ) + "\n";
		return s;
	}
	
	public void logParserTreeFineOrFinest( DtoOutputListner log )
	{
		if ( log.shouldLogFinest() )
		{
			// Logs only one tree: assocs if any exist, else subsets if any exist, else docs, even
			// when the docs container is empty. Finest uses a different string config from fine.
			if ( getAssocs().size() > 0 )
			{
				log.finest( "XdsQRspSubRqParser tree (assocs) \n:"
						+ getAssocs().toString(
								new XdsObjToStringCfg( true, false, true ) ) );
			}
			else if ( getSubsets().size() > 0 )
			{
				log.finest( "XdsQRspSubRqParser tree (subSets) \n"
						+ getSubsets().toString(
								new XdsObjToStringCfg( true, false, true ) ) );
			}
			else
			{
				log.finest( "XdsQRspSubRqParser tree (docs) \n:"
						+ getDocs().toString(
								new XdsObjToStringCfg( true, false, true ) ) );
			}
		}
		else if ( log.shouldLogFine() )
		{
			if ( getAssocs().size() > 0 )
			{
				log.fine( "XdsQRspSubRqParser tree (assocs) \n:"
						+ getAssocs().toString(
								new XdsObjToStringCfg( false, true, true ) ) );
			}
			else if ( getSubsets().size() > 0 )
			{
				log.fine( "XdsQRspSubRqParser tree (subSets) \n"
						+ getSubsets().toString(
								new XdsObjToStringCfg( false, true, true ) ) );
			}
			else
			{
				log
						.fine( "XdsQRspSubRqParser tree (docs) \n:"
								+ getDocs().toString(
										new XdsObjToStringCfg( false, true, true ) ) );
			}
		}
	}
	
	/* ************************************************************************
	 * ************************************************************************
	 * OBJECTS
	 * ************************************************************************
	 * ************************************************************************ */
	public void addDoc( XdsDoc doc )
	{
		// The add methods delegate to the container's addXObj, which is owned by this parser.
		docs.addXObj( doc );
	}
	
	public void addFolder( XdsFolder folder )
	{
		folders.addXObj( folder );
	}
	
	public void addAssoc( XdsAssoc assoc )
	{
		assocs.addXObj( assoc );
	}
	
	public void addSubSet( XdsSubSet subSet )
	{
		subsets.addXObj( subSet );
	}
	
	public XdsSubSets getSubsets()
	{
		return subsets;
	}
	
	public XdsDocs getDocs()
	{
		return docs;
	}
	
	/**
	 * Maps relations first if needed, because a root is found by its parent links, which exist
	 * only after mapping.
	 */
	public XdsDocs getRootDocs( DtoOutputListner log ) throws Exception
	{
		if ( !relationsMapped )
		{
			log.fine( "XdsQRspSubRqParser, getRootDocs relations NOT mapped, start to map relations" );
			mapRelations( log );
		}
		if ( log.shouldLogFine() )
		{
			log.fine( "XdsQRspSubRqParser, getRootDocs START, allDocs.size :" + docs.size() );
		}
		
		// A new container owned by this parser. It holds the same doc objects and fills them in
		// with add rather than addXObj.
		XdsDocs rootDocs = new XdsDocs( this );
		for ( int i = 0; i < docs.size(); i++ )
		{
			XdsDoc doc = docs.get( i );
			// A doc whose parent iterator, built with argument 1, counts zero entries is a root.
			// Docs whose only links make them parents still count as roots.
			XdsIteratorParent it = doc.iteratorParents( 1 );
			if ( it.calculateCount() == 0 )
			{
				rootDocs.add( doc );
			}
		}
		if ( log.shouldLogFine() )
		{
			log.fine( "XdsQRspSubRqParser, getRootDocs END, allDocs.size :" + docs.size()
					+ ", rootDocs.size :" + rootDocs.size() );
		}
		return rootDocs;
	}
	
	/**
	 * Returns the same container as getFolders. removeFolders uses this name.
	 */
	public XdsFolders getFodlers()
	{
		return folders;
	}
	
	public XdsAssocs getAssocs()
	{
		return assocs;
	}
	
	public boolean assocRelationTypeExists( String relType ) throws Exception
	{
		// Builds the full match list only to test whether it is non-empty.
		return getAssocWithType( relType ).size() > 0;
	}
	
	public ArrayList<XdsAssoc> getAssocWithType( String relType ) throws Exception
	{
		ArrayList<XdsAssoc> list = new ArrayList<XdsAssoc>();
		// The match is case-insensitive and on the end of the relation type. For example,
		// "hasmember" matches "x:HasMember" but not "HasMemberX". A null relType throws.
		relType = relType.toUpperCase();
		for ( XdsAssoc assoc : assocs )
		{
			if ( assoc.relationType().toUpperCase().endsWith( relType ) )
			{
				list.add( assoc );
			}
		}
		return list;
	}
	
	@Override
	public String toString()
	{
		// Passes a null config through to each container's toString.
		return toString( null );
	}
	
	public XdsObjFac getObjFac()
	{
		return objFac;
	}
	
	public void setObjFac( XdsObjFac objFac )
	{
		this.objFac = objFac;
	}
	
	public XdsFolders getFolders()
	{
		return folders;
	}
	
	public Element getElement()
	{
		return element;
	}
	
	public boolean isRelationsMapped()
	{
		return relationsMapped;
	}
	
	public boolean isPreParseed()
	{
		return preParseed;
	}
	
	@Override
	public XdsObjBase removeFromIndex( XdsObjBase o )
	{
		if ( o != null )
		{
			return indexMap.remove( o.getId().value() );
		}
		return null;
	}
	
	@Override
	public XdsObjBase addToIndex( XdsObjBase o )
	{
		if ( o != null )
		{
			// put replaces any earlier object under the same id value. The replaced one is
			// returned, and a message goes to standard error only when its id does not equal the
			// new one's id.
			XdsObjBase old = indexMap.put( o.getId().value(), o );
			if ( old != null && !old.getId().equals( o.getId() ) )
			{
				System.err.println( "same UUID for different objects, oldObj :"
						+ old.toString( new XdsObjToStringCfg( true, false, true ) ) + "\n newObj :"
						+ o.toString( new XdsObjToStringCfg( true, false, true ) ) );
			}
			return old;
		}
		return null;
	}
	
	public HashMap<String, XdsObjBase> getIndexMap()
	{
		return indexMap;
	}
	
	/**
	 * Keyed by the id's value string, the same key that addToIndex uses.
	 */
	public XdsObjBase getFromIndex( String key )
	{
		return indexMap.get( key );
	}
	
	/* ************************************************************************
	 * ************************************************************************
	 * tree logic
	 * ************************************************************************
	 * ************************************************************************ */
	public void removeSubSets( DtoOutputListner log )
	{
		// === REMOVE SUBSETS ===
		XdsSubSets subSets = getSubsets();
		// i-- then i++ keeps i at 0, so each pass removes the first subset. The loop ends only
		// once size() reaches zero.
		for ( int i = 0; i < subSets.size(); i--, i++ )
		{
			log.info( "XdsQRspSubRqParser removeSubSets -> remove :" + subSets.get( i ).getId() );
			subSets.removeXObj( subSets.get( i ), true );
		}
	}
	
	public void removeEmptySubSets( DtoOutputListner log )
	{
		// === REMOVE EMPTY SUBSETS ===
		XdsSubSets subSets = getSubsets();
		for ( int i = 0; i < subSets.size(); i++ )
		{
			XdsIteratorChild subSetchilds = subSets.get( i ).iteratorChilds();
			
			int cnt = subSetchilds.calculateCount();
			if ( cnt == 0 )
			{
				log
						.info( "XdsQRspSubRqParser removeEmptySubSets -> subSetchilds.count == 0, remove :"
								+ subSets.get( i ).getId() );
				subSets.removeXObj( subSets.get( i ), true );
				// Steps back so the element that has shifted into slot i is checked on the next
				// pass.
				i--;
			}
			else
			{
				log
						.fine( "XdsQRspSubRqParser removeEmptySubSets -> do not remove - subset child count is not empty, childCnt is :"
								+ cnt );
			}
		}
	}
	
	public void removeFolders( DtoOutputListner log )
	{
		// === REMOVE FOLDERS ===
		XdsFolders folders = getFodlers();
		
		// Same pattern as removeSubSets: i stays 0, and the first folder is removed until the
		// container is empty.
		for ( int i = 0; i < folders.size(); i--, i++ )
		{
			log.info( "XdsQRspSubRqParser removeFolders -> remove :" + folders.get( i ).getId() );
			folders.removeXObj( folders.get( i ), true );
		}
	}
	
	public void removeAssocs( String relTypeToRemove, boolean rmSrcObj, boolean rmTargetObj,
			DtoOutputListner log ) throws Exception
	{
		// === REMOVE ASSOCS (and possible SRC + TARGET object) ===
		XdsAssocs assocs = getAssocs();
		for ( int i = 0; i < assocs.size(); i++ )
		{
			XdsAssoc assoc = assocs.get( i );
			
			// Unlike getAssocWithType, this is a case-sensitive substring match anywhere in the
			// type value. For example, "RPL" would match any type containing "RPL".
			if ( XdsAssoc.T_ASSOC_TYPE.getXValue( assoc ).value().indexOf( relTypeToRemove ) != -1 )
			{
				log.info( "XdsQRspSubRqParser removeAssocs -> found relType '" + relTypeToRemove
						+ "', remove this assoc :" + assoc.getId() );
				
				// object type 4 is an empty reference
				if ( rmSrcObj && assoc.getSrc() != null )
				{
					log.info( "XdsQRspSubRqParser removeAssocs -> remove SRC obj, remove :"
							+ assocs.get( i ).getSrc().getId() );
					// An endpoint with object type 4 is skipped here; any other endpoint is
					// removed from the container that owns it, whichever kind that is.
					if ( assocs.get( i ).getSrc().getObjType() != 4 )
					{
						assocs.get( i ).getSrc().getContainer().removeXObj( assocs.get( i ).getSrc(),
								true );
					}
				}
				
				if ( rmTargetObj && assoc.getTarget() != null )
				{
					log.info( "XdsQRspSubRqParser removeAssocs -> remove TARGET obj, remove :"
							+ assocs.get( i ).getTarget().getId() );
					if ( assocs.get( i ).getTarget().getObjType() != 4 )
					{
						assocs.get( i ).getTarget().getContainer().removeXObj(
								assocs.get( i ).getTarget(), true );
					}
				}
				
				// The assoc itself is removed after its endpoints, and i is stepped back so the
				// next assoc, now at slot i, is not skipped.
				assocs.removeXObj( assoc, true );
				i--;
			}
		}
	}
	
	public void removeTargetDocIfAssocSrcNull( DtoOutputListner log )
	{
		XdsAssocs assocs = getAssocs();
		for ( int i = 0; i < assocs.size(); i++ )
		{
			XdsAssoc assoc = assocs.get( i );
			// Removes only the target object and keeps the assoc, so i is not stepped back. A
			// target that is null or of type 4 is left alone.
			if ( (assoc.getSrc() == null || assoc.getSrc().getObjType() == 4)
					&& assoc.getTarget() != null && assoc.getTarget().getObjType() != 4 )
			{
				log.info( "XdsQRspSubRqParser removeTargetDocIfAssocSrcNull -> remove target obj '"
						+ assoc.getTarget().getId() + "' because SRC of assoc '"
						+ assocs.get( i ).getId() + "' is NULL" );
				assoc.getTarget().getContainer().removeXObj( assoc.getTarget(), true );
			}
		}
	}
	
	public void removeSrcDocIfAssocTargetNull( DtoOutputListner log )
	{
		XdsAssocs assocs = getAssocs();
		for ( int i = 0; i < assocs.size(); i++ )
		{
			XdsAssoc assoc = assocs.get( i );
			// Mirror of the method above: the source object is removed when the target is missing
			// or an empty reference, and the assoc stays.
			if ( (assoc.getTarget() == null || assoc.getTarget().getObjType() == 4)
					&& assoc.getSrc() != null && assoc.getSrc().getObjType() != 4 )
			{
				log.info( "XdsQRspSubRqParser removeSrcDocIfAssocTargetNull -> remove src obj '"
						+ assoc.getSrc().getId() + "' because TARGET of assoc '"
						+ assocs.get( i ).getId() + "' is NULL" );
				assoc.getSrc().getContainer().removeXObj( assoc.getSrc(), true );
			}
		}
	}
	
	public void removeAssocIfTargetNull( DtoOutputListner log )
	{
		// === REMOVE ASSOCS IF TARGET IS NULL ===
		XdsAssocs assocs = getAssocs();
		for ( int i = 0; i < assocs.size(); i++ )
		{
			XdsAssoc assoc = assocs.get( i );
			
			// A target counts as missing when it is null or of type 4. Stepping i back after each
			// removal keeps the next assoc from being skipped.
			if ( assoc.getTarget() == null || assoc.getTarget().getObjType() == 4 )
			{
				log.info( "XdsQRspSubRqParser removeAssocIfTargetNull -> remove empty target assoc, remove :"
						+ assocs.get( i ).getId() );
				assocs.removeXObj( assoc, true );
				i--;
			}
		}
	}
	
	public void removeAssocIfSrcNull( DtoOutputListner log )
	{
		// === REMOVE ASSOCS IF SRC IS NULL ===
		XdsAssocs assocs = getAssocs();
		for ( int i = 0; i < assocs.size(); i++ )
		{
			XdsAssoc assoc = assocs.get( i );
			// Same rule as removeAssocIfTargetNull, applied to the source side.
			if ( assoc.getSrc() == null || assoc.getSrc().getObjType() == 4 )
			{
				log.info( "XdsQRspSubRqParser removeAssocIfSrcNull -> remove empty src assoc, remove :"
						+ assocs.get( i ).getId() );
				assocs.removeXObj( assoc, true );
				i--;
			}
		}
	}
	
	public void removeAssocsIfEmpty( DtoOutputListner log )
	{
		// === REMOVE ASSOC IF EMPTY ===
		XdsAssocs assocs = getAssocs();
		for ( int i = 0; i < assocs.size(); i++ )
		{
			XdsAssoc assoc = assocs.get( i );
			// Removed only when both sides are missing or empty references. An assoc with one real
			// endpoint stays.
			if ( (assoc.getTarget() == null || assoc.getTarget().getObjType() == 4)
					&& (assoc.getSrc() == null || assoc.getSrc().getObjType() == 4) )
			{
				log.info( "XdsQRspSubRqParser removeAssocsIfEmpty -> remove empty assoc, remove :"
						+ assocs.get( i ).getId() );
				assocs.removeXObj( assoc, true );
				i--;
			}
		}
	}
}
