/*
 * Shuts down one data tracking process when its collection period ends. It reads the process
 * record by the two ids, then cancels and unregisters the periodic data task and the end-date task
 * kept under the key resId_proId. If the record was found, it asks the command publisher over
 * RabbitMQ to delete the process's topic, then marks the record complete. The record is read first
 * because both the topic message and the final status write in the finally block are skipped when
 * it is null.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.task;

import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingProcessInfo;
import iitp.federatedTwins.DtEvtTracking.common.mapper.TrackingProcessInfoMapper;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.component.KafkaConsumer;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.component.KafkaListenerAutomation;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.component.RabbitMQComponent;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.service.TrackingDataSubscriberService;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DataEndDateScheduleProcess implements Runnable {
	
	private final Logger logger = LoggerFactory.getLogger(DataEndDateScheduleProcess.class);
	/**
	 * resId and proId together form the key resId_proId under which this process's futures are
	 * stored.
	 */
	private String resId;
    private String proId;
    
    @Autowired
    public TrackingProcessInfoMapper trackingProcessInfoMapper;
    
    @Autowired
    public TrackingDataSubscriberService trackingDataSubService;
    
	@Autowired
	public RabbitMQComponent rabbitMQComponent;
	
	/**
	 * Futures of the periodic data tasks, looked up in the container and keyed resId_proId.
	 */
	@Autowired
	HashMap<String, ScheduledFuture> dataScheduledFutureInfo;
	
	/**
	 * Futures of the end-date tasks, one of which may be the run now executing.
	 */
	@Autowired
	HashMap<String, ScheduledFuture> dataEndDateScheduledFutureInfo;
	
	@Autowired
	KafkaListenerAutomation kafkaListenerAutomation;
	
	@Autowired
	HashMap<String, KafkaConsumer> kafkaConsumerinfo;
	
	public DataEndDateScheduleProcess(String resId, String proId) {
		this.resId = resId;
        this.proId = proId;
	}
	
    @Override
    public void run() {
    	logger.info("DataEndDateScheduleProcess - Start run() ==> " + resId + " : " + proId);
    	// param holds the lookup condition; pMap collects the status update and stays empty unless
    	// a new status is chosen below.
    	HashMap<String, Object> param = new HashMap<>();
    	HashMap<String, Object> pMap = new HashMap<>();
    	TrackingProcessInfo trackingProcessInfo = null;
    	try {
    		param.put("requestTrackingId", resId);
    		param.put("trackingProcessId", proId);
    		// TRS10 is passed with the ids as a lookup condition, so the result depends on the
    		// record's current status.
    		param.put("trackingStatus", "TRS10");
    		
    		// 진행중인 상태의 조건으로 Process 레코드 조회
    		trackingProcessInfo = trackingProcessInfoMapper.getTrackingProcessInfo(param);
			// 수행되던 기존 Schedule Process 먼저 취소 (==> Data Task Schedule Process or Event Task Schedule Process)
			// Data Task Schedule Process Check  - HashMap 에서 resId+"_"+proId 로 찾기
			ScheduledFuture schFuture = dataScheduledFutureInfo.get(resId+"_"+proId);
			// Keys are resId and proId joined by "_" and must match the way the futures
			// were stored. cancel(true) also interrupts a run already in progress. Removing the
			// entry keeps later lookups from finding a cancelled future.
			if(schFuture != null) {
				schFuture.cancel(true);
				schFuture = null;
				dataScheduledFutureInfo.remove(resId+"_"+proId);
			}
			
			// 데이터 수집기간이 지나면 Kafka Consume을 종료한다.
			ScheduledFuture endDtFuture = dataEndDateScheduledFutureInfo.get(resId+"_"+proId);
			// If this entry is the future running this same task, cancel(true) sets the current
			// thread's interrupt flag while the rest of run() continues.
			if(endDtFuture != null) {
				endDtFuture.cancel(true);
				endDtFuture = null;
				dataEndDateScheduledFutureInfo.remove(resId+"_"+proId);
			}
			// RabbitMQ TOPIC 정보 삭제 - DT Tracking Command Publisher
			if(trackingProcessInfo != null) {
				logger.info("topic : {}", trackingProcessInfo.getTrackingKafkaTopic());
				logger.info("requestTrackingId : {}", trackingProcessInfo.getRequestTrackingId());
				logger.info("trackingProcessId : {}", trackingProcessInfo.getTrackingProcessId());
				
				// The message carries the topic and both ids and is sent with the command
				// publisher's topic-delete routing key.
				JSONObject json = new JSONObject();
				json.put("topic", trackingProcessInfo.getTrackingKafkaTopic());
				json.put("requestTrackingId", trackingProcessInfo.getRequestTrackingId());
				json.put("trackingProcessId", trackingProcessInfo.getTrackingProcessId());
				rabbitMQComponent.sendMessage(json, "iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.command.topic.delete");
			}
			
            // A record already at TRS20 (complete) or TRS99 (error) gets no new status, so a
            // repeated run does not overwrite a final state.
            if(trackingProcessInfo != null && !"TRS20".equals(trackingProcessInfo.getTrackingStatus()) && !"TRS99".equals(trackingProcessInfo.getTrackingStatus())) {
            	// Tracking Task Process 상태변경(DB) - INFO,HIS - COMPLETE(종료)
				pMap.put("trackingStatus", "TRS20");
				pMap.put("reqTrckCmdStatus", "CS03");
				pMap.put("trackingProcessId", proId);
				pMap.put("requestTrackingId", resId);
				pMap.put("statusResultMsg", "Data End Date Schedule Process STATUS COMPLETE Update Success");
            }
		} catch (Exception e) {
			// Any exception after the lookup, for example from cancelling or sending, replaces the
			// update with TRS99/CS99; it is written only if the record had already been read.
			logger.error("Error Message : {}", e);
			pMap.put("trackingStatus", "TRS99");
			pMap.put("reqTrckCmdStatus", "CS99");
			pMap.put("trackingProcessId", proId);
			pMap.put("requestTrackingId", resId);
			pMap.put("statusResultMsg", "Event End Date Schedule Process STATUS ERROR Update Success");
		} finally {
			try {
			    // When the mapper call itself failed or found nothing, trackingProcessInfo is null
			    // and no status is written.
			    if(trackingProcessInfo != null) {
			    	trackingDataSubService.updateWithHisAndTrackingProcInfo(pMap);
			    }
		    } catch(Exception exception) {
		    	// An update failure is printed and not rethrown, so it never leaves run().
		    	exception.printStackTrace();
		    }
		}
    }
}
