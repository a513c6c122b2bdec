/*
 * Runs one tick of a scheduled tracking job inside a transaction, in data mode or event mode, and
 * posts its outcome over RabbitMQ. Each tick loads the tracking process first. When a positive
 * eventOccurredCount is at most eventTotalCnt, the tick publishes a topic-delete command, cancels
 * the job's ScheduledFuture and removes it from the injected map keyed requestTrackingId + "_" +
 * trackingProcessId. Otherwise the tick inserts a detector-proc row with status DS01, works out a
 * result and updates that row to DS03. If the process's JSON event condition is checkable, the
 * tick records an event and publishes a transmit message; event mode first evaluates the
 * condition's #{identifier} expression with the script engine.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.service.impl;

import iitp.federatedTwins.DtEvtTracking.common.dto.EventOccuredInfo;
import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingDetectorProcInfo;
import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingProcessInfo;
import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingResponseDataInfo;
import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingResponseRecord;
import iitp.federatedTwins.DtEvtTracking.common.mapper.EventOccuredInfoMapper;
import iitp.federatedTwins.DtEvtTracking.common.mapper.TrackingDectorProcInfoMapper;
import iitp.federatedTwins.DtEvtTracking.common.mapper.TrackingProcessInfoMapper;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.component.RabbitMQComponent;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.mapper.TrackingTaskInfoMapper;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.service.DataTrackingTaskProcessService;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.service.TrackingDataSubscriberService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DataTrackingTaskProcessServiceImpl implements DataTrackingTaskProcessService {
	
	private final Logger log = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Used only by procLogicalExpression, which creates fresh bindings on each call so values from
	 * one evaluation are never seen by the next.
	 */
	@Autowired
	private ScriptEngine scriptEngine;

	@Autowired
    private TrackingDataSubscriberService trackingDataSubscriberService;
	
	@Autowired
    private TrackingProcessInfoMapper trackingProcessInfoMapper;
	
	@Autowired
    private TrackingTaskInfoMapper trackingTaskInfoMapper;

	@Autowired
    private EventOccuredInfoMapper eventOccuredInfoMapper;	
	
	@Autowired
    private TrackingDectorProcInfoMapper trackingDectorProcInfoMapper;

	@Autowired
	ApplicationContext ctx;
	
	/**
	 * Futures of data-mode jobs; this class only reads and removes entries, under the key
	 * requestTrackingId + "_" + trackingProcessId.
	 */
	@Autowired
	HashMap<String, ScheduledFuture> dataScheduledFutureInfo;

	/**
	 * Same key format as the data map, but it holds the event-mode jobs that
	 * eventTrackingProcessTask stops.
	 */
	@Autowired
	HashMap<String, ScheduledFuture> eventScheduledFutureInfo;
	
	/**
	 * Every outgoing message goes through sendRabbitMq with one of two routing keys: topic delete
	 * or event transmit.
	 */
	@Autowired
	public RabbitMQComponent rabbitMQComponent;
    
	/** DataTrackingTaskProcess
     *  데이터 트래킹 스케쥴 프로세스 - 데이터 만족 메시지 발송
     *  @param      HashMap  데이터 트래킹 결과정보
     *  @return     void
     */
	@Override
	@Transactional
	public void dataTrackingProcessTask(HashMap<String, Object> map) throws Exception {
      
		TrackingProcessInfo prdInfo = null;
		// Only the exact value "OC" takes the periodic path; any other mode, including a missing
		// one, is treated as the delayed path.
		if("OC".equals(map.get("mode"))) {
			//OC - 주기적 트래킹 프로세스
			log.info("DataTrackingTaskProcess mode OC - requestId, processId ==> " + map.get("requestTrackingId") + " : " + map.get("trackingProcessId"));
			prdInfo = trackingDataSubscriberService.getTrackingProcessInfo(map);
			if(prdInfo != null) {
				//스케줄러 스레드 동작 할 경우, 최초 트래킹 프로세스 아이디 범위를 확정한다.
				//여기서는 Pk 범위 하나만 가지고 하도록 한다.. 
				map.put("detectRecordStartId", prdInfo.getDetectRecordStartId());
				// The record id range is copied into the map because the same map is later passed
				// to the response-record query for this tick.
				map.put("detectRecordEndId", prdInfo.getDetectRecordEndId());
				log.info("DataTrackingTaskProcess mode OC - Start run() ==> " + prdInfo.getDetectRecordStartId() + " : " + prdInfo.getDetectRecordEndId());
			}
		} else {
			//ED - 지연 트래킹 프로세스
			log.info("DataTrackingTaskProcess mode ED - requestId, processId   ===>  " + map.get("requestTrackingId") + " : " + map.get("trackingProcessId"));
			prdInfo = trackingDataSubscriberService.getDataTrackingDelayProcessInfo(map);
			if(prdInfo != null) {
				// Same range copy as the periodic path, taken from the delay-specific process
				// lookup.
				map.put("detectRecordStartId", prdInfo.getDetectRecordStartId());
				map.put("detectRecordEndId", prdInfo.getDetectRecordEndId());
				//스케줄러 스레드 동작 할 경우, 최초 트래킹 프로세스 아이디 범위를 확정한다.
				log.info("DataTrackingTaskProcess mode ED - Start run() ==> " + prdInfo.getDetectRecordStartId() + " : " + prdInfo.getDetectRecordEndId());
			}
		}
		
		// A missing process falls to the RuntimeException at the end, which rolls back this
		// transactional call.
		if(prdInfo != null) {
			log.info("prdInfo.getEventOccurredCount >>>>>>> : {}", prdInfo.getEventOccurredCount());
			log.info("prdInfo.getEventTotalCnt >>>>>>> : {}", prdInfo.getEventTotalCnt());
			
			//할당받은 이벤트 횟수와 실제 이벤트 횟수가 같으면 해당 트래킹 프로세스는 종료 시킨다.
			if(prdInfo.getEventOccurredCount() > 0 &&  prdInfo.getEventOccurredCount() <=  prdInfo.getEventTotalCnt()) {
				// Reached only when the limit is positive and the count has reached it: for
				// example, limit 3 with count 3 or 4 stops the job, and a limit of 0 never ends it
				// here. The topic falls back to federatedTwinId when no Kafka topic is set.
				JSONObject json = new JSONObject();
				json.put("topic", (prdInfo.getTrackingKafkaTopic() != null) ? prdInfo.getTrackingKafkaTopic() :  prdInfo.getFederatedTwinId());
				json.put("requestTrackingId", prdInfo.getRequestTrackingId());
				json.put("trackingProcessId", prdInfo.getTrackingProcessId());
				sendRabbitMq(json, "iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.command.topic.delete");
				
				ScheduledFuture schFuture = dataScheduledFutureInfo.get(String.valueOf(prdInfo.getRequestTrackingId()) + "_" + String.valueOf(prdInfo.getTrackingProcessId()));
				if(schFuture != null) {
					// cancel(true) stops future runs and interrupts a run still in progress; the
					// entry is then dropped so the key no longer resolves.
					schFuture.cancel(true);
					schFuture = null;
					dataScheduledFutureInfo.remove(String.valueOf(prdInfo.getRequestTrackingId()) + "_" + String.valueOf(prdInfo.getTrackingProcessId()));
				}
			} else {
				// The row is inserted before any result is computed, so every non-final tick
				// leaves a DS01 row that is moved to DS03 further down.
				TrackingDetectorProcInfo trackingDectorProc = new TrackingDetectorProcInfo();
				log.info("dataTrackingProcessTask trackingProcessId : {} ", map.get("trackingProcessId"));
				trackingDectorProc.setTrackingProcessId(prdInfo.getTrackingProcessId());
				trackingDectorProc.setRequestTrackingId(prdInfo.getRequestTrackingId());
				trackingDectorProc.setDetectedStatus("DS01");
				trackingDectorProc.setDetectRecordStartId(prdInfo.getDetectRecordStartId());
				trackingDectorProc.setDetectRecordEndId(prdInfo.getDetectRecordEndId());
				trackingDectorProcInfoMapper.insertTrackingDectorProc(trackingDectorProc);
				// The insert is expected to write the generated id back into the object; an id of
				// 0 or less throws, and that rolls back the tick.
				if(trackingDectorProc.getDetectorProcId() <= 0) {
					throw new RuntimeException("*********** TrackingDetectorProcInfo Insert Proc Runtime Error ******** ");
				}							
				
				//데이터 만족 트래킹 여부
				map.put("dtFltTp", prdInfo.getDataFilterType());
				
				
				TrackingResponseRecord trackingResponseRecord = null;
				// Periodic mode also puts the occuredMode flag in the map before the query;
				// delayed mode uses its own query with the same map.
				if("OC".equals(map.get("mode"))) {
					map.put("occuredMode", "occuredMode");
					trackingResponseRecord = trackingTaskInfoMapper.getDTResponseRecord(map);
				} else {
					trackingResponseRecord = trackingTaskInfoMapper.getDTResponseRecordEventDelay(map);
				}
				
				
	            //현재 TrckPrcIdtifier에 대한 값 저장
				if( trackingResponseRecord != null && trackingResponseRecord.getTotalReceiveVal() != null) {
			        // The latest total is stored under this process's identifier only when a
			        // record with a non-null total exists.
			        map.put("trackingProcessIdentifier", prdInfo.getTrackingProcessIdentifier());
		            map.put("resultValue", trackingResponseRecord.getTotalReceiveVal());
		            trackingTaskInfoMapper.insertResultValue(map);
				}
	            
				//값이 없는경우는 "-" 로 정의한다.
				HashMap<String, Object> recordParam = new HashMap<String, Object>();
				recordParam.put("detectorProcId", trackingDectorProc.getDetectorProcId());
				recordParam.put("detectedStatus", "DS03");
				// The detector row always moves to DS03, holding the total or "-" when there is no
				// record or no total.
				recordParam.put("trackingResultValue", (trackingResponseRecord != null && trackingResponseRecord.getTotalReceiveVal() != null) ?  trackingResponseRecord.getTotalReceiveVal() : "-");
				trackingDectorProcInfoMapper.updateTrackingDectorProcByParam(recordParam);				
				
				//이벤트 조건을 체크한다. (비활성 경우는 mq 전송 하지 않음)
				JSONObject data = new JSONObject();
				JSONParser jsonParser = new JSONParser();
				data = (JSONObject) jsonParser.parse(prdInfo.getEventCondition());
				
				// Data mode does not evaluate the expression: any condition whose checkable flag
				// is true produces an event on every tick that reaches this point.
				if(data != null && (boolean)data.get("checkable")) {
					EventOccuredInfo eventOccuredInfo = new EventOccuredInfo();
					eventOccuredInfo.setDetectorProcId(trackingDectorProc.getDetectorProcId());
					eventOccuredInfo.setEventTransMittedStatus("TGS01");
					eventOccuredInfo.setTrackingProcessId(prdInfo.getTrackingProcessId());
					eventOccuredInfo.setRequestTrackingId(prdInfo.getRequestTrackingId());
					eventOccuredInfo.setEventOccuredMsg("** Event Occured By Data Trigger **");
					// The insert is expected to fill in eventOccuredId, which the transmit message
					// below carries as a string.
					eventOccuredInfoMapper.insertEventOccured(eventOccuredInfo);					
					
					JSONObject json = new JSONObject();
					json.put("trackingProcessId", map.get("trackingProcessId"));
					json.put("requestTrackingId", map.get("requestTrackingId"));
					json.put("detectorProcId", String.valueOf(trackingDectorProc.getDetectorProcId()));
					json.put("eventOccuredId", String.valueOf(eventOccuredInfo.getEventOccuredId()));
					sendRabbitMq(json, "iitp.federatedTwins.DtEvtTracking.trackEntTrigger.event.message.transmit");
				}
			}
		} else {
			throw new RuntimeException("*********** TrackingProcessInfo not Exists ******** ");
		}
	}

	public void sendRabbitMq(JSONObject json, String routingKey) {
		try {
			log.info("DataTrackingTaskProcessServiceImpl sendRabbitMq json : {}", json.toJSONString());
	        log.info("DataTrackingTaskProcessServiceImpl sendRabbitMq routingKey : {}", routingKey);
			rabbitMQComponent.sendMessage(json, routingKey);
		} catch(Exception e) {
	    	log.error("Error Message : {}" , e);
	    	// a failed send rolls the task's rows back and cancels nothing, so that its next run sends again
	    	throw e;
	    } 		
	}
	
	/** eventTrackingProcessTask
     *  이벤트 트래킹 스케쥴 프로세스 - 이벤트 발생 만큼 메세지 전송
     *  @param      HashMap  데이터 트래킹 결과정보
     *  @return     void
     */
	@Override
	@Transactional
	public void eventTrackingProcessTask(HashMap<String, Object> map) throws Exception {
	      
		log.info("eventTrackingProcessTask trackingProcessId : {}", map.get("trackingProcessId"));
      	
		TrackingDetectorProcInfo trackingDectorProc = new TrackingDetectorProcInfo();
		// Event mode expects both ids in the map as numeric strings; other types or text make the
		// cast or parse throw before anything is stored.
		trackingDectorProc.setTrackingProcessId(Integer.parseInt((String)map.get("trackingProcessId")));
		trackingDectorProc.setRequestTrackingId(Integer.parseInt((String)map.get("requestTrackingId")));
		trackingDectorProc.setDetectedStatus("DS01");
		trackingDectorProcInfoMapper.insertTrackingDectorProc(trackingDectorProc);
		
		//해당 이벤트의 종료 여부를 판정하기 위해 해당 프로세스정보를 가져온다.
		TrackingProcessInfo prdInfo = trackingProcessInfoMapper.getTrackingProcessInfo(map);
		if(prdInfo != null){
			//할당받은 이벤트 횟수와 실제 이벤트 횟수를 비교해서 작을때만 아래로직을 실행한다.
			//같아지면 삭제처리로직 호출 및 완전 종료
			if(prdInfo.getEventOccurredCount() > 0) {
				//이벤트 발생된 횟수를 카운팅해온다.
				int eCnt = eventOccuredInfoMapper.getEventOccuredCnt(map);
				// A stored count of zero leaves the eventTotalCnt loaded with the process; for
				// example, limit 2 with 2 stored events stops the job below.
				if(eCnt > 0) {
					prdInfo.setEventTotalCnt(eCnt);
				}
			}
			
			log.info("prdInfo.getEventOccurredCount >>>>>>> : {}", prdInfo.getEventOccurredCount());
			log.info("prdInfo.getEventTotalCnt >>>>>>> : {}", prdInfo.getEventTotalCnt());
			
			//할당받은 이벤트 횟수와 실제 이벤트 횟수가 같으면 해당 트래킹 프로세스는 종료 시킨다.
			if(prdInfo.getEventOccurredCount() > 0 &&  prdInfo.getEventOccurredCount() <=  prdInfo.getEventTotalCnt()) {
				// Same stop path as data mode, but the future is looked up in the event-mode map.
				JSONObject json = new JSONObject();
				json.put("topic", (prdInfo.getTrackingKafkaTopic() != null) ? prdInfo.getTrackingKafkaTopic() :  prdInfo.getFederatedTwinId());
				json.put("requestTrackingId", prdInfo.getRequestTrackingId());
				json.put("trackingProcessId", prdInfo.getTrackingProcessId());
				sendRabbitMq(json, "iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.command.topic.delete");
				
				ScheduledFuture schFuture = eventScheduledFutureInfo.get(String.valueOf(prdInfo.getRequestTrackingId()) + "_" + String.valueOf(prdInfo.getTrackingProcessId()));
				if(schFuture != null) {
					schFuture.cancel(true);
					schFuture = null;
					eventScheduledFutureInfo.remove(String.valueOf(prdInfo.getRequestTrackingId()) + "_" + String.valueOf(prdInfo.getTrackingProcessId()));
				}
			} else {
				//이벤트 조건 확인하여 성공 시 이벤트 발생 저장 처리 및 메시지 전송
				JSONObject data = new JSONObject();
				JSONParser jsonParser = new JSONParser();
				data = (JSONObject) jsonParser.parse(prdInfo.getEventCondition());
				
				String resultVal = "";
				if(data != null && (boolean)data.get("checkable")) {
					//이벤트 체크 조건이 있을 경우, 즉시 체크처리한다.
					boolean checkExpr = true;
					
					if( !"".equals(prdInfo.getEventCondition()) ) {
						// Collects every #{...} name in the raw condition in order, duplicates
						// included; for example, "#{A} > 1 && #{B} < #{A}" gives [A, B, A].
						ArrayList<String> arr = getContentsParamNm(prdInfo.getEventCondition());
						ArrayList<String> item = new ArrayList<String>();
						HashMap<String, String> param = new HashMap<String, String>();
						
						HashMap<String, Object> itfr = new HashMap<String, Object>();
						HashMap<String, Object> itfrChk = new HashMap<String, Object>();
						JSONObject rtnJson = new JSONObject();
						JSONArray rtnArr = new JSONArray();
						
						// Tracing [A, B, A]: i=0 adds A's value to item and maps A to rtnVal0; i=1
						// adds B's value and maps B to rtnVal1; i=2 skips the value but remaps A
						// to rtnVal2. The names end as A to rtnVal2 and B to rtnVal1.
						for(int i=0; i<arr.size(); i++) {
							rtnJson = new JSONObject();
							itfr.put("trackingProcessIdentifier", arr.get(i));
							TrackingResponseDataInfo trackingResponseDataInfo = trackingTaskInfoMapper.getTrackingResData(itfr);							
							if(itfrChk.get(arr.get(i)) == null) {								
								// one value for each identifier, in the order the identifiers first appear
								if(trackingResponseDataInfo != null) {
									item.add(trackingResponseDataInfo.getResultValue());
								}
								itfrChk.put(arr.get(i), arr.get(i));
								// The process is looked up by identifier alone, so the report
								// lists each identifier once, with its value or "-".
								TrackingProcessInfo dtTrckInfo = trackingProcessInfoMapper.getTrackingProcessInfo(itfr);
								rtnJson.put("trckPrcIdtifier", dtTrckInfo.getTrackingProcessIdentifier());
								rtnJson.put("trckValue", (trackingResponseDataInfo != null) ? trackingResponseDataInfo.getResultValue(): "-");
								rtnArr.add(rtnJson);
							}
							param.put(arr.get(i), "rtnVal" + i);
						}
						
						
						// Every #{A} becomes #{rtnVal2} and every #{B} becomes #{rtnVal1}, which
						// turns the identifiers into plain script variable names.
						String logicalExpr = madeToContentsValidParam(prdInfo.getEventCondition(),param); 
						
						JSONObject json = new JSONObject();
						JSONObject evntCondition = new JSONObject();
						
						JSONObject json2 = new JSONObject();
						JSONParser parser = new JSONParser();
						// For the trace this gives [rtnVal2, rtnVal1, rtnVal2]; distinct() keeps
						// first-appearance order [rtnVal2, rtnVal1], which lines up with item's
						// [value of A, value of B].
						ArrayList<String> keyName = getContentsParamNm(logicalExpr);						
						
						
						// The expression.ctrlStatement field holds the boolean expression;
						// stripping #{ and } leaves, for example, "rtnVal2 > 1 && rtnVal1 <
						// rtnVal2".
						json = (JSONObject) parser.parse(logicalExpr);
						json2 = (JSONObject) json.get("expression");
						checkExpr = procLogicalExpression(
								json2.get("ctrlStatement").toString().replaceAll("#\\{", "").replaceAll("\\}", ""), 
								keyName.stream().distinct().collect(Collectors.toList()),
								item
								);
						
						
						// The detector row stores the per-identifier values and the verdict
						// whether or not the condition held.
						evntCondition.put("trckValue", rtnArr);
						evntCondition.put("evntCondition", checkExpr);
						resultVal = evntCondition.toJSONString();
						
						HashMap<String, Object> dectParam = new HashMap<String, Object>();
						dectParam.put("detectorProcId", trackingDectorProc.getDetectorProcId());
						dectParam.put("detectedStatus", "DS03");
						dectParam.put("trackingResultValue", resultVal);
						trackingDectorProcInfoMapper.updateTrackingDectorProcByParam(dectParam);	
						
						if(checkExpr) {
							EventOccuredInfo eventOccuredInfo = new EventOccuredInfo();
							eventOccuredInfo.setDetectorProcId(trackingDectorProc.getDetectorProcId());
							eventOccuredInfo.setEventTransMittedStatus("TGS01");
							eventOccuredInfo.setTrackingProcessId(prdInfo.getTrackingProcessId());
							eventOccuredInfo.setRequestTrackingId(prdInfo.getRequestTrackingId());
							eventOccuredInfo.setEventOccuredMsg("** Event Occured By Event Trigger **");
							eventOccuredInfoMapper.insertEventOccured(eventOccuredInfo);
							
							// json is still the parsed condition object, so the transmitted
							// message carries the rewritten condition's fields plus the four ids.
							json.put("trackingProcessId", map.get("trackingProcessId"));
							json.put("requestTrackingId", map.get("requestTrackingId"));
							json.put("detectorProcId", String.valueOf(trackingDectorProc.getDetectorProcId()));
							json.put("eventOccuredId", String.valueOf(eventOccuredInfo.getEventOccuredId()));
							sendRabbitMq(json, "iitp.federatedTwins.DtEvtTracking.trackEntTrigger.event.message.transmit");
							
							//이벤트 발생 후 추적대상별 결과값 initialize
							log.info(" 이벤트 트래킹 이후 trackingProcessIdentifier 값 초기화  >>>>>>>");
							// Resets each identifier's stored value to "-" (duplicates are reset
							// twice, with the same effect), so later ticks see "-" until new
							// values are stored.
							for(int i=0; i<arr.size(); i++) {
								map.put("trackingProcessIdentifier", arr.get(i));
					            map.put("resultValue", "-");
					            trackingTaskInfoMapper.updateResultValue(map);
							}
						}
					}
				} 			
			}
		} else {
			//RuntimeException으로 Rollback 동작
			throw new RuntimeException("*********** TrackingProcessInfo not Exists ******** ");
		}
	}
	
	//치환된 변수 값을 바인딩하고 조건식을 스크립트 엔진으로 평가한다.
	private boolean procLogicalExpression(String logicalExpr, List<String> keyName, List<String> rtnVal) {
		Boolean procBool = false;
		StringBuilder sb = new StringBuilder();
		Bindings bindings = scriptEngine.createBindings();
		try{
			log.info("procLogicalExpression logicalExpr : {}", logicalExpr);
			log.info("procLogicalExpression keyName : {}", keyName);
			log.info("procLogicalExpression rtnVal : {}", rtnVal);
			
			//파라미터 평탄화
			if(rtnVal.size() != keyName.size()){
				// The sizes differ when an identifier had no stored value, because item then lacks
				// that entry; the condition then counts as unmet.
				return false;
			} else {
				for(int i=0; i<rtnVal.size(); i++) {
					// Names and values are paired by position, which relies on both lists
					// following first-appearance order.
					bindings.put(keyName.get(i), toScriptValue(rtnVal.get(i)));
				}
			}
			
			// Wrapping the expression as if (...) true; else false; makes the script's value one
			// of the literals true or false rather than the expression's own value, so it can be
			// cast to Boolean.
			sb.append("if( ");
			sb.append(logicalExpr);
			sb.append(" ) ");
			sb.append(" true; ");
			sb.append(" else ");
			sb.append(" false; ");
			
			String expression = sb.toString();		
			procBool = (Boolean) scriptEngine.eval(expression, bindings);
			log.info("procLogicalExpression procBool : {}", procBool);
		} catch(Exception e) { // 임의의 예외처리
			log.error("Error Message : {}", e);
		    System.out.println( String.format( "ScriptException while running js code: {}", "" ) );
		    procBool  = false;
		}
		
		return procBool;
	}
	
	//결과값을 스크립트 변수 값(숫자, 논리값, 문자열)으로 변환한다.
	private Object toScriptValue(String value) {
		if(value == null) {
			return null;
		}
		// Trimming applies only to the checks; exactly "true" or "false" become Booleans, and case
		// matters.
		String v = value.trim();
		if("true".equals(v) || "false".equals(v)) {
			return Boolean.valueOf(v);
		}
		try {
			// Numeric text becomes a Double, so " 12 " binds as 12.0 and compares numerically.
			return Double.valueOf(v);
		} catch(NumberFormatException e) {
			// Non-numeric text keeps its untrimmed form, so "-" binds as the string "-".
			return value;
		}
	}
	
	////parameters flatness
	public String madeToContentsValidParam(String content, HashMap<String, String>param){
		// Replaces every occurrence of #{key} with #{value}; entries with an empty or null key or
		// value are skipped. On an exception it returns the content as rewritten up to that point.
		try{
			log.info("madeToContentsValidParam content : {}", content);
			log.info("madeToContentsValidParam param : {}", param);
			if(param !=null){
				if(param.size()>0){
					Iterator<String> it = param.keySet().iterator();
					while(it.hasNext()){
						String key = it.next();
						if(key != null && !"".equals(key)){
							String value = param.get(key);
							if(value != null && !"".equals(value)){
								System.out.println();
								content=content.replace("#{" + key + "}", "#{" + value + "}");
							}
						}
					}
				}
			}
		} catch(Exception e){
			log.error("Error Message : {}" , e);
		}
		
		return content;
    }
	
	//#{} ---> ["", "", "", ""]
	public ArrayList<String> getContentsParamNm(String contents){
		ArrayList<String> paramArray =new ArrayList<String>();
		
		try{
			
			log.info("getContentsParamNm content : {}", contents);
			// Matches "#{" followed by one or more characters other than "}" and then "}", so
			// "#{}" is never collected and braces cannot nest.
			String regEx="#\\{[^\\}]+\\}";
			
			Pattern pat = Pattern.compile(regEx);
			Matcher match=pat.matcher(contents);
			
			while(match.find()){
				String groupParam = match.group();
				// Strips the delimiters, turning "#{a} > #{b}" into [a, b].
				groupParam = groupParam.replaceAll("#\\{", "").replaceAll("\\}", "");
				paramArray.add(groupParam);
			}
		} catch(Exception e){
			log.info("getContentsParamNm contents : {}", contents);
			// On failure, for example null contents, the caller gets null rather than an empty
			// list.
			paramArray = null;
		}
		return paramArray;
	}
	
}
