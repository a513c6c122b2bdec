/*
 * Holds one event_occured_info row: the detector run, request and process an event belongs to,
 * plus its transmitted status and message. The setters fill it before insertEventOccured runs.
 */
package iitp.federatedTwins.DtEvtTracking.common.dto;

/**
 * An event raised by a detector run (event_occured_info). eventOccuredId is generated on insert.
 */
public class EventOccuredInfo {
	private int eventOccuredId;
	private int detectorProcId;
	private int requestTrackingId;
	private int trackingProcessId;
	private String eventTransMittedStatus;
	private String eventOccuredMsg;

	/**
	 * Reads 0, the int default, until insertEventOccured has written the generated key into this
	 * object.
	 */
	public int getEventOccuredId() {
		return eventOccuredId;
	}

	public void setDetectorProcId(int detectorProcId) {
		this.detectorProcId = detectorProcId;
	}

	public void setRequestTrackingId(int requestTrackingId) {
		this.requestTrackingId = requestTrackingId;
	}

	public void setTrackingProcessId(int trackingProcessId) {
		this.trackingProcessId = trackingProcessId;
	}

	public void setEventTransMittedStatus(String eventTransMittedStatus) {
		this.eventTransMittedStatus = eventTransMittedStatus;
	}

	public void setEventOccuredMsg(String eventOccuredMsg) {
		this.eventOccuredMsg = eventOccuredMsg;
	}
}
