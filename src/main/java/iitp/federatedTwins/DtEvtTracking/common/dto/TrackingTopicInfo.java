package iitp.federatedTwins.DtEvtTracking.common.dto;

/**
 * A Kafka topic registered for a tracking process (tracking_topic_info). The ids are Strings because
 * they are compared with the String ids a KafkaConsumer holds.
 */
public class TrackingTopicInfo {
	private String topicName;
	private String requestTrackingId;
	private String trackingProcessId;

	public String getTopicName() {
		return topicName;
	}

	public String getRequestTrackingId() {
		return requestTrackingId;
	}

	public String getTrackingProcessId() {
		return trackingProcessId;
	}
}
