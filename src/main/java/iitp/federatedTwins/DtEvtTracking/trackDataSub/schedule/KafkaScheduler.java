/*
 * Periodically prunes Kafka listeners: each run reads every registered KafkaConsumer from the
 * shared kafkaConsumerinfo map, loads the topic list from the database, and asks
 * KafkaListenerAutomation to delete each consumer with no matching topic row. The interval comes
 * from kafka.listener.check.delay, counted from the end of one run to the start of the next.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.schedule;

import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingTopicInfo;
import iitp.federatedTwins.DtEvtTracking.common.mapper.TrackingTopicMapper;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.component.KafkaConsumer;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.component.KafkaListenerAutomation;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class KafkaScheduler {
	@Autowired
    ApplicationContext ctx;
	@Autowired
	private TrackingTopicMapper trackingTopicMapper;
	@Autowired
	private KafkaListenerAutomation kafkaListenerAutomation;
	@Autowired
	HashMap<String,KafkaConsumer> kafkaConsumerinfo;
	private final Logger logger = LoggerFactory.getLogger(KafkaScheduler.class);
	
	@Scheduled(fixedDelayString = "${kafka.listener.check.delay}")
	public String execCtrlCmdStsCheckerScheduler() throws Exception {  
		logger.info("execCtrlCmdStsCheckerScheduler Current Thread : {}", Thread.currentThread().getName());
		logger.info("execCtrlCmdStsCheckerScheduler => Start Time : " + LocalTime.now());
		
		// Exceptions are printed and swallowed so the schedule keeps firing; the method always
		// returns "success".
		try{
			listenerChecker();
			logger.info("execCtrlCmdProduceScheduler => End Time : " + LocalTime.now());
		}catch(Exception e){
			e.printStackTrace();
		}
		return "success";
	}
	
	// Removes listeners whose topic/process/request no longer match a registered topic
	public int listenerChecker() {
		int result = 0;
		try {
			Collection<KafkaConsumer> consumerList = kafkaConsumerinfo.values();
			logger.info("listenerList Size : {}", consumerList.size());
			logger.info("listenerList toString : {}", consumerList.toString());
			List<TrackingTopicInfo> topicList = trackingTopicMapper.getTopicList(null);
			ArrayList<String> delListner = new ArrayList<>();
			if(consumerList != null && !consumerList.isEmpty()) {
				for(KafkaConsumer consumer : consumerList) {
					// A consumer survives only if one topic row matches its topic, process id and
					// request id all at once; for example, a consumer on topic A with process P1
					// is deleted when the only row for topic A names process P2. If the topic list
					// is null or empty, every consumer is deleted.
					boolean checkB = false;
					if(topicList != null && !topicList.isEmpty()) {
						for(TrackingTopicInfo topicInfo : topicList) {
							// A consumer with a null topic, proId or resId throws here, which is
							// caught below and ends the whole check before any listener is
							// deleted.
							if(consumer.topic.equals(topicInfo.getTopicName()) 
									&& consumer.proId.equals(topicInfo.getTrackingProcessId())
									&& consumer.resId.equals(topicInfo.getRequestTrackingId())
									) {
								checkB = true;
								break;
							}
						}
					}
					
					if(!checkB) {
						delListner.add(consumer.consumerId);
					}
				}
				
				// Ids are collected first, so deletions run only after the loop over the live
				// values() view of the map has finished.
				for(String listenerId : delListner) {
					kafkaListenerAutomation.deleteListener(listenerId);
				}
			}
		}catch(Exception e) {
			result = 0;
			logger.error("Error Message : {} ",e);
		}
		return result;
	}
	
}
