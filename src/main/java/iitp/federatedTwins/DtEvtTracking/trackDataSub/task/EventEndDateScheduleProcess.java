/*
 * Shuts down one event tracking process when its collection period ends. It reads the process
 * record by the two ids, then cancels and unregisters the periodic event task and the end-date
 * task stored under resId_proId. If the record exists, it sends a topic-delete command over
 * RabbitMQ, using the Kafka topic or, when that is null, the federated twin id. Then it marks the
 * record complete, or TRS99/CS99 if a step failed after the record was read. The status write
 * happens in the finally block and only when the record is non-null.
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
public class EventEndDateScheduleProcess implements Runnable {
	
	private final Logger logger = LoggerFactory.getLogger(EventEndDateScheduleProcess.class);
    
    /**
     * Prototype scope gives each container lookup a new instance; the injected fields are set only
     * for instances created by Spring.
     */
    @Autowired
    public TrackingProcessInfoMapper trackingProcessInfoMapper;
    
    @Autowired
    public TrackingDataSubscriberService trackingDataSubService;
    
	/**
	 * Futures of the periodic event tasks, keyed resId_proId.
	 */
	@Autowired
	HashMap<String, ScheduledFuture> eventScheduledFutureInfo;
	
	/**
	 * Futures of the end-date tasks; the entry for this process may be the run now executing, and
	 * cancel(true) would then set this thread's interrupt flag.
	 */
	@Autowired
	HashMap<String, ScheduledFuture> eventEndDateScheduledFutureInfo;
	
	@Autowired
	KafkaListenerAutomation kafkaListenerAutomation;
	
	@Autowired
	HashMap<String, KafkaConsumer> kafkaConsumerinfo;
	
	@Autowired
	public RabbitMQComponent rabbitMQComponent;
	
	/**
	 * The ids are public and form the map key resId_proId.
	 */
	public String resId;
    public String proId;
	
	public EventEndDateScheduleProcess(String resId, String proId) {
		this.resId = resId;
        this.proId = proId;
	}
	
    @Override
    public void run() {
    	logger.info("EventEndDateScheduleProcess - Start run() ==> " + resId + " : " + proId);
    	HashMap<String, Object> param = new HashMap<>();
    	// pMap stays empty unless the record needs a new status or an exception occurs.
    	HashMap<String, Object> pMap = new HashMap<>();
    	TrackingProcessInfo trackingProcessInfo = null;
    	try {
    		param.put("requestTrackingId", resId);
    		param.put("trackingProcessId", proId);
    		// TRS10 is a lookup condition together with the ids.
    		param.put("trackingStatus", "TRS10");
    		
    		// 진행중인 상태의 조건으로 Process 레코드 조회
    		trackingProcessInfo = trackingProcessInfoMapper.getTrackingProcessInfo(param);
			// 수행되던 기존 Schedule Process 먼저 취소 (==> Data Task Schedule Process or Event Task Schedule Process)
			// Event Task Schedule Process Check  - HashMap 에서 resId+"_"+proId 로 찾기
			ScheduledFuture schFuture = eventScheduledFutureInfo.get(resId+"_"+proId);
			// Keys are resId and proId joined by "_" and must match the way the futures
			// were stored. cancel(true) also interrupts a run in progress, and removal keeps the
			// cancelled future out of later lookups.
			if(schFuture != null) {
				schFuture.cancel(true);
				schFuture = null;
				eventScheduledFutureInfo.remove(resId+"_"+proId);
			}
			
			// 이벤트 수집기간이 지나면 Kafka Consume을 종료한다.
			ScheduledFuture endDtFuture = eventEndDateScheduledFutureInfo.get(resId+"_"+proId);
			if(endDtFuture != null) {
				endDtFuture.cancel(true);
				endDtFuture = null;
				eventEndDateScheduledFutureInfo.remove(resId+"_"+proId);
			}
			// RabbitMQ TOPIC 정보 삭제 - DT Tracking Command Publisher
			if(trackingProcessInfo != null) {
				JSONObject json = new JSONObject();
				// The fallback chooses the federated twin id when the Kafka topic is null. For
				// example, a null topic with twin id T1 logs and sends T1.
				logger.info("topic : {}", trackingProcessInfo.getTrackingKafkaTopic()!=null?trackingProcessInfo.getTrackingKafkaTopic():trackingProcessInfo.getFederatedTwinId());
				logger.info("requestTrackingId : {}", trackingProcessInfo.getRequestTrackingId());
				logger.info("trackingProcessId : {}", trackingProcessInfo.getTrackingProcessId());
				
				// The same fallback is evaluated again here, so the logged and sent topic always
				// match.
				json.put("topic", (trackingProcessInfo.getTrackingKafkaTopic()!=null?trackingProcessInfo.getTrackingKafkaTopic():trackingProcessInfo.getFederatedTwinId()));
				json.put("requestTrackingId", trackingProcessInfo.getRequestTrackingId());
				json.put("trackingProcessId", trackingProcessInfo.getTrackingProcessId());
				rabbitMQComponent.sendMessage(json, "iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.command.topic.delete");
			}
			
            // Records already at TRS20 or TRS99 keep their final status.
            if(trackingProcessInfo != null && !"TRS20".equals(trackingProcessInfo.getTrackingStatus()) && !"TRS99".equals(trackingProcessInfo.getTrackingStatus())) {
            	// Tracking Task Process 상태변경(DB) - INFO,HIS - COMPLETE(종료)
				pMap.put("trackingStatus", "TRS20");
				pMap.put("reqTrckCmdStatus", "CS03");
				pMap.put("trackingProcessId", proId);
				pMap.put("requestTrackingId", resId);
				pMap.put("statusResultMsg", "Event End Date Schedule Process STATUS COMPLETE Update Success");
            }
		} catch (Exception e) {
			// An error after the lookup replaces the update with TRS99/CS99; if the lookup itself
			// threw, the record is null and nothing is written.
			logger.error("Error Message : {}", e);
			pMap.put("trackingStatus", "TRS99");
			pMap.put("reqTrckCmdStatus", "CS99");
			pMap.put("trackingProcessId", proId);
			pMap.put("requestTrackingId", resId);
			pMap.put("statusResultMsg", "Event End Date Schedule Process STATUS ERROR Update Success");
		} finally {
			try {
			    if(trackingProcessInfo != null) {
			    	// Writes the status to both the process info and its history via the service.
			    	trackingDataSubService.updateWithHisAndTrackingProcInfo(pMap);
			    }
		    } catch(Exception exception) {
		    	// Failures here are printed and not rethrown, so run() always returns normally.
		    	exception.printStackTrace();
		    }
		}
    }
}
