package iitp.federatedTwins.DtEvtTracking.common.mapper;

import org.apache.ibatis.annotations.Mapper;

/**
 * Injected into TrackingDataSubscriberServiceImpl and never called, so it declares no statement.
 */
@Mapper
public interface TrackingProcessStatusChangeRecordMapper {
}
