/*
 * Read-only view of a tracking process row as the mapper returns it. Only the three derived values
 * have setters, so a service can attach a detection window of response records and an event count
 * to a loaded row. No column value can be changed through this object.
 */
package iitp.federatedTwins.DtEvtTracking.common.dto;

/**
 * One tracking process of a request (tracking_process_info). detectRecordStartId, detectRecordEndId
 * and eventTotalCnt are computed by the services and are not columns.
 */
public class TrackingProcessInfo {
	private int requestTrackingId;
	private int trackingProcessId;
	/**
	 * Process kind. In the tests "DTP" is a process fed by a Kafka topic with its own listener,
	 * and "EVT" is one with no topic and no listener.
	 */
	private String trackingProcessType;
	private String trackingProcessIdentifier;
	private String digitalTwinId;
	private String federatedTwinId;
	private String trackingKafkaTopic;
	/**
	 * JSON text that names where the value sits in a record and what type it has. The tests use
	 * {"digitalObjectPath":"list[*].value","objValType":"INTEGER"}.
	 */
	private String trackingValueInfo;
	/**
	 * JSON text of the event condition. In the tests it is
	 * {"checkable":true,"expression":{"ctrlStatement":"#{idA} > 10"}}.
	 */
	private String eventCondition;
	private long eventDelay;
	/**
	 * Holds JSON text such as {"INTERVAL":"MINUTES","VALUE":10} in the tests, not a formatted
	 * date.
	 */
	private String eventEndDate;
	private int eventOccurredCount;
	private int eventTotalCnt;
	private int bufferSize;
	private String dataFilterType;
	/**
	 * Status code. In the tests a process starts at TRS01, reads TRS10 after a successful create
	 * and TRS99 after a failed one.
	 */
	private String trackingStatus;
	private int detectRecordStartId;
	private int detectRecordEndId;

	public int getRequestTrackingId() {
		return requestTrackingId;
	}

	public int getTrackingProcessId() {
		return trackingProcessId;
	}

	public String getTrackingProcessType() {
		return trackingProcessType;
	}

	public String getTrackingProcessIdentifier() {
		return trackingProcessIdentifier;
	}

	public String getDigitalTwinId() {
		return digitalTwinId;
	}

	public String getFederatedTwinId() {
		return federatedTwinId;
	}

	public String getTrackingKafkaTopic() {
		return trackingKafkaTopic;
	}

	public String getTrackingValueInfo() {
		return trackingValueInfo;
	}

	public String getEventCondition() {
		return eventCondition;
	}

	public long getEventDelay() {
		return eventDelay;
	}

	public String getEventEndDate() {
		return eventEndDate;
	}

	public int getEventOccurredCount() {
		return eventOccurredCount;
	}

	public int getEventTotalCnt() {
		return eventTotalCnt;
	}

	public void setEventTotalCnt(int eventTotalCnt) {
		this.eventTotalCnt = eventTotalCnt;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public String getDataFilterType() {
		return dataFilterType;
	}

	public String getTrackingStatus() {
		return trackingStatus;
	}

	public int getDetectRecordStartId() {
		return detectRecordStartId;
	}

	public void setDetectRecordStartId(int detectRecordStartId) {
		this.detectRecordStartId = detectRecordStartId;
	}

	public int getDetectRecordEndId() {
		return detectRecordEndId;
	}

	public void setDetectRecordEndId(int detectRecordEndId) {
		this.detectRecordEndId = detectRecordEndId;
	}
}
