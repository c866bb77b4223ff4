package com.lanbelor.susi.core.service;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.stack.HandlerStackRegistry;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.msg.STLFacBase;
import com.lanbelor.translog.log.obj.STLAction;

import java.io.File;
import java.util.List;

/**
 * Service contract exposing logging, lifecycle, parent and child service lookup, exception
 * handling for transaction instances, and file locations at several scopes. Running state, start
 * status, location and the main-service flag are redeclared from the base service interface.
 */
public interface SusiService extends SusiBaseService {

  STLFacBase<?> stlFac();

  @Override
  ServiceRunningStatus status();

  @Override
  boolean started();

  @Override
  String location();

  STL stlInstance(STLAction action);

  SusiService parentService();

  /**
   * The serviceStopped flag is passed along with the transaction instance, and the returned
   * condition tells the caller how handling of that instance should end.
   */
  HandlerTerminationCondition handleExceptions(SusiTransactionInstance susiTrI, boolean serviceStopped) throws SException;

  void startMainService(STL stl) throws Exception;

  /**
   * One overload takes a termination flag and the other does not; the difference between them is
   * left to implementations.
   */
  void stopMainService(STL stl, boolean termination) throws Exception;

  void stopMainService(STL stl) throws Exception;

  @Override
  boolean isMainService();

  /**
   * Child services are selected by an STL category and action pair.
   */
  List<SusiService> matchingChildServices(String stlCategory, String stlAction) throws CodeSystemException;

  List<SusiTransaction> transactionsForStack(HandlerStackRegistry.HandlerStack handlerStack);

  /**
   * Nine file accessors take a file name and combine one of three kinds (cfg, data, wrk) with one
   * of three scopes (device, actor, service).
   */
  File cfgFileDevice(String fileName);
  File cfgFileActor(String fileName);
  File cfgFileService(String fileName);
  File dataFileDevice(String fileName);
  File dataFileActor(String fileName);
  File dataFileService(String fileName);
  File wrkFileDevice(String fileName);
  File wrkFileActor(String fileName);
  File wrkFileService(String fileName);

}
