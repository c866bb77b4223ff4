/*
 * Keeps ArrayLists of policy groups, presets and templates in ascending order and looks items up
 * in them. The add methods insert by binary search under each element's compareTo, and the sorted
 * searches binary-search by a string key. The sorted searches are only correct if the list is
 * ascending by the same key they compare, for example a list filled through the matching add
 * method when that element's compareTo orders by that key. Linear scans find presets, policy sets,
 * policies and rules, and map builders index the presets and templates of groups by id or name.
 * The only state the methods share is the logger, which receives every caught exception.
 */
package com.lanbelor.ehr.base.plugin.pap.utilities;

import com.lanbelor.ehr.base.plugin.pap.data.PolicyGroup;
import com.lanbelor.ehr.base.plugin.pap.data.PolicyPreset;
import com.lanbelor.ehr.base.plugin.pap.data.PolicyTemplate;
import com.lanbelor.ehr.base.plugin.pap.data.template.Policy;
import com.lanbelor.ehr.base.plugin.pap.data.template.PolicySet;
import com.lanbelor.ehr.base.plugin.pap.data.template.Rule;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class SortingUtilities {
    /**
     * Every catch block in this class reports here, so failed inserts and searches show up only in
     * this log and not as exceptions at the caller.
     */
    private final static Logger sysLog= Logger.getLogger("SortingUtilities");

    /**
     * binary search
     * @param objGroupList ArrayList with members to be searched
     * @param strGroupCode Value of code to be searched
     * @return the corresponding group or null, if not belonging group code
     */
    public static PolicyGroup searchGroupInSortedList(ArrayList<PolicyGroup> objGroupList, String strGroupCode){
        // Binary search by getCode under String.compareTo, so the list must be ascending by code;
        // intIndex stays -1 until a match is found.
        int intIndex= -1;
        int intLeft= 0;
        // For an empty list intRight is -1, so the loop never runs and null is returned; size() is
        // called before the try, so a null list throws to the caller.
        int intRight= objGroupList.size()-1;
        int intMiddle;

        try{
            if(strGroupCode == null)
                return null;

            // The loop ends either when the window [intLeft, intRight] is empty or as soon as a
            // match sets intIndex.
            while(intLeft <= intRight && intIndex < 0){
                // Writing the midpoint as left plus half the distance keeps the sum from
                // overflowing int, unlike (left + right) / 2.
                intMiddle= intLeft + (intRight - intLeft)/2;

                // Example with codes [A, C, E] and search E: left 0, right 2, middle 1, C < E so
                // left becomes 2; middle 2 equals E, so index 2 is returned.
                if(objGroupList.get(intMiddle).getCode().compareTo(strGroupCode) < 0)
                    intLeft= intMiddle+1;
                else if(objGroupList.get(intMiddle).getCode().compareTo(strGroupCode) > 0)
                    intRight= intMiddle-1;
                else
                    intIndex= intMiddle;
            }

            if(intIndex < 0)
                return null;
            else
                return objGroupList.get(intIndex);
        }catch (Exception e){
            // Any runtime failure, such as an element with a null code, is logged and ends in the
            // same null as a miss.
            sysLog.error("Error when try to search group '" + strGroupCode +"' in list. " + e.getMessage(), e);
        }
        
        return null;
    }

    /**
     * Insertion into a sorted ArrayList
     */
    public static void addPolicyPresetToSortedList(ArrayList<PolicyPreset> objPolicyPresetList, PolicyPreset objPolicyPreset) throws Exception{
        // Inserts the preset so the list stays ascending under PolicyPreset.compareTo, and rejects
        // an element that compares equal to one already stored.
        int lowerlimit, higherlimit, middle;
        lowerlimit= 0;
        higherlimit= objPolicyPresetList.size();
        middle= objPolicyPresetList.size()/2;

        try {
            // The first element of an empty list needs no search.
            if(objPolicyPresetList.size() == 0)
                objPolicyPresetList.add(objPolicyPreset);
            else if(objPolicyPresetList.get(0).compareTo(objPolicyPreset) == 0 || objPolicyPresetList.get(objPolicyPresetList.size() - 1).compareTo(objPolicyPreset) == 0) {
                // This exception is caught by the handler at the end of the method, so a duplicate
                // is only logged, the list is left unchanged and the caller sees no exception.
                throw new Exception("List already contains PolicySetId '" + objPolicyPreset.getPolicySetId() + "'. " +
                        "PolicySetId" + " has to be unique for a group.");
            }else if (objPolicyPresetList.get(0).compareTo(objPolicyPreset) > 0)
                objPolicyPresetList.add(0, objPolicyPreset);
            else if (objPolicyPresetList.get(objPolicyPresetList.size() - 1).compareTo(objPolicyPreset) < 0)
                objPolicyPresetList.add(objPolicyPreset);
            else {
                // This branch is reached only with at least two elements, the first below the new
                // preset and the last above it. The loop narrows lowerlimit and higherlimit until
                // they are adjacent and then inserts at higherlimit. Example: inserting B into [A,
                // C] gives middle 1, C > B so higherlimit becomes 1 and middle 0; A is not equal,
                // the limits differ by 1, and B goes to index 1, giving [A, B, C].
                do {
                    if (objPolicyPresetList.get(middle).compareTo(objPolicyPreset) > 0) {
                        higherlimit = middle;
                        middle = ((higherlimit - lowerlimit) / 2);
                    } else if (objPolicyPresetList.get(middle).compareTo(objPolicyPreset) < 0) {
                        lowerlimit = middle;
                        middle = ((lowerlimit + higherlimit) / 2);
                    }

                    // check uniqueness of PolicySetId
                    if (objPolicyPresetList.get(middle).compareTo(objPolicyPreset) == 0) {
                        throw new Exception("List already contains PolicySetId '" + objPolicyPreset.getPolicySetId() + "'. " +
                                "PolicySetId" + " has to be unique for a group.");
                    }
                } while (higherlimit - lowerlimit != 1);
                // add(index, element) shifts the element at higherlimit and all later ones one
                // place to the right.
                objPolicyPresetList.add(higherlimit, objPolicyPreset);
            }
        }catch (Exception e){
            // Both duplicate and runtime failures end here and are swallowed after logging.
            sysLog.error("Error when try to insert PolicyPreset '" + objPolicyPreset.getPolicySetId() +"' in list. " + e.getMessage(), e);
        }
    }

    /**
     * binary search
     * @param objPolicyPresetList ArrayList with members to be searched
     * @param strPolicySetId Value of policySetId to be searched
     * @return the corresponding PolicyPreset or null, if not belonging PolicySetId
     */
    public static PolicyPreset searchPolicyPresetInSortedList(ArrayList<PolicyPreset> objPolicyPresetList, String strPolicySetId){
        // Same binary search as for groups, but keyed by getPolicySetId, so the list must be
        // ascending by policy set id.
        int intIndex= -1;
        int intLeft= 0;
        int intRight= objPolicyPresetList.size()-1;
        int intMiddle;

        try{
            // A null id short-circuits to null before any comparison.
            if(strPolicySetId == null)
                return null;

            while(intLeft <= intRight && intIndex < 0){
                intMiddle= intLeft + (intRight - intLeft)/2;

                if(objPolicyPresetList.get(intMiddle).getPolicySetId().compareTo(strPolicySetId) < 0)
                    intLeft= intMiddle+1;
                else if(objPolicyPresetList.get(intMiddle).getPolicySetId().compareTo(strPolicySetId) > 0)
                    intRight= intMiddle-1;
                else
                    intIndex= intMiddle;
            }

            if(intIndex < 0)
                return null;
            else
                return objPolicyPresetList.get(intIndex);
        }catch (Exception e){
            // Failures are logged and turned into a null result, which a caller cannot tell apart
            // from a miss.
            sysLog.error("Error when try to search group '" + strPolicySetId +"' in list. " + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Linear scan in list order that returns the first preset whose id matches; it needs no
     * sorting, and it returns null if none match.
     */
    public static PolicyPreset searchPolicyPresetInList(ArrayList<PolicyPreset> objPolicyPresetList, String strPolicySetId){
        PolicyPreset objPolicyPreset= null;

        for (int intIndex = 0; intIndex < objPolicyPresetList.size(); intIndex++) {
            objPolicyPreset= objPolicyPresetList.get(intIndex);

            // String.matches treats the argument as a regular expression that must cover the whole
            // id, so "P.1" matches both "P.1" and "PX1".
            if (objPolicyPreset.getPolicySetId().matches(strPolicySetId)) {
                return objPolicyPreset;
            }
        }

        return null;
    }

    /**
     * Insertion into a sorted ArrayList
     */
    public static void addPolicyTemplateToSortedList(ArrayList<PolicyTemplate> objPolicyTemplateList, PolicyTemplate objPolicyTemplate) throws Exception{
        // Same sorted insertion as for presets, using PolicyTemplate.compareTo and naming the
        // template in messages; duplicates are likewise only logged.
        int lowerlimit, higherlimit, middle;
        lowerlimit= 0;
        higherlimit= objPolicyTemplateList.size();
        middle= objPolicyTemplateList.size()/2;

        try {
            if(objPolicyTemplateList.size() == 0)
                objPolicyTemplateList.add(objPolicyTemplate);
            else if(objPolicyTemplateList.get(0).compareTo(objPolicyTemplate) == 0 || objPolicyTemplateList.get(objPolicyTemplateList.size() - 1).compareTo(objPolicyTemplate) == 0)
                throw new Exception("List already contains PolicyTemplate '" + objPolicyTemplate.getTemplateName() +"'." +
                                    " PolicyTemplate has to be unique for a group.");
            else if (objPolicyTemplateList.get(0).compareTo(objPolicyTemplate) > 0)
                objPolicyTemplateList.add(0, objPolicyTemplate);
            else if (objPolicyTemplateList.get(objPolicyTemplateList.size() - 1).compareTo(objPolicyTemplate) < 0)
                objPolicyTemplateList.add(objPolicyTemplate);
            else {
                // Narrows the limits until they are adjacent; the first and last elements were
                // already checked, so the new template lies strictly between them.
                do {
                    if (objPolicyTemplateList.get(middle).compareTo(objPolicyTemplate) > 0) {
                        higherlimit = middle;
                        middle = ((higherlimit - lowerlimit) / 2);
                    } else if (objPolicyTemplateList.get(middle).compareTo(objPolicyTemplate) < 0) {
                        lowerlimit = middle;
                        middle = ((lowerlimit + higherlimit) / 2);
                    }

                    if (objPolicyTemplateList.get(middle).compareTo(objPolicyTemplate) == 0) {
                        throw new Exception("List already contains PolicySetTemplate '" + objPolicyTemplate.getTemplateName() + "'." +
                                            " PolicyTemplate has to be unique for a group.");
                    }
                } while (higherlimit - lowerlimit != 1);
                // Inserting at higherlimit places the template directly after the last smaller
                // element.
                objPolicyTemplateList.add(higherlimit, objPolicyTemplate);
            }
        }catch (Exception e){
            sysLog.error("Error when try to insert PolicySetTemplate '" + objPolicyTemplate.getTemplateName() +"' in list. " + e.getMessage(), e);
        }
    }

    /**
     * Insertion into a sorted ArrayList
     * @return the inserted group, the already existing equal group, or null on error
     */
    public static synchronized PolicyGroup addGroupToSortedList(ArrayList<PolicyGroup> objGroupList, PolicyGroup objGroup){
        // Static synchronized, so it locks on the class; only calls to this method are serialized,
        // since the other methods do not take the lock. Unlike the preset and template inserts, an
        // equal group is not an error: the stored instance is returned, so callers should keep
        // using the returned object.
        int lowerlimit, higherlimit, middle;
        lowerlimit= 0;
        higherlimit= objGroupList.size();
        middle= objGroupList.size()/2;

        try {
            if (objGroupList.size() == 0){
                objGroupList.add(objGroup);
                return objGroup;
            }
            else if (objGroupList.get(0).compareTo(objGroup) == 0) {
                return objGroupList.get(0);
            }
            else if (objGroupList.get(objGroupList.size() - 1).compareTo(objGroup) == 0) {
                return objGroupList.get(objGroupList.size() - 1);
            }
            else if (objGroupList.get(0).compareTo(objGroup) > 0) {
                objGroupList.add(0, objGroup);
                return objGroup;
            }
            else if (objGroupList.get(objGroupList.size() - 1).compareTo(objGroup) < 0) {
                objGroupList.add(objGroup);
                return objGroup;
            }
            else {
                do {
                    if (objGroupList.get(middle).compareTo(objGroup) > 0) {
                        higherlimit = middle;
                        middle = ((higherlimit - lowerlimit) / 2);
                    } else if (objGroupList.get(middle).compareTo(objGroup) < 0) {
                        lowerlimit = middle;
                        middle = ((lowerlimit + higherlimit) / 2);
                    }

                    // An equal group found during narrowing is returned as is, and the list is not
                    // modified.
                    if (objGroupList.get(middle).compareTo(objGroup) == 0) // group already exists -> do not insert it again!
                        return objGroupList.get(middle);
                } while (higherlimit - lowerlimit != 1);

                // Reached only when the limits are adjacent, so higherlimit is the first position
                // holding a larger group.
                objGroupList.add(higherlimit,objGroup);
                return objGroup;
            }
        }catch (Exception e){
            // Returns null after logging, which is distinct from both success outcomes, since
            // those always return a group.
            sysLog.error("Error when try to insert Group '" + objGroup.getCode() + "' in list. " + e.getMessage(), e);
        }

        return null;
    }

    public static HashMap<String, PolicyPreset> getPolicyPresetMap(ArrayList<PolicyGroup> objGroupList) throws Exception {
        // Merges the presets of all groups into one map keyed by policySetId; when two groups
        // share an id, HashMap.put keeps the preset from the later group in list order.
        HashMap<String, PolicyPreset> objPolicyPresetMap= new HashMap<String, PolicyPreset>();
        PolicyGroup objGroup;
        PolicyPreset objPolicyPreset;

        for (int intGroupIndex = 0; intGroupIndex < objGroupList.size(); intGroupIndex++) {
            objGroup = objGroupList.get(intGroupIndex);

            for (int intItemIndex = 0; intItemIndex < objGroup.getPolicyPresetList().size(); intItemIndex++) {
                objPolicyPreset = objGroup.getPolicyPresetList().get(intItemIndex);
                objPolicyPresetMap.put(objPolicyPreset.getPolicySetId(), objPolicyPreset);
            }
        }
        return objPolicyPresetMap;
    }

    public static HashMap<String, PolicyTemplate> getPolicyTemplateMap(ArrayList<PolicyGroup> objGroupList) throws Exception {
        // Merges all templates keyed by template name; a name repeated across groups maps to the
        // template from the later group.
        HashMap<String, PolicyTemplate> objPolicyTemplateMap= new HashMap<String, PolicyTemplate>();
        PolicyGroup objGroup;
        PolicyTemplate objPolicySetTemplate;

        for (int intGroupIndex = 0; intGroupIndex < objGroupList.size(); intGroupIndex++) {
            objGroup = objGroupList.get(intGroupIndex);

            for (int intTemplateIndex = 0; intTemplateIndex < objGroup.getPolicyTemplateList().size(); intTemplateIndex++) {
                objPolicySetTemplate = objGroup.getPolicyTemplateList().get(intTemplateIndex);
                objPolicyTemplateMap.put(objPolicySetTemplate.getTemplateName(), objPolicySetTemplate);
            }
        }
        return objPolicyTemplateMap;
    }

    /**
     * Single-group form of the preset map; a repeated id within the group keeps the later entry.
     */
    public static HashMap<String, PolicyPreset> getPolicyPresetMap(PolicyGroup objGroup) throws Exception {
        HashMap<String, PolicyPreset> objPolicyPresetMap= new HashMap<String, PolicyPreset>();
        PolicyPreset objPolicyPreset;

        for (int intItemIndex = 0; intItemIndex < objGroup.getPolicyPresetList().size(); intItemIndex++) {
            objPolicyPreset = objGroup.getPolicyPresetList().get(intItemIndex);
            objPolicyPresetMap.put(objPolicyPreset.getPolicySetId(), objPolicyPreset);
        }
        return objPolicyPresetMap;
    }

    public static HashMap<String, PolicyTemplate> getPolicySetTemplateMap(PolicyGroup objGroup) throws Exception
    {
        // Single-group form of the template map, keyed by template name.
        HashMap<String, PolicyTemplate> objPolicySetTemplateMap= new HashMap<String, PolicyTemplate>();
        PolicyTemplate objPolicySetTemplate;

        for (int intTemplateIndex = 0; intTemplateIndex < objGroup.getPolicyTemplateList().size(); intTemplateIndex++) {
            objPolicySetTemplate = objGroup.getPolicyTemplateList().get(intTemplateIndex);
            objPolicySetTemplateMap.put(objPolicySetTemplate.getTemplateName(), objPolicySetTemplate);
        }
        return objPolicySetTemplateMap;
    }

    /**
     * Exact equals comparison in list order; returns the index of the first match, or -1 if there
     * is none, so callers can use the index with get or remove.
     */
    public static int searchPolicySetInList(ArrayList<PolicySet> objPolicySetList, String strPolicySetId){
        PolicySet objPolicySet;

        for(int intIndex= 0; intIndex < objPolicySetList.size(); intIndex++){
            objPolicySet= objPolicySetList.get(intIndex);

            if(objPolicySet.getPolicySetId().equals(strPolicySetId))
                return intIndex;
        }

        return -1;
    }

    /**
     * Same linear index search as for policy sets, keyed by getPolicyId; -1 means not found.
     */
    public static int searchPolicyInList(ArrayList<Policy> objPolicyList, String strPolicyId){
        Policy objPolicy= null;

        for(int intIndex= 0; intIndex < objPolicyList.size(); intIndex++){
            objPolicy = objPolicyList.get(intIndex);

            if (objPolicy.getPolicyId().equals(strPolicyId))
                return intIndex;
        }

        return -1;
    }

    /**
     * Same linear index search keyed by getRuleId; a null strRuleId matches nothing and yields -1.
     */
    public static int searchRuleInList(ArrayList<Rule> objRuleList, String strRuleId){
        Rule objRule= null;

        for(int intIndex= 0; intIndex < objRuleList.size(); intIndex++){
            objRule = objRuleList.get(intIndex);

            if (objRule.getRuleId().equals(strRuleId))
                return intIndex;
        }

        return -1;
    }
}
