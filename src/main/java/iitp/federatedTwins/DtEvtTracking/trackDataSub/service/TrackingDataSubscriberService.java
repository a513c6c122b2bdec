/*
 * Declares service operations that read TrackingProcessInfo from a parameter map, store a list of
 * TrackingResponseRecord, delete a topic and apply the two updateWithHis updates from a result
 * map; every method may throw a checked Exception.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.service;

import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingProcessInfo;
import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingResponseRecord;

import java.util.HashMap;
import java.util.List;

public interface TrackingDataSubscriberService {
	public TrackingProcessInfo getTrackingProcessInfo(HashMap<String,Object> trackCmdTaskInfo) throws Exception;
	
	public TrackingProcessInfo getDataTrackingDelayProcessInfo(HashMap<String,Object> trackCmdTaskInfo) throws Exception;
	
	public int insertResponseRecordList(List<TrackingResponseRecord> resultList) throws Exception;
	
	public int updateWithHisAndTrackingProcInfo(HashMap<String, Object> rsltMap) throws Exception;
	
	public int deleteTopic(HashMap<String, Object> map) throws Exception;
	
	public int updateWithHisAndTrackingReqInfo(HashMap<String, Object> rsltMap) throws Exception;
}
