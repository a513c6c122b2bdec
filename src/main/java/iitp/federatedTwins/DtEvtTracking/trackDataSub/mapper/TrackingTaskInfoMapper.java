/*
 * MyBatis mapper for tracking tasks: each method is bound by name to a mapped SQL statement, most
 * taking a HashMap of named parameters and returning DTO rows or, for inserts and updates, the
 * affected-row count. Some methods declare throws Exception, so their callers must handle a
 * checked exception.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.mapper;

import iitp.federatedTwins.DtEvtTracking.common.dto.DataEventTrackingRequestInfo;
import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingProcessInfo;
import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingResponseDataInfo;
import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingResponseRecord;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TrackingTaskInfoMapper {
	public List<DataEventTrackingRequestInfo> getControlCommandTaskInfo();
	
	public int updateTrackingSeqInfoTaskProc(HashMap<String,Object> trackCmdTaskInfo) throws Exception;
	
	public int insertTrackingSeqChangeHisMultiProcInfo(HashMap<String, Object> hisSeqProcList) throws Exception;
	
	public List<TrackingProcessInfo> getTrackCmdTaskInfoList(HashMap<String, Object> trackCmdTaskInfo);
	
	/**
	 * Returns a single TrackingProcessInfo; MyBatis raises an error if the query yields more than
	 * one row and returns null if it yields none.
	 */
	public TrackingProcessInfo getTrackingTaskInfo(HashMap<String, Object> trackCmdTaskInfo) throws Exception;
	
	public int insertTrackingResponseRecord(HashMap<String, Object> resResult);
	
	public int updateResponseRecord(HashMap<String, Object> resResult);
	
	public TrackingResponseRecord getDTResponseRecord(HashMap<String, Object>  resResult);
	
	public TrackingResponseRecord getDTResponseRecordEventDelay(HashMap<String, Object> param);
	
	public int insertResultValue(HashMap<String, Object> param);
	
	public TrackingResponseDataInfo getTrackingResData(HashMap<String, Object> param);
	
	public int updateResultValue(HashMap<String, Object> param);
	
	public int insertTrackingProcChangeHisMultiList(HashMap<String, Object> param);
	
}
