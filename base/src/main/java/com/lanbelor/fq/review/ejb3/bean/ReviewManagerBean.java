/*
 * Wraps every review operation in inTransaction, which begins the UserTransaction, creates an
 * entity manager joined to it and runs one Work lambda. It then commits, or rolls back and
 * rethrows. Each public method logs a one-line result to the given ArchiveLogMessage only after a
 * successful commit. Returned entities are detached, because the entity manager is closed before
 * the method returns.
 */
package com.lanbelor.fq.review.ejb3.bean;

import com.lanbelor.fq.review.client.ReviewHolder;
import com.lanbelor.fq.review.interfaces.Review;
import com.melvitro.archive.log.ArchiveLogMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * Finds, stores, updates and deletes clearing reviews ({@link ReviewHolder}, table FQ_REVIEW).
 * Each call runs in its own transaction of the given UserTransaction, with an entity manager of
 * the given (JTA) factory; on an error the transaction is rolled back and the error thrown.
 */
public class ReviewManagerBean {

	/**
	 * One unit of database work run against the entity manager inside inTransaction; its result
	 * becomes the method's result.
	 */
	private interface Work<T> {
		T run(EntityManager em) throws Exception;
	}

	/**
	 * The reviews matching every given criterion (a null criterion is no criterion), by id:
	 * equal ids, use case, user, patient id and organization, a state out of states, an event
	 * date from start to end (both included).
	 */
	public List<Review> findReview(UserTransaction utx, EntityManagerFactory emf, ArchiveLogMessage log,
			String stlContextID, String stlMessageID, String useCaseID, String user, String patientId, String organization,
			List<Byte> states, Date start, Date end) throws Exception {
		// The query is built and run inside the transaction; the result is copied into an
		// ArrayList of Review because a List of ReviewHolder is not assignable to it.
		List<Review> ret = inTransaction(utx, emf, em -> {
			CriteriaBuilder cb = em.getCriteriaBuilder();
			CriteriaQuery<ReviewHolder> q = cb.createQuery(ReviewHolder.class);
			Root<ReviewHolder> r = q.from(ReviewHolder.class);
			List<Predicate> where = new ArrayList<>();
			// Pairs each entity field name with its argument; only non-null arguments become
			// equality predicates, so passing only user filters on user alone.
			String[][] equal = { { "stlContextID", stlContextID }, { "stlMessageID", stlMessageID }, { "useCaseID", useCaseID },
					{ "user", user }, { "patientId", patientId }, { "organization", organization } };
			for (String[] e : equal) {
				if (e[1] != null) where.add(cb.equal(r.get(e[0]), e[1]));
			}
			// An empty states list counts as no criterion, like null, rather than matching
			// nothing.
			if (states != null && states.size() > 0) where.add(r.get("state").in(states));
			if (start != null) where.add(cb.greaterThanOrEqualTo(r.<Date>get("eventDate"), start));
			if (end != null) where.add(cb.lessThanOrEqualTo(r.<Date>get("eventDate"), end));
			// With no predicates at all, the where clause is empty and every review is returned,
			// ordered by ascending id.
			q.where(where.toArray(new Predicate[0])).orderBy(cb.asc(r.get("id")));
			return new ArrayList<Review>(em.createQuery(q).getResultList());
		});
		log.addInfo("ReviewManagerBean findReview: " + ret.size() + " reviews found");
		return ret;
	}

	/** the review with this id, null when there is none */
	public Review findReview(UserTransaction utx, EntityManagerFactory emf, ArchiveLogMessage log, String id) throws Exception {
		// A non-numeric id makes Integer.valueOf throw inside the work, so the transaction is
		// rolled back and the NumberFormatException reaches the caller.
		Review ret = inTransaction(utx, emf, em -> em.find(ReviewHolder.class, Integer.valueOf(id)));
		log.addInfo("ReviewManagerBean findReview id " + id + (ret != null ? " found" : " not found"));
		return ret;
	}

	/** stores a new review and returns its id */
	public Integer storeReview(UserTransaction utx, EntityManagerFactory emf, ArchiveLogMessage log, ReviewHolder review) throws Exception {
		Integer id = inTransaction(utx, emf, em -> {
			em.persist(review);
			// flush forces the insert, so the database-generated IDENTITY id is set on the holder
			// before it is returned.
			em.flush();
			return review.getId();
		});
		log.addInfo("ReviewManagerBean storeReview: stored review " + id);
		return id;
	}

	/** replaces the stored review of the same id; an unknown id is an error */
	public void updateReview(UserTransaction utx, EntityManagerFactory emf, ArchiveLogMessage log, ReviewHolder review) throws Exception {
		inTransaction(utx, emf, em -> {
			// The lookup first turns an unknown id into an error; merge alone would insert it as a
			// new row. merge copies the holder's state onto the managed row and leaves the given
			// holder unmanaged.
			if (em.find(ReviewHolder.class, review.getId()) == null) throw new Exception("no review with id " + review.getId());
			return em.merge(review);
		});
		log.addInfo("ReviewManagerBean updateReview: updated review " + review.getId());
	}

	/** deletes the review of the holder's id, if there is one */
	public void deleteReview(UserTransaction utx, EntityManagerFactory emf, ArchiveLogMessage log, ReviewHolder review) throws Exception {
		boolean found = inTransaction(utx, emf, em -> {
			// remove needs a managed instance, so the stored row is looked up first; a missing id
			// is not an error and only shows in the log.
			ReviewHolder stored = em.find(ReviewHolder.class, review.getId());
			if (stored != null) em.remove(stored);
			return stored != null;
		});
		log.addInfo("ReviewManagerBean deleteReview: review " + review.getId() + (found ? " deleted" : " not found"));
	}

	/**
	 * The transaction begins before the entity manager is created, and joinTransaction binds it
	 * explicitly. Commit happens before close, and the finally block closes the manager on success
	 * and failure alike.
	 */
	private static <T> T inTransaction(UserTransaction utx, EntityManagerFactory emf, Work<T> work) throws Exception {
		utx.begin();
		EntityManager em = emf.createEntityManager();
		try {
			em.joinTransaction();
			T ret = work.run(em);
			utx.commit();
			return ret;
		} catch (Exception | Error e) {
			// Rollback is skipped when no transaction is active any more, for example after a
			// failed commit has already ended it, so the original exception is the one rethrown.
			if (utx.getStatus() != Status.STATUS_NO_TRANSACTION) utx.rollback();
			throw e;
		} finally {
			em.close();
		}
	}
}
