/*
 * Allocates storage for one series. The constructor asks the running store containers for the best
 * mount and fills a FileLocationDto with that mount, its name, its file type and the called AE
 * title. Each getSerDir or getFileLocationDto call then builds a year/month/day/seriesUID.dtype
 * path under the mount and confirms it stays inside the mount. It creates that directory and
 * stamps the shared DTO with creation and touch times, the relative path and the local host name.
 * Both getters rebuild the directory and overwrite serDir and the DTO fields on every call.
 */
package com.melvitro.archive.dicom.service.storescp;

import com.melvitro.archive.config.aesettings.StoreContainerRunning;
import com.melvitro.archive.config.container.StoreContainer;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.filelocation.FileLocationDto;

import java.io.File;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;

/**
 * creates a main path where to store the files of one series
 *
 */
public class FileContainer {
    
	/**
	 * Set by the latest _createBaseContainer call; null until one of the getters runs.
	 */
	private File serDir = null;
	private FileLocationDto flDto = null;
	private StoreContainerRunning seriesContainers=null;
	private ArchiveLogMessage log=null;
    
	public FileContainer(StoreContainerRunning seriesContainers,String calledAET, ArchiveLogMessage log) throws Exception {
		this.seriesContainers = seriesContainers;
		this.log=log;
		flDto = new FileLocationDto();
		StoreContainer bestMnt =  _getBestContainer();
		flDto.setMnt(bestMnt.getSeriesContainer());
		flDto.setFlName(bestMnt.getSeriesContainerName());
		flDto.setDtype(bestMnt.getUsedFlType());
		flDto.setRetrieveAETitle(calledAET);
		log.addInfo("new FileContainer created - " +  flDto.getFlName() + " - " +flDto.getDtype() + " : " + flDto.getPath());
	
    }
	
	/**
	 * Rejects a mount whose path is blank after trimming, so a value like "  " never becomes the
	 * storage root.
	 */
	private StoreContainer _getBestContainer() throws Exception{
		StoreContainer bestMnt =  seriesContainers.getBestMnt(log);
    	if(bestMnt.getSeriesContainer().trim().length() == 0)
    		throw new Exception("bestMnt length == 0 !!!!!");
    	
    	return bestMnt;
	}
	
	/**
	 * Pads to two digits so paths sort and look uniform, for example 7 gives "07" and 12 stays
	 * "12".
	 */
	private String _toPrint(int val){
		if(val < 10) return "0"+val;
		return ""+val;
	}
	
	/**
	 * Compares canonical paths, which resolves ".." segments such as those in a crafted seriesUID.
	 * The trailing separator stops a mount "/data/m1" from accepting a target under "/data/m10".
	 */
	private void _checkInsideContainer(File base, File target) throws Exception{
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
		String targetPath = target.getCanonicalPath();
		if (!targetPath.startsWith(basePath))
			throw new Exception("series directory outside of container : " + target.getPath());
	}
	
	private void _createBaseContainer(String seriesUID) throws Exception{
		
		Calendar today = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1, so March (2) becomes "03". The result is
		// relative to the mount, e.g. year/03/09/<seriesUID>.<dtype>.
		String dir = today.get(Calendar.YEAR) + File.separator + _toPrint(today.get(Calendar.MONTH) + 1) + File.separator + _toPrint(today.get(Calendar.DAY_OF_MONTH)) + File.separator + seriesUID + "."+flDto.getDtype();
        
        String mnt =flDto.getMnt();
		serDir = new File(mnt,dir);
        // The check runs before mkdirs so no directory is created outside the mount.
        _checkInsideContainer(new File(mnt), serDir);
        serDir.mkdirs();
        
        Date date = Utilities.CreateActDateTime();
        flDto.setCreationDateTime(date);
        flDto.setTouchedDateTime(date);
        // Only the relative part is stored; the mount is already held in the DTO from the
        // constructor.
        flDto.setPath(dir);
        flDto.setUrl(InetAddress.getLocalHost().getHostName());
 		
	}
	
	
    public File getSerDir(String seriesUID) throws Exception {
        
        _createBaseContainer(seriesUID);
        return serDir;
    }
    
    public FileLocationDto getFileLocationDto(String seriesUID) throws Exception {
        
        _createBaseContainer(seriesUID);
        return flDto;
    }
    
}
