/*
 * Holds one status-history row for insertTrackingStatusChangeHistory. In the tests changeStatus is
 * CS02 after a successful create and CS99 after a failed one.
 */
package iitp.federatedTwins.DtEvtTracking.common.dto;

/**
 * A status change of a request (tracking_status_change_record).
 */
public class TrackingStatusChangeRecord {
	private int requestTrackingId;
	private String changeStatus;
	private String statusResultMsg;

	public void setRequestTrackingId(int requestTrackingId) {
		this.requestTrackingId = requestTrackingId;
	}

	public void setChangeStatus(String changeStatus) {
		this.changeStatus = changeStatus;
	}

	public void setStatusResultMsg(String statusResultMsg) {
		this.statusResultMsg = statusResultMsg;
	}
}
