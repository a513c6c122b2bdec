/*
 * Runs one data collection pass for a tracking process by putting the ids and mode into a map and
 * passing it to the service's dataTrackingProcessTask. Mode "OC" also passes the startId/endId
 * range; any other mode passes only the ids and mode. Exceptions are logged and swallowed, because
 * a task scheduled at a fixed rate stops repeating once a run throws.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.task;

import iitp.federatedTwins.DtEvtTracking.trackDataSub.service.DataTrackingTaskProcessService;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.service.TrackingDataSubscriberService;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DataTrackingTaskProcess implements Runnable {
	
	private final Logger logger = LoggerFactory.getLogger(DataTrackingTaskProcess.class);
	
	private String resId;
	private String proId;
	/**
	 * startId and endId are read only in mode "OC".
	 */
	private int startId;
	private int endId;
	private String mode;
	
	@Autowired
	public TrackingDataSubscriberService rsDtConsumerService;
	
	@Autowired
	private DataTrackingTaskProcessService trackingSubTaskInfoService;
	
	public DataTrackingTaskProcess(String resId, String proId, int startId, int endId, String mode) {
		this.resId = resId;
		this.proId = proId;
		this.startId = startId;
		this.endId = endId;
		this.mode = mode;
	}
	
    @Override
    public void run() {
    	// Comparing from the literal means a null mode takes the else branch instead of throwing.
    	if("OC".equals(mode)) {
    		logger.info("DataTrackingTaskProcess mode OC - Start run() ==> " + resId + " : " + proId + " : " + startId + " : " + endId);
        	HashMap<String, Object> param = new HashMap<String, Object>();
    		param.put("requestTrackingId", resId);
    		param.put("trackingProcessId", proId);
    		param.put("mode", mode);
    		param.put("startId", startId);
    		param.put("endId", endId);
    		try {
    			// startId and endId go in as Integer values; the service receives an identical map
    			// apart from these two keys.
    			trackingSubTaskInfoService.dataTrackingProcessTask(param);
    		} catch(Exception e) {
    			logger.error("Error Message : {}", e);
    		}
        } else {
        	HashMap<String, Object> param = new HashMap<String, Object>();
    		param.put("requestTrackingId", resId);
    		param.put("trackingProcessId", proId);
    		param.put("mode", mode);
    		// As in the OC branch, the catch keeps a failing pass from cancelling later scheduled
    		// runs.
    		try {
    			trackingSubTaskInfoService.dataTrackingProcessTask(param);
    		} catch(Exception e) {
    			logger.error("Error Message : {}", e);
    		}
        }
    }
}
