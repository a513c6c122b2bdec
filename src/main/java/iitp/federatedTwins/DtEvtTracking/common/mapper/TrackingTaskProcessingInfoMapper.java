package iitp.federatedTwins.DtEvtTracking.common.mapper;

import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingTaskProcessingInfo;

import org.apache.ibatis.annotations.Mapper;

/**
 * Declared for TrackingDataSubscriberServiceImpl.updateTaskProcessing, which no caller reaches, so
 * no statement is bound to it.
 */
@Mapper
public interface TrackingTaskProcessingInfoMapper {
	public int updateTaskProcessing(TrackingTaskProcessingInfo info);
}
