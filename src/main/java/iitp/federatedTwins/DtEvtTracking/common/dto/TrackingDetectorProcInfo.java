package iitp.federatedTwins.DtEvtTracking.common.dto;

/**
 * One detector run of a tracking process over the response records detectRecordStartId (exclusive)
 * to detectRecordEndId (tracking_detector_proc_info). detectorProcId is generated on insert.
 */
public class TrackingDetectorProcInfo {
	private int detectorProcId;
	private int requestTrackingId;
	private int trackingProcessId;
	private int detectRecordStartId;
	private int detectRecordEndId;
	private String detectedStatus;

	public int getDetectorProcId() {
		return detectorProcId;
	}

	public void setRequestTrackingId(int requestTrackingId) {
		this.requestTrackingId = requestTrackingId;
	}

	public void setTrackingProcessId(int trackingProcessId) {
		this.trackingProcessId = trackingProcessId;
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

	public void setDetectedStatus(String detectedStatus) {
		this.detectedStatus = detectedStatus;
	}
}
