/*
 * Bridges patient records to a remote ZPI and a local PIX through HL7 v3 web-service clients, with
 * one conversion to an HL7 v2 PID segment. Query, insert, update, delete and merge helpers first
 * build a message through a creator. They then stamp it with sender, receiver and organization
 * data from ZPIIntegrationConfiguration and send it through callServer. callServer optionally
 * validates the message against the HL7 v3 schema, runs the client call and checks the
 * acknowledgement. It turns transport errors and negative acknowledgements into
 * ZPIIntegrationException. Local-PIX failures are thrown to the caller, while remote ZPI write
 * failures are returned so the caller decides how to proceed.
 */
package com.lanbelor.proxy.handler.zpi;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.v25.message.ADT_A01;
import ca.uhn.hl7v2.parser.EncodingCharacters;
import ca.uhn.hl7v2.parser.PipeParser;

import com.lanbelor.exception.ExceptionPrefix;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfo.ClientServerFault;
import com.lanbelor.exception.info.SExceptionInfo.ExternalReturnable;
import com.lanbelor.exception.info.SExceptionInfo.ProtocolSpecificError;
import com.lanbelor.hl7.datetime.CommonTS;
import com.lanbelor.hl7.datetime.DataTypeException;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.clients.V3Client;
import com.lanbelor.hl7v3.clients.response.PixResponse;
import com.lanbelor.hl7v3.datatype.creators.CodeCreator;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.extractor.FindCandidatesResponseExtractor;
import com.lanbelor.hl7v3.extractor.MessageExtractor;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.mapping.AbstractMapper;
import com.lanbelor.hl7v3.mapping.MappingException;
import com.lanbelor.hl7v3.mapping.v3v2.segments.PIDConverter;
import com.lanbelor.hl7v3.messages.creators.DuplicatesResolvedCreator;
import com.lanbelor.hl7v3.messages.creators.RecordAddedCreator;
import com.lanbelor.hl7v3.messages.creators.RecordNullifiedCreator;
import com.lanbelor.hl7v3.messages.creators.RecordRevisedCreator;
import com.lanbelor.hl7v3.messages.creators.interfaces.FeedMessageCreator;
import com.lanbelor.hl7v3.messages.creators.interfaces.PatientCreator;
import com.lanbelor.hl7v3.messages.patient.creators.RecordRevisedPatientCreator;
import com.lanbelor.hl7v3.util.CheckedBiFunction;
import com.lanbelor.hl7v3.validator.HL7V3Validator;
import com.lanbelor.hl7v3.validator.ValidationReport;
import com.lanbelor.hl7v3.ws.common.AD;
import com.lanbelor.hl7v3.ws.common.CE;
import com.lanbelor.hl7v3.ws.common.EN;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PN;
import com.lanbelor.hl7v3.ws.common.PRPAIN201304UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201306UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201302UV02Patient;
import com.lanbelor.hl7v3.ws.common.PRPAMT201310UV02Patient;
import com.lanbelor.hl7v3.ws.holders.AddressHolder;
import com.lanbelor.hl7v3.ws.holders.EntityNameHolder;
import com.lanbelor.hl7v3.ws.interfaces.Message;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.hl7v3.ws.interfaces.ResponseMessage;
import com.lanbelor.proxy.cfg.ProxyTransaction;
import com.lanbelor.proxy.util.SExceptionInfoZPISync;
import com.lanbelor.translog.log.obj.STLLevel;
import com.sun.xml.ws.client.ClientTransportException;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;

public class PatientUtils {

	// Exceptions that are reported as a failed connection to the server
	public static final List<Class<? extends Exception>> CONNECTION_EXCEPTIONS = new ArrayList<>(Arrays.asList(
			ClientTransportException.class, SocketException.class, InterruptedIOException.class, ProtocolException.class,
			UnknownHostException.class, UnknownServiceException.class, SSLException.class));

	protected static List<String> ERROR_CODES = Arrays.asList("AE", "AR", "CE", "CR");

	/**
	 * Error descriptors are passed to callServer as transactionInfo, so they become the outer
	 * error of a failed call; all of them are CLIENT faults marked as returnable.
	 */
	private static final SExceptionInfo LOCAL_ZPI_INTEGRATION_UPDATE_INFO = new SExceptionInfo(
			STLLevel.ERROR, "Updating The Patient in the local PIX failed", ExceptionPrefix.ZPISync,
			"LOCAL-ZPI-INTEGRATION-UPDATE", ClientServerFault.CLIENT, ExternalReturnable.YES,
			ProtocolSpecificError.NO);

	private static final SExceptionInfo LOCAL_ZPI_INTEGRATION_INSERT_INFO = new SExceptionInfo(
			STLLevel.ERROR, "Inserting The Patient in the local PIX failed", ExceptionPrefix.ZPISync,
			"LOCAL-ZPI-INTEGRATION-INSERT", ClientServerFault.CLIENT, ExternalReturnable.YES,
			ProtocolSpecificError.NO);

	private static final SExceptionInfo LOCAL_ZPI_INTEGRATION_FEED_PDQ_INFO = new SExceptionInfo(
			STLLevel.ERROR, "The PDQ Query to the Local PIX failed.", ExceptionPrefix.ZPISync,
			"LOCAL-ZPI-INTEGRATION-FEED-PDQ-INFO", ClientServerFault.CLIENT, ExternalReturnable.YES,
			ProtocolSpecificError.NO);

	private static final SExceptionInfo ZPI_XML_VALIDATION_INFO = new SExceptionInfo(
			STLLevel.ERROR, "The provided message is not compliant with the HL7V3 schema", ExceptionPrefix.ZPISync,
			"ZPI-XML-VALIDATION", ClientServerFault.CLIENT, ExternalReturnable.YES,
			ProtocolSpecificError.NO);

	private static final SExceptionInfo ZPI_INTEGRATION_FEED_PDQ_INFO = new SExceptionInfo(
			STLLevel.ERROR, "The PDQ Query to the ZPI failed.", ExceptionPrefix.ZPISync,
			"ZPI-INTEGRATION-FEED-PDQ-INFO", ClientServerFault.CLIENT, ExternalReturnable.YES,
			ProtocolSpecificError.NO);

	public static final SExceptionInfo KBS_FORWARD_INFO = new SExceptionInfo(
			STLLevel.ERROR, "Sending Message to the KBS failed", ExceptionPrefix.ZPISync, "ZPI-KBS-FORWARD",
			ClientServerFault.CLIENT, ExternalReturnable.YES, ProtocolSpecificError.NO);

	public static final SExceptionInfo XDS_FORWARD_INFO = new SExceptionInfo(
			STLLevel.ERROR, "Sending Message to the XDS failed", ExceptionPrefix.ZPISync, "ZPI-XDS-FORWARD",
			ClientServerFault.CLIENT, ExternalReturnable.YES, ProtocolSpecificError.NO);

	public static final SExceptionInfo GENERIC_DELETE_INFO = new SExceptionInfo(
			STLLevel.ERROR, "Deleting the CPID from the ZPI failed", ExceptionPrefix.ZPISync, "ZPI-DELETE",
			ClientServerFault.CLIENT, ExternalReturnable.YES, ProtocolSpecificError.NO);

	public static final SExceptionInfo ZPI_CONNECTION_INFO = new SExceptionInfo(
			STLLevel.ERROR, "Connection to the ZPI failed", ExceptionPrefix.ZPISync, "ZPI-CONNECTION",
			ClientServerFault.CLIENT, ExternalReturnable.YES, ProtocolSpecificError.NO);

	/**
	 * Returns null without any network call when consumer or id is null. Otherwise the id is added
	 * to the consumer before findCandidatesQueryParse builds the request, so that parse sees it.
	 */
	public static PRPAIN201306UV02 queryById(PdqV3Consumer consumer, II id, boolean local,
			ZPIIntegrationConfiguration configuration) throws Exception {
		PRPAIN201306UV02 ret = null;
		if (consumer != null && id != null) {
			consumer.addId(id);
			// Local and remote stores use separately configured match algorithms.
			consumer.setMatchAlgorithm(local ? configuration.getLocalPdsMatchAlgorithm() : configuration.getPdsMatchAlgorithm());
			PRPAIN201305UV02 query = consumer.findCandidatesQueryParse();

			// Remote queries that fail are reported with ZPI_INTEGRATION_FEED_PDQ_INFO; local ones
			// use the local PDQ descriptor for both error slots.
			ret = PatientUtils.<PdqV3Consumer, PRPAIN201305UV02, PRPAIN201306UV02>callServer((c, m) -> c.findCandidatesQuerySend(m),
					consumer, query, "Forwarding The Patient to the " + (local ? "LOCAL PIX" : "ZPI") + " failed.",
					local ? LOCAL_ZPI_INTEGRATION_FEED_PDQ_INFO : ZPI_CONNECTION_INFO,
					local ? LOCAL_ZPI_INTEGRATION_FEED_PDQ_INFO : ZPI_INTEGRATION_FEED_PDQ_INFO,
					!local && configuration.isOutgoingZPIXmlValidationEnabled());

			if (!local && configuration.isOutgoingZPIXmlValidationEnabled()) {
				PatientUtils.validate(query);
			}
		}
		return ret;
	}

	/**
	 * Wraps queryById and takes the first candidate. With errorIfManyFound false, a response
	 * holding three candidates still yields the one at index 0.
	 */
	public static PRPAMT201310UV02Patient queryPatientById(PdqV3Consumer consumer, II id, boolean local,
			ZPIIntegrationConfiguration configuration, boolean errorIfNotFound,
			boolean errorIfManyFound) throws Exception {
		PRPAMT201310UV02Patient ret = null;
		PRPAIN201306UV02 response = queryById(consumer, id, local, configuration);

		if (response != null) {
			int count = FindCandidatesResponseExtractor.countPatient(response);

			if (errorIfManyFound && count > 1) {
				throw new Exception("More Than 1 Patient Found "
						+ (local ? "in the LOCAL PIX" : "in ZPI") + "!");
			}

			ret = FindCandidatesResponseExtractor.extractPatient(response, 0);
		}

		// Also fires when queryById returned null because consumer or id was null, not only when
		// the store had no match.
		if (errorIfNotFound && ret == null) {
			throw new Exception("NO Patient Found " + (local ? "in the LOCAL PIX" : "in ZPI")
					+ "!");
		}
		return ret;
	}

	/**
	 * Answers false when consumer, id or the response is null; otherwise the PIX response's
	 * success flag is the answer. A non-null domain becomes a one-element list of identifiers with
	 * that domain as root, while null passes no domain list.
	 */
	public static boolean isPatientPresent(PixV3Consumer consumer, II id, String returedDomain) throws Exception {
		boolean ret = false;
		if (consumer != null && id != null) {
			PixResponse response = consumer.getIdentifiersQuery(
					id,
					returedDomain != null ? Arrays.asList(IdentifierCreator
							.createIdentifier(returedDomain, null)) : null);
			if (response != null) {
				ret = response.isSuccess();
			}
		}
		return ret;
	}

	/**
	 * Sends a revise message carrying the given patient; updateMode is used only for local calls,
	 * where addMessageAttributes turns it into the control-act reason code.
	 */
	public static ZPIIntegrationException updatePatient(PixV3Consumer pixConsumer,
			PRPAMT201302UV02Patient patient, String updateMode, boolean local,
			ZPIIntegrationConfiguration configuration, SExceptionInfoZPISync transactionInfo) throws ZPIIntegrationException {
		ZPIIntegrationException ret = null;
		RecordRevisedCreator creator = new RecordRevisedCreator();
		PatientUtils.addMessageAttributes(updateMode, configuration, local, creator);
		// The creator's message must already hold a first subject, since get(0) is read directly.
		creator.getMessage().getControlActProcess().getSubject()
				.get(0).getRegistrationEvent().getSubject1()
				.setPatient(patient);
		try {
			PatientUtils.callServer(
					(c, m) -> c.recordRevisedSend(m), pixConsumer,
					creator.getMessage(),
					"Forwarding The Patient to the " + (local ? "LOCAL PIX" : "ZPI") + " failed.",
					local ? LOCAL_ZPI_INTEGRATION_UPDATE_INFO : ZPI_CONNECTION_INFO,
					transactionInfo,
					!local && configuration.isOutgoingZPIXmlValidationEnabled());
		} catch (ZPIIntegrationException e) {
			ret = e;
		}

		// A local PIX failure is thrown, but a ZPI failure is handed back so the caller can
		// continue; null means success.
		if (local && ret != null) {
			throw ret;
		}
		return ret;
	}

	/**
	 * Mirrors updatePatient with an add message and no update mode: local failures are thrown, ZPI
	 * failures returned, null on success.
	 */
	public static ZPIIntegrationException insertPatient(PixV3Consumer pixConsumer,
			PRPAMT201301UV02Patient patient, boolean local, ZPIIntegrationConfiguration configuration, SExceptionInfoZPISync transactionInfo) throws ZPIIntegrationException {
		ZPIIntegrationException ret = null;
		RecordAddedCreator creator = new RecordAddedCreator();
		PatientUtils.addMessageAttributes(null, configuration, local, creator);
		creator.getMessage().getControlActProcess().getSubject()
				.get(0).getRegistrationEvent().getSubject1()
				.setPatient(patient);

		try {
			PatientUtils.callServer(
					(c, m) -> c.recordAddedSend(m), pixConsumer,
					creator.getMessage(),
					"Forwarding The Patient to the " + (local ? "LOCAL PIX" : "ZPI") + " failed.",
					local ? LOCAL_ZPI_INTEGRATION_INSERT_INFO : ZPI_CONNECTION_INFO,
					transactionInfo,
					!local && configuration.isOutgoingZPIXmlValidationEnabled());
		} catch (ZPIIntegrationException e) {
			ret = e;
		}

		if (local && ret != null) {
			throw ret;
		}
		return ret;
	}

	/**
	 * Removes a CPID from the ZPI either by a nullify message or, when isMergeMessageForDelete is
	 * set, by merging it into a configured known patient. Send failures are returned, not thrown,
	 * though errors from the duplicate lookup propagate.
	 */
	public static ZPIIntegrationException deletePatient(ProxyTransaction trans, PixV3Consumer pixConsumer,
			II identifier, ZPIIntegrationConfiguration configuration, SExceptionInfo transactionInfo) throws Exception {
		ZPIIntegrationException ret = null;

		// The CPID is only removed from the ZPI when no local duplicate still references the patient
		if (!PatientUtils.isPatientPresent(
				ZPIForward.createClient(PixV3Consumer.class, configuration, trans, true, "PATIENT DUPLICATE"),
				identifier, null)) {
			trans.log().addInfo(
					"PatientUtils.deletePatient: Patient has NO LOCAL Duplicate, Removing the CPID from the ZPI.");
			if (!configuration.isMergeMessageForDelete()) {
				try {
					RecordNullifiedCreator creator = new RecordNullifiedCreator();
					// Deletion always targets the ZPI, so local is false and configured receiver,
					// provider and custodian data are added.
					PatientUtils.addMessageAttributes(null, configuration, false, creator);
					creator.addPatientId(identifier);
					// An empty person name is added next to the identifier in the nullify message.
					creator.addPersonName(new PN());

					// Validation is switched off for this call regardless of configuration.
					PatientUtils.callServer(
							(c, m) -> c.recordNullifiedSend(m), pixConsumer,
							creator.getMessage(),
							"Patient Delete failed.", ZPI_CONNECTION_INFO, transactionInfo, false);
				} catch (ZPIIntegrationException e) {
					ret = e;
				}
			} else {
				ret = sendMerge(
						trans,
						pixConsumer,
						PatientUtils.createMergeForDeleteMessage(
								identifier,
								configuration),
						transactionInfo);
				// Only the merge path logs the outcome; the nullify path just returns any error.
				if (ret != null) {
					trans.log().addInfo(
							"PatientUtils.deletePatient: An Error happened when Deleting the CPID from the ZPI.");
				} else {
					trans.log().addInfo("PatientUtils.deletePatient: A CPID removed successfully from the ZPI.");
				}
			}

		} else {
			trans.log().addInfo(
					"PatientUtils.deletePatient: Patient has LOCAL Duplicate, "
							+ "NO DELETE message sent to the ZPI.");
		}
		return ret;
	}

	/**
	 * Sends a prepared merge message to the ZPI without schema validation and returns the failure
	 * instead of throwing; null means the merge was acknowledged.
	 */
	public static ZPIIntegrationException sendMerge(ProxyTransaction trans, PixV3Consumer pixConsumer, PRPAIN201304UV02 msg, SExceptionInfo transactionInfo) {
		ZPIIntegrationException ret = null;
		try {
			PatientUtils.callServer(
					(c, m) -> c.duplicatesResolvedSend(m), pixConsumer,
					msg, "Patient Merge failed.", ZPI_CONNECTION_INFO, transactionInfo, false);
		} catch (ZPIIntegrationException e) {
			ret = e;
		}
		return ret;
	}

	/**
	 * Builds a merge message in which the configured known patient is the subject and the given
	 * identifier is added as the merged id. Schema validation here follows the configuration and
	 * throws ZPIIntegrationException on failure.
	 */
	public static PRPAIN201304UV02 createMergeForDeleteMessage(II identifier, ZPIIntegrationConfiguration configuration) throws Exception {
		DuplicatesResolvedCreator creator = new DuplicatesResolvedCreator();
		PatientUtils.addMessageAttributes(null, configuration, false, creator);
		creator.getMessage().getControlActProcess().getSubject()
				.get(0).getRegistrationEvent().getSubject1()
				.setPatient(ZPIForward.getMergeKnownPatient(configuration));
		creator.addMegeId(identifier);

		if (configuration.isOutgoingZPIXmlValidationEnabled()) {
			PatientUtils.validate(creator.getMessage());
		}

		return creator.getMessage();
	}

	/**
	 * Sender identifiers are set when either OID is configured; a missing one is passed to
	 * createIdentifier as null.
	 */
	private static void addMessageAttributes(String updateMode, ZPIIntegrationConfiguration configuration,
			boolean local, FeedMessageCreator<?, ?> creator) {
		if (configuration.getSenderDeviceOID() != null || configuration.getSenderOrgOID() != null) {
			II id = IdentifierCreator
					.createIdentifier(configuration.getSenderDeviceOID(), null);
			II organizationId = IdentifierCreator
					.createIdentifier(configuration.getSenderOrgOID(), null);
			creator.setSender(id, organizationId);
		}
		// For local messages the receiver is read back from the message's own sender, so setSender
		// must run first. When no sender OID is configured, whatever sender the creator already
		// holds is echoed.
		if (local) {
			creator.addReceiver(MessageExtractor.extractSenderID(creator.getMessage()),
					MessageExtractor.extractSenderOrganizationID(creator.getMessage()));
			if (updateMode != null) {
				((FeedMessageCreator) creator).addControlActProcessReasonCode(CodeCreator.createCode(updateMode,
						CE.class));
			}
		} else {
			// Remote messages get configured receiver data plus the community domain as both
			// provider organization and custodian id.
			if (configuration.getReceiverDeviceOID() != null
					|| configuration.getReceiverOrgOID() != null) {
				creator.addReceiver(IdentifierCreator
						.createIdentifier(configuration.getReceiverDeviceOID(), null),
						IdentifierCreator.createIdentifier(configuration.getReceiverOrgOID(),
								null));
			}
			II communityId = IdentifierCreator.createIdentifier(configuration.getCommunityDomain(), null);
			creator.addProviderOrganization(communityId,
					configuration.getOrganizationName(), null);
			creator.addCustodian(communityId,
					configuration.getOrganizationName());
		}
	}

	/**
	 * Instantiates the creator reflectively, so clazz needs an accessible no-argument constructor;
	 * any failure there becomes an unchecked RuntimeException.
	 */
	public static <T extends Patient> T createPatient(Class<? extends PatientCreator<T>> clazz, List<? extends II> ids, List<? extends II> asOtherIds, Patient patient, ZPIIntegrationConfiguration configuration, boolean local) throws DataTypeException {
		PatientCreator<T> creator = null;
		try {
			creator = clazz.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		PatientUtils.setPatientAttributes(creator, ids, asOtherIds, patient, configuration, local);
		return creator.getPatient();
	}

	/**
	 * Does nothing when creator or patient is null. ids are added in both modes; local mode copies
	 * administrative metadata, while remote mode copies demographics and other ids.
	 */
	private static void setPatientAttributes(PatientCreator<?> creator, List<? extends II> ids, List<? extends II> asOtherIds, Patient patient, ZPIIntegrationConfiguration configuration, boolean local) throws DataTypeException {
		if (creator != null && patient != null) {
			if (ids != null) {
				ids.forEach(x -> creator.addPatientId(x));
			}
			if (local) {
				// Local records keep the source's effective time, confidentiality codes and VIP
				// code.
				creator.setPatientLastUpdateTime(patient.getEffectiveTime());
				if (patient.getConfidentialityCode().size() > 0) {
					patient.getConfidentialityCode().forEach(x -> creator.addPatientConfidentialityCode(x));
				}
				if (patient.getVeryImportantPersonCode() != null) {
					creator.setPatientVIPCode(patient.getVeryImportantPersonCode());
				}
				// For revise creators the person element is removed from the local update, so it
				// carries ids and metadata only.
				if (creator instanceof RecordRevisedPatientCreator) {
					((PRPAMT201302UV02Patient) ((RecordRevisedPatientCreator) creator).getPatient())
							.setPatientPerson(null);
				}
			} else {

				if (asOtherIds != null) {
					// Each other-id is paired with an identifier built from the same root with no
					// extension.
					asOtherIds.forEach(x -> creator.addPersonOtherIDs(x, IdentifierCreator.createIdentifier(x.getRoot(), null), null, null));
				}

				// Demographics are copied only when a person element with a value exists;
				// otherwise only ids and the provider organization are set.
				if (patient.getPatientPerson() != null
						&& patient.getPatientPerson().getValue() != null) {
					creator.setPersonAdministrativeGender(PatientExtractor
							.extractAdministrativeGenderCode(patient));
					String birthTime = PatientExtractor.extractHL7BirthTime(patient);
					if (birthTime != null) {
						// The HL7 timestamp text is parsed by CommonTS into a date, which may
						// throw DataTypeException to the caller.
						creator.setPersonBirthTime(new CommonTS(birthTime).getDateValue());
					}

					// Prefer the legal name ("L") when several names are present
					EN name = null;
					if (patient.getPatientPerson().getValue().getName() != null
							&& patient.getPatientPerson().getValue().getName().size() > 0) {
						if (patient.getPatientPerson().getValue().getName().size() == 1) {
							// A single name is used whatever its use code. With names coded P and
							// L, the L one is chosen; with none coded L, the first is used.
							name = patient.getPatientPerson().getValue().getName().get(0);
						} else {
							name = patient.getPatientPerson().getValue()
									.getName().stream()
									.filter(x -> x != null && x.getUse().contains("L")).findFirst().orElse(null);
							if (name == null) {
								name = patient.getPatientPerson().getValue().getName().get(0);
							}
						}
					}

					if (name != null) {
						EntityNameHolder holder = new EntityNameHolder(name);
						// Only the first family name and the first given name are kept; without a
						// family name no person name is added at all.
						if (holder.getFamily() != null
								&& holder.getFamily().size() > 0) {
							creator.addPersonName((holder.getFamily().get(0).getValue()),
									(holder.getGiven() != null && holder.getGiven().size() > 0) ? holder.getGiven().get(0)
											.getValue() : null, null, null);
						}
					}

					// Prefer the home address ("H") when several addresses are present
					AD address = null;
					if (patient.getPatientPerson().getValue().getAddr() != null
							&& patient.getPatientPerson().getValue().getAddr().size() > 0) {
						// Same choice as for names: a lone address is taken as is, otherwise the
						// first H address, falling back to the first one.
						if (patient.getPatientPerson().getValue().getAddr().size() == 1) {
							address = patient.getPatientPerson().getValue().getAddr().get(0);
						} else {
							address = patient.getPatientPerson().getValue().getAddr().stream().filter(x -> x != null && x.getUse().contains("H")).findFirst().orElse(null);
							if (address == null) {
								address = patient.getPatientPerson().getValue().getAddr().get(0);
							}
						}
					}

					if (address != null) {
						AddressHolder holder = new AddressHolder(address);
						// An address without a city is skipped entirely.
						if (holder != null && holder.getCity() != null) {
							creator.addPersonAddress(holder.getStreetAddressLine(), holder.getCity(), null,
									holder.getPostalCode(), null);
						}
					}
				}

				// Remote patients always carry the community domain and organization name as
				// provider organization, even without person data.
				creator.addProviderOrganization(IdentifierCreator.createIdentifier(configuration.getCommunityDomain(), null),
						configuration.getOrganizationName(), null);
			}
		}

	}

	/**
	 * Returns null for a null patient. Otherwise a PID segment is taken from a fresh v2.5 ADT_A01
	 * and filled by PIDConverter with the default mapping configuration. It is then encoded alone
	 * as pipe-delimited text using the standard v2 field separator and encoding characters.
	 */
	public static String toPID(Patient patient) throws MappingException, HL7Exception {
		String ret = null;
		if (patient != null) {
			Segment pid = new ADT_A01().getPID();
			PIDConverter.convertPID(pid, patient,
					AbstractMapper.getDefaultMapperConfiguration());
			ret = new PipeParser().doEncode(pid,
					new EncodingCharacters('|', "^~\\&"));
		}
		return ret;
	}

	/**
	 * Every failure is rethrown as ZPIIntegrationException with ZPI_XML_VALIDATION_INFO: an
	 * invalid report, whose text becomes part of the message, or any exception from the validator
	 * itself.
	 */
	public static void validate(Message message) throws ZPIIntegrationException {
		try {
			ValidationReport report = HL7V3Validator.validate(message);
			if (!report.isValid()) {
				throw new Exception(
						"The following elements are not valid against the HL7V3 schema.\n"
								+ report.toString());
			}
		} catch (Exception e) {
			throw new ZPIIntegrationException(ZPI_XML_VALIDATION_INFO, e.getMessage(), e, true);
		}
	}

	/**
	 * Returns null without calling anything when f or msg is null. Otherwise validation, when
	 * asked for, runs before the call, so an invalid message is never sent.
	 */
	public static <C extends V3Client, T extends Message, R extends ResponseMessage> R callServer(CheckedBiFunction<C, T, R> f, C client, T msg, String errorMessage, SExceptionInfo connectionErrorInfo, SExceptionInfo transactionInfo, boolean validateMsg) throws ZPIIntegrationException {
		R ret = null;
		if (f != null && msg != null) {
			if (validateMsg) {
				PatientUtils.validate(msg);
			}
			try {
				ret = f.apply(client, msg);
			} catch (Throwable e) {
				// Every Throwable from the call is wrapped with transactionInfo and errorMessage.
				// When it matches CONNECTION_EXCEPTIONS, the cause is a nested ZPI_CONNECTION_INFO
				// exception, so an SSLException ends up two levels deep.
				throw new ZPIIntegrationException(transactionInfo, errorMessage, (CONNECTION_EXCEPTIONS.stream().filter(x -> x.isInstance(e)).findAny().isPresent()) ? new ZPIIntegrationException(ZPI_CONNECTION_INFO, "Unable to connect to Server", e) : e, true);
			}

			// A response that arrives but whose acknowledgement is not a success is also thrown,
			// with the acknowledgement's error details appended to errorMessage.
			if (!AcknowledgementExtractor.isSuccess(ret)) {
				throw new ZPIIntegrationException(transactionInfo,
						errorMessage + " with Error:" + AcknowledgementExtractor.extractErrorDetails(ret),
						AcknowledgementExtractor.extractAcknowledgementDetails(ret, null, null), true);
			}
		}
		return ret;
	}
}
