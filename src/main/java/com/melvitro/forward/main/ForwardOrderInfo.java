/*
 * Holds extra data received with an order: file location lists grouped under string keys, and a
 * raw list. The constructor and setters store both values exactly as given, with no checks.
 */
package com.melvitro.forward.main;

import com.melvitro.dto.filelocation.FileLocationDto;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * holds some additional Infos we received with the order
 * 
 * 
 */
public class ForwardOrderInfo
{

    /**
     * May be null if the constructor or setter received null.
     */
    private HashMap<String, ArrayList<FileLocationDto>> mapFileLocs;
    private ArrayList listSty;
    
    

    public ForwardOrderInfo(HashMap<String, ArrayList<FileLocationDto>> mapFileLocs, ArrayList listSty)
    {
        this.mapFileLocs = mapFileLocs;
        this.listSty = listSty;
    }

    public ArrayList getListSty()
    {
        return listSty;
    }

    public void setListSty(ArrayList listSty)
    {
        this.listSty = listSty;
    }

    public HashMap<String, ArrayList<FileLocationDto>> getMapFileLocs()
    {
        return mapFileLocs;
    }

    public void setMapFileLocs(HashMap<String, ArrayList<FileLocationDto>> mapFileLocs)
    {
        this.mapFileLocs = mapFileLocs;
    }

    

}
