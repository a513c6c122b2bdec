/*
 * Turns batches of Kafka records into tracking response rows and may start a follow-up tracking
 * task. Each prototype instance is built for one request and process pair, and its constructor
 * derives the JsonPath of the tracked value from trckValInfo. batchListener reads each record's
 * data string, pulls the tracked values and their maximum, and collects a measurement list. It
 * then saves every row in one service call. Afterwards, for a DTP process with zero event delay,
 * it starts a DataTrackingTaskProcess on the shared executor unless a scheduled future is already
 * stored under the same key.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.component;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingProcessInfo;
import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingResponseRecord;
import iitp.federatedTwins.DtEvtTracking.common.mapper.TrackingProcessInfoMapper;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.service.TrackingDataSubscriberService;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.task.DataTrackingTaskProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.concurrent.ScheduledFuture;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class KafkaConsumer {


	private static final Logger log = LoggerFactory.getLogger(KafkaConsumer.class);
	@Autowired
	ApplicationContext ctx;
	@Autowired
	@Qualifier(value = "trackingTaskExecutor")
	private ThreadPoolTaskExecutor taskExecutor;
	@Autowired
	public TrackingDataSubscriberService rsDtConsumerService;
	@Autowired
	public TrackingProcessInfoMapper trackingProcessInfoMapper;
	@Autowired
	HashMap<String ,ScheduledFuture> dataScheduledFutureInfo;
	
	public String consumerId;
	public String topic;
	public String groupId;
	public String resId;
	public String proId;
	public String digitalTwinId;
	public String trckValInfo; 
	private String digitalObjectPath;
	private String objValType;
	/**
	 * JsonPath of the tracked value, "$." + digitalTwinId + "." + digitalObjectPath; for example
	 * twin "dt1" and path "sensor.temp" give "$.dt1.sensor.temp".
	 */
	private String trckJSonPath;
	
	/**
	 * Instance field that is overwritten for each record in the batch.
	 */
	private Object payload;
	
	// initialize consumer data
	public KafkaConsumer(String consumerId, String topic, String groupId, String resId, String proId,String digitalTwinId,String trckValInfo) {
		super();
		this.consumerId = consumerId;
		this.topic = topic;
		this.groupId = groupId;
		this.resId = resId;
		this.proId = proId;
		this.digitalTwinId = digitalTwinId;
		this.trckValInfo = trckValInfo;
		// With null or empty trckValInfo, or with a parse failure in the catch below,
		// digitalObjectPath and objValType stay null, and batchListener then only logs a parameter
		// error.
		if(this.trckValInfo != null  && !"".equals(this.trckValInfo)) {
			try {
				JSONParser parser = new JSONParser();
				JSONObject ttrckval = (JSONObject)parser.parse(trckValInfo);
				this.digitalObjectPath =  (String) ttrckval.get("digitalObjectPath");
				this.objValType =  (String) ttrckval.get("objValType");
				StringBuffer sb = new StringBuffer();
				sb.append("$");
				sb.append(".");
				sb.append(this.digitalTwinId);
				sb.append(".");
				sb.append(this.digitalObjectPath);
				trckJSonPath =  sb.toString();
				System.out.println("trckJSonPath ==> "+ trckJSonPath);
			}catch(Exception e) {
				e.printStackTrace();
				this.digitalObjectPath =  null;
				this.objValType = null;
				this.trckJSonPath = null;
			}
		}
	}
	




	//receive real-time data from kafka broker
	@KafkaListener(id = "#{__listener.consumerId}",topics = "#{__listener.topic}", containerFactory = "filterListenerContainerFactory")
	public void batchListener(ConsumerRecords<String, Object> records)throws Exception {
				// Both fields come only from the constructor, so this check fails for every batch
				// of an instance whose trckValInfo was missing or unparsable.
				if(this.digitalObjectPath != null && !"".equals(this.digitalObjectPath)
						&& objValType != null && !"".equals(objValType)) {
					List<TrackingResponseRecord> trList = new ArrayList<TrackingResponseRecord>();
					try {
						for(ConsumerRecord<String, Object> consumerRecord : records) {
							TrackingResponseRecord rd = new TrackingResponseRecord();
							try {
								
								
								payload = consumerRecord.value(); // Payload 
								if( payload == null) continue;
								rd.setReceiveStatus("RES");
								// A non-numeric proId or resId throws here, and the per-record
								// catch then stores the row with both ids set to 0.
								rd.setTrackingProcessId(Integer.parseInt(this.proId));
								rd.setRequestTrackingId(Integer.parseInt(this.resId));
								String jsonStr = payload.toString();
								int jsonSize = jsonStr.length();
								System.out.println("=================================================================================");
							    System.out.println( topic + " ==> received payload : " + jsonStr.substring(0, jsonSize > 10000 ?10000:jsonSize));
							    System.out.println("=================================================================================");
							    DocumentContext dc = JsonPath.parse(jsonStr);
								// The data field must hold a JSON string, which is parsed again
								// below with the twin paths; the stored payload keeps at most its
								// first 10000 characters.
								String data = dc.read("$.data");
								rd.setReceivePayload(data.substring(0, data.length() > 10000 ?10000:data.length()) );
								System.out.println("=================================================================================");
							    System.out.println( topic + " ==> data jsonPath value : " + data.substring(0, data.length() > 10000 ?10000:data.length()));
							    System.out.println("=================================================================================");
							    JSONArray dataArray = new JSONArray();
							    
							    ObjectMapper mapper = new ObjectMapper();
							    // Lets a single scalar at the tracked path convert to a
							    // one-element list, so every type branch can take a maximum.
							    mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
							    try {
							    	StringBuffer sb = new StringBuffer();
									sb.append("$");
									sb.append(".");
									sb.append(this.digitalTwinId);
									sb.append(".");
									sb.append("list");
									// Reads "$.<digitalTwinId>.list" and keeps only
									// measurement_date and secondary_value from each entry; a
									// failure here is printed and leaves dataArray empty without
									// stopping the record.
									ArrayList<JSONObject> trckData2 = mapper.convertValue(JsonPath.parse(data).read(sb.toString()),
											new TypeReference< ArrayList<JSONObject>>(){});
									
								    if(trckData2 != null && trckData2.size() >0) {
								    	JSONObject rtnJson = null;
								    	 for(JSONObject parsData: trckData2) {
								    		 rtnJson = new JSONObject();
								    		 rtnJson.put("measurement_date", parsData.get("measurement_date"));
								    		 rtnJson.put("secondary_value", parsData.get("secondary_value"));
								    		 dataArray.add(rtnJson);
								    	 }
								    }
								    System.out.println(" ==> received list : " + dataArray.toJSONString());
							    }catch(Exception e) {
							    	e.printStackTrace();
							    }
							    
							    
								if("INTEGER".equals(this.objValType)) { // Integer Type 추출
									ArrayList<Integer> trckData =  mapper.convertValue(JsonPath.parse(data).read(this.trckJSonPath), 
											new TypeReference< ArrayList<Integer>>(){});
									if(trckData != null && trckData.size() >0) {
										System.out.println("=================================================================================");
										System.out.println( topic + " ==> received payload : " + trckData.toString());
										rd.setReceiveMsg(trckData.toString());
										// The value stored is the list maximum as text; for
										// example [3, 7, 5] gives "7".
										OptionalInt trckStat = trckData.stream().mapToInt(num -> num).max();
										
										rd.setReceiveVal(String.valueOf(trckStat.getAsInt()));
									}else {
										rd.setReceiveMsg("");
										rd.setReceiveVal(String.valueOf(0));
									}
									
								}else if("FLOAT".equals(this.objValType) || "DOUBLE".equals(this.objValType)) {
									ArrayList<Double> trckData =  mapper.convertValue(JsonPath.parse(data).read(this.trckJSonPath), 
											new TypeReference< ArrayList<Double>>(){});
									if(trckData != null && trckData.size() >0) {
										
										System.out.println("=================================================================================");
										System.out.println( topic + " ==> received payload : " + trckData.toString());
										rd.setReceiveMsg(trckData.toString());
										OptionalDouble trckStat = trckData.stream().mapToDouble(num -> num).max();
										rd.setReceiveVal(String.valueOf(trckStat.getAsDouble()));
									}else {
										rd.setReceiveMsg("");
										rd.setReceiveVal(String.valueOf(0));
									}
									
									
								}else if("LONG".equals(this.objValType)) { // Long Type 추출
									ArrayList<Long> trckData =  mapper.convertValue(JsonPath.parse(data).read(this.trckJSonPath), 
											new TypeReference< ArrayList<Long>>(){});
									if(trckData != null && trckData.size() >0) {
										System.out.println("=================================================================================");
										System.out.println( topic + " ==> received payload : " + trckData.toString());
										rd.setReceiveMsg(trckData.toString());
										OptionalLong trckStat = trckData.stream().mapToLong(num -> num).max();
										rd.setReceiveVal(String.valueOf(trckStat.getAsLong()));
									}else {
										rd.setReceiveMsg("");
										rd.setReceiveVal(String.valueOf(0));
									}
								}else {//Unknown
									rd.setReceiveMsg("");
									rd.setReceiveVal(String.valueOf(0));
								}
								// This replaces every receiveMsg set in the type branches, so the
								// stored message is always the measurement list, "[]" when nothing
								// was extracted.
								rd.setReceiveMsg(dataArray.toJSONString());
							}catch(Exception e) {
								// The row is still added to trList below, so a failed record is
								// saved with ids 0 rather than dropped.
								e.printStackTrace();
								rd.setTrackingProcessId(0);
								rd.setRequestTrackingId(0);
								
							}
							trList.add(rd);
						}
						
						
						// All rows of the batch go to the service in a single call; if it throws,
						// the error is printed and the finally block still runs.
						rsDtConsumerService.insertResponseRecordList(trList);
						System.out.println( trList.toString());
					}catch(Exception e) {
						e.printStackTrace();
					}finally {
						// The lookup keys carry resId and proId as the strings received in the
						// constructor.
						HashMap<String ,Object> map = new HashMap<String, Object>();
						map.put("requestTrackingId", resId);
						map.put("trackingProcessId", proId);
						
						// start the data tracking task if it is not already running
						TrackingProcessInfo trackingProcessInfo = trackingProcessInfoMapper.getTrackingProcessInfo(map);
						// A follow-up task is considered only for a process of type DTP whose
						// event delay is exactly 0; any other process gets no task from this
						// listener.
						if(trackingProcessInfo != null && trackingProcessInfo.getEventDelay() ==0 
								&& "DTP".equals(trackingProcessInfo.getTrackingProcessType())) {
	
							TrackingProcessInfo trckPrd= rsDtConsumerService.getTrackingProcessInfo(map);
							if(trckPrd != null) {
								// Futures are keyed by resId and proId joined by "_", e.g. "12"
								// and "3" give "12_3". This code only reads the map and never adds to
								// it.
								if(this.dataScheduledFutureInfo.get(resId+"_"+proId) == null) {
									System.out.println("==========================DataTrackingTaskProcess ==> Empty ================================");
									// The prototype task bean is created with its constructor
									// arguments: the two ids, the detect record start and end ids
									// from the service lookup, and "OC".
									DataTrackingTaskProcess dtProd = ctx.getBean(DataTrackingTaskProcess.class,new Object[] { resId,proId,trckPrd.getDetectRecordStartId(),trckPrd.getDetectRecordEndId(),"OC"});
									taskExecutor.execute(dtProd);
								}else {
									System.out.println("==========================DataTrackingTaskProcess ==> Running ================" +"  "+ resId+ "  :  " +proId);
								}
								
							}
						}
					}
				}else {
					// Reached when the constructor could not set the tracking path fields; the
					// batch is neither saved nor followed by a task.
					System.out.println("=================================================================================");
					System.out.println("batchListener check param Error digitalObjectPath : objValType ==> "+ this.digitalObjectPath + " : "+ objValType);
					System.out.println("=================================================================================");
				}
									       


	
	}

	

	
}
