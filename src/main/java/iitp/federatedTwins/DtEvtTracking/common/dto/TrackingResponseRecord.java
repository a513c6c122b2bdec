/*
 * Holds one received record for insertResponseRecordList. The setters fill the ids, status, raw
 * payload, message and extracted value. The getters read back the generated trackingResponseId and
 * totalReceiveVal from query results.
 */
package iitp.federatedTwins.DtEvtTracking.common.dto;

/**
 * One received Kafka record (tracking_response_record). totalReceiveVal is the SUM of receiveVal
 * over a detection window and is not a column.
 */
public class TrackingResponseRecord {
	private int trackingResponseId;
	private int requestTrackingId;
	private int trackingProcessId;
	private String receiveStatus;
	private String receivePayload;
	private String receiveMsg;
	/**
	 * Extracted value kept as text. For the values 3, 7 and 5, KafkaConsumerTest sees "7", "7.0"
	 * and "7" for INTEGER, DOUBLE and LONG.
	 */
	private String receiveVal;
	private String totalReceiveVal;

	public int getTrackingResponseId() {
		return trackingResponseId;
	}

	public void setRequestTrackingId(int requestTrackingId) {
		this.requestTrackingId = requestTrackingId;
	}

	public void setTrackingProcessId(int trackingProcessId) {
		this.trackingProcessId = trackingProcessId;
	}

	public void setReceiveStatus(String receiveStatus) {
		this.receiveStatus = receiveStatus;
	}

	public void setReceivePayload(String receivePayload) {
		this.receivePayload = receivePayload;
	}

	public void setReceiveMsg(String receiveMsg) {
		this.receiveMsg = receiveMsg;
	}

	public void setReceiveVal(String receiveVal) {
		this.receiveVal = receiveVal;
	}

	public String getTotalReceiveVal() {
		return totalReceiveVal;
	}
}
