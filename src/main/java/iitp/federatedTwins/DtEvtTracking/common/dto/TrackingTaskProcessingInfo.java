package iitp.federatedTwins.DtEvtTracking.common.dto;

/**
 * Parameter type of TrackingTaskProcessingInfoMapper.updateTaskProcessing; no caller reads a field.
 */
public class TrackingTaskProcessingInfo {
}
