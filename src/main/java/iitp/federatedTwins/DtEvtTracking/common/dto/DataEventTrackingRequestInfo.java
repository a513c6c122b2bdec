package iitp.federatedTwins.DtEvtTracking.common.dto;

/**
 * A data/event tracking request (data_event_tracking_request_info) and its command status.
 */
public class DataEventTrackingRequestInfo {
	private int requestTrackingId;
	private String reqTrckCmdStatus;

	public void setRequestTrackingId(int requestTrackingId) {
		this.requestTrackingId = requestTrackingId;
	}

	public void setReqTrckCmdStatus(String reqTrckCmdStatus) {
		this.reqTrckCmdStatus = reqTrckCmdStatus;
	}
}
