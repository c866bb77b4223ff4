/*
 * Groups the subject, resource, action and environment entries that a policy set or rule uses as
 * its target, plus a map from keyed strings to attributes. toString prints the four lists but not
 * the map. clone copies each entry and rebuilds the map from the copied entries' attributes
 * instead of copying the old map. As a result, the copy's map values are the same objects as the
 * attributes inside the copied lists.
 */
package com.lanbelor.ehr.base.plugin.pap.data.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Target implements Serializable {
	
	private static final long serialVersionUID = -4749621921804062396L;
	
	private ArrayList<Subject> objSubjectList;
	private ArrayList<Resource> objResourceList;
	private ArrayList<Action> objActionList;
	private ArrayList<Environment> objEnvironmentList;
	/**
	 * Keys written by clone take the form "Category;function;attributeId"; entries set or put by
	 * other code keep whatever keys they were given.
	 */
	private HashMap<String, Attribute> objAttributeMap;
	
	public Target() {
		this.objSubjectList = new ArrayList<Subject>();
		this.objResourceList = new ArrayList<Resource>();
		this.objActionList = new ArrayList<Action>();
		this.objEnvironmentList = new ArrayList<Environment>();
		this.objAttributeMap = new HashMap<String, Attribute>();
	}
	
	/**
	 * Keeps the given lists and map themselves. toString and clone need all four lists to be
	 * non-null, and neither method reads the map.
	 */
	public Target(ArrayList<Subject> objSubjectList, ArrayList<Resource> objResourceList, ArrayList<Action> objActionList, ArrayList<Environment> objEnvironmentList, HashMap<String, Attribute> objAttributeMap) {
		this.objSubjectList = objSubjectList;
		this.objResourceList = objResourceList;
		this.objActionList = objActionList;
		this.objEnvironmentList = objEnvironmentList;
		this.objAttributeMap = objAttributeMap;
	}
	
	public ArrayList<Subject> getSubjectList() {
		return objSubjectList;
	}
	public void setSubjectList(ArrayList<Subject> objSubjectList) {
		this.objSubjectList = objSubjectList;
	}
	public ArrayList<Resource> getResourceList() {
		return objResourceList;
	}
	public void setResourceList(ArrayList<Resource> objResourceList) {
		this.objResourceList = objResourceList;
	}
	public ArrayList<Action> getActionList() {
		return objActionList;
	}
	public void setActionList(ArrayList<Action> objActionList) {
		this.objActionList = objActionList;
	}
	public ArrayList<Environment> getEnvironmentList() {
		return objEnvironmentList;
	}
	public void setEnvironmentList(ArrayList<Environment> objEnvironmentList) {
		this.objEnvironmentList = objEnvironmentList;
	}
	public HashMap<String, Attribute> getAttributeMap() {
		return objAttributeMap;
	}
	public void setAttributeMap(HashMap<String, Attribute> objAttributeMap) {
		this.objAttributeMap = objAttributeMap;
	}
	
	@Override
	public String toString() {
		String strSubjectList = "";
		// Each entry's text ends with a newline, so an empty list prints only its header line.
		for(int i = 0; i < objSubjectList.size(); i++) {
			strSubjectList += objSubjectList.get(i).toString()+"\n";
		}
		String strResourceList = "";
		for(int i = 0; i < objResourceList.size(); i++) {
			strResourceList += objResourceList.get(i).toString()+"\n";
		}
		String strActionList = "";
		for(int i = 0; i < objActionList.size(); i++) {
			strActionList += objActionList.get(i).toString()+"\n";
		}
		String strEnvironmentList = "";
		for(int i = 0; i < objEnvironmentList.size(); i++) {
			strEnvironmentList += objEnvironmentList.get(i).toString()+"\n";
		}
		
		return  "Target [\n"
				+" : Subjects: \n"+strSubjectList.toString()
				+" : Resources: \n"+strResourceList.toString()
				+" : Actions: \n"+strActionList.toString()
				+" : Environments: \n"+strEnvironmentList.toString()
				+"]";
	}
	
	public Target clone() {
		// Starts empty rather than from objAttributeMap, so map entries that match no attribute in
		// the four lists are not carried into the copy.
		HashMap<String, Attribute> objAttributeMapClone = new HashMap<String, Attribute>();
		
		ArrayList<Subject> objSubjectListClone = new ArrayList<Subject>();
		for(Subject objSubject : this.objSubjectList) {
			Subject objSubjectClone = objSubject.clone();
			objSubjectListClone.add(objSubjectClone);
			
			for(Attribute objAttr : objSubjectClone.getAttributeList()) {
				// A Subject attribute with function "f" and id "x" gets the key "Subject;f;x". A
				// later attribute that produces the same key replaces the earlier one, and a null
				// function or id shows up as the text "null".
				objAttributeMapClone.put("Subject;"+objAttr.getFunction()+";"+objAttr.getAttributeId(), objAttr);
			}
		}
		
		ArrayList<Resource> objResourceListClone = new ArrayList<Resource>();
		for(Resource objResource : this.objResourceList) {
			Resource objResourceClone = objResource.clone();
			objResourceListClone.add(objResourceClone);
			
			for(Attribute objAttr : objResourceClone.getAttributeList()) {
				// The categories are filled in the order subject, resource, action, environment,
				// each under its own prefix, so the same function and id in two categories give
				// two separate keys.
				objAttributeMapClone.put("Resource;"+objAttr.getFunction()+";"+objAttr.getAttributeId(), objAttr);
			}
		}
		
		ArrayList<Action> objActionListClone = new ArrayList<Action>();
		for(Action objAction : this.objActionList) {
			Action objActionClone = objAction.clone();
			objActionListClone.add(objActionClone);
			
			for(Attribute objAttr : objActionClone.getAttributeList()) {
				objAttributeMapClone.put("Action;"+objAttr.getFunction()+";"+objAttr.getAttributeId(), objAttr);
			}
		}
		
		ArrayList<Environment> objEnvironmentListClone = new ArrayList<Environment>();
		for(Environment objEnvironment : this.objEnvironmentList) {
			Environment objEnvironmentClone = objEnvironment.clone();
			objEnvironmentListClone.add(objEnvironmentClone);
			
			for(Attribute objAttr : objEnvironmentClone.getAttributeList()) {
				objAttributeMapClone.put("Environment;"+objAttr.getFunction()+";"+objAttr.getAttributeId(), objAttr);
			}
		}
		
		return new Target(objSubjectListClone, objResourceListClone, objActionListClone, objEnvironmentListClone, objAttributeMapClone);
	}
}
