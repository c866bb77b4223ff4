/*
 * Exposes review records over JAX-RS at /FQReview with search, read, create, update and delete.
 * Each request method looks up an EntityManagerFactory and a UserTransaction through JNDI,
 * delegates to a new ReviewManagerBean, and wraps any Throwable in a RuntimeException. Each also
 * writes its ArchiveLogMessage in a finally block, whether the call succeeded or not.
 */
package com.lanbelor.proxy.handler.zpi.review;

import com.lanbelor.fq.review.client.DateAdapter;
import com.lanbelor.fq.review.client.ReviewHolder;
import com.lanbelor.fq.review.ejb3.bean.ReviewManagerBean;
import com.lanbelor.fq.review.interfaces.Review;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.AuditLogger;
import com.melvitro.log.util.LogFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.rmi.PortableRemoteObject;
import javax.transaction.UserTransaction;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * REST implementation for managing {@link Review}s.
 */
@Path("/FQReview")
public class FQReviewSearchServlet {
	
	/**
	 * Shared by all request methods as the audit logger behind each ArchiveLogMessage.
	 */
	private static AuditLogger logger = LogFactory.getAuditLogger("EldaZo");

	
	/**
	 * Every query parameter is optional; a missing one is passed on as null. Repeated state values
	 * are parsed as bytes, for example ?state=1&state=3 gives [1, 3]. A non-numeric state throws
	 * NumberFormatException, which ends up wrapped in a RuntimeException. Creation dates are
	 * converted by DateAdapter.toDate only when present.
	 */
	@GET	
	@Produces("application/json")
	public List<Review> findReviews(
			@QueryParam("stlMessageID") String stlMessageID,
			@QueryParam("stlContextID") String stlContextID,
			@QueryParam("useCaseID") String useCaseID,
			@QueryParam("user") String user,
			@QueryParam("patientId") String patientId,
			@QueryParam("organization") String organization,
			@QueryParam("state") List<String> possibleStates,
			@QueryParam("startCreationDate") String startCreationDate,
			@QueryParam("endCreationDate") String endCreationDate) {

		List<Review> ret = new ArrayList<>();
		
		ArchiveLogMessage logMessage =
				new ArchiveLogMessage(new Action("FQ Review Search"), "FQ Review Search", logger);

		EntityManager manager = null;
		try {
			EntityManagerFactory emf = (EntityManagerFactory) PortableRemoteObject.narrow(
					new InitialContext().lookup("java:/FqReviewEMF"), EntityManagerFactory.class);
			UserTransaction utx = (UserTransaction) new InitialContext().lookup("java:jboss/UserTransaction");
			manager = emf.createEntityManager();

			ret = new ReviewManagerBean().findReview(
					utx, emf, logMessage, 
					stlContextID, stlMessageID, useCaseID, user, patientId, organization, 
					possibleStates != null ? possibleStates.stream().map(s -> Byte.parseByte(s)).collect(Collectors.toList()) : null,
					(startCreationDate != null) ? DateAdapter.toDate(startCreationDate) : null,
					(endCreationDate != null) ? DateAdapter.toDate(endCreationDate) : null);

			return ret;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		} finally {
			// The EntityManager is created after the JNDI lookups, so it can still be null here if
			// a lookup failed.
			if (manager != null) {
				manager.close();
			}
			logMessage.log();
		}
		
	}

	@GET
	@Path("/{id}")
	@Produces("application/json")
	public Response readReview(@PathParam("id") String id) {		
		Review ret = null;		
		ArchiveLogMessage logMessage =
				new ArchiveLogMessage(new Action("FQ Review Read"), "FQ Review Read", logger);		
		try {
			EntityManagerFactory emf = (EntityManagerFactory) PortableRemoteObject.narrow(
					new InitialContext().lookup("java:/FqReviewEMF"), EntityManagerFactory.class);
			UserTransaction utx = (UserTransaction) new InitialContext().lookup("java:jboss/UserTransaction");
		
			ret = new ReviewManagerBean().findReview(utx, emf, logMessage, String.valueOf(id));

		} catch (Throwable e) {
			throw new RuntimeException(e);
		} finally {
			logMessage.log();
		}
		// A found review gives 200 with the review as body; a null result gives 204 No Content.
		if (ret != null) {
			return Response.ok().entity(ret).build();
		}
		return Response.noContent().build();		
	}
	
	@POST
	@Consumes("application/json")
	public Response create(ReviewHolder review) {
		ArchiveLogMessage logMessage =
				new ArchiveLogMessage(new Action("FQ Review Create"), "FQ Review Create", logger);
		
		// Stays 200 unless storeReview returns an id; then it becomes 201 Created with a Location
		// of /FQReview/{id}, for example /FQReview/42.
		Response.ResponseBuilder ret = Response.ok();
		
		Integer resourceId = null;
		try {
			EntityManagerFactory emf = (EntityManagerFactory) PortableRemoteObject.narrow(
					new InitialContext().lookup("java:/FqReviewEMF"), EntityManagerFactory.class);
			UserTransaction utx = (UserTransaction) new InitialContext().lookup("java:jboss/UserTransaction");
			
			resourceId = new ReviewManagerBean().storeReview(utx, emf, logMessage, review);
			
			if (resourceId != null) {
				ret = Response.created(new URI("/FQReview/" + resourceId));
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		} finally {
			logMessage.log();
		}
		return ret.build();
	}
	
	@PUT
	@Consumes("application/json")
	public Response update(ReviewHolder review) {
		ArchiveLogMessage logMessage =
				new ArchiveLogMessage(new Action("FQ Review Update"), "FQ Review Update", logger);
		
		try {
			EntityManagerFactory emf = (EntityManagerFactory) PortableRemoteObject.narrow(
					new InitialContext().lookup("java:/FqReviewEMF"), EntityManagerFactory.class);
			UserTransaction utx = (UserTransaction) new InitialContext().lookup("java:jboss/UserTransaction");
			
			new ReviewManagerBean().updateReview(utx, emf, logMessage, review);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		} finally {
			logMessage.log();
		}
		
		return Response.ok().build();
	}

	@PUT
	@Path("/{id}")
	@Consumes("application/json")
	public Response update(@PathParam("id") String id, ReviewHolder review) {
		ArchiveLogMessage logMessage =
				new ArchiveLogMessage(new Action("FQ Review Update"), "FQ Review Update", logger);
		
		try {
			EntityManagerFactory emf = (EntityManagerFactory) PortableRemoteObject.narrow(
					new InitialContext().lookup("java:/FqReviewEMF"), EntityManagerFactory.class);
			UserTransaction utx = (UserTransaction) new InitialContext().lookup("java:jboss/UserTransaction");
			
			// The path id overrides any id in the body; a non-integer id throws
			// NumberFormatException, which is wrapped like every other failure.
			review.setId(Integer.parseInt(id));			
			new ReviewManagerBean().updateReview(utx, emf, logMessage, review);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		} finally {
			logMessage.log();
		}
		
		return Response.ok().build();
	}
	
	@DELETE
	@Path("{id}")
	@Consumes("application/json")
	public Response delete(@PathParam("id") String id) {
		ArchiveLogMessage logMessage =
				new ArchiveLogMessage(new Action("FQ Review Delete"), "FQ Review Delete", logger);
		
		try {
			EntityManagerFactory emf = (EntityManagerFactory) PortableRemoteObject.narrow(
					new InitialContext().lookup("java:/FqReviewEMF"), EntityManagerFactory.class);
			UserTransaction utx = (UserTransaction) new InitialContext().lookup("java:jboss/UserTransaction");
			
			// Deletion needs only the id, so a fresh holder carries just that.
			ReviewHolder r = new ReviewHolder();
			r.setId(Integer.parseInt(id));
			new ReviewManagerBean().deleteReview(utx, emf, logMessage, r);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		} finally {
			logMessage.log();
		}
		
		return Response.ok().build();
	}

	/**
	 * Applies source to key and returns the transformer's result, or "" when source yields null;
	 * for example a lookup that finds nothing gives "" without calling the transformer.
	 */
	private static <T, K> String getValue(Function<K, T> source, K key, Function<T, String> transformer) {
		String ret = ""; 
		T v = source.apply(key);
		if (v != null) {
			ret = transformer.apply(v);
		}
		return ret;
	}

}
