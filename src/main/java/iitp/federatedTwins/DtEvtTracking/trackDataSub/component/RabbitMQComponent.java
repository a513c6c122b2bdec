/*
 * Starts and stops tracking work for one request/process pair in response to commands arriving on
 * two RabbitMQ queues, and can publish JSON messages to a configured exchange. A create command
 * looks the pair up through the process mapper. For a DTP process it attaches a Kafka consumer for
 * the given topic and may schedule a data tracking task and an end-date task; for any type other
 * than DTP it schedules an event tracking task and may schedule an end-date task. Each scheduled
 * future is stored under the key request id, "_" and process id, so a later delete command can
 * find and cancel it, and the create path schedules nothing for a pair that already has that kind
 * of future. After a create, the outcome is written back as a process status and, when that update
 * touches rows, as a request status. The delete command stops the matching consumer, removes the
 * topic record if one exists, and cancels whichever futures the pair holds.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.component;

import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingProcessInfo;
import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingTopicInfo;
import iitp.federatedTwins.DtEvtTracking.common.mapper.TrackingProcessInfoMapper;
import iitp.federatedTwins.DtEvtTracking.common.mapper.TrackingTopicMapper;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.service.TrackingDataSubscriberService;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.task.DataEndDateScheduleProcess;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.task.DataTrackingTaskProcess;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.task.EventEndDateScheduleProcess;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.task.EventTrackingTaskProcess;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.messaging.handler.annotation.Headers;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Repository;

@Component
@Repository
public class RabbitMQComponent {
	private static final Logger log = LoggerFactory.getLogger(RabbitMQComponent.class);
	private final Logger logger = LoggerFactory.getLogger(RabbitMQComponent.class);
	
	/**
	 * Exchange used by both send methods; the routingKey below is used only by the one-argument
	 * send.
	 */
	@Value("${rabbitmq.exchange.name}")
	private String exchangeName;
	
	@Value("${rabbitmq.routing.key}")
	private String routingKey;
	
	@Autowired
	public RabbitTemplate rabbitTemplate;
	
    @Autowired
    ApplicationContext ctx;
	
	@Autowired	
	public TrackingProcessInfoMapper trackingProcessInfoMapper;
	
	@Autowired	
	public TrackingTopicMapper trackingTopicMapper;
	
	@Autowired
	KafkaListenerAutomation kafkaListenerAutomation;
		
	/**
	 * Running Kafka consumers keyed by the consumer id made in listenCreateTopic. The create path
	 * scans the values to avoid a second consumer for the same topic, request and process, and the
	 * delete path scans them to find the one to stop.
	 */
	@Autowired
	HashMap<String, KafkaConsumer> kafkaConsumerinfo;	
	
	/**
	 * Runs the repeating tracking tasks, data and event alike, at the process's eventDelay in
	 * milliseconds.
	 */
	@Autowired
	@Qualifier("scheduledTrackingTaskExecutor")
    private ScheduledThreadPoolExecutor schdledTrckExecutor;
	
	/**
	 * Runs the repeating end-date tasks, whose period comes from the process's eventEndDate JSON.
	 */
	@Autowired
	@Qualifier("scheduledEndDateTaskExecutor")
    private ScheduledThreadPoolExecutor schdledEndDtExecutor;
	
	@Autowired
	private TrackingDataSubscriberService trackingDataSubscriberService;      
		
	/**
	 * All four future maps are keyed by request id, "_" and process id. The two listeners run on
	 * their own container threads and are synchronized on this component to share them.
	 */
	@Autowired
	HashMap<String, ScheduledFuture> eventScheduledFutureInfo;
	
	@Autowired
	HashMap<String, ScheduledFuture> dataScheduledFutureInfo;
	
	@Autowired
	HashMap<String, ScheduledFuture> eventEndDateScheduledFutureInfo;
	
	@Autowired
	HashMap<String, ScheduledFuture> dataEndDateScheduledFutureInfo;
	
	  /**
	  * For Direct Exchange type Routing Key 지정으로 발송
	  * @param JSONObject
	  **/  
	  // Spring AMQP for RabbitMQ로 메시지를 전송하는 메서드.
	public void sendMessage(JSONObject json) {
		// Turning the JSONObject into a message body is left to the template's message converter.
		rabbitTemplate.convertAndSend(exchangeName, routingKey, json);
	}
	  
	   /**
	    * For Direct Exchange type Dynamic Routing Key 지정으로 발송
	    * @param JSONObject
	    * @param String
	    */
	public void sendMessage(JSONObject json , String sendRoutingKey) {
		logger.info("sendMessage json : {}", json.toJSONString());
		logger.info("sendMessage routingKey : {}", sendRoutingKey);
		rabbitTemplate.convertAndSend(exchangeName, sendRoutingKey, json);
	}
	  
	/**
	 * 생성된 토픽을 읽을 메세지 리스너의 아이디에 해당하는 큐<br>
	 * kafkaListenerCreateQueue 큐에서 메시지를 수신하여 JSONObject 타입으로 처리.
	 * @param JSONObject jsonObject
	 * @param Map<String, Object> headers
	 * jsonObject : JSON 형식의 메시지를 수신하기 위한 매개변수
	 * headers : 메시지의 헤더 정보를 받기 위한 매개변수입니다.
	 */
	@RabbitListener(queues = "#{kafkaListenerCreateQueue.getName()}")
	public synchronized void listenCreateTopic(JSONObject jsonObject, @Headers Map<String, Object> headers) throws Exception{
		System.out.println("Received message: " + jsonObject.toString());
		System.out.println("Received headers: " + headers.toString());
		// pMap collects the status row for the finally block. It stays empty when the process
		// lookup returns null, and the service update is still called with it.
		HashMap<String, Object> pMap = new HashMap<String, Object>();
		
	    // Both ids must be present and not empty strings; otherwise the message is only printed
	    // and nothing is scheduled or updated. From here on the ids are kept as strings, so they
	    // match the string fields of KafkaConsumer and the future-map keys.
	    if(jsonObject.get("requestTrackingId") != null && !"".equals(jsonObject.get("requestTrackingId")) && jsonObject.get("trackingProcessId") != null && !"".equals(jsonObject.get("trackingProcessId"))) {
	    	String resId = jsonObject.get("requestTrackingId").toString();
	    	String proId=  jsonObject.get("trackingProcessId").toString();   		    			    	
						
	    	try {
	    		HashMap<String, Object> map = new HashMap<String, Object>();
	    		map.put("requestTrackingId", resId);
	    		map.put("trackingProcessId", proId);	    		
	    		// The lookup result decides the branch: DTP processes get a Kafka consumer plus
	    		// data tasks, and every other type gets the event tasks.
	    		TrackingProcessInfo trackingProcessInfo = trackingProcessInfoMapper.getTrackingProcessInfo(map);
	    		if(trackingProcessInfo != null) {
	    			if("DTP".equals(trackingProcessInfo.getTrackingProcessType())) {
	    				// topic is read without a null check, so a missing topic throws here, and
	    				// the catch below turns that into the TRS99 error status.
	    				String topics = jsonObject.get("topic").toString();		    		
			    		// The new consumer's map key is the current time in milliseconds as text.
			    		String csmId = String.valueOf(System.currentTimeMillis());
			    		
                        //전달 받은 메시지로 메시지 리스너를 시작시킨다. 같은 토픽의 리스너가 이미 있으면 새로 만들지 않는다.
	                    boolean check = false;
	                    Collection<KafkaConsumer> consumerList = kafkaConsumerinfo.values();   
	                    if (consumerList != null && consumerList.size() > 0) {
	                        for (KafkaConsumer consumer : consumerList) {
	                        	// A match needs all three of topic, process id and request id, so
	                        	// the same topic can have separate consumers for different pairs.
	                        	if(consumer.topic.equals(topics) && consumer.proId.equals(proId) && consumer.resId.equals(resId)){
	                                check = true;
	                                break;
	                            }
	                        }
	                    }	              
	                    
	                    if(!check) {
	                    	// getBean with arguments asks the context to build a consumer from
	                    	// these seven values: its id, the topic, the fixed "tracking" label,
	                    	// the two ids, the digital twin id and the tracking value info.
	                    	KafkaConsumer consumer = ctx.getBean(KafkaConsumer.class, csmId, topics, "tracking", resId, proId, trackingProcessInfo.getDigitalTwinId(),trackingProcessInfo.getTrackingValueInfo());
		                    kafkaConsumerinfo.put(csmId, consumer);	                    	
	                    }else {
	                    	System.out.println("***  KafkaConsumer is already running using Topic  ***");
	                    }	    		    
						
			    		//Tracking TYPE이 데이터 추적일 경우 const Interval 추적 Runnable 등록 한다.
			    		if(trackingProcessInfo.getEventDelay() > 0 &&  this.dataScheduledFutureInfo.get(resId+"_"+proId) == null) {
			    			System.out.println("***  dataScheduledFutureInfo add Runnalble *** " + resId + " : " + proId );
			    			DataTrackingTaskProcess evtTrckProc = ctx.getBean(DataTrackingTaskProcess.class, resId, proId, 0, 0, "ED");		    		
				            // eventDelay is both the first wait and the gap between runs. With
				            // 5000, the task first runs after 5 s and then again 5 s after each
				            // run ends.
				            ScheduledFuture schFuture = this.schdledTrckExecutor.scheduleWithFixedDelay(evtTrckProc, trackingProcessInfo.getEventDelay(), trackingProcessInfo.getEventDelay(), TimeUnit.MILLISECONDS);	            
				            dataScheduledFutureInfo.put(resId+"_"+proId, schFuture);
				            
			    		}	
			    		
			    		//Tracking 종료 DateTime 스케줄 시간 있는 경우 등록 끝나는 시간에 Tracking 종료처리 한다.
						if(trackingProcessInfo.getEventEndDate() != null && !"".equals(trackingProcessInfo.getEventEndDate()) && this.dataEndDateScheduledFutureInfo.get(resId+"_"+proId) == null){
							try {
								JSONParser parser = new JSONParser();
								JSONObject eventDt = (JSONObject) parser.parse(trackingProcessInfo.getEventEndDate());
								if(eventDt != null && eventDt.get("INTERVAL") != null && !"".equals(eventDt.get("INTERVAL")) && 
										eventDt.get("VALUE") != null && !"".equals(eventDt.get("VALUE"))) {
				    				String interval = (String)eventDt.get("INTERVAL");									
				    				// VALUE may arrive as a number or as text because it passes
				    				// through String.valueOf before parsing. A non-integer throws
				    				// NumberFormatException into the nested catch, and no end-date
				    				// task is made.
				    				int value = Integer.parseInt(String.valueOf(eventDt.get("VALUE")));
				    				// An INTERVAL outside the five listed names leaves the unit at
				    				// milliseconds.
				    				TimeUnit unit = TimeUnit.MILLISECONDS;
				    				if("MILLISECONDS".equals(interval)) {
				    					unit = TimeUnit.MILLISECONDS;
				    				}else if("SECONDS".equals(interval)) {
				    					unit = TimeUnit.SECONDS;
				    				}else if("MINUTES".equals(interval)) {
				    					unit = TimeUnit.MINUTES;
				    				}else if("HOURS".equals(interval)) {
				    					unit = TimeUnit.HOURS;
				    				}else if("DAYS".equals(interval)) {
				    					unit = TimeUnit.DAYS;
				    				}	
				    						    				
				    				DataEndDateScheduleProcess endDtTaskProc = ctx.getBean(DataEndDateScheduleProcess.class, resId, proId);		    		
						            // Traced: INTERVAL MINUTES with VALUE 30 runs the end-date
						            // task 30 minutes after creation and again 30 minutes after
						            // each run finishes, until its future is cancelled.
						            ScheduledFuture schFuture = this.schdledEndDtExecutor.scheduleWithFixedDelay(endDtTaskProc, value, value, unit);
						            
						            dataEndDateScheduledFutureInfo.put(resId + "_" + proId, schFuture);
								}
							}catch (Exception e ) {
								e.printStackTrace();
							}
						}
	    			}else{
	    				// Unlike the DTP branch, eventDelay is not checked here. A value of 0 or
	    				// below makes scheduleWithFixedDelay throw IllegalArgumentException, which
	    				// the outer catch records as TRS99.
	    				if(this.eventScheduledFutureInfo.get(resId+"_"+proId) == null) {
		    				EventTrackingTaskProcess evtTrckProc = ctx.getBean(EventTrackingTaskProcess.class, resId, proId);		    		
				            ScheduledFuture schFuture = this.schdledTrckExecutor.scheduleWithFixedDelay(evtTrckProc, trackingProcessInfo.getEventDelay(), trackingProcessInfo.getEventDelay(), TimeUnit.MILLISECONDS);	            
				            eventScheduledFutureInfo.put(resId+"_"+proId, schFuture);
		    			}
	    				
	    				//Tracking 종료 DateTime 스케줄 시간 있는 경우 등록 끝나는 시간에 Tracking 종료처리 한다.
						if(trackingProcessInfo.getEventEndDate() != null && !"".equals(trackingProcessInfo.getEventEndDate()) && this.eventEndDateScheduledFutureInfo.get(resId+"_"+proId) == null){
							try {
								JSONParser parser = new JSONParser();
								JSONObject eventDt = (JSONObject) parser.parse(trackingProcessInfo.getEventEndDate());
								if(eventDt != null && eventDt.get("INTERVAL") != null && !"".equals(eventDt.get("INTERVAL")) && 
										eventDt.get("VALUE") != null && !"".equals(eventDt.get("VALUE"))) {
				    				String interval = (String)eventDt.get("INTERVAL");									
				    				int value = Integer.parseInt(String.valueOf(eventDt.get("VALUE")));
				    				TimeUnit unit = TimeUnit.MILLISECONDS;
				    				if("MILLISECONDS".equals(interval)) {
				    					unit = TimeUnit.MILLISECONDS;
				    				}else if("SECONDS".equals(interval)) {
				    					unit = TimeUnit.SECONDS;
				    				}else if("MINUTES".equals(interval)) {
				    					unit = TimeUnit.MINUTES;
				    				}else if("HOURS".equals(interval)) {
				    					unit = TimeUnit.HOURS;
				    				}else if("DAYS".equals(interval)) {
				    					unit = TimeUnit.DAYS;
				    				}				    				
				    				EventEndDateScheduleProcess endDtTaskProc = ctx.getBean(EventEndDateScheduleProcess.class, resId, proId);		    		
						            ScheduledFuture schFuture = this.schdledEndDtExecutor.scheduleWithFixedDelay(endDtTaskProc, value, value, unit);
						            
						            eventEndDateScheduledFutureInfo.put(resId + "_" + proId, schFuture);
								}
							}catch (Exception e ) {
								e.printStackTrace();
							}
						}				                   
	    			}
	    			
	    			
	    			// Reached only when the lookup found the process; TRS10 is written as the
	    			// running status.
	    			pMap.put("trackingStatus", "TRS10");
	    			pMap.put("requestTrackingId", map.get("requestTrackingId"));
	    			pMap.put("trackingProcessId", map.get("trackingProcessId"));    			
	    			pMap.put("statusResultMsg", "Tracking Process STATUS RUNNING Update Success");	    				
	    		}	    		
	    	}catch (Exception e) {
	    		e.printStackTrace();    		
	    		// Any failure above, including a missing topic or a bad eventDelay, is recorded as
	    		// TRS99 with CS99. Consumers or futures registered before the failure stay in
	    		// place.
	    		pMap.put("trackingStatus", "TRS99");
	    		pMap.put("reqTrckCmdStatus", "CS99");
	    		pMap.put("requestTrackingId", resId);
    			pMap.put("trackingProcessId", proId);
    			pMap.put("statusResultMsg", "Tracking Process STATUS ERROR Update Success");
	    	} finally{
	    		try {
	    			// The request record is updated with CS02 only when the process update reports
	    			// at least one changed row. Exceptions here are printed and not rethrown, so
	    			// the listener returns normally.
	    			int res = trackingDataSubscriberService.updateWithHisAndTrackingProcInfo(pMap);
	    			if(res > 0) {
	    				pMap.put("reqTrckCmdStatus", "CS02");
	    				trackingDataSubscriberService.updateWithHisAndTrackingReqInfo(pMap);	    				
	    			}
	    		}catch (Exception e1) {
	    			e1.printStackTrace();
	    		}
	    	}
	    }	    	        
	}
	
	/***
	 * 삭제할 토픽을 읽을 메세지 리스너의 아이디에 해당하는 큐 <br>
	 * kafkaListenerDeleteQueue 큐에서 메시지를 수신하여 JSONObject 타입으로 처리.
	 * @param JSONObject jsonObject
	 * @param Map<String, Object> headers
	 * jsonObject : JSON 형식의 메시지를 수신하기 위한 매개변수
	 * headers : 메시지의 헤더 정보를 받기 위한 매개변수입니다.
	 */
	@RabbitListener(queues = "#{kafkaListenerDeleteQueue.getName()}")
 	public synchronized void listenDelTopic(JSONObject jsonObject, @Headers Map<String, Object> headers) throws Exception {		
 		System.out.println("Received message: " + jsonObject.toString());
 		System.out.println("Received headers: " + headers.toString());
 		
 		HashMap<String, Object> pMap = new HashMap<String, Object>();
 		String topics = "";   
 		// Both ids must be Integer values in the message. A missing id fails on unboxing with
 		// NullPointerException, and a value of another type fails with ClassCastException, before
 		// anything is stopped.
 		int requestTrackingId = (Integer) jsonObject.get("requestTrackingId");
 		int trackingProcessId = (Integer) jsonObject.get("trackingProcessId");
		// Consumer and topic cleanup needs both ids positive and a non-empty topic; the future
		// cancellation further down runs regardless.
		if(requestTrackingId > 0 && trackingProcessId > 0 && 
				jsonObject.get("topic") != null && !"".equals(jsonObject.get("topic"))) {			
			topics = jsonObject.get("topic").toString();  			
			
			pMap.put("requestTrackingId", requestTrackingId);
  			pMap.put("trackingProcessId", trackingProcessId);
  			pMap.put("topicName", topics);
			
          //전달 받은 메시지로 해당 토픽의 메시지 리스너를 중지시킨다.
			Collection<KafkaConsumer> consumerList = kafkaConsumerinfo.values(); 
          logger.info("listenerList Size : {}", consumerList.size());
          logger.info("listenerList toString : {}", consumerList.toString() );
          
          if(consumerList != null && consumerList.size() > 0 ) {  
          	for(KafkaConsumer consumer : consumerList){
          		// Ids are compared as strings, matching how listenCreateTopic stored them; only
          		// the first matching consumer is stopped.
          		if(consumer.topic.equals(topics) && consumer.resId.equals(String.valueOf(requestTrackingId)) && consumer.proId.equals(String.valueOf(trackingProcessId))) {
         			kafkaListenerAutomation.deleteListener(consumer.consumerId);
         			break;
         		}
          	}
          }
			
     		// pMap, holding both ids and topicName, serves as the query for the topic record and
     		// as the argument to deleteTopic.
     		TrackingTopicInfo topicInfo = trackingTopicMapper.getTopicInfo(pMap);
				if(topicInfo != null) {
					trackingDataSubscriberService.deleteTopic(pMap);
				}
		}

		// This must build the same key as listenCreateTopic: the two ids joined by "_".
		// For example, 12 and 3 give "12_3", apart from "1_23".
		String resId=  String.valueOf(requestTrackingId); 
		String proId = String.valueOf(trackingProcessId);
		ScheduledFuture dtSchFuture = this.dataScheduledFutureInfo.get(resId+"_"+proId);	
		if(dtSchFuture != null) {
	        // cancel(true) also interrupts a task that is running at that moment. Each of the four
	        // maps is checked on its own, because a DTP pair gets only data futures and other
	        // pairs get only event futures.
	        dtSchFuture.cancel(true);
	        dtSchFuture = null;
	        dataScheduledFutureInfo.remove(resId + "_" + proId);
        }
		ScheduledFuture dtEndDtFuture = this.dataEndDateScheduledFutureInfo.get(resId+"_"+proId);	
		if(dtEndDtFuture != null) {
			dtEndDtFuture.cancel(true);
			dtEndDtFuture = null;
	        dataEndDateScheduledFutureInfo.remove(resId + "_" + proId);
        }
		
		ScheduledFuture evSchFuture = this.eventScheduledFutureInfo.get(resId+"_"+proId);	
		if(evSchFuture != null) {
	        evSchFuture.cancel(true);
	        evSchFuture = null;
	        eventScheduledFutureInfo.remove(resId + "_" + proId);
        }
		ScheduledFuture evEndDtFuture = this.eventEndDateScheduledFutureInfo.get(resId+"_"+proId);	
		if(evEndDtFuture != null) {
			evEndDtFuture.cancel(true);
			evEndDtFuture = null;
			eventEndDateScheduledFutureInfo.remove(resId + "_" + proId);
        }
 	}
	
	@PostConstruct
	public void init() {
		System.out.println(">>>>>>>>>>  RabbitMQComponent 초기화 콜백  <<<<<<<<<<<<");	
	}
	
	/**
	 * Only prints a message; it does not cancel the futures or stop the consumers held in the
	 * maps.
	 */
	@PreDestroy
	public void close() {
		System.out.println(">>>>>>>>>>  RabbitMQComponent종료 전 콜백  <<<<<<<<<<<<");	
		
	}	
}
