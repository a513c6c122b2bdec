/*
 * Inserts, updates and reads detector-run rows. The update and the lookup take their keys and
 * values as a map. The insert takes the full object, so the generated id can be written back into
 * it.
 */
package iitp.federatedTwins.DtEvtTracking.common.mapper;

import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingDetectorProcInfo;

import java.util.HashMap;

import org.apache.ibatis.annotations.Mapper;

/**
 * Statements in mapper/TrackingDectorProcInfoMapper.xml; the insert sets detectorProcId.
 */
@Mapper
public interface TrackingDectorProcInfoMapper {
	public int insertTrackingDectorProc(TrackingDetectorProcInfo info);

	public int updateTrackingDectorProcByParam(HashMap<String, Object> param);

	public TrackingDetectorProcInfo getTrackingDectorProcInfo(HashMap<String, Object> param);
}
