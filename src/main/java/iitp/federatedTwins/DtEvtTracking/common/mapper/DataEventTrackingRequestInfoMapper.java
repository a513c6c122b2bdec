/*
 * Writes a request's command status, for example CS02 after a create in the tests. The int result
 * is the affected row count.
 */
package iitp.federatedTwins.DtEvtTracking.common.mapper;

import iitp.federatedTwins.DtEvtTracking.common.dto.DataEventTrackingRequestInfo;

import org.apache.ibatis.annotations.Mapper;

/**
 * Statements in mapper/DataEventTrackingRequestInfoMapper.xml.
 */
@Mapper
public interface DataEventTrackingRequestInfoMapper {
	public int updateDataEventTrackingRequest(DataEventTrackingRequestInfo info);
}
