/*
 * Runs one event collection pass for a tracking process by passing its two ids in a map to the
 * service's eventTrackingProcessTask. It has no mode or id range. Exceptions are logged and
 * swallowed.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.task;

import iitp.federatedTwins.DtEvtTracking.trackDataSub.service.DataTrackingTaskProcessService;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class EventTrackingTaskProcess implements Runnable {
	
	private final Logger logger = LoggerFactory.getLogger(EventTrackingTaskProcess.class);
	
	/**
	 * Set only when the instance comes from the Spring container; prototype scope gives a new
	 * instance for each lookup.
	 */
	@Autowired
	private DataTrackingTaskProcessService trackingSubTaskInfoService;
	
	public String resId;
    public String proId;
	
	public EventTrackingTaskProcess(String resId, String proId) {
		this.resId = resId;
		this.proId = proId;
	}
	
    @Override
    public void run() {
    	logger.info("EventTrackingTaskProcess - Start run() ==> " + resId + " : " + proId);
    	HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("requestTrackingId", resId);
		param.put("trackingProcessId", proId);
		try {
			// The catch keeps an exception from ending a repeating schedule, which stops after any
			// run that throws.
			trackingSubTaskInfoService.eventTrackingProcessTask(param);
		} catch(Exception e) {
			logger.error("Error Message : {}", e);
		}
    }
}
