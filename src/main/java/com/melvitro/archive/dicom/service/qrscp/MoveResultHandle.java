package com.melvitro.archive.dicom.service.qrscp;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.reader.dicom.convert.DatasetToFilter;
import com.melvitro.reader.dicom.convert.DtoToDataset;

import java.util.ArrayList;
import java.util.Iterator;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;

/**
 * Verarbeitet das Ergebnis der Dto Datenbankabfrage. Daraus werden die
 * Datasets für die einzelnen C-Stores gebildet.
 */
public class MoveResultHandle {


    private static final DcmObjectFactory dcmOfact = DcmObjectFactory
            .getInstance();

    public MoveResultHandle(Dataset findDataset, ArchiveLogMessage log,
            DcmSrvCfg dcmSrvCfg, String called, String calling) {

        this.findDataset = findDataset;
        this.log = log;
        this.dcmSrvCfg = dcmSrvCfg;
        this.called = called;
        this.calling = calling;

    }

    /** Destination Archive für C-Stores */
    private String dest;
    /** FileLocations aus den Ergebnissen der Datenbankabfrage */
    private ArrayList listFileLocations  = null;

    private ArrayList listStudyDtos  = null;
    private ArrayList listSerDtos  = null;

    /** FindRequest Dataset */
    private Dataset findDataset = null;

    /** Anzahl der dicom Instanzen */
    private int instanceSize = 0;

    /** Resultlist */
    private ArrayList resultList = null;

    /** Dto führt Datensätze zusammen (DatasetStudy , DatasetSeries,
     * DatasetInstance zu DatasetInstance) */
    private DtoToDataset dtoDatasetFactory = new DtoToDataset(dcmOfact);

    private ArchiveLogMessage log = null;
    private DcmSrvCfg dcmSrvCfg;
    private String called;
    private String calling = null;

    public String getDest(){
        return dest;

    }
    public void setDest(String dest){
        this.dest =dest;
    }

    public ArrayList execute() throws Exception{


        if (ArchiveLogMessage.useSTL()) log.stl().startPart(this.getClass(), "init");

        DtoConnect connect = new DtoConnect();

        try{

            /**
             * Finds used mandant_value in AE config entry;
             *
             * */
             String[] t_nr = dcmSrvCfg.getDcmSrvNetworkAeCfgFor(called)
            .getUsedMandantImpl().getMandantValue(calling);

            log.addInfo("used mandant values : " + DcmDeviceCfg
                    .getInstance().stringAtoString(t_nr));
            /**
             * Im DatasetToFilter werden nun dem Filter zugestzliche Daten
             * eingestzt
             */

            DatasetToFilter datf = new DatasetToFilter(t_nr, log);
            // The filter is built at IMAGE level so the fetch reaches down to single instances.
            Filter f = datf.convert(findDataset, "IMAGE");
            f.setOutPutListener(log);

            /** DtoSqlFetcher fetch fetcht die patientDto
             * => alle studies , series und instanzen */

            connect.create(2);
            resultList = new DtoSqlFetcher(connect, f).all();


            // Must run after resultList is set, because it walks resultList; if the fetch throws,
            // it never runs and the lists keep their previous values.
            _initQueue();

            return resultList;

        }finally {
            // Runs even when the query or _initQueue throws, so the connection created below is
            // always released.
            connect.remove();

            // Closes the part opened by startPart in execute; both are guarded by the same useSTL
            // check so they stay paired.
            if (ArchiveLogMessage.useSTL()) log.stl().stopActPart();
        }

    }

    /**
     * Initialisiert die Listen der Studies, Series und FileLocations
     *
     * @throws Exception
     */
    private void _initQueue() throws Exception {

        /** ArrayList mit den FileLocations */
        listFileLocations = new ArrayList();

        listStudyDtos = new ArrayList();
        listSerDtos = new ArrayList();


        /** Geht ResultListe durch und füllt die Listen */
        /** PatientDto */
        Iterator it = resultList.iterator();
        while(it.hasNext()){
            // resultList holds PatientDto entries, each carrying its studies, series and
            // instances.
            PatientDto patdto = (PatientDto) it.next();

            Iterator itst = patdto.getStudies().iterator();

            while(itst.hasNext()){
                StudyDto st = (StudyDto) itst.next();

                listStudyDtos.add(st);
                // Series are collected per study in result order, so listSerDtos follows the order
                // of listStudyDtos.
                listSerDtos.addAll(st.getSeries());

                Iterator itser = st.getSeries().iterator();

                while(itser.hasNext()){
                    SeriesDto ser = (SeriesDto) itser.next();
                    // Counts the instances of every series across all patients. For example, two
                    // series with 3 and 5 instances give 8.
                    instanceSize += ser.getInstances().size();
                    listFileLocations.addAll(ser.getFileLocations());
                }
            }
        }
    }

    /**
     * Convertiert einen InstanceDto nach {@link Dataset}.
     *
     * @param instDto
     *            InstanceDto
     * @param ds
     *
     * Zu.befüllendes Dataset .
     */
    public void convert(InstanceDto instDto, Dataset ds ) {
        try{
            ds = dtoDatasetFactory.convert(instDto.getSeries().getStudy()
                    .getPatient(), instDto.getSeries().getStudy(), instDto
                    .getSeries(), instDto, ds, true);

        } catch (Exception e) {
            // A failed conversion is only logged and not rethrown, so the caller continues with ds
            // as it was.
            log.addError("MoveResultHandle convert Dto to Dataset error :", e);
        }
    }

    /**
     *
     * @return
     *            resultList
     */
    public ArrayList getResultList() {
        // Returns null until execute has run; the same holds for the list getters below.
        return resultList;
    }

    /**
     *
     * @return instanceSize
     */
    public int getInstanceSize() {
        return instanceSize;
    }

    /**
     *
     * @return listFileLocations
     */
    public ArrayList getListFileLocations() {
        return listFileLocations;
    }

    /**
     * @return listSereies
     */
    public ArrayList getListSereies() {
        return listSerDtos;
    }

    /**
    * @return log
    */
    public ArchiveLogMessage getLog(){
        return log;
    }

    public ArrayList getListStudyDtos() {
        return listStudyDtos;
    }

}
