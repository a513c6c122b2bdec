/*
 * Declares two tracking task entry points, one for data and one for events, each taking a result
 * map.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.service;

import java.util.HashMap;

public interface DataTrackingTaskProcessService {	
	public void dataTrackingProcessTask(HashMap<String,Object> delayCheckResult) throws Exception;
	public void eventTrackingProcessTask(HashMap<String,Object> delayCheckResult) throws Exception;
}
