/*
 * Caches policy-set XML elements on disk as one file per PolicySetId and reads them back by that
 * id. Each stored element is deep-copied under a spiritPolicyCache root before being written. The
 * singleton's single read-write lock makes writes and deletes exclusive, while reads may share it.
 * policyFile maps an id to "<dir>/<id>.xml" and rejects any id whose canonical path falls outside
 * the cache directory. The directory comes from configuration and is created when the class loads.
 */
package com.lanbelor.proxy.cache;

import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.generalpurpose.utils.filesystem.exception.FileSystemUtilException;
import com.lanbelor.proxy.util.ProxyUtil;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.lanbelor.xml.reader.XmlReader;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PolicyFsCache {
	private static PolicyFsCache instance =new PolicyFsCache();
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Taken from ProxyCodeMapper's policyCacheDir setting; the static block creates it together
	 * with any missing parents.
	 */
	private static File cacheDir = ProxyCodeMapper.instance().getPropFile("policyCacheDir", "policyCache");
	
	static {
		cacheDir.mkdirs();
	}
	
	public static PolicyFsCache instance(){return instance;}
	
	/**
	 * Example: with base "/data/policyCache/", the id "../x" resolves to "/data/x.xml" and is
	 * refused. Adding the trailing separator also refuses a sibling folder such as
	 * "/data/policyCacheOld/".
	 */
	private static File policyFile(String id) throws IOException {
		File f = new File(cacheDir, id + ".xml");
		String base = cacheDir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		if (!f.getCanonicalPath().startsWith(base)) {
			throw new IOException("Policy id does not resolve to a file in the policy cache directory :" + id);
		}
		return f;
	}
	
	/**
	 * This overload always overwrites existing files.
	 */
	public void storePolicies(Element[] elem,ArchiveLogMessage log) throws FileNotFoundException, IOException, DOMException, ParserConfigurationException {
		for (int i=0;i<elem.length;i++){
			storePolicies(elem[i],log,true);
		}
	}

	public void storePolicies(Element[] elem,ArchiveLogMessage log,boolean overWriteRequest) throws FileNotFoundException, IOException, DOMException, ParserConfigurationException {
		for (int i=0;i<elem.length;i++){
			storePolicies(elem[i],log,overWriteRequest);
		}
	}
	
	
	public void storePolicies(Element elem,ArchiveLogMessage log,boolean overWriteRequest) throws FileNotFoundException, IOException, DOMException, ParserConfigurationException {
		// DOM returns an empty string for a missing attribute, so the blank check also covers that
		// case.
		String id= elem.getAttribute("PolicySetId");
			// A missing id is logged as an error and the element is skipped; no exception reaches
			// the caller.
			if (id == null || id.trim().length()==0){
				try {
					throw new Exception("NO PolicySetId found for policySet :"+ProxyUtil.elemToString(elem));
				} catch (Exception e) {
					log.addError("PolicyFsCache.storePolicies ERROR(ignore) :" + e.getMessage(), e);
				}
				return;
			}
		File f = policyFile(id);
		// An existing file is kept unless overWriteRequest is true. This check runs before the
		// lock is taken.
		if (f.exists() && !overWriteRequest) {
			if (log.shouldLogFine()) {
				log.addFine("PolicyFsCache storePolicies, do NOT store policy to FS, already exists :"+f.getName()+", overwrite :" + overWriteRequest);
			}
			return;
		}
		log.addInfo("PolicyFsCache storePolicies, store policy to FS, file :"+f.getName()+", acquiring writeLock - overwrite :" + overWriteRequest);
		lock.writeLock().lock();
		try {
			if (!f.exists()) {
				f.createNewFile();
			}
			DocumentBuilderFactory document_factory = DocumentBuilderFactory.newInstance();
			// A fresh document is built for each policy; importNode copies the element deeply, so
			// the caller's element stays in its own document.
			Document response = document_factory.newDocumentBuilder().getDOMImplementation().createDocument("spiritPolicyCache", "spiritPolicyCache", null);
			Element root = response.getDocumentElement();
			root.appendChild(response.importNode(elem,true));
			log.addFine("PolicyFsCache storePolicies, start write file :"+f.getName()+", having writeLock");
			// The write happens while the write lock is held, so getPolicy callers wait rather
			// than reading a half-written file.
			FileSystemUtil.writeBytesToFile(f, ProxyUtil.xmlToByteA(response));
			log.addFine("PolicyFsCache storePolicies, end write file :"+f.getName()+", having writeLock, file exists?:"+f.exists());
		} finally {
			log.addFine("PolicyFsCache storePolicies, stored policy to FS :"+f.getName()+", unlock writeLock");
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns null when no file exists for the id, but throws IOException when the file's root has
	 * no element child.
	 */
	public Element getPolicy(String policyIDRef, ArchiveLogMessage log) throws FileSystemUtilException, IOException, SAXException, ParserConfigurationException {
		File f = policyFile(policyIDRef);
		if (f.exists()){
			lock.readLock().lock();
			try {
				 byte[] b = FileSystemUtil.readFromFile(f);
					log.addInfo("PolicyFsCache getPolicy '" + f.getName() + "' return from cache, b.size :" + b.length);
					Document doc = new XmlReader().read(b);
					NodeList nl = doc.getDocumentElement().getChildNodes();
					Element elem =null;
					// The loop keeps the last element child of the root; files written by
					// storePolicies hold exactly one.
					for (int i=0;i<nl.getLength();i++){
						Node n = nl.item(i);
						if (n instanceof Element ){
							elem =(Element)n;
						}
					}
					if (elem == null) {
						throw new IOException("Element child from cache policy is NULL :\n");
					}
					return elem; 
			} finally {
				lock.readLock().unlock();
			}
		}
		log.addInfo("PolicyFsCache getPolicy '"+policyIDRef+"' NOT found in cache");
		return null;
	}
	
	/**
	 * Deletes every file in the directory whose lastModified time is at or before maxDateInMillis.
	 * Each delete takes the write lock on its own, and all the details are collected into one info
	 * log entry.
	 */
	public int clearCache(ArchiveLogMessage log,long maxDateInMillis) {
		log.addFine("PolicyFsCache clearCache start");
		int deletedCnt=0;
		File f[] = cacheDir.listFiles();
		String s = "PolicyFsCache clearCache, cacheSize :" + f.length;
		for(int i=0;i<f.length;i++){
			long lastModified = f[i].lastModified();
			if (maxDateInMillis>=lastModified){
				s+="\nPolicyFsCache clearCache, delete this policy (timed-out) :" + f[i].getName()+", acquiring writeLock";
				lock.writeLock().lock();
				boolean deleted=false;
				try {
					deleted=f[i].delete();
					// The count rises for every file that matched the cutoff, whatever delete
					// returned.
					deletedCnt++;
				} finally {
					s+="\nPolicyFsCache clearCache, deleted policy '" + f[i].getName()+"', deleted: "+deleted+", unlock writeLock";
					lock.writeLock().unlock();
				}
			}
		}
		log.addInfo(s);
		return deletedCnt;
	}
}
