/*
 * Computes, for one tracking process, the window of response-record ids that the detector should
 * handle next, and saves status changes for processes and their parent request. Both read methods
 * load the process row and attach the event total. They take the start id from the newest detector
 * run, or else from response records, and cap the end by the process buffer size. The write
 * methods update a process and log its history. When every process of a request shares the new
 * status, they go on to update the request and insert one request-status history row. One HashMap
 * is cleared and refilled between mapper calls, so keys from one query never reach the next.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.service.impl;

import iitp.federatedTwins.DtEvtTracking.common.dto.DataEventTrackingRequestInfo;
import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingDetectorProcInfo;
import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingProcessInfo;
import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingResponseRecord;
import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingStatusChangeRecord;
import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingTaskProcessingInfo;
import iitp.federatedTwins.DtEvtTracking.common.mapper.DataEventTrackingRequestInfoMapper;
import iitp.federatedTwins.DtEvtTracking.common.mapper.EventOccuredInfoMapper;
import iitp.federatedTwins.DtEvtTracking.common.mapper.TrackingDectorProcInfoMapper;
import iitp.federatedTwins.DtEvtTracking.common.mapper.TrackingProcessInfoMapper;
import iitp.federatedTwins.DtEvtTracking.common.mapper.TrackingProcessStatusChangeRecordMapper;
import iitp.federatedTwins.DtEvtTracking.common.mapper.TrackingResponseRecordMapper;
import iitp.federatedTwins.DtEvtTracking.common.mapper.TrackingStatusChangeRecordMapper;
import iitp.federatedTwins.DtEvtTracking.common.mapper.TrackingTaskProcessingInfoMapper;
import iitp.federatedTwins.DtEvtTracking.common.mapper.TrackingTopicMapper;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.mapper.TrackingTaskInfoMapper;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.service.TrackingDataSubscriberService;

import java.util.HashMap;
import java.util.List;

import javax.script.ScriptEngine;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TrackingDataSubscriberServiceImpl implements TrackingDataSubscriberService {

	private final Logger logger = LoggerFactory.getLogger(TrackingDataSubscriberService.class);

	@Autowired(required = false)
	private ScriptEngine scriptEngine;

	@Autowired
	@Qualifier("poolHttpClient")
	private CloseableHttpClient poolHttpClient;

	@Autowired
	public TrackingResponseRecordMapper trackingResponseRecordMapper;

	@Autowired
	public TrackingTaskProcessingInfoMapper trackingTaskProcessingInfoMapper;

	@Autowired
	public TrackingProcessInfoMapper trackingProcessInfoMapper;

    @Autowired
    public DataEventTrackingRequestInfoMapper dataEventTrackingRequestInfoMapper;

	@Autowired
	public TrackingProcessStatusChangeRecordMapper trackingSequenceStatusChangeRecordMapper;

	@Autowired
	private TrackingDectorProcInfoMapper trackingDectorProcInfoMapper;
	
	@Autowired
	private TrackingTaskInfoMapper trackingTaskInfoMapper;
	
	@Autowired
	private EventOccuredInfoMapper eventOccuredInfoMapper;
	
	@Autowired
	private TrackingTopicMapper trackingTopicMapper;
	
	@Autowired
	private TrackingStatusChangeRecordMapper trackingStatusChangeRecordMapper;
	
	/**
	 * Returns null when no process row matches; otherwise it returns the row with eventTotalCnt,
	 * detectRecordStartId and detectRecordEndId filled in. When the capped query finds nothing,
	 * the window collapses to start equals end.
	 */
	@Override
	@Transactional(readOnly = true)
	public TrackingProcessInfo getTrackingProcessInfo(HashMap<String, Object> param) throws Exception{
		// Only the two ids are copied from the caller's map, so any other keys the caller sent
		// never reach the mapper queries.
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("requestTrackingId", param.get("requestTrackingId"));
		map.put("trackingProcessId", param.get("trackingProcessId"));
		TrackingProcessInfo trackingProcessInfo = trackingProcessInfoMapper.getTrackingProcessInfo(map);
		
		int startProcId = 0;
		int endProcId = 0;
		if(trackingProcessInfo != null) {
			
			// The event count is queried only when the process reports events, and a count of 0
			// leaves eventTotalCnt as loaded.
			if(trackingProcessInfo.getEventOccurredCount() > 0) {
				//이벤트 처리 토탈 모니터링(나중에 모니터링 대상을 별도로 처리할 것)
				int eCnt = eventOccuredInfoMapper.getEventOccuredCnt(map);
				if(eCnt > 0) {
					trackingProcessInfo.setEventTotalCnt(eCnt);
				}
			}
			
			// Cleared because the next query adds ordering and limit keys; an old key left in the
			// map would change its result.
			map.clear();
			map.put("requestTrackingId", trackingProcessInfo.getRequestTrackingId());
			map.put("trackingProcessId", trackingProcessInfo.getTrackingProcessId());
			
			//TrackingDetectorProcInfo 의 detectRecordEndId 의 정보 중 최대값을 StartProcID  : 최종처리정보  source 대상의 ResponseRecordMaxIdInfo  
			map.put("orderByDesc", "orderByDesc");
			map.put("limitOne", "limitOne");
			// With orderByDesc and limitOne this returns the most recent detector run, and its end
			// id becomes the new start, so each window resumes where the last one stopped.
			TrackingDetectorProcInfo detectInfo = trackingDectorProcInfoMapper.getTrackingDectorProcInfo(map);
			
			if(detectInfo != null) {
				startProcId = detectInfo.getDetectRecordEndId();
				System.out.println("***  TrackingDetectorProcInfo RecordEndId *** "+startProcId);
			}else {
				//이거 초기처리용임. 원래는 여기 없는게 정상.
				map.clear();
				// No detector run exists yet, so the start comes from response records: first the
				// process's own first record (limit 1), then the newest record in the whole table.
				map.put("requestTrackingId", trackingProcessInfo.getRequestTrackingId());
				map.put("trackingProcessId", trackingProcessInfo.getTrackingProcessId());
				map.put("limitBufferSize", 1);
				
				//해당 tracking process 의 TrackingResponseRecord 첫 건의 trackingResponseId 를 StartProcID 
				List<TrackingResponseRecord> responseInfoList = trackingResponseRecordMapper.getResponseRecord(map);
				
				if(responseInfoList != null && responseInfoList.size() > 0) {
					startProcId = responseInfoList.get(0).getTrackingResponseId();
				}else {
					//전체 TrackingResponseRecord 의 trackingResponseId 중 최대값을 StartProcID 
					map.clear();
					// The process has no records of its own, so the start is set to the newest id
					// across all records and nothing older gets picked up.
					map.put("orderByDesc", "orderByDesc");
					map.put("limitBufferSize", 1);
					List<TrackingResponseRecord> responseMaxRecordInfo = trackingResponseRecordMapper.getResponseRecord(map);
					
					if(responseMaxRecordInfo != null && responseMaxRecordInfo.size() > 0) {
						startProcId = responseMaxRecordInfo.get(0).getTrackingResponseId();
					}else {
						// Empty table: the start stays 0.
						startProcId = 0;
					}
				}
				
			}
			
			// The start is stored before the end is known, so the caller gets it even when no
			// records follow.
			trackingProcessInfo.setDetectRecordStartId(startProcId);
			
			map.clear();
			map.put("requestTrackingId", trackingProcessInfo.getRequestTrackingId());
			map.put("trackingProcessId", trackingProcessInfo.getTrackingProcessId());
			// startProcId is passed so the count and the max-id query below are both filtered from
			// the same start point.
			map.put("startProcId", startProcId);

			//TrackingProcessInfo 의 BufferSize는 제일 마지막에 Buffer처리할 데이터 개수임.
			//TrackingResponseRecordMapper의 cnt < BufferSize 이면 cnt 만큼만 처리
			int cnt = trackingResponseRecordMapper.getResponseRecordCnt(map);
			System.out.println("***********   getResponseRecordCnt   =========> "+cnt);

			// The limit is the smaller of the count and the buffer size. With buffer 100, a count
			// of 250 gives limit 100, a count of 30 gives 30, and a count of 0 gives 0.
			if(cnt >= trackingProcessInfo.getBufferSize()) {
				map.put("limitBufferSize", trackingProcessInfo.getBufferSize());
			}else {
				map.put("limitBufferSize", cnt);
			}

			//최종적으로 DataTrackingDetector에서 처리해야할 영역을 표시
			TrackingResponseRecord responseInfo = trackingResponseRecordMapper.getResponseRecordMaxIdInfo(map);
			// Non-null means the capped query found records, and its id becomes the window end.
			if(responseInfo != null) {
				//변경되는 source 데이터 처리
				trackingProcessInfo.setDetectRecordStartId(startProcId);
				trackingProcessInfo.setDetectRecordEndId(responseInfo.getTrackingResponseId());
				System.out.println("***********   if (responseInfo != null) { setDetectRecordEndId   =========> " + responseInfo.getTrackingResponseId());
			}else {
				//변경되는 source 데이터 처리(재조정)
				endProcId  = startProcId;
				// Nothing found beyond the start, so end equals start and the detector gets an
				// empty window.
				trackingProcessInfo.setDetectRecordEndId(endProcId);
				System.out.println("***********   if (responseInfo == null) { setDetectRecordEndId   =========> " + endProcId);
			}
		}
		
		return trackingProcessInfo;
	}
	

    /**
     * Same start logic as getTrackingProcessInfo, but when the capped max-id query returns null,
     * the end falls back to the newest id in the whole table rather than to the start. The end is
     * also set only once, after both branches.
     */
    @Override
    @Transactional(readOnly = true)
    public TrackingProcessInfo getDataTrackingDelayProcessInfo(HashMap<String, Object> param) throws Exception {
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("requestTrackingId", param.get("requestTrackingId"));
        map.put("trackingProcessId", param.get("trackingProcessId"));
        TrackingProcessInfo trackingProcessInfo = trackingProcessInfoMapper.getTrackingProcessInfo(map);

        int startProcId = 0;
        int endProcId = 0;
        if(trackingProcessInfo != null) {

            if(trackingProcessInfo.getEventOccurredCount() > 0) {
                //이벤트 처리 토탈 모니터링(나중에 모니터링 대상을 별도로 처리할 것)
                int eCnt = eventOccuredInfoMapper.getEventOccuredCnt(map);
                if(eCnt > 0) {
                    trackingProcessInfo.setEventTotalCnt(eCnt);
                }
            }

            map.clear();
            map.put("requestTrackingId", trackingProcessInfo.getRequestTrackingId());
            map.put("trackingProcessId", trackingProcessInfo.getTrackingProcessId());

            //TrackingDetectorProcInfo 의 detectRecordEndId 의 정보 중 최대값을 StartProcID  : 최종처리정보  source 대상의 ResponseRecordMaxIdInfo
            map.put("orderByDesc", "orderByDesc");
            map.put("limitOne", "limitOne");
            TrackingDetectorProcInfo detectInfo = trackingDectorProcInfoMapper.getTrackingDectorProcInfo(map);

            if(detectInfo != null) {
                // Resumes from the end id of the most recent detector run, as in
                // getTrackingProcessInfo.
                startProcId = detectInfo.getDetectRecordEndId();
            }else {
                //이거 초기처리용임. 원래는 여기 없는게 정상.
                map.clear();
                map.put("requestTrackingId", trackingProcessInfo.getRequestTrackingId());
                map.put("trackingProcessId", trackingProcessInfo.getTrackingProcessId());
                // First-run fallback: limit 1 fetches only the process's first response record.
                map.put("limitBufferSize", 1);

                //해당 tracking process 의 TrackingResponseRecord 첫 건의 trackingResponseId 를 StartProcID
                List<TrackingResponseRecord> responseInfoList = trackingResponseRecordMapper.getResponseRecord(map);

                if(responseInfoList != null && responseInfoList.size() > 0) {
                    startProcId = responseInfoList.get(0).getTrackingResponseId();
                }else {
                    //전체 TrackingResponseRecord 의 trackingResponseId 중 최대값을 StartProcID
                    map.clear();
                    map.put("orderByDesc", "orderByDesc");
                    map.put("limitBufferSize", 1);
                    List<TrackingResponseRecord> responseMaxRecordInfo = trackingResponseRecordMapper.getResponseRecord(map);

                    if(responseMaxRecordInfo != null && responseMaxRecordInfo.size() > 0) {
                        // The process has no records, so the newest id in the whole table is used.
                        startProcId = responseMaxRecordInfo.get(0).getTrackingResponseId();
                    }else {
                        startProcId = 0;
                    }
                }

            }

            trackingProcessInfo.setDetectRecordStartId(startProcId);

            map.clear();
            map.put("requestTrackingId", trackingProcessInfo.getRequestTrackingId());
            map.put("trackingProcessId", trackingProcessInfo.getTrackingProcessId());
            map.put("startProcId", startProcId);

            //TrackingProcessInfo 의 BufferSize는 제일 마지막에 Buffer처리할 데이터 개수임.
            //TrackingResponseRecordMapper의 cnt < BufferSize 이면 cnt 만큼만 처리
            int cnt = trackingResponseRecordMapper.getResponseRecordCnt(map);

            // Same cap as getTrackingProcessInfo: the smaller of the remaining count and the
            // buffer size.
            if(cnt >= trackingProcessInfo.getBufferSize()) {
                map.put("limitBufferSize", trackingProcessInfo.getBufferSize());
            }else {
                map.put("limitBufferSize", cnt);
            }

            //최종적으로 DataTrackingDetector에서 처리해야할 영역을 표시
            TrackingResponseRecord responseInfo = trackingResponseRecordMapper.getResponseRecordMaxIdInfo(map);
            if(responseInfo != null) {
                //변경되는 source 데이터 처리
                endProcId = responseInfo.getTrackingResponseId();
            }else {
                //변경되는 source 데이터 처리(재조정)
                map.clear();
                // The ordering and limit are rebuilt on a cleared map with no process ids, so this
                // takes the newest id across all processes.
                map.put("orderByDesc", "orderByDesc");
                map.put("limitBufferSize", 1);
                List<TrackingResponseRecord> responseMaxRecordInfo = trackingResponseRecordMapper.getResponseRecord(map);
                if(responseMaxRecordInfo != null && responseMaxRecordInfo.size() > 0) {
                    endProcId  = responseMaxRecordInfo.get(0).getTrackingResponseId();
                }else {
                    // Empty table: the end is 0, which matches the start fallback of 0.
                    endProcId  = 0;
                }
            }

            // Written after both branches, so the end is set even when the fallback query finds
            // nothing.
            trackingProcessInfo.setDetectRecordEndId(endProcId);

        }

        return trackingProcessInfo;
    }

    /**
     * With rollbackFor = Exception, checked exceptions from the mapper also roll back; by default
     * Spring rolls back only on unchecked ones. The map is logged before the delete runs.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED,rollbackFor = Exception.class)
    public int deleteTopic(HashMap<String, Object> map) throws Exception {
		logger.info("deleteTopic : {}",map.toString());
    	return trackingTopicMapper.deleteTopic(map);
    }
	
	
    @Transactional
	public int updateTaskProcessing(TrackingTaskProcessingInfo msa) throws Exception{
    	return trackingTaskProcessingInfoMapper.updateTaskProcessing(msa);
    }

	/**
	 * Inserts the whole list through one mapper call in one transaction and returns the mapper's
	 * count.
	 */
	@Override
	@Transactional
	public int insertResponseRecordList(List<TrackingResponseRecord> rd) throws Exception{
		return trackingResponseRecordMapper.insertResponseRecordList(rd);
	}

	/**
	 * The map must carry trackingStatus, because the equals call on it throws NullPointerException
	 * when the key is absent. When the process update changes no rows, no history is written and
	 * the method returns 0.
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED,rollbackFor = Exception.class)
	public int updateWithHisAndTrackingProcInfo(HashMap<String, Object> map) throws Exception {
			
	    	//1.tracking process info
	        int proCnt = trackingProcessInfoMapper.updateTrackingProcessByParam(map);
	        if(proCnt > 0) {
	        	//2.tracking process changed history info
	        	trackingTaskInfoMapper.insertTrackingProcChangeHisMultiList(map);
	        	// tracking change history info 등록 후 tracking Process Info 목록이 모두 완료 또는 취소/오류인 경우 참조 trackinRequestInfo update
	        	//3.tracking request change status update & tracking change history info 저장 
	        	if(map.get("trackingStatus").equals("TRS20") || map.get("trackingStatus").equals("TRS99")) {
	        		//동일 request 아이디에 대한 Process 정보의 갯수와 change Status 별 갯수를 비교하여 request Info를 변경하고 change tracking request Status history 등록 
	        		HashMap<String, Object> paramId = new HashMap<String, Object>();
	        		// Two lists are compared: every process of the request, and those already in
	        		// the new status. For example, 3 processes with 3 at TRS20 give equal sizes,
	        		// so the request is updated; with 2 of 3 nothing more happens.
	        		HashMap<String, Object> paramStatus = new HashMap<String, Object>();
					paramId.put("requestTrackingId", map.get("requestTrackingId"));
					paramStatus.put("requestTrackingId", map.get("requestTrackingId"));
					paramStatus.put("trackingStatus", map.get("trackingStatus"));
	        		List<TrackingProcessInfo> prcList = trackingProcessInfoMapper.getTrackingProcessList(paramId);
	        		List<TrackingProcessInfo> statusList = trackingProcessInfoMapper.getTrackingProcessList(paramStatus);
	        		if(prcList.size() == statusList.size()) {
	        			// A self-call runs inside this method's transaction, so an exception
	        			// thrown there also rolls back the process update and its history rows.
	        			// The map must then also hold reqTrckCmdStatus and statusResultMsg.
	        			updateWithHisAndTrackingReqInfo(map);
	        		}
	        	}
	        }
		return proCnt;
	}

    /**
     * requestTrackingId goes through String.valueOf, so an Integer or a numeric String both parse;
     * any other value throws NumberFormatException. A missing reqTrckCmdStatus throws
     * NullPointerException.
     */
    @Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED,rollbackFor = Exception.class)
	public int updateWithHisAndTrackingReqInfo(HashMap<String, Object> map) throws Exception {
		DataEventTrackingRequestInfo dataEventTrackingRequestInfo = new DataEventTrackingRequestInfo();
		dataEventTrackingRequestInfo.setRequestTrackingId(Integer.parseInt(String.valueOf(map.get("requestTrackingId"))));
		dataEventTrackingRequestInfo.setReqTrckCmdStatus(map.get("reqTrckCmdStatus").toString());
		int recCnt = dataEventTrackingRequestInfoMapper.updateDataEventTrackingRequest(dataEventTrackingRequestInfo);
		// changeStatus is written into the caller's map, so the history lookup searches for a
		// record with this same status.
		map.put("changeStatus", map.get("reqTrckCmdStatus").toString());
		TrackingStatusChangeRecord trackStsChangeRecInfo = trackingStatusChangeRecordMapper.getTrackingStatusChangeHistoryInfo(map);
		// History is inserted only when the request row was updated and no record with this status
		// exists yet, so repeated calls leave one history row per status. statusResultMsg must be
		// present here or toString throws.
		if(recCnt > 0 && trackStsChangeRecInfo == null) {
			TrackingStatusChangeRecord trackingStatusChangeRecord = new TrackingStatusChangeRecord();
			trackingStatusChangeRecord.setRequestTrackingId(Integer.parseInt(String.valueOf(map.get("requestTrackingId"))));
			trackingStatusChangeRecord.setChangeStatus(map.get("reqTrckCmdStatus").toString());
			trackingStatusChangeRecord.setStatusResultMsg(map.get("statusResultMsg").toString());			
			trackingStatusChangeRecordMapper.insertTrackingStatusChangeHistory(trackingStatusChangeRecord);
		}
		// Returns the request update count, not whether a history row was inserted.
		return recCnt;
		
	}
}
