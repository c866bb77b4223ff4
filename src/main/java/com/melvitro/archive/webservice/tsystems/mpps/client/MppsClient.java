/*
 * Builds MPPS records from a DICOM dataset and sends them to a SOAP web service. A create request
 * makes one call per study UID, and any other request makes a single call. sendMpps picks the
 * endpoint configuration for the destination and takes field paths from it. The
 * getString/getStrings/getDates helpers use those paths to pull values out of the dataset,
 * resolving dictionary names or "(gggg,eeee)" tags and walking nested sequences. Values are cut to
 * column widths by checkValue, grouped into exposure, series, material and service item lists, and
 * sent with the main record. Log output goes into one ArchiveLogMessage, which is written once at
 * the end whether the call succeeded or failed.
 */
package com.melvitro.archive.webservice.tsystems.mpps.client;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.webservice.MppsWebServiceConfig;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.webservice.client.WebserviceCache;
import com.melvitro.log.base.Action;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import javax.xml.ws.BindingProvider;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.dict.Tags;

public class MppsClient {

	/**
	 * USE_OLD_VALUE_CHAR and USE_OLD_VALUE_DATE are sent instead of dataset values for the
	 * patient, order and study identity fields when isCreateRQ is false; the date form goes into
	 * the birth date field.
	 */
	private static final String USE_OLD_VALUE_CHAR = "*";
	private static final String USE_OLD_VALUE_DATE = "1927-02-29";
	private static final String USE_OLD_VALUE_TIME = "99:99:99";

	/**
	 * Shared by all callers; SimpleDateFormat keeps mutable state between calls, so every use goes
	 * through the synchronized format method.
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static SimpleDateFormat timeFormatter = new SimpleDateFormat(
			"HH:mm:ss");

	/**
	 * Column widths passed to checkValue as maximum string lengths.
	 */
	private static final int CHAR_10 = 10;
	private static final int CHAR_1 = 1;
	private static final int CHAR_2 = 2;
	private static final int CHAR_20 = 20;
	private static final int CHAR_220 = 220;
	private static final int CHAR_25 = 25;
	private static final int CHAR_3 = 3;
	private static final int CHAR_30 = 30;
	private static final int CHAR_16 = 16;
	private static final int CHAR_32 = 32;
	private static final int CHAR_50 = 50;
	private static final int CHAR_64 = 64;
	private static final int CLNT_3 = 3;
	private static final int NUMERIC_3 = 3;
	private static final int NUMERIC_5 = 5;
	private static final int NUMERIC_6 = 6;

	/**
	 * Throws if neither the destination nor "DEFAULT" has a configuration. Any exception,
	 * including a failed web service call, is logged as an error and rethrown, so a failure for
	 * one study UID stops the remaining ones from being sent.
	 */
	public static void sendMpps(Dataset ds, String destination,
			boolean isCreateRQ) throws Exception {
		ArchiveLogMessage alm = new ArchiveLogMessage(new Action("WS_MPPS"),
				"calling webservice mpps");
		try {
			MppsWebServiceConfig config = null;
			HashMap<String, MppsWebServiceConfig> configs = DcmDeviceCfg
					.getInstance().getMppsWebServiceConfigs();
			config = configs.get(destination);
			if (config == null) {
				config = configs.get("DEFAULT");
				if (config == null) {
					alm.addError("Couldn't find any config for MppsWebService");
					throw new Exception(
							"Couldn't find any config for MppsWebService");
				}
			}
			// Done before the service and port are obtained, so both are created after the proxy
			// settings are in place.
			config.installProxy();

			Service service = (Service) WebserviceCache.getService(config
					.getUrl().toString(), 1);

			MPPSData mppsConfig = config.getMppsConfig();
			// Each array holds one entry per dataset reached by the configured path, in item
			// order; accnos and reqProcIds are read at the same index c as the study UID, pairing
			// values by item position.
			String[] studyUids = getStringsForSequence(
					mppsConfig.getStudyuid(), ds);
			String[] accnos = getStringsForSequence(mppsConfig.getAccno(), ds);
			String[] reqProcIds = getStringsForSequence(
					mppsConfig.getReqprocid(), ds);
			String[] studydats = null;
			studydats = getDates(mppsConfig.getStudydat(), ds);
			String[] studytimes = null;
			studytimes = getTimes(mppsConfig.getStudytim(), ds);
			String[] studydscs = getStringsForSequence(
					mppsConfig.getStudydsc(), ds);
			String[] studyimgcnts = getStringsForSequence(
					mppsConfig.getStudyimgcnt(), ds);
			// Update requests send a single record: the one-element array makes the loop run once,
			// and the study UID itself is replaced by USE_OLD_VALUE_CHAR. On a create request
			// where no study UID is found, the loop runs zero times and nothing is sent.
			if (!isCreateRQ) {
				studyUids = new String[] { "" };
			}

			for (
					int c = 0; c < studyUids.length; c++) {
				// A fresh port is taken and configured on each pass, so the setupConnection
				// settings apply to every call.
				ISHMEDGETMPPS port = service.getBinding();
				config.setupConnection((BindingProvider) port);

				StoreMPPSData webParam = new StoreMPPSData();
				MPPSData mpps = new MPPSData();
				if (isCreateRQ) {
					mpps.setStatus("CM");
				} else {
					mpps.setStatus("CS");
				}
				mpps.setMppsid(checkValue(getString(mppsConfig.getMppsid(), ds),
						CHAR_64));

				// Only the first date, time, description and image count found are used, whatever
				// the number of study UIDs; they are read from the dataset for non-create requests
				// as well.
				if (studydats != null && studydats.length > 0)
					mpps.setStudydat(studydats[0]);
				if (studytimes != null && studytimes.length > 0)
					mpps.setStudytim(studytimes[0]);
				if (studydscs != null && studydscs.length > 0)
					mpps.setStudydsc(checkValue(studydscs[0], CHAR_64));
				if (studyimgcnts != null && studyimgcnts.length > 0)
					mpps.setStudyimgcnt(checkValue(studyimgcnts[0], NUMERIC_5));

				if (isCreateRQ) {
					mpps.setPatid(checkValue(getString(mppsConfig.getPatid(),
							ds), CHAR_64));
					mpps.setPatnam(checkValue(getString(mppsConfig.getPatnam(),
							ds), CHAR_64));
					mpps.setGbdat(getDate(mppsConfig.getGbdat(), ds));

					mpps.setGeschl(checkValue(getString(mppsConfig.getGeschl(),
							ds), CHAR_2));
					mpps.setAccno(checkValue(accnos[c], CHAR_64));
					mpps.setReqprocid(checkValue(reqProcIds[c], CHAR_16));
					mpps.setStudyuid(checkValue(studyUids[c], CHAR_64));
					mpps.setPerfstataet(checkValue(getString(
							mppsConfig.getPerfstataet(), ds), CHAR_16));
					mpps.setStudymodality(checkValue(getString(
							mppsConfig.getStudymodality(), ds), CHAR_16));
				} else {
					mpps.setPatid(USE_OLD_VALUE_CHAR);
					mpps.setPatnam(USE_OLD_VALUE_CHAR);
					mpps.setGbdat(USE_OLD_VALUE_DATE);
					mpps.setGeschl(USE_OLD_VALUE_CHAR);
					mpps.setAccno(USE_OLD_VALUE_CHAR);
					mpps.setReqprocid(USE_OLD_VALUE_CHAR);
					mpps.setStudyuid(USE_OLD_VALUE_CHAR);
					mpps.setPerfstataet(USE_OLD_VALUE_CHAR);
					mpps.setStudymodality(USE_OLD_VALUE_CHAR);
				}

				// Maps the DICOM step status to CO, CA or IP by case-insensitive match; any other
				// or missing status leaves studystatus unset.
				if ("COMPLETED".equalsIgnoreCase(
						ds.getString(Tags.PerformedProcedureStepStatus)))
					mpps.setStudystatus("CO");
				else if ("DISCONTINUED".equalsIgnoreCase(
						ds.getString(Tags.PerformedProcedureStepStatus)))
					mpps.setStudystatus("CA");
				else if ("IN PROGRESS".equalsIgnoreCase(
						ds.getString(Tags.PerformedProcedureStepStatus)))
					mpps.setStudystatus("IP");

				mpps.setEntrancedose(checkValue(getString(
						mppsConfig.getEntrancedose(), ds), CHAR_16));
				mpps.setExposurecount(checkValue(getString(
						mppsConfig.getExposurecount(), ds), CHAR_16));
				String[] anatomics = getStringsForSequence(
						mppsConfig.getAnatomicstructur(), ds);

				if (anatomics.length > 0) {
					mpps.setAnatomicstructur(checkValue(anatomics[0], CHAR_64));
				}

				mpps.setImagedoseproduct(checkValue(
						getString(mppsConfig.getImagedoseproduct(), ds),
						CHAR_16));
				mpps.setFluroscopytime(checkValue(
						getString(mppsConfig.getFluroscopytime(), ds), CHAR_16));

				N1Mppsexposure mppsExposureConfig = config
						.getMppsExposureConfig();
				IshmedTN1Mppsexposure ishmedExposure = new IshmedTN1Mppsexposure();
				List<N1Mppsexposure> listExposure = ishmedExposure.getItem();
				String[] exposureTimes = getStrings(
						mppsExposureConfig.getExposuretime(), ds);
				String[] exposureKvp = getStrings(mppsExposureConfig.getKvp(),
						ds);
				String[] exposureTubecurrent = getStrings(
						mppsExposureConfig.getTubecurrent(), ds);
				String[] exposureRadiationMode = getStrings(
						mppsExposureConfig.getRadiationmode(), ds);

				// Items are built up to the longest of the four arrays, and each field is set only
				// where its array reaches that index. For example, 3 exposure times and 1 kVp give
				// 3 items, with kVp set on the first only. Exposure time is the one field here not
				// truncated.
				int itemCount = Math.max(
						exposureTimes.length,
						Math.max(exposureKvp.length,
								Math.max(exposureTubecurrent.length,
										exposureRadiationMode.length)));
				for (
						int i = 0; i < itemCount; i++) {
					N1Mppsexposure exposure = new N1Mppsexposure();
					if (exposureTimes.length > i)
						exposure.setExposuretime(exposureTimes[i]);
					if (exposureKvp.length > i)
						exposure.setKvp(checkValue(exposureKvp[i], CHAR_16));
					if (exposureTubecurrent.length > i)
						exposure.setTubecurrent(checkValue(
								exposureTubecurrent[i], CHAR_16));
					if (exposureRadiationMode.length > i)
						exposure.setRadiationmode(checkValue(
								exposureRadiationMode[i], CHAR_16));
					if (alm.shouldLog(Level.FINE))
						alm.addFine("sending web service mpps, parameter exposure "
								+ (
								i + 1) + "/" + itemCount, exposure.dump());
					listExposure.add(exposure);
				}

				N1Mppsserie mppsSerieConfig = config.getMppsSerieConfig();
				IshmedTN1Mppsserie ishmedSerie = new IshmedTN1Mppsserie();
				// Series items are built only for create requests; for other requests an empty
				// series list is sent.
				if (isCreateRQ) {
					List<N1Mppsserie> listSerie = ishmedSerie.getItem();
					String[] seriesPerformedPyhsician = getStrings(
							mppsSerieConfig.getPerformphysician(), ds);
					String[] seriesDescription = getStrings(
							mppsSerieConfig.getSeriedsc(), ds);
					String[] seriesOperator = getStrings(
							mppsSerieConfig.getSerieoperator(), ds);
					String[] seriesUid = getStrings(
							mppsSerieConfig.getSerieuid(), ds);
					// Unlike the other series fields, the image count takes a single path, not a
					// ";" separated list.
					String[] seriesimgcnts = getStringsForSequence(
							mppsSerieConfig.getSerieimgcnt(), ds);

					itemCount = Math.max(
							seriesPerformedPyhsician.length,
							Math.max(
									seriesDescription.length,
									Math.max(seriesOperator.length,
											Math.max(seriesUid.length,
													seriesimgcnts.length))));
					for (
							int i = 0; i < itemCount; i++) {
						N1Mppsserie serie = new N1Mppsserie();
						if (seriesPerformedPyhsician.length > i)
							serie.setPerformphysician(checkValue(
									seriesPerformedPyhsician[i], CHAR_64));
						if (seriesDescription.length > i)
							serie.setSeriedsc(checkValue(seriesDescription[i],
									CHAR_64));
						if (seriesOperator.length > i)
							serie.setSerieoperator(checkValue(
									seriesOperator[i], CHAR_64));
						if (seriesUid.length > i)
							serie.setSerieuid(checkValue(seriesUid[i], CHAR_64));
						if (seriesimgcnts.length > i)
							serie.setSerieimgcnt(checkValue(seriesimgcnts[i],
									NUMERIC_5));
						if (alm.shouldLog(Level.FINE))
							alm.addFine(
									"sending web service mpps, parameter series "
											+ (
											i + 1) + "/" + itemCount,
									serie.dump());
						listSerie.add(serie);
					}
				}

				N1Mppsmaterial mppsMaterialConfig = config
						.getMppsMaterialConfig();
				IshmedTN1Mppsmaterial ishmedMaterial = new IshmedTN1Mppsmaterial();
				List<N1Mppsmaterial> listMaterial = ishmedMaterial.getItem();
				String[] materialAmount = getStrings(
						mppsMaterialConfig.getMaterialamount(), ds);
				String[] materialId = getStrings(
						mppsMaterialConfig.getMaterialid(), ds);
				String[] materialUnit = getStrings(
						mppsMaterialConfig.getMaterialunit(), ds);

				itemCount = Math.max(
						materialAmount.length,
						Math.max(materialId.length, materialUnit.length));
				for (
						int i = 0; i < itemCount; i++) {
					N1Mppsmaterial material = new N1Mppsmaterial();
					if (materialAmount.length > i)
						material.setMaterialamount(checkValue(materialAmount[i],
								CHAR_16));
					if (materialId.length > i)
						material.setMaterialid(checkValue(materialId[i],
								CHAR_16));
					if (materialUnit.length > i)
						material.setMaterialunit(checkValue(materialUnit[i],
								CHAR_16));
					if (alm.shouldLog(Level.FINE))
						alm.addFine(
								"sending web service mpps, parameter meterial "
										+ (
										i + 1) + "/" + itemCount,
								material.dump());
					listMaterial.add(material);
				}

				N1Mppsservice mppsServiceConfig = config.getMppsServiceConfig();
				IshmedTN1Mppsservice ishmedService = new IshmedTN1Mppsservice();
				List<N1Mppsservice> listService = ishmedService.getItem();
				String[] serviceLocation = getStrings(
						mppsServiceConfig.getServicelocation(), ds);
				String[] serviceMean = getStrings(
						mppsServiceConfig.getServicemean(), ds);
				String[] serviceScheme = getStrings(
						mppsServiceConfig.getServicescheme(), ds);
				String[] serviceValue = getStrings(
						mppsServiceConfig.getServicevalue(), ds);

				itemCount = Math.max(
						serviceLocation.length,
						Math.max(serviceMean.length,
								Math.max(serviceScheme.length,
										serviceValue.length)));
				for (
						int i = 0; i < itemCount; i++) {
					N1Mppsservice mppsService = new N1Mppsservice();
					if (serviceLocation.length > i)
						mppsService.setServicelocation(checkValue(
								serviceLocation[i], CHAR_16));
					if (serviceMean.length > i)
						mppsService.setServicemean(checkValue(serviceMean[i],
								CHAR_64));
					if (serviceScheme.length > i)
						mppsService.setServicescheme(checkValue(
								serviceScheme[i], CHAR_16));
					if (serviceValue.length > i)
						mppsService.setServicevalue(checkValue(serviceValue[i],
								CHAR_16));
					if (alm.shouldLog(Level.FINE))
						alm.addFine(
								"sending web service mpps, parameter service "
										+ (
										i + 1) + "/" + itemCount,
								mppsService.dump());
					listService.add(mppsService);
				}

				webParam.setItN1Mppsserie(ishmedSerie);
				webParam.setItN1Mppsservice(ishmedService);
				webParam.setItN1Mppsmaterial(ishmedMaterial);
				webParam.setItN1Mppsexposure(ishmedExposure);
				webParam.setIsN1Mpps(mpps);
				webParam.setIEinri("");
				String logMessage = "sending web serivce mpps\n" + "url: "
						+ config.getUrl() + "\n" + "webservice user: "
						+ config.getWebserviceUser() + "\n"
						+ config.getProxyConfig().toString();
				// At FINE the full record is dumped; otherwise only the endpoint summary is logged
				// at INFO.
				if (alm.shouldLog(Level.FINE))
					alm.addFine(logMessage + "\n" + "parameter mpps:",
							mpps.dump());
				else
					alm.addInfo(logMessage);
				// An exception here propagates to the catch below, after the records for earlier
				// study UIDs in the loop have already been sent.
				StoreMPPSDataResponse response = port.n1GetMppsOp(webParam);
				String rm = "call to web service mpps returned code "
						+ response.getReturnCode() + "\n";

				// The response's error messages are read and appended only when FINE logging is
				// on; otherwise just the return code is logged.
				if (alm.shouldLog(Level.FINE)) {
					List<N1WsMsg> rlist = response.getTableOfErrormessages()
							.getItem();
					for (N1WsMsg m : rlist) {
						rm += m.getMessageClassId() + " - "
								+ m.getMessageNumber() + " - "
								+ m.getMessageText() + "\n";
					}
					alm.addFine(rm);
				} else {
					alm.addInfo(rm);
				}
			}
		} catch (Exception e) {
			// Any failure is recorded and rethrown unchanged; the finally block writes the
			// collected log once per sendMpps call.
			alm.addError("unexpected error during web service mpps", e);
			throw e;
		}

		finally {
			alm.log();
		}
	}

	/**
	 * Cuts the value to at most length characters; for example, an 18-character text with length
	 * 16 keeps its first 16. Null is returned as is, so unset dataset values stay null.
	 */
	private static String checkValue(String tag, int length) {
		if (tag != null)
			if (tag.length() > length) {

				return tag.substring(0, length);
			} else {

				return tag;
			}
		return tag;
	}

	/**
	 * Serializes use of the shared formatter instances across threads.
	 */
	private static synchronized String format(SimpleDateFormat f, Date d) {
		return f.format(d);
	}

	/**
	 * Reads a single top-level date element with no sequence path; an empty tag, an unknown tag or
	 * an absent date all give an empty string rather than null.
	 */
	private static String getDate(String tag, Dataset ds) {
		if (tag == null || tag.length() == 0)
			return "";
		int intTag = getIntTag(tag);
		Date d = (intTag == -1) ? null : ds.getDate(intTag);
		return (d == null) ? "" : format(MppsClient.dateFormatter, d);
	}

	/**
	 * Same path walk as getStringsForSequence, but reads the last element as a date, skips items
	 * without one and formats the rest as yyyy-MM-dd.
	 */
	private static String[] getDates(String tag, Dataset ds) {
		if (tag == null || tag.length() == 0)
			return new String[0];
		Vector<String> strings = new Vector<>();

		String[] tagPath = tag.split("-");
		int lastIdx = tagPath.length - 1;
		Dataset[] dss = { ds };
		for (
				int i = 0; i < tagPath.length - 1; i++) {
			int intTag = getIntTag(tagPath[i]);
			if (intTag == -1) {
				return new String[0];
			}
			Vector<Dataset> dsv = new Vector<>();
			for (
					int j = 0; j < dss.length; j++) {
				DcmElement dcmE = dss[j].get(intTag);
				if (dcmE != null) {
					for (
							int k = 0; k < dcmE.countItems(); k++) {
						dsv.add(dcmE.getItem(k));
					}
				}
				dss[j] = null;
			}
			dss = dsv.toArray(new Dataset[dsv.size()]);
		}
		int intTag = getIntTag(tagPath[lastIdx]);
		if (intTag != -1) {
			for (
					int i = 0; i < dss.length; i++) {
				Date d = dss[i].getDate(intTag);
				if (d != null) {
					strings.add(format(MppsClient.dateFormatter, d));
				}
			}
		}
		return strings.toArray(new String[strings.size()]);
	}

	/**
	 * Same walk as getDates, formatting as HH:mm:ss; the time comes from Dataset.getDate on the
	 * configured tag.
	 */
	private static String[] getTimes(String tag, Dataset ds) {
		if (tag == null || tag.length() == 0)
			return new String[0];
		Vector<String> strings = new Vector<>();

		String[] tagPath = tag.split("-");
		int lastIdx = tagPath.length - 1;
		Dataset[] dss = { ds };
		for (
				int i = 0; i < tagPath.length - 1; i++) {
			int intTag = getIntTag(tagPath[i]);
			if (intTag == -1) {
				return new String[0];
			}
			Vector<Dataset> dsv = new Vector<>();
			for (
					int j = 0; j < dss.length; j++) {
				DcmElement dcmE = dss[j].get(intTag);
				if (dcmE != null) {
					for (
							int k = 0; k < dcmE.countItems(); k++) {
						dsv.add(dcmE.getItem(k));
					}
				}
				dss[j] = null;
			}
			dss = dsv.toArray(new Dataset[dsv.size()]);
		}
		int intTag = getIntTag(tagPath[lastIdx]);
		if (intTag != -1) {
			for (
					int i = 0; i < dss.length; i++) {
				Date d = dss[i].getDate(intTag);
				if (d != null) {
					strings.add(format(MppsClient.timeFormatter, d));
				}
			}
		}
		return strings.toArray(new String[strings.size()]);
	}

	/**
	 * Accepts several paths separated by ";" and concatenates their results in order; for example,
	 * "A;B-C" returns the values of A followed by C from every item of sequence B. The tag must
	 * not be null, since split is called on it directly.
	 */
	private static String[] getStrings(String tag, Dataset ds) {
		Vector<String> result = new Vector<>();
		String[] tags = tag.split(";");
		for (String s : tags) {
			String[] part = getStringsForSequence(s, ds);
			for (String p : part) {
				result.add(p);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Walks a "-" separated path where every part but the last names a sequence. At each step, all
	 * items of that sequence in every current dataset become the next level, flattened in order.
	 * For example, S1-S2-X, where S1 has 2 items that each hold 2 S2 items, reads X from 4
	 * datasets and returns 4 entries. An unresolvable sequence name returns an empty array, and an
	 * unresolvable last part adds no entries.
	 */
	private static String[] getStringsForSequence(String tag, Dataset ds) {
		if (tag == null || tag.length() == 0)
			return new String[0];
		Vector<String> strings = new Vector<>();

		String[] tagPath = tag.split("-");
		int lastIdx = tagPath.length - 1;
		Dataset[] dss = { ds };
		for (
				int i = 0; i < tagPath.length - 1; i++) {
			int intTag = getIntTag(tagPath[i]);
			if (intTag == -1) {
				return new String[0];
			}
			Vector<Dataset> dsv = new Vector<>();
			for (
					int j = 0; j < dss.length; j++) {
				DcmElement dcmE = dss[j].get(intTag);
				if (dcmE != null) {
					for (
							int k = 0; k < dcmE.countItems(); k++) {
						dsv.add(dcmE.getItem(k));
					}
				}
				dss[j] = null;
			}
			dss = dsv.toArray(new Dataset[dsv.size()]);
		}
		int intTag = getIntTag(tagPath[lastIdx]);
		if (intTag != -1) {
			for (
					int i = 0; i < dss.length; i++) {
				// One entry per dataset reached, including whatever getString returns where the
				// element is absent.
				strings.add(dss[i].getString(intTag));
			}
		}
		return strings.toArray(new String[strings.size()]);
	}

	/**
	 * Single-element counterpart of getDate, formatted as HH:mm:ss.
	 */
	private static String getTime(String tag, Dataset ds) {
		if (tag == null || tag.length() == 0)
			return "";
		int intTag = getIntTag(tag);
		Date d = (intTag == -1) ? null : ds.getDate(intTag);
		return (d == null) ? "" : format(MppsClient.timeFormatter, d);
	}

	/**
	 * Text with a comma after its first character is parsed as a hex group/element pair; anything
	 * else is looked up as a dictionary name, and an unknown name gives -1.
	 */
	private static int getIntTag(String tag) {
		if (tag.indexOf(',') > 0)
			return getTag(tag);
		try {
			return Tags.forName(tag.trim());
		} catch (IllegalArgumentException e) {
		}
		return -1;
	}

	/**
	 * For example, "(0010,0020)" splits into "(0010" and "0020)", the brackets and spaces are
	 * removed, and the result is (0x0010 << 16) + 0x0020 = 0x00100020. More than one comma gives
	 * -1. Non-hex digits throw NumberFormatException, which getIntTag does not catch because it
	 * calls this outside its try.
	 */
	private static int getTag(String hexTag) {
		String[] ge = hexTag.split(",");
		if (ge.length != 2) {
			return -1;
		}
		ge[0] = ge[0].replace("(", "");
		ge[1] = ge[1].replace(")", "");
		ge[0] = ge[0].trim();
		ge[1] = ge[1].trim();
		int g = Integer.parseInt(ge[0], 16);
		int e = Integer.parseInt(ge[1], 16);

		return (g << 16) + e;
	}

	/**
	 * Top-level lookup only; empty or unknown tags give an empty string, while an absent element
	 * yields whatever Dataset.getString returns for it.
	 */
	private static String getString(String tag, Dataset ds) {
		if (tag == null || tag.length() == 0)
			return "";
		int intTag = getIntTag(tag);

		return (intTag == -1) ? "" : ds.getString(intTag);
	}
}
