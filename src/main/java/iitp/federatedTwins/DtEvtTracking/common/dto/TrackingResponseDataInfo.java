package iitp.federatedTwins.DtEvtTracking.common.dto;

/**
 * The latest result value stored under a trackingProcessIdentifier (tracking_response_data_info).
 */
public class TrackingResponseDataInfo {
	private String resultValue;

	public String getResultValue() {
		return resultValue;
	}
}
